/*
 * Wraps a rebate scheme data object loaded by id through RebateSchemeServiceHelper. The scheme's
 * rebatemodel_id serves as a form id for looking up the model's entity metadata, and its
 * "sourceentity" entry lists the source bills the scheme supports.
 */
package kd.mpscmm.msrcs.common.model;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.mpscmm.msrcs.business.RebateSchemeServiceHelper;

/**
 * 返利方案
 */
public class RebateScheme {

    /**
     * 返利方案
     */
    public final DynamicObject rebateScheme;

    public static final RebateScheme getRebateScheme(Long rebateSchemeId) {
        DynamicObject rebateScheme = RebateSchemeServiceHelper.getRebateScheme(rebateSchemeId);

        // The loaded object is wrapped as-is; this factory does no validation.
        return new RebateScheme(rebateScheme);
    }

    public RebateScheme(DynamicObject rebateScheme) {
        this.rebateScheme = rebateScheme;
    }

    public String getRebateModelFormId() {
        return this.rebateScheme.getString("rebatemodel_id");
    }


    /**
     * 根据返利方案获取返利模型元数据
     */
    public MainEntityType getRebateModelMainEntityType() {
        // Metadata comes from EntityMetadataCache, keyed by the model form id stored on the
        // scheme.
        return EntityMetadataCache.getDataEntityType(getRebateModelFormId());
    }


    /**
     * 获取返利方案的支持数据源单据
     */
    public DynamicObjectCollection getSourceBills() {
        return this.rebateScheme.getDynamicObjectCollection("sourceentity");
    }
}
