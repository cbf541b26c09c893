/*
 * Turns a saved filter scheme, stored as FilterCondition JSON, into a QFilter on the named entity.
 * It deserializes the scheme and runs FilterBuilder against that entity's metadata.
 */
package kd.mpscmm.msrcs.common.util;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.orm.query.QFilter;
import kd.bos.util.StringUtils;

/**
 * 过滤方案工具类
 */
public class FilterConditionUtil {

    private FilterConditionUtil() {
    }

    /**
     * 将过滤方案（FilterCondition JSON）转为实体上的 QFilter；方案为空或没有条件时为 null。
     */
    public static QFilter translateInfoSqlFilter(String entityName, String filterScheme) {
        // A null or empty scheme returns before any parsing, so no metadata lookup happens for it.
        if (StringUtils.isEmpty(filterScheme)) {
            return null;
        }
        FilterCondition filterCondition = (FilterCondition) SerializationUtils.fromJsonString(filterScheme, FilterCondition.class);
        FilterBuilder filterBuilder = new FilterBuilder(EntityMetadataCache.getDataEntityType(entityName), filterCondition);
        // The builder is filled in by buildFilter, and its QFilter is read only after that call.
        filterBuilder.buildFilter();
        return filterBuilder.getQFilter();
    }
}
