/*
 * Runs the rebate calculation for a task. For each KPI it creates inputs through a default input
 * service and groups rows by the rebate object field. It runs the ladder reduce, then the
 * calculation reduce, and unions every KPI's output into one dataset.
 */
package kd.mpscmm.msrcs.engine.enginer;

import java.util.ArrayList;

import kd.bos.algo.DataSet;
import kd.bos.algo.Field;
import kd.bos.algo.Input;
import kd.bos.algo.RowMeta;
import kd.bos.algox.DataSetX;
import kd.bos.algox.JobSession;
import kd.mpscmm.msrcs.engine.algox.RebateAlgoxCtx;
import kd.mpscmm.msrcs.engine.algox.input.DefaultInputService;
import kd.mpscmm.msrcs.engine.algox.reduce.LadderReduceGroupFunc;
import kd.mpscmm.msrcs.engine.algox.reduce.RebateCalcReduceGroupFunc;

/**
 * 返利计算引擎：每个指标读取源单数据，按返利对象分组做阶梯判断，再计算返利金额。
 */
public class RebateEnginer {

    /**
     * 各指标结果合并为一个数据集；没有结果时为空数据集。
     */
    public DataSet execute(RebateTaskInfo rebateTaskInfo) {
        DataSetX result = null;
        for (Kpi kpi : rebateTaskInfo.getKpiList()) {
            RebateAlgoxCtx ctx = new RebateAlgoxCtx(rebateTaskInfo, kpi);
            DefaultInputService inputService = new DefaultInputService();
            inputService.setCtx(ctx);
            Input[] inputs = inputService.createInputs();
            // KPIs with no inputs are skipped and add nothing to the result.
            if (inputs.length == 0) {
                continue;
            }
            // The row layout comes from the first input. It must be on the context before the
            // reduce functions are built, because RebateCalcReduceGroupFunc reads it in its
            // constructor.
            ctx.setRowMeta(inputs[0].getRowMeta());
            String[] mainDim = new String[]{ctx.getMainDim()};
            // Each KPI gets its own job session, and the same main-dimension key groups both
            // reduce stages.
            DataSetX kpiResult = new JobSession("msrcs_rebate_calc").fromInput(inputs)
                    .groupBy(mainDim).reduceGroup(new LadderReduceGroupFunc(ctx))
                    .groupBy(mainDim).reduceGroup(new RebateCalcReduceGroupFunc(ctx));
            // The first KPI output starts the chain; each later one is unioned onto it.
            result = result == null ? kpiResult : result.union(kpiResult);
        }
        if (result == null) {
            // With no inputs for any KPI, the empty dataset returned has no columns.
            return new DataSet(new RowMeta(new Field[0]), new ArrayList<>());
        }
        return result.toDataSet();
    }
}
