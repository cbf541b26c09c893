/*
 * Interprets a policy parse data object. The object's "calentity" entry maps formula variable
 * names (varcol) to a source entity and a source column (sourcecol), and may narrow a row to one
 * ladder through sourceentrykey. The single-variable and list forms of getVarMap resolve names to
 * those rows. The other methods use the resolved rows to choose a field key or to fill
 * FormulaData. mapTargetFormDataToLadder fills one FormulaData per ladder.
 * mapCalcFormDataFromAlgoRow fills one FormulaData from an aggregated row, where grouper sums take
 * precedence over the row's own columns.
 */
package kd.mpscmm.msrcs.common.model;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.util.StringUtils;
import kd.mpscmm.msrcs.engine.enginer.Ladder;
import kd.mpscmm.msrcs.engine.output.obj.Grouper;
import kd.sdk.mpscmm.msrcs.formula.FormulaData;

/**
 * 规则解析
 */
public class PolicyParser {
    private static final long serialVersionUID = 3843892258273258377L;

    /**
     * 规则解析数据包
     */
    public final DynamicObject policyParserDataObject;

    public PolicyParser (DynamicObject policyParserDataObject) {
        this.policyParserDataObject = policyParserDataObject;
    }

    /**
     * 获取返利模型FormId
     *
     * @return 返利模型FormId
     */
    public final String getRebateModelFormId () {
        // Follows rebateschema → rebatemodel and returns its primary key as text; a missing link
        // along the way throws.
        return policyParserDataObject.getDynamicObject("rebateschema").getDynamicObject("rebatemodel").getPkValue().toString();
    }

    /**
     * 获取因子行集合
     *
     * @return 因子行集合
     */
    public final List<DynamicObject> getCalcFactorList () {
        DynamicObjectCollection calcEntityCollection = this.policyParserDataObject.getDynamicObjectCollection("calentity");
        if (null == calcEntityCollection || calcEntityCollection.size() == 0) {
            return new ArrayList<>();
        }

        List<DynamicObject> resultList = new ArrayList<>();
        for (DynamicObject dataObject : calcEntityCollection) {
            // Keeps only the variable rows whose source entity is the rebate factor form.
            if (dataObject.getDynamicObject("sourceentity").getPkValue().toString().equalsIgnoreCase("msrcs_rebatefactor")) {
                resultList.add(dataObject);
            }
        }

        return resultList;
    }

    public final DynamicObject getVarMap (String varName, String ladderIdentifier) {
        // Lowercased, with a ladder identifier, to match the keys the ladder-aware lookup builds.
        // Without one, keys keep their stored case and the name is looked up as given.
        if (StringUtils.isNotEmpty(ladderIdentifier)) {
            varName = varName.toLowerCase();
        }
        List<String> varList = new ArrayList<>();
        varList.add(varName);
        Map<String, DynamicObject> maps = getVarMap(varList, ladderIdentifier);
        if (maps == null) {
            return null;
        }
        // Null when no calentity row maps this name.
        return maps.get(varName);
    }

    /**
     * Returns the column that holds the variable's value in the algo data. For a rebate model
     * source that is the configured sourcecol, and otherwise the generated custom field key. Null
     * is returned when the variable is unmapped.
     */
    public final String getAlgoxField (String varName, String ladderIdentifier) {
        DynamicObject dynamicObject = getVarMap(varName, ladderIdentifier);
        if (dynamicObject == null) {
            return null;
        }
        // 当前数据包对应返利模型的FormId
        String rebateTargetFormId = getRebateModelFormId();
        String sourceentity = dynamicObject.getDynamicObject("sourceentity").getPkValue().toString();
        if (sourceentity.equalsIgnoreCase(rebateTargetFormId)) {
            // 返利模型的字段Key
            return dynamicObject.getString("sourcecol");
        }

        // 自定义字段
        return CustomField.getKey(varName);
    }

    public final Map<String, DynamicObject> getVarMap (List<String> varList, String ladderIdentifier) {
        DynamicObjectCollection calcEntityCollection = this.policyParserDataObject.getDynamicObjectCollection("calentity");
        if (null == calcEntityCollection || calcEntityCollection.size() == 0) {
            return new HashMap<>();
        }

        Map<String, DynamicObject> varMap = new HashMap<>();
        // With a ladder, varcol is lowercased before matching, so varList must already hold
        // lowercase names. A row whose sourceentrykey equals the ladder wins and overwrites. A row
        // with an empty sourceentrykey is taken only if the name has no entry yet. Example for
        // "qty": rows (empty, "L2") with ladder "L2" end with the "L2" row, and rows ("L2", empty)
        // also keep "L2". A row for another ladder is never taken.
        if (StringUtils.isNotEmpty(ladderIdentifier)) {
            for (DynamicObject calcEntityDataObject : calcEntityCollection) {
                String varKey = calcEntityDataObject.getString("varcol").toLowerCase();
                if (varList.contains(varKey)) {
                    // 优先取对应梯度的数据
                    String dbLadderIdentifier = calcEntityDataObject.getString("sourceentrykey");
                    if ((StringUtils.isEmpty(dbLadderIdentifier) && !varMap.containsKey(varKey))
                            || dbLadderIdentifier.equalsIgnoreCase(ladderIdentifier)) {
                        varMap.put(varKey, calcEntityDataObject);
                    }
                }
            }
        }
        else {
            // Without a ladder, names must match varcol exactly, and among duplicate varcol rows
            // the last one wins.
            for (DynamicObject calcEntityDataObject : calcEntityCollection) {
                String varKey = calcEntityDataObject.getString("varcol");
                if (varList.contains(varKey)) {
                    varMap.put(varKey, calcEntityDataObject);
                }
            }
        }
        return varMap;
    }

    /**
     * 映射梯度代入单据数据
     *
     * @param vars      vars
     * @param ladderList ladderList
     * @return List<FormulaData>
     */
    public List<FormulaData> mapTargetFormDataToLadder (List<String> vars, List<Ladder> ladderList, String ladderIdentifier) {
        Map<String, DynamicObject> varMaps = getVarMap(vars, ladderIdentifier);

        // Here the reference form is the policy entity, not the rebate model, so only variables
        // sourced from that form are filled from the ladder.
        String rebateTargetFormId = this.policyParserDataObject.getDynamicObject("policyentity").getPkValue().toString();
        List<FormulaData> destLadderList = new ArrayList<>(ladderList.size());
        // One FormulaData per ladder, in ladder order, even when no variable maps; unmapped or
        // foreign-sourced variables are simply absent.
        for (Ladder ladder : ladderList) {
            FormulaData formulaData = new FormulaData();
            for (String varName : vars) {
                DynamicObject varMapSetting = varMaps.get(varName);
                if (varMapSetting == null) {
                    continue;
                }
                String sourceformid = varMapSetting.getDynamicObject("sourceentity").getPkValue().toString();
                if (sourceformid.equalsIgnoreCase(rebateTargetFormId)) {
                    String sourceFieldKey = varMapSetting.getString("sourcecol");
                    formulaData.put(varName, ladder.getBigDecimal(sourceFieldKey));
                }
            }
            destLadderList.add(formulaData);
        }

        return destLadderList;
    }


    /**
     * 映射汇总数据结果
     *
     * @param vars     vars
     * @param rowMeta  rowMeta
     * @param grouper  grouper
     * @param objects  objects
     * @return formulaData
     */
    public FormulaData mapCalcFormDataFromAlgoRow (List<String> vars, RowMeta rowMeta, Grouper grouper, Object[] objects, String ladderIdentifier) {
        Map<String, DynamicObject> varMaps = getVarMap(vars, ladderIdentifier);
        FormulaData formulaData = new FormulaData();
        for (String varName : vars) {
            DynamicObject varMapSetting = varMaps.get(varName);
            if (varMapSetting == null) {
                continue;
            }
            String sourceEntity = varMapSetting.getDynamicObject("sourceentity").getPkValue().toString();
            String source_var =  varMapSetting.getString("sourcecol");
            boolean isFromRebateModel = sourceEntity.equalsIgnoreCase(policyParserDataObject.getDynamicObject("rebateschema").getDynamicObject("rebatemodel").getPkValue().toString());
            if (isFromRebateModel) {
                // Rebate model fields are checked against the grouper under an "m_" prefix, while
                // the row lookup below still uses the unprefixed sourcecol.
                source_var = "m_" + source_var;
            }
            // 获取当前表的值
            BigDecimal value;
            // With no grouper, or when the variable is not one of its sum variables, the value
            // comes from the row itself.
            if (null != grouper && grouper.isSumVar(source_var)) {
                value = grouper.getSumVarValue(source_var);
            }
            else {
                // For rebate model fields the row column is the model field (sourcecol), and
                // otherwise the custom field key. A column missing from rowMeta skips the
                // variable. The column must hold a BigDecimal.
                String algoRowFieldKey = varMapSetting.getString("sourcecol");
                if (!isFromRebateModel) {
                    algoRowFieldKey = CustomField.getKey(varName);
                }
                int fieldIndex = rowMeta.getFieldIndex(algoRowFieldKey, false);
                if (fieldIndex < 0) {
                    continue;
                }
                // objects must be laid out to match rowMeta, since the index found there is used
                // directly.
                value = (BigDecimal) objects[fieldIndex];
            }
            formulaData.put(varName, value);
        }
        return formulaData;
    }
}
