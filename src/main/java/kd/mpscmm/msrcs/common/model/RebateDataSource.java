/*
 * Wraps a rebate data source record that names a source bill and holds botpentry rows. Each row
 * maps a source field (sid) to a rebate model field (tid). getDataSourceBotpPropertyMap resolves
 * every source field against the source bill's metadata. It turns each one into a header name or
 * an entry-qualified path and returns a map keyed by the model field.
 */
package kd.mpscmm.msrcs.common.model;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.MainEntityType;
import kd.mpscmm.msrcs.common.util.EntityUtil;

/**
 * 返利数据源
 */
public class RebateDataSource {

    /**
     * 返利数据源dataObject
     */
    public final DynamicObject dataSourceObject;

    public RebateDataSource(DynamicObject dataSourceObject) {
        this.dataSourceObject = dataSourceObject;
    }

    /**
     * botp字段映射行
     */
    public DynamicObjectCollection getDataSourceBotpProperties() {
        return dataSourceObject.getDynamicObjectCollection("botpentry");
    }

    /**
     * 源单单据标识
     */
    public String getSourceBillEntityId() {
        return dataSourceObject.getString("sourcebill_id");
    }

    /**
     * 映射行的源单字段标识
     */
    public String getBotpSourcePropertyId(DynamicObject botpProperty) {
        return botpProperty.getString("sid");
    }

    /**
     * 映射行的返利模型字段标识
     */
    public String getBotpRebateModelPropertyId(DynamicObject botpProperty) {
        return botpProperty.getString("tid");
    }

    /**
     * 返利模型字段 --> 源单字段全路径。源单上找不到的字段不放入。
     */
    public Map<String, String> getDataSourceBotpPropertyMap() {
        // The source bill's metadata is fetched once and reused for every mapping row.
        MainEntityType sourceEntityType = EntityUtil.getMainEntityType(getSourceBillEntityId());
        DynamicObjectCollection botpProperties = getDataSourceBotpProperties();
        Map<String, String> propertyMap = new HashMap<>(botpProperties.size());
        for (DynamicObject botpProperty : botpProperties) {
            // For example, sid qty inside entry billentry becomes billentry.qty, while a header
            // field keeps its plain name.
            String sourcePropertyId = EntityUtil.getColFullId(sourceEntityType, getBotpSourcePropertyId(botpProperty));
            if (sourcePropertyId != null) {
                // Keyed by the model field, so when two rows map to the same tid only the later
                // row's source path remains.
                propertyMap.put(getBotpRebateModelPropertyId(botpProperty), sourcePropertyId);
            }
        }
        return propertyMap;
    }
}
