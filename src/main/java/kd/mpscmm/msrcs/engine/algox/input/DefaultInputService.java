/*
 * Builds the algorithm inputs for a rebate task. For each source bill of the task's rebate scheme,
 * it selects source fields under their mapped rebate model names and adds zero-valued BigDecimal
 * columns for formula variables, factor variables, the result and the group number. It keeps only
 * rows for the task's rebate object ids, the task condition, the KPI group condition and the
 * source bill row's saved condition. createInputs drives the flow: createRowMeta supplies the row
 * metadata and the extra select text, and getQFilter builds the filter, using replaceAllQfilter to
 * turn rebate model properties into source fields. All task state is read through getCtx().
 */
package kd.mpscmm.msrcs.engine.algox.input;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.Input;
import kd.bos.algo.RowMeta;
import kd.bos.algo.input.OrmInput;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.CRCondition;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.property.BasedataProp;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.message.service.pa.util.StringUtil;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.util.StringUtils;
import kd.mpscmm.msrcs.business.RebateDataSourceServiceHelper;
import kd.mpscmm.msrcs.common.model.CalcFormula;
import kd.mpscmm.msrcs.common.model.CustomField;
import kd.mpscmm.msrcs.common.model.RebateDataSource;
import kd.mpscmm.msrcs.common.model.RebateScheme;
import kd.mpscmm.msrcs.common.util.EntityUtil;
import kd.mpscmm.msrcs.engine.algox.AbstractService;

/**
 * 描述: 默认算子输入生成器。将源单中的字段通过botp映射转成返利模型字段，
 * 并追加公式变量、因子变量、结果和分组号等默认字段。
 *
 */
public class DefaultInputService extends AbstractService {
    private static Log logger = LogFactory.getLog(DefaultInputService.class);

    /**
     * Builds one ORM input per scheme source bill that has a data source with BOTP mappings, at
     * least one of which resolves on the source entity. A scheme with no source bills throws.
     */
    public Input[] createInputs() {
        RebateScheme rebateScheme = RebateScheme.getRebateScheme(this.getCtx().getRebateTaskInfo().getRebateSchemeId());
        DynamicObjectCollection schemeDataSources = rebateScheme.getSourceBills();
        if (schemeDataSources == null || schemeDataSources.size() == 0) {
            throw new KDBizException("返利方案没有设置源单信息");
        } else {
            // Gathers the data source ids referenced by the scheme's source bill rows, so that
            // every data source loads in one call.
            Object[] dataSourcePks = schemeDataSources.stream().map(v -> v.getLong("rebatesource_id")).toArray();
            // 返利数据源
            DynamicObject[] dataSources = RebateDataSourceServiceHelper.getDataSources(dataSourcePks);
            // Indexes the loaded data sources by primary key. The cast assumes Long keys, and
            // Collectors.toMap throws IllegalStateException if two loaded records share a key.
            Map<Long, DynamicObject> dataSourceMap = Arrays.stream(dataSources).collect(Collectors.toMap(v -> (Long) v.getPkValue(), v -> v));
            List<Input> inputs = new ArrayList<>();

            for (DynamicObject schemeDataSource : schemeDataSources) {
                // A scheme row whose data source did not load is skipped instead of failing the
                // whole task.
                DynamicObject dataSourceBill = dataSourceMap.get(schemeDataSource.getLong("rebatesource_Id"));
                if (dataSourceBill == null) {
                    continue;
                }

                RebateDataSource rebateDataSource = new RebateDataSource(dataSourceBill);
                DynamicObjectCollection properties = rebateDataSource.getDataSourceBotpProperties();
                // Only data sources with BOTP field mappings can produce an input.
                if (properties == null || properties.isEmpty()) {
                    continue;
                }

                // 源单单据标识
                String sourceEntityId = rebateDataSource.getSourceBillEntityId();
                // 源单实体类型
                MainEntityType sourceEntityType = EntityUtil.getMainEntityType(sourceEntityId);
                StringBuilder selectFields = new StringBuilder(50);

                // Each mapping adds "sourcePath as modelKey,", so rows come out with rebate model
                // field names. For example, source path billentry.qty mapped to model key qty
                // gives "billentry.qty as qty,".
                for (DynamicObject property : properties) {
                    // 源单字段标识
                    String originalSourcePropertyId = rebateDataSource.getBotpSourcePropertyId(property);
                    // 源单字段全路径
                    String sourcePropertyId = EntityUtil.getColFullId(sourceEntityType, originalSourcePropertyId);
                    // A mapping whose source field can't be resolved to a full path on the source
                    // entity is left out, so it does not end up in the query text.
                    if (sourcePropertyId == null) {
                        continue;
                    }

                    // 返利模型字段标识
                    String rebateModelPropertyId = rebateDataSource.getBotpRebateModelPropertyId(property);
                    selectFields.append(sourcePropertyId).append(" as ").append(rebateModelPropertyId).append(",");
                }

                // A data source none of whose mapped fields resolves is skipped, like one without mappings.
                if (selectFields.length() == 0) {
                    continue;
                }
                // 删除最后一个逗号
                selectFields.deleteCharAt(selectFields.length() - 1);
                StringBuilder moreDefaultSelectBuilder = new StringBuilder(10);
                // createRowMeta reads metadata for the mapped fields only and fills
                // moreDefaultSelectBuilder with the extra zero columns. These are appended
                // afterwards, so the select text and the RowMeta list the same fields in the same
                // order.
                RowMeta rowMeta = this.createRowMeta(sourceEntityId, selectFields, moreDefaultSelectBuilder);
                selectFields.append(moreDefaultSelectBuilder);
                // Each input queries the source entity with the mapped select list plus the
                // extras, restricted by the combined filter from getQFilter.
                OrmInput ormInput = new OrmInput("msrcs_rebate_input" + sourceEntityId,
                        sourceEntityId, selectFields.toString(),
                        this.getQFilter(rebateDataSource, schemeDataSource), rowMeta);
                inputs.add(ormInput);
            }

            // The result can be empty when every scheme row is skipped; unlike a scheme without
            // source bills, this does not throw.
            return inputs.toArray(new Input[inputs.size()]);
        }
    }

    private void addBasedataDisplayProp(MainEntityType rebateModelMainEntityType, MainEntityType sourceEntityType,
                                        String rebateModelPropertyId, String originalSourcePropertyId, String sourcePropertyId, StringBuilder selectFields) {
        IDataEntityProperty rebateModelField = rebateModelMainEntityType.getAllFields().get(rebateModelPropertyId);
        if (rebateModelField instanceof BasedataProp) {
            IDataEntityProperty sourceField = sourceEntityType.getAllFields().get(originalSourcePropertyId);
            if (sourceField instanceof BasedataProp) {
                selectFields.append(sourcePropertyId).append(".").append(((BasedataProp) sourceField).getDisplayProp()).append(" as ").append(rebateModelPropertyId).append("__name").append(",");
            }
        }
    }

    private RowMeta createRowMeta(String sourceEntityId, StringBuilder selectFields,
                                  StringBuilder moreSelectFieldBuilder) {
        // ORM derives field metadata from the mapped select text before the extras exist, so the
        // extra columns have to be added to both the field list and the select text by hand.
        RowMeta oldRowMeta = ORM.create().createRowMeta(sourceEntityId, selectFields.toString());
        List<Field> fieldList = Arrays.stream(oldRowMeta.getFields()).collect(Collectors.toList());
        List<String> moreFieldKeyList = new ArrayList<>();
        // Variables used by the task's judge basis and calc formula, the factor engine variables,
        // and the result and group number keys all become extra columns.
        CalcFormula calcFormula = CalcFormula.init(this.getCtx().getRebateTaskInfo().getJudgeBasisId(),
                this.getCtx().getRebateTaskInfo().getRebateCalcFormulaId());
        moreFieldKeyList.addAll(calcFormula.getAllVars());
        moreFieldKeyList.addAll(this.getCtx().getRebateTaskInfo().getFactorEngine().getVars());
        moreFieldKeyList.add(CustomField.getResultKey());
        moreFieldKeyList.add(CustomField.getGroupNoKey());
        // distinct means a variable used by both the formula and the factors yields a single
        // column.
        moreFieldKeyList = moreFieldKeyList.stream().distinct().collect(Collectors.toList());
        // Each extra column is typed BigDecimal and starts at 0. The leading comma in ", 0 as key"
        // joins it to the mapped list, whose last comma was already removed.
        for (String moreFieldKey : moreFieldKeyList) {
            String customKey = CustomField.getKey(moreFieldKey);
            fieldList.add(new Field(customKey, DataType.BigDecimalType));
            moreSelectFieldBuilder.append(", 0 as ").append(customKey);
        }

        return new RowMeta(fieldList.toArray(new Field[fieldList.size()]));
    }

    /**
     * ANDs together the rebate object id filter, a copy of the task condition, a copy of the KPI
     * group condition and the scheme row's saved condition, each expressed in source entity
     * fields.
     */
    private QFilter[] getQFilter(RebateDataSource rebateDataSource, DynamicObject schemeDataSource) {
        // 返利对象字段标识
        String rebateObjectField = this.getCtx().getRebateTaskInfo().getRebateObjectFieldId();
        // botp映射的源单字段
        Map<String, String> botpPropertiesMap = rebateDataSource.getDataSourceBotpPropertyMap();
        // 返利对象主键
        // Rebate object ids are string keys. A non-numeric key throws NumberFormatException.
        List<Long> rebateObjectIds = this.getCtx().getRebateTaskInfo().getRebateObjectIds().entrySet().stream()
                .map(v -> Long.parseLong(v.getKey())).collect(Collectors.toList());
        // The map gives the source-side field for the task's rebate object field, so the id list
        // is matched against the source entity.
        QFilter qfilter = new QFilter(botpPropertiesMap.get(rebateObjectField), "in", rebateObjectIds);
        // 返利任务的过滤条件
        QFilter mainFilter = this.getCtx().getRebateTaskInfo().getCondition() != null ? this.getCtx().getRebateTaskInfo().getCondition().copy() : null;
        if (mainFilter != null) {
            this.replaceAllQfilter(mainFilter, botpPropertiesMap);
            qfilter.and(mainFilter);
        }
        logger.info("rebate,input pre qfilter:" + (this.getCtx().getKpi().getGroupCondition() != null ?
                this.getCtx().getKpi().getGroupCondition().toString() : ""));
        if (this.getCtx().getKpi().getGroupCondition() != null) {
            QFilter groupNoFilter = this.getCtx().getKpi().getGroupCondition().copy();
            this.replaceAllQfilter(groupNoFilter, botpPropertiesMap);
            qfilter.and(groupNoFilter);
        }

        logger.info("rebate,input qfilter:" + qfilter.toString());
        // qfitlerstr_tag holds a JSON-serialized CRCondition. FilterBuilder turns it into a
        // QFilter against the source bill's entity metadata, and a null result adds nothing.
        String qFilterStr = schemeDataSource.getString("qfitlerstr_tag");
        if (StringUtils.isNotEmpty(qFilterStr)) {
            CRCondition condition = (CRCondition) SerializationUtils.fromJsonString(qFilterStr, CRCondition.class);
            FilterBuilder filterBuilder = new FilterBuilder(MetadataServiceHelper.getDataEntityType(rebateDataSource.getSourceBillEntityId()), condition.getFilterCondition());
            filterBuilder.buildFilter();
            QFilter dataSourceFilter = filterBuilder.getQFilter();
            if (dataSourceFilter != null) {
                qfilter.and(dataSourceFilter);
            }
        }

        return qfilter.toArray();
    }

    /**
     * 替换源单的查询过滤字段
     * @param qfilter 返利模型的查询过滤条件
     * @param botpPropertiesMap 源单字段
     */
    private void replaceAllQfilter(QFilter qfilter, Map<String, String> botpPropertiesMap) {
        // Renames this filter's property only when the map gives a non-empty source field for it,
        // leaving unmapped properties as they are. It then recurses into each nested filter so
        // that every branch is renamed as well.
        String destProperty = botpPropertiesMap.get(qfilter.getProperty());
        if (StringUtil.isNotEmpty(destProperty)) {
            qfilter.__setProperty(destProperty);
        }

        Iterator<QFilter.QFilterNest> nestIterator = qfilter.getNests(false).iterator();

        while (nestIterator.hasNext()) {
            QFilter.QFilterNest subFilterNest = nestIterator.next();
            this.replaceAllQfilter(subFilterNest.getFilter(), botpPropertiesMap);
        }

    }
}
