/*
 * Checks the tasks built from the test targets. Targets 1001 and 1002 share one task keyed by
 * rebate object, with the policy's header condition and scheme. Each task holds one KPI per ladder
 * group, and a target that no rule matches ends up in no task.
 */
package kd.mpscmm.msrcs.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import kd.mpscmm.msrcs.RebateTestData;
import kd.mpscmm.msrcs.engine.enginer.Kpi;
import kd.mpscmm.msrcs.engine.enginer.Ladder;
import kd.mpscmm.msrcs.engine.enginer.RebateTaskInfo;

public class RebateCalculateHelperTest {

    @Before
    public void setUp() throws Exception {
        RebateTestData.load();
    }

    @Test
    public void buildsOneTaskPerPolicyAndTimesWithItsKpis() {
        // Three targets give two tasks: 1001 and 1002 share one, and 1003 has its own.
        RebateTaskInfo[] tasks = RebateTestData.buildTasks();
        assertEquals(2, tasks.length);
        RebateTaskInfo whole = task(tasks, "1001");
        Map<String, Long> rebateObjects = new HashMap<>();
        rebateObjects.put("1001", 6001L);
        rebateObjects.put("1002", 6002L);
        // Maps the rebate object value to the target id, as getRebateFieldTargetIdMap gives it.
        assertEquals(rebateObjects, whole.getRebateObjectIds());
        assertEquals("(currency = 1)", whole.getCondition().toString());
        assertEquals("customer", whole.getRebateObjectFieldId());
        assertEquals(5101L, whole.getRebateSchemeId());

        // Without ladder groups there is one KPI, group 0, on formulaentity. It is limited to the
        // item class's materials 2001 and 2002.
        Kpi kpi = whole.getKpiList().get(0);
        assertEquals(1, whole.getKpiList().size());
        assertEquals(0, kpi.getGroupNo().intValue());
        assertEquals("formulaentity", kpi.getLadderIdentifier());
        assertEquals("(material in [2001, 2002])", kpi.getGroupCondition().toString());
        // The second ladder starts at minqty 100 with rate 5.
        assertLadder(kpi.getLadderList().get(1), "minqty", "100", "rate", "5");
        // the header ladder field is put into every ladder
        assertLadder(kpi.getLadderList().get(0), "rate", "2", "fixedamount", "0");

        // Target 1003 uses item ladder groups 1 and 2, each a KPI with its own condition group
        // filter. Group 1's filter is the include/exclude pair from the parse rule test.
        List<Kpi> groups = task(tasks, "1003").getKpiList();
        assertEquals(Arrays.asList(1, 2), Arrays.asList(groups.get(0).getGroupNo(), groups.get(1).getGroupNo()));
        assertEquals("itemformulaentity", groups.get(0).getLadderIdentifier());
        assertEquals("(material in [2001]) AND (material not in [2003])", groups.get(0).getGroupCondition().toString());
        assertEquals("(material in [2002])", groups.get(1).getGroupCondition().toString());
        assertLadder(groups.get(1).getLadderList().get(1), "gminqty", "12", "grate", "8");
    }

    @Test
    public void targetWithoutMatchingRuleGetsNoTask() {
        // Clearing the policy of 6003 leaves it with no matching rule. So only one task remains,
        // and rebate object 1003 is in none.
        RebateTestData.update(RebateTestData.TARGET, 6003L, "policy", null);
        RebateTaskInfo[] tasks = RebateTestData.buildTasks();
        assertEquals(1, tasks.length);
        assertFalse(tasks[0].getRebateObjectIds().containsKey("1003"));
    }

    private static RebateTaskInfo task(RebateTaskInfo[] tasks, String rebateObjectId) {
        // Returns the first task holding the rebate object; Optional.get throws
        // NoSuchElementException if none does.
        return Arrays.stream(tasks).filter(t -> t.getRebateObjectIds().containsKey(rebateObjectId)).findFirst().get();
    }

    /**
     * Compares ladder values without scale, so 5.00 and 5 both read 5.
     */
    private static void assertLadder(Ladder ladder, String key1, String value1, String key2, String value2) {
        assertEquals(value1, ladder.getBigDecimal(key1).stripTrailingZeros().toPlainString());
        assertEquals(value2, ladder.getBigDecimal(key2).stripTrailingZeros().toPlainString());
    }
}
