/*
 * Hands out one RebateEnginer created when the class loads; RebateEnginer has no instance fields,
 * so the one instance serves all callers.
 */
package kd.mpscmm.msrcs.engine.enginer;

/**
 * 返利计算引擎工厂
 */
public class RebateEnginerFactory {

    private static final RebateEnginer ENGINER = new RebateEnginer();

    private RebateEnginerFactory() {
    }

    public static RebateEnginer get() {
        return ENGINER;
    }
}
