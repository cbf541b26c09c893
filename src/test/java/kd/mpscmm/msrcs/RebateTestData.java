package kd.mpscmm.msrcs;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.impl.DataLoader;
import kd.bos.orm.impl.MemoryStore;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.mpscmm.msrcs.engine.RebateEngine;
import kd.mpscmm.msrcs.engine.enginer.RebateTaskInfo;
import kd.mpscmm.msrcs.task.RebateCalculateHelper;

/**
 * The demo data of stubs/, plus the test variants (more calculators, a grouped-ladder target, condition groups).
 */
public final class RebateTestData {

    public static final String TARGET = "occpic_rebatetarget";

    private RebateTestData() {
    }

    public static void load() throws IOException {
        MemoryStore.clear();
        try (InputStream demo = new FileInputStream("stubs/data/demo.json");
             InputStream variants = RebateTestData.class.getResourceAsStream("/variants.json")) {
            DataLoader.load(demo);
            DataLoader.load(variants);
        }
    }

    public static void update(String entity, Object id, String field, Object value) {
        DynamicObject record = BusinessDataServiceHelper.loadSingle(id, entity);
        record.set(field, value);
        SaveServiceHelper.save(new DynamicObject[]{record});
    }

    /**
     * Marks the targets in their window and builds the tasks the scheduled run would build.
     */
    public static RebateTaskInfo[] buildTasks() {
        RebateCalculateHelper.updateRebateTargetCalculateStatus(TARGET);
        return RebateCalculateHelper.buildRebateTaskInfoArray(RebateCalculateHelper.loadRebateTargetArray(TARGET), TARGET);
    }

    /**
     * The engine's rows of the task that holds the rebate object.
     */
    public static List<Row> run(long rebateObjectId) {
        List<Row> rows = new ArrayList<>();
        for (RebateTaskInfo task : buildTasks()) {
            if (task.getRebateObjectIds().containsKey(String.valueOf(rebateObjectId))) {
                RebateEngine.execute(task).forEach(rows::add);
            }
        }
        return rows;
    }
}
