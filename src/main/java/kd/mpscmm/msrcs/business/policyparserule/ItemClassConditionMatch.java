/*
 * Builds an "in" filter on the given model column that holds the material ids of one or more item
 * classes. The source value is either a collection of class ids or a single class id. Each class
 * id is first looked up in RebateItemClassCacheManager. On a cache miss, queryMaterialIds calls
 * the remote item-class service and reads the column values, and the result is written back to the
 * cache. A class with no materials is cached as the single placeholder 0, which is stripped again
 * before the filter is built.
 */
package kd.mpscmm.msrcs.business.policyparserule;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 物料分类匹配
 */
public class ItemClassConditionMatch extends AbstractConditionMatch {
    @Override
    public QFilter buildEntryFilter(String modelCol, Object sourceColValue, boolean isCheckBaseDataCtrl) {
        Set<Long> allMaterialidSet = new HashSet<>(0);
        // A collection is cast to Set, so the caller must pass a Set of class ids; null or empty
        // ids inside it are skipped.
        if (sourceColValue instanceof Collection) {
            Set<Object> itemClassIds = (Set<Object>) sourceColValue;
            for (Object itemClassId : itemClassIds) {
                if (ObjectUtils.isEmpty(itemClassId))
                    continue;

                String[] cacheMaterialids = RebateItemClassCacheManager.getList(String.valueOf(itemClassId));
                // In this branch an empty cached array counts as a miss, the same as no entry.
                if (cacheMaterialids == null || cacheMaterialids.length == 0) {
                    Set<Long> materialidList = queryMaterialIds(modelCol, itemClassId);

                    // An empty result becomes [0], so the cache stores a non-empty marker for "no
                    // materials" rather than an empty array.
                    if (CollectionUtils.isEmpty(materialidList))
                        materialidList.add(0L);
                    allMaterialidSet.addAll(materialidList);

                    cacheMaterialids = new String[materialidList.size()];
                    int i = 0;
                    for (Long materialid : materialidList) {
                        cacheMaterialids[i++] = String.valueOf(materialid);
                    }
                    // The cache stores ids as strings, keyed by the class id's string form, so
                    // hits are parsed back with Long.valueOf.
                    RebateItemClassCacheManager.addList(String.valueOf(itemClassId), cacheMaterialids);
                }
                else {
                    for (String cacheMaterialid : cacheMaterialids) {
                        allMaterialidSet.add(Long.valueOf(cacheMaterialid));
                    }
                }
            }
        }
        else if (!ObjectUtils.isEmpty(sourceColValue)) {
            // The single-value path treats only a null array as a miss; a cached empty array adds
            // nothing.
            String[] materialids = RebateItemClassCacheManager.getList(String.valueOf(sourceColValue));
            if (materialids == null) {
                Set<Long> materialidList = queryMaterialIds(modelCol, sourceColValue);

                if (CollectionUtils.isEmpty(materialidList))
                    materialidList.add(0L);
                allMaterialidSet.addAll(materialidList);

                materialids = new String[materialidList.size()];
                int i = 0;
                for (Long materialid : materialidList) {
                    materialids[i++] = String.valueOf(materialid);
                }
                RebateItemClassCacheManager.addList(String.valueOf(sourceColValue), materialids);
            }
            else {
                for (String materialid : materialids) {
                    allMaterialidSet.add(Long.valueOf(materialid));
                }
            }
        }
        // The placeholder 0 is dropped, so if every class is empty the filter is "in" an empty
        // set.
        allMaterialidSet.remove(0L);

        return new QFilter(modelCol, QCP.in, allMaterialidSet);
    }

    /**
     * 查询物料分类下的物料
     *
     * @param itemClassId 物料分类id
     * @return 物料id集合
     */
    @SuppressWarnings("unchecked")
    private Set<Long> queryMaterialIds (String modelCol, Object itemClassId) {
        Set<Object> singleItemClassIds = new HashSet<>(1);
        singleItemClassIds.add(itemClassId);
        // The service takes a set of class ids, so the single id is wrapped; its result is cast
        // unchecked to a set of item ids.
        Set<Long> itemIds = (Set<Long>) DispatchServiceHelper.invokeBizService("occ", "ocdbd", "ItemClassService", "getItemByClass", new Object[] {singleItemClassIds});
        QFilter filter = new QFilter("id", QCP.in, itemIds);
        // Only modelCol is selected from ocdbd_iteminfo, and each row's value in that column is
        // taken as a material id.
        DynamicObjectCollection materials = QueryServiceHelper.query("ocdbd_iteminfo", modelCol, filter.toArray());
        // 物料 --> 物料主键集合
        Set<Long> materialIds = materials.stream().map(x -> x.getLong(modelCol)).collect(Collectors.toSet());
        if (materialIds != null) {
            // 去除空物料id 0
            materialIds.remove(0L);
        }
        else {
            materialIds = new HashSet<>(0);
        }
        return materialIds;
    }
}
