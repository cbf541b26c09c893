/*
 * Base for engine services that holds the rebate calculation context; subclasses read it through
 * getCtx once setCtx has run.
 */
package kd.mpscmm.msrcs.engine.algox;

/**
 * 算子服务基类
 */
public abstract class AbstractService {

    private RebateAlgoxCtx ctx;

    public RebateAlgoxCtx getCtx() {
        return ctx;
    }

    public void setCtx(RebateAlgoxCtx ctx) {
        this.ctx = ctx;
    }
}
