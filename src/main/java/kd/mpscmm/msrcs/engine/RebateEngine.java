/*
 * Runs a rebate calculation task on the engine that RebateEnginerFactory.get() returns, and hands
 * back the resulting DataSet.
 */
package kd.mpscmm.msrcs.engine;

import kd.bos.algo.DataSet;
import kd.mpscmm.msrcs.engine.enginer.RebateEnginerFactory;
import kd.mpscmm.msrcs.engine.enginer.RebateTaskInfo;

/**
 * 返利计算引擎
 * 
 *
 */
public class RebateEngine {
	
	public static final DataSet execute(RebateTaskInfo rebateCalcTaskInfo) {
		return RebateEnginerFactory.get().execute(rebateCalcTaskInfo);
	}
	
}
