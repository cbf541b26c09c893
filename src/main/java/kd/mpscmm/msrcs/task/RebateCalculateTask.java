/*
 * Scheduled job entry point that ignores its context and parameters. It starts rebate calculation
 * for the target entity named by PolicyParseRuleHelper.REBATETARGETOBJECT.
 */
package kd.mpscmm.msrcs.task;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.schedule.executor.AbstractTask;
import kd.mpscmm.msrcs.business.policyparserule.PolicyParseRuleHelper;

/**
 * 返利调度计划任务：由调度计划调用，执行政策目标的返利计算
 */
public class RebateCalculateTask extends AbstractTask {

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> params) {
        RebateCalculateHelper.executeRebateTask(PolicyParseRuleHelper.REBATETARGETOBJECT);
    }
}
