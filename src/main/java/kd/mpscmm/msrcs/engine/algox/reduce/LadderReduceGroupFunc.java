/*
 * Reduces one group of rows in two passes and emits every row with a ladder result. The first pass
 * computes factor columns for each row through the shared FactorEngine and buffers the rows. The
 * second pass builds candidate ladder formula data from the policy and checks each row against the
 * ladder comparison. The first candidate that matches is written into the row, together with a 1/0
 * result flag and the KPI group number. The row meta, KPI, main dimension and engine all come from
 * the RebateAlgoxCtx given to the constructor.
 */
package kd.mpscmm.msrcs.engine.algox.reduce;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.algo.RowMeta;
import kd.bos.algox.Collector;
import kd.bos.algox.GroupReduceFunction;
import kd.bos.algox.RowX;
import kd.mpscmm.msrcs.common.model.CalcFormula;
import kd.mpscmm.msrcs.common.model.CustomField;
import kd.mpscmm.msrcs.common.model.PolicyParser;
import kd.mpscmm.msrcs.engine.algox.RebateAlgoxCtx;
import kd.mpscmm.msrcs.engine.common.FactorEngine;
import kd.mpscmm.msrcs.engine.enginer.Kpi;
import kd.sdk.mpscmm.msrcs.formula.FormulaData;

public class LadderReduceGroupFunc extends GroupReduceFunction {

    private static final long serialVersionUID = -4503267073992488423L;
    private RowMeta rowMeta;
    private Kpi kpi;
    private String mainDim;
    private FactorEngine factorEngine;
    private RebateAlgoxCtx ctx;

    public LadderReduceGroupFunc(RebateAlgoxCtx ctx) {
        this.ctx = ctx;
        this.rowMeta = ctx.getRowMeta();
        this.kpi = ctx.getKpi();
        this.factorEngine = ctx.getRebateTaskInfo().getFactorEngine();
        this.mainDim = ctx.getMainDim();
    }

    public RowMeta getResultRowMeta() {
        return this.rowMeta;
    }

    /**
     * Rows are kept in a list so the ladder check runs only after the factors of every row in the
     * group have been calculated.
     */
    public void reduce(Iterable<RowX> iterable, Collector collector) {
        // 迭代两次，第一次计算指标，第二次进行阶梯判断
        List<RowX> copy= new ArrayList<RowX>();
        // Row meta and main dimension must be set on the engine before calc and getValueMap are
        // used on this group's rows.
        factorEngine.setRowMeta(rowMeta);
        factorEngine.setMainDim(mainDim);
        for (RowX rowX : iterable) {
            // 根据透视表的指标公式，计算列上的指标
            factorEngine.calc(rowX);
            copy.add(rowX);
        }
        //阶梯判断公式
        CalcFormula calcFormula = CalcFormula.init(getCtx().getRebateTaskInfo().getJudgeBasisId()
                ,getCtx().getRebateTaskInfo().getRebateCalcFormulaId());
        List<String> allVars = new ArrayList<>();
        allVars.addAll(calcFormula.getAllVars());
        //构造确定key的阶梯值的数组
        PolicyParser policyParser = new PolicyParser(ctx.getRebateTaskInfo().getPolicyParseObject());
        // Each FormulaData is one candidate ladder tier. Their list order decides the winner,
        // because the check below stops at the first match.
        List<FormulaData> destFormulaData = policyParser.mapTargetFormDataToLadder(allVars,ctx.getKpi().getLadderList(),getKpi().getLadderIdentifier());
        int maxSize = copy.size();
        for(int i = 0 ; i < maxSize ; i++){
            RowX rowX = copy.get(i);
            //根据阶梯公式进行校验
            boolean isOk = false;
            Map<String, BigDecimal> factorMap = factorEngine.getValueMap(rowX);
            FormulaData successFormulaData =null;
            // The candidate objects are shared by all rows of the group, so each row's factor
            // values overwrite the same keys put there for the previous row.
            for (FormulaData formulaData : destFormulaData) {
                formulaData.putAll(factorMap);
                isOk = calcFormula.getLadder().compare(formulaData);
                if (isOk) {
                    successFormulaData = formulaData;
                    break;
                }
            }
            // On a match, every entry of the matching candidate is copied into the row and the
            // result flag is 1; without a match, only the flag is set, to 0.
            if (isOk) {
                //将成功的公式中表达式的值写入到RowX中
                writeFormulaDataToRowX(rowX, successFormulaData);
                setCustomValue(rowX, CustomField.getResultKey(), BigDecimal.ONE);
            } else {
                //将是否成功标识置为0
                setCustomValue(rowX, CustomField.getResultKey(), BigDecimal.ZERO);
            }
            //设置阶梯组号
            setCustomValue(rowX, CustomField.getGroupNoKey(), BigDecimal.valueOf(getKpi().getGroupNo().intValue()));
            collector.collect(rowX);
        }
    }

    private void writeFormulaDataToRowX(RowX rowX , FormulaData formulaData) {
        for(Map.Entry<String ,BigDecimal> data : formulaData.entrySet()) {
            setCustomValue(rowX, data.getKey(), data.getValue());
        }
    }

    private void setCustomValue(RowX rowX, String field, Object value) {
        // Field names go through CustomField.getKey before lookup, so each written key must exist
        // under that form in the result row meta.
        int fieldIndex = getResultRowMeta().getFieldIndex(CustomField.getKey(field));
        rowX.set(fieldIndex, value);
    }

    public RebateAlgoxCtx getCtx() {
        return ctx;
    }

    public Kpi getKpi() {
        return kpi;
    }

}
