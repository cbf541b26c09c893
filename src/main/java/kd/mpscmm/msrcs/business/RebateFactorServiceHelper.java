/*
 * Loads rebate factor records by primary key and converts each one into a Factor model. The number
 * becomes the key and the formula becomes the expression. The calculation type, special dimensions
 * and plugin are copied as strings.
 */
package kd.mpscmm.msrcs.business;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.mpscmm.msrcs.common.model.Factor;

/**
 * 返利因子服务
 */
public class RebateFactorServiceHelper {

    private RebateFactorServiceHelper() {
    }

    /**
     * 按主键加载返利因子
     */
    public static List<Factor> getFactorList(Object[] pks) {
        DynamicObject[] factorObjects = BusinessDataServiceHelper.load(pks,
                EntityMetadataCache.getDataEntityType("msrcs_rebatefactor"));
        // The list is presized to the loaded count, and one Factor is added per record in the
        // order the load returns them.
        List<Factor> factors = new ArrayList<>(factorObjects.length);
        for (DynamicObject factorObject : factorObjects) {
            Factor factor = new Factor();
            factor.setPkValue(factorObject.getPkValue());
            factor.setKey(factorObject.getString("number"));
            factor.setExp(factorObject.getString("formula"));
            factor.setCalcType(factorObject.getString("calctype"));
            factor.setSpecDim(factorObject.getString("specdim"));
            factor.setPlugin(factorObject.getString("plugin"));
            factors.add(factor);
        }
        return factors;
    }
}
