package kd.mpscmm.msrcs.business.policyparserule;

import kd.bos.orm.query.QFilter;

/**
 * 自定义条件匹配插件（匹配模式 cus）
 */
public abstract class AbstractConditionMatch {

    /**
     * 构建返利模型字段的过滤条件
     *
     * @param modelCol 返利模型字段
     * @param sourceColValue 条件来源值
     * @param isCheckBaseDataCtrl 基础资料是否开启管控
     * @return 过滤条件
     */
    public abstract QFilter buildEntryFilter(String modelCol, Object sourceColValue, boolean isCheckBaseDataCtrl);
}
