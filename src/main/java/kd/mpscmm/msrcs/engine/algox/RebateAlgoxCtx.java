/*
 * Carries what the operators of one KPI's calculation share: the task, the KPI and the input row
 * layout. The layout is set after construction, once the inputs exist. It must be in place before
 * any operator that reads it is built. The main dimension is the task's rebate object field.
 */
package kd.mpscmm.msrcs.engine.algox;

import java.io.Serializable;

import kd.bos.algo.RowMeta;
import kd.mpscmm.msrcs.engine.enginer.Kpi;
import kd.mpscmm.msrcs.engine.enginer.RebateTaskInfo;

/**
 * 一个指标计算的上下文
 */
public class RebateAlgoxCtx implements Serializable {
    private static final long serialVersionUID = 1L;

    private final RebateTaskInfo rebateTaskInfo;

    private final Kpi kpi;

    /**
     * 输入数据的行结构
     */
    private RowMeta rowMeta;

    public RebateAlgoxCtx(RebateTaskInfo rebateTaskInfo, Kpi kpi) {
        this.rebateTaskInfo = rebateTaskInfo;
        this.kpi = kpi;
    }

    public RebateTaskInfo getRebateTaskInfo() {
        return rebateTaskInfo;
    }

    public Kpi getKpi() {
        return kpi;
    }

    public RowMeta getRowMeta() {
        return rowMeta;
    }

    public void setRowMeta(RowMeta rowMeta) {
        this.rowMeta = rowMeta;
    }

    /**
     * 主维度：返利对象字段
     */
    public String getMainDim() {
        return rebateTaskInfo.getRebateObjectFieldId();
    }
}
