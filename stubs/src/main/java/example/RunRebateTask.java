// Stand-in for the host platform: the example that plays the host — it fills the store from a data file, runs the
// scheduled rebate task as the scheduler would, and prints the targets and the rows the engine returns.
package example;

import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.impl.DataLoader;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.mpscmm.msrcs.business.policyparserule.PolicyParseRuleHelper;
import kd.mpscmm.msrcs.engine.RebateEngine;
import kd.mpscmm.msrcs.engine.enginer.RebateTaskInfo;
import kd.mpscmm.msrcs.task.RebateCalculateHelper;
import kd.mpscmm.msrcs.task.RebateCalculateTask;

public class RunRebateTask {

    public static void main(String[] args) throws Exception {
        String dataFile = args.length > 0 ? args[0] : "stubs/data/demo.json";
        try (InputStream in = new FileInputStream(dataFile)) {
            DataLoader.load(in);
        }
        new RebateCalculateTask().execute(RequestContext.get(), new HashMap<>());

        String targetFormId = PolicyParseRuleHelper.REBATETARGETOBJECT;
        for (DynamicObject target : QueryServiceHelper.query(targetFormId, "billno,calculatestatus", null)) {
            System.out.println("target " + target.getString("billno") + " calculatestatus " + target.getString("calculatestatus"));
        }
        DynamicObject[] targets = RebateCalculateHelper.loadRebateTargetArray(targetFormId);
        for (RebateTaskInfo task : RebateCalculateHelper.buildRebateTaskInfoArray(targets, targetFormId)) {
            DataSet rows = RebateEngine.execute(task);
            List<String> line = new ArrayList<>();
            for (Field field : rows.getRowMeta().getFields()) {
                line.add(field.getName());
            }
            System.out.println("task for rebate objects " + task.getRebateObjectIds().keySet());
            System.out.println(String.join("\t", line));
            for (Row row : rows) {
                line.clear();
                for (int i = 0; i < rows.getRowMeta().getFields().length; i++) {
                    line.add(String.valueOf(row.get(i)));
                }
                System.out.println(String.join("\t", line));
            }
        }
    }
}
