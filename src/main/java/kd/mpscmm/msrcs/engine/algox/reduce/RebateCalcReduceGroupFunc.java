/*
 * Second reduce stage of the engine, run once per group of rows that share the main-dimension
 * value. It widens each row and, for rows flagged in custom_result, builds FormulaData and adds
 * the calculator's amount variable into one TotalAmount. It then runs the calculator row by row
 * against that group total. Last, it adjusts the final computed row for tail difference, and emits
 * all rows in input order.
 */
package kd.mpscmm.msrcs.engine.algox.reduce;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.algox.Collector;
import kd.bos.algox.GroupReduceFunction;
import kd.bos.algox.RowX;
import kd.mpscmm.msrcs.common.model.CalcFormula;
import kd.mpscmm.msrcs.common.model.CustomField;
import kd.mpscmm.msrcs.common.model.PolicyParser;
import kd.mpscmm.msrcs.engine.algox.RebateAlgoxCtx;
import kd.mpscmm.msrcs.engine.enginer.Kpi;
import kd.mpscmm.msrcs.engine.enginer.RebateTaskInfo;
import kd.sdk.mpscmm.msrcs.formula.AbstractCalculator;
import kd.sdk.mpscmm.msrcs.formula.FormulaData;
import kd.sdk.mpscmm.msrcs.formula.TotalAmount;

/**
 * Runs the rebate formula's calculator on the rows of one rebate object that matched a ladder
 * and appends the rebate amount column to every row (0 for rows not calculated).
 */
public class RebateCalcReduceGroupFunc extends GroupReduceFunction {

    private static final long serialVersionUID = 1L;
    private RebateAlgoxCtx ctx;
    private RowMeta resultRowMeta;

    public RebateCalcReduceGroupFunc(RebateAlgoxCtx ctx) {
        this.ctx = ctx;
        Field[] fields = ctx.getRowMeta().getFields();
        // The result layout is the input layout plus one BigDecimal column, custom_calcresult, at
        // the end; its position equals amountIndex in reduce.
        Field[] resultFields = Arrays.copyOf(fields, fields.length + 1);
        resultFields[fields.length] = new Field(CustomField.getCalcResultKey(), DataType.BigDecimalType);
        this.resultRowMeta = new RowMeta(resultFields);
    }

    public RowMeta getResultRowMeta() {
        return this.resultRowMeta;
    }

    public void reduce(Iterable<RowX> iterable, Collector collector) {
        RebateTaskInfo task = ctx.getRebateTaskInfo();
        Kpi kpi = ctx.getKpi();
        RowMeta rowMeta = ctx.getRowMeta();
        // Formula, calculator and parser are rebuilt for every group, so both formula records are
        // loaded again each time.
        CalcFormula calcFormula = CalcFormula.init(task.getJudgeBasisId(), task.getRebateCalcFormulaId());
        AbstractCalculator calculator = calcFormula.getCalculator();
        List<String> allVars = calcFormula.getAllVars();
        PolicyParser policyParser = new PolicyParser(task.getPolicyParseObject());
        // Each matched row's FormulaData carries the currency's amount precision.
        int precision = task.getCurrency().getInt("amtprecision");
        // Position of custom_result. A row counts as matched only when its value compares equal to
        // 1, so 1.00 matches too; a null value throws NullPointerException.
        int resultIndex = rowMeta.getFieldIndex(CustomField.getKey(CustomField.getResultKey()));
        // The appended column's index is the old field count: with 5 input fields it is 5, and
        // each row is copied to length 6.
        int amountIndex = rowMeta.getFields().length;

        // Every row is widened by the amount column; matched rows also get their formula data.
        List<RowX> resultRows = new ArrayList<>();
        List<RowX> matchedRows = new ArrayList<>();
        List<FormulaData> matchedDatas = new ArrayList<>();
        TotalAmount totalAmount = new TotalAmount();
        for (RowX rowX : iterable) {
            // The input values are copied, not modified. Matched rows keep a reference to this
            // copy, so later amount updates reach the emitted row.
            Object[] values = Arrays.copyOf(rowX.values(), amountIndex + 1);
            values[amountIndex] = BigDecimal.ZERO;
            RowX resultRow = new RowX(values);
            resultRows.add(resultRow);
            if (BigDecimal.ONE.compareTo((BigDecimal) rowX.get(resultIndex)) == 0) {
                // FormulaData is built from the original values, without the amount column, using
                // the merged variable list and the KPI's ladder entry key.
                FormulaData formulaData = policyParser.mapCalcFormDataFromAlgoRow(allVars, rowMeta,
                        null, rowX.values(), kpi.getLadderIdentifier());
                formulaData.setAmtPrecision(precision);
                // Totals must be complete before any calculation, because every calculate call
                // receives the whole group's TotalAmount. When getAmountVar is null, nothing is
                // added.
                totalAmount.add(formulaData.get(calculator.getAmountVar()));
                matchedRows.add(resultRow);
                matchedDatas.add(formulaData);
            }
        }

        RowX lastRow = null;
        FormulaData lastData = null;
        BigDecimal lastAmount = BigDecimal.ZERO;
        BigDecimal sumAmount = BigDecimal.ZERO;
        for (int i = 0; i < matchedRows.size(); i++) {
            FormulaData formulaData = matchedDatas.get(i);
            // Rows the calculator rejects keep their zero amount and are neither counted in
            // sumAmount nor chosen as the tail row.
            if (!calculator.isCanCalculate(formulaData, totalAmount)) {
                continue;
            }
            BigDecimal amount = calculator.calculate(formulaData, totalAmount);
            matchedRows.get(i).set(amountIndex, amount);
            lastRow = matchedRows.get(i);
            lastData = formulaData;
            lastAmount = amount;
            // sumAmount collects calculated amounts: 10.33, 10.33 and 10.33 give 30.99.
            sumAmount = sumAmount.add(amount);
        }
        // Tail difference: the last calculated row takes the total rebate less the other rows.
        if (calculator.isEnableTailCalc() && lastRow != null) {
            BigDecimal totalRebateAmount = calculator.calcTotalRebateAmount(lastData, totalAmount);
            if (totalRebateAmount != null) {
                // Continuing the example, a total rebate of 31.00 sets the last row to 31.00 -
                // (30.99 - 10.33) = 10.34, so the rows add up to the total. A null total leaves
                // the computed amounts unchanged.
                lastRow.set(amountIndex, totalRebateAmount.subtract(sumAmount.subtract(lastAmount)));
            }
        }

        // Rows are emitted only after the tail adjustment, since matched rows are the same objects
        // held in resultRows.
        for (RowX resultRow : resultRows) {
            collector.collect(resultRow);
        }
    }
}
