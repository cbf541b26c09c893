/*
 * Exercises the policy parse rule helper on the shared test data. It covers grouping rebate
 * targets by the enabled rule whose filter scheme fits them, and mapping rebate objects to
 * targets. It also covers building the header, item-range and condition-group filters from the
 * rule's rows. Every test starts from RebateTestData.load() in setUp. Failures are expected as
 * KDBizException, with a message part naming the field or record at fault.
 */
package kd.mpscmm.msrcs.business.policyparserule;

import static org.junit.Assert.*;

import java.util.*;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.mpscmm.msrcs.RebateTestData;
import kd.mpscmm.msrcs.common.util.QueryUtil;

public class PolicyParseRuleHelperTest {

    @Before
    public void setUp() throws Exception {
        RebateTestData.load();
    }

    /**
     * Loads a whole target record by id from the target form.
     */
    private static DynamicObject target(long id) {
        return BusinessDataServiceHelper.loadSingle(id, RebateTestData.TARGET);
    }

    /**
     * Rule for target 6001; the first test shows it is rule 5501.
     */
    private static DynamicObject rule() {
        return PolicyParseRuleHelper.getPolicParseData(6001L);
    }

    /**
     * Collects ids into a set, so the assertions ignore the order of the helper's lists.
     */
    private static Set<Long> ids(List<DynamicObject> records) {
        Set<Long> ids = new HashSet<>();
        records.forEach(r -> ids.add(r.getLong("id")));
        return ids;
    }

    /**
     * Passes only when the call throws KDBizException containing part. Any other exception escapes
     * and fails the test, and a normal return fails with the stated text.
     */
    private static void assertThrows(String part, Runnable call) {
        try {
            call.run();
            fail("no KDBizException");
        } catch (KDBizException e) {
            assertTrue(e.getMessage(), e.getMessage().contains(part));
        }
    }

    @Test
    public void targetsGoToTheRuleWhoseSchemeMatchesOthersToAnEmptyKey() {
        DynamicObject other = BusinessDataServiceHelper.newDynamicObject(RebateTestData.TARGET);
        other.set("billno", "T009");
        Object otherId = SaveServiceHelper.save(new DynamicObject[]{other})[0];
        // Targets 6001 and 6003 fit rule 5501's scheme. The new target T009 fits no rule, and it
        // is grouped under a rule record with id 0 rather than dropped.
        Map<DynamicObject, List<DynamicObject>> map = PolicyParseRuleHelper.getParseIdTargetDosMap(
                Arrays.asList(QueryUtil.loadArray(new Object[]{6001L, 6003L, otherId}, RebateTestData.TARGET)));
        Map<Long, Set<Long>> byRule = new HashMap<>();
        map.forEach((rule, targets) -> byRule.put(rule.getLong("id"), ids(targets)));
        assertEquals(new HashSet<>(Arrays.asList(6001L, 6003L)), byRule.get(5501L));
        assertEquals(Collections.singleton(otherId), byRule.get(0L));
        assertEquals(2, byRule.size());
        assertEquals(5501L, rule().getLong("id"));
        // For a target no rule fits, getPolicParseData gives null rather than the id 0 record.
        assertNull(PolicyParseRuleHelper.getPolicParseData((Long) otherId));
    }

    @Test
    public void rebateObjectMapsToItsTargetAndATwiceUsedObjectIsAnError() {
        List<DynamicObject> targets = Arrays.asList(target(6001L), target(6002L));
        // Keys are each target's customer value as a string, so customer 1001 maps to target 6001.
        Map<String, Long> map = PolicyParseRuleHelper.getRebateFieldTargetIdMap(rule(), targets);
        assertEquals(6001L, (long) map.get("1001"));
        assertEquals(6002L, (long) map.get("1002"));
        assertEquals(2, map.size());
        // Giving target 6002 the customer of 6001 puts the same key in twice, which must fail with
        // a message naming the customer field.
        RebateTestData.update(RebateTestData.TARGET, 6002L, "customer", 1001L);
        List<DynamicObject> twice = Arrays.asList(target(6001L), target(6002L));
        assertThrows("customer", () -> PolicyParseRuleHelper.getRebateFieldTargetIdMap(rule(), twice));
    }

    @Test
    public void headerConditionFiltersTheModelByTheTargetsCurrency() {
        // Rule 5501's header row compares the model's currency with the target's. For target 6001
        // that gives currency 1, with no nested filters.
        QFilter filter = PolicyParseRuleHelper.buildConditionMatchHeaderFilter(rule(), target(6001L));
        assertEquals("currency", filter.getProperty());
        assertEquals(1L, filter.getValue());
        assertTrue(filter.getNests(false).isEmpty());
    }

    @Test
    public void itemRangeConditionTakesTheMaterialsOfTheItemClass() {
        // The item-range row expands target 6001's item class into its materials, 2001 and 2002.
        QFilter filter = PolicyParseRuleHelper.buildConditionMatchItemRangeEntryFilter(rule(), target(6001L));
        assertEquals("material", filter.getProperty());
        assertEquals(new HashSet<>(Arrays.asList(2001L, 2002L)), filter.getValue());
        assertTrue(filter.getNests(false).isEmpty());
    }

    @Test
    public void conditionGroupIncludesAndExcludesItsRows() {
        // Group 8001 has an include row for 2001 and an exclude row for 2003. With the rule's
        // item-range row present, each column's values are pooled into in and not in.
        QFilter filter = PolicyParseRuleHelper.buildConditionMatchConditionGroupFilter(rule(), 8001L);
        assertEquals("(material in [2001]) AND (material not in [2003])", filter.toString());
        // without the item-range row the column is not pooled: each row keeps its own compare
        DynamicObject rule = rule();
        // The removal is made only in memory and never saved. The overload taking the group record
        // is used so that the reordered rows reach the helper.
        rule.getDynamicObjectCollection("entryentity").remove(1);
        DynamicObject group = BusinessDataServiceHelper.loadSingle(8001L, PolicyParseRuleHelper.CONDITIONGROUPOBJECT);
        // Reversing the rows shows the output follows the group's row order: the exclude row
        // first, then the include row.
        Collections.reverse(group.getDynamicObjectCollection("entryentity"));
        filter = PolicyParseRuleHelper.buildConditionMatchConditionGroupFilter(rule, group);
        assertEquals("(material != 2003) AND (material = 2001)", filter.toString());
    }

    @Test
    public void noEnabledRuleIsAnError() {
        // With rule 5501 disabled, all three lookups must throw with the part below in the
        // message. A scheme that fits nothing instead gives null or the id 0 group.
        RebateTestData.update("msrcs_policyparserule", 5501L, "enable", "0");
        DynamicObject target = target(6001L);
        assertThrows("政策解析规则", () -> PolicyParseRuleHelper.getParseIdTargetDosMap(Collections.singletonList(target)));
        assertThrows("政策解析规则", () -> PolicyParseRuleHelper.getPolicParseData(6001L));
        assertThrows("政策解析规则", () -> PolicyParseRuleHelper.getSourceFieldEntryKeyMap(target));
    }

    @Test
    public void headerConditionOnAFieldTheTargetLacksIsAnError() {
        DynamicObject rule = rule();
        // A header row of type A whose policy column is not a field of the target. Saving the rule
        // makes the next rule() call load it.
        DynamicObject row = new DynamicObject();
        row.set("conditiontype", "A");
        row.set("modelcol", "billno");
        row.set("policycol", "nosuchfield");
        row.set("matchmode", "=");
        rule.getDynamicObjectCollection("entryentity").add(row);
        SaveServiceHelper.save(new DynamicObject[]{rule});
        // Building the header filter must throw, naming the missing field.
        assertThrows("nosuchfield", () -> PolicyParseRuleHelper.buildConditionMatchHeaderFilter(rule(), target(6001L)));
    }

    @Test
    public void ruleWithEmptyFilterSchemeMatchesNoTarget() {
        // An empty filter scheme fits no target, so 6001 falls into the id 0 group and has no
        // rule. getSourceFieldEntryKeyMap then fails with 6001's bill number T001 in the message.
        RebateTestData.update("msrcs_policyparserule", 5501L, "filterscheme", "");
        DynamicObject target = target(6001L);
        Map<DynamicObject, List<DynamicObject>> map = PolicyParseRuleHelper.getParseIdTargetDosMap(Collections.singletonList(target));
        assertEquals(0L, map.keySet().iterator().next().getLong("id"));
        assertEquals(1, map.size());
        assertNull(PolicyParseRuleHelper.getPolicParseData(6001L));
        assertThrows("T001", () -> PolicyParseRuleHelper.getSourceFieldEntryKeyMap(target));
    }
}
