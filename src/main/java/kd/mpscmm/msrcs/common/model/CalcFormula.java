/*
 * Builds, from two msrcs_calformula records, the pair a rebate calculation needs. The first is a
 * ladder expression taken from the judge-basis record's serialized CRFormula; the second is a
 * calculator instance named by the formula record's calculator field. LadderFormula.compare
 * evaluates that expression against a FormulaData's values. getAllVars merges the variables of
 * both sides, so callers know which values to fill. Both the outer class and LadderFormula
 * implement Serializable.
 */
package kd.mpscmm.msrcs.common.model;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.TypesContainer;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.botp.CRFormula;
import kd.bos.formula.FormulaEngine;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.sdk.mpscmm.msrcs.formula.AbstractCalculator;
import kd.sdk.mpscmm.msrcs.formula.FormulaData;

/**
 * 计算公式：阶梯判断公式（计算依据）与返利计算器（返利公式）
 */
public class CalcFormula implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * The judge basis and the rebate formula are both rows of this one entity, told apart only by
     * id.
     */
    private static final String ENTITY = "msrcs_calformula";

    /**
     * 阶梯判断公式
     */
    private LadderFormula ladder;

    /**
     * 返利计算器
     */
    private AbstractCalculator calculator;

    /**
     * 加载计算依据与返利公式
     *
     * @param judgeBasisId 计算依据id
     * @param rebateCalcFormulaId 返利公式id
     */
    public static CalcFormula init(long judgeBasisId, long rebateCalcFormulaId) {
        DynamicObject judgeBasis = BusinessDataServiceHelper.loadSingle(judgeBasisId, ENTITY);
        DynamicObject rebateCalcFormula = BusinessDataServiceHelper.loadSingle(rebateCalcFormulaId, ENTITY);
        // The judge-basis record stores its formula as JSON; only the expression of the parsed
        // CRFormula is kept.
        CRFormula formula = (CRFormula) SerializationUtils.fromJsonString(judgeBasis.getString("formula"), CRFormula.class);
        CalcFormula calcFormula = new CalcFormula();
        calcFormula.ladder = new LadderFormula(formula.getExpression());
        // The calculator field holds a type name that TypesContainer resolves to an instance; a
        // type that is not an AbstractCalculator fails here with ClassCastException.
        calcFormula.calculator = (AbstractCalculator) TypesContainer
                .getOrRegisterSingletonInstance(rebateCalcFormula.getString("calculator"));
        return calcFormula;
    }

    public LadderFormula getLadder() {
        return ladder;
    }

    public AbstractCalculator getCalculator() {
        return calculator;
    }

    /**
     * 判断公式变量在前，计算器变量在后；小写，去重。
     */
    public List<String> getAllVars() {
        // LinkedHashSet keeps first-seen order while dropping duplicates: ladder variables PER and
        // qty plus calculator variables qty and amt give [per, qty, amt].
        Set<String> vars = new LinkedHashSet<>();
        for (String var : FormulaEngine.extractVariables(ladder.getExpression())) {
            vars.add(var.toLowerCase());
        }
        for (String var : calculator.initVar()) {
            vars.add(var.toLowerCase());
        }
        return new ArrayList<>(vars);
    }

    /**
     * 阶梯判断公式
     */
    public static class LadderFormula implements Serializable {
        private static final long serialVersionUID = 1L;

        private final String expression;

        public LadderFormula(String expression) {
            this.expression = expression;
        }

        public String getExpression() {
            return expression;
        }

        /**
         * True only when the expression evaluates to Boolean.TRUE with the data's values.
         */
        public boolean compare(FormulaData formulaData) {
            // Copies the BigDecimal entries into an Object-valued map for the engine; the keys are
            // the lower-case names FormulaData stores.
            Map<String, Object> values = new HashMap<>();
            for (Map.Entry<String, BigDecimal> entry : formulaData.entrySet()) {
                values.put(entry.getKey(), entry.getValue());
            }
            // A null or non-Boolean result, such as a number, counts as no match rather than
            // throwing.
            return Boolean.TRUE.equals(FormulaEngine.execExcelFormula(expression, values));
        }
    }
}
