/*
 * Tests the policy parser built from the rule of target 6003. getVarMap picks, for each formula
 * variable, the row that names its source column, depending on the ladder entity given. The parser
 * then reads variable values either from a ladder or from an engine row through its meta. In the
 * engine-row case, a grouper's sums take precedence over the row's own values.
 */
package kd.mpscmm.msrcs.common.model;

import static org.junit.Assert.*;

import java.math.BigDecimal;
import java.util.*;

import org.junit.Before;
import org.junit.Test;

import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.mpscmm.msrcs.RebateTestData;
import kd.mpscmm.msrcs.business.policyparserule.PolicyParseRuleHelper;
import kd.mpscmm.msrcs.engine.enginer.Ladder;
import kd.mpscmm.msrcs.engine.output.obj.Grouper;
import kd.sdk.mpscmm.msrcs.formula.FormulaData;

public class PolicyParserTest {

    /**
     * Rebuilt for each test from the freshly loaded data.
     */
    private PolicyParser parser;

    @Before
    public void setUp() throws Exception {
        RebateTestData.load();
        parser = new PolicyParser(PolicyParseRuleHelper.getPolicParseData(6003L));
    }

    /**
     * Source column configured for a variable in a map from getVarMap.
     */
    private static String col(Map<String, DynamicObject> map, String var) {
        return map.get(var).getString("sourcecol");
    }

    @Test
    public void ladderRowsWinOverUnladderedOnesAndOtherLaddersAreIgnored() {
        List<String> vars = Arrays.asList("minqty", "sumqty", "fixedrebate", "unitrebate");
        // For the item ladder entity, minqty and fixedrebate come from their rows and sumqty from
        // column F01. unitrebate is absent because it maps only under formulaentity.
        Map<String, DynamicObject> group = parser.getVarMap(vars, "itemformulaentity");
        assertEquals("gminqty", col(group, "minqty"));
        assertEquals("F01", col(group, "sumqty"));
        assertEquals("fixedamount", col(group, "fixedrebate"));
        assertFalse(group.containsKey("unitrebate"));
        // For formulaentity, minqty maps to a different column, so the pick depends on the ladder
        // entity.
        Map<String, DynamicObject> whole = parser.getVarMap(vars, "formulaentity");
        assertEquals("minqty", col(whole, "minqty"));
        assertEquals("unitrebate", col(whole, "unitrebate"));
        // A null entity gives the same picks as itemformulaentity for these two variables.
        Map<String, DynamicObject> none = parser.getVarMap(Arrays.asList("minqty", "unitrebate"), null);
        assertEquals("gminqty", col(none, "minqty"));
        assertFalse(none.containsKey("unitrebate"));

        // A ladder filled from the second item ladder row of target 6003, keyed by that row's
        // column names.
        Ladder ladder = new Ladder();
        DynamicObject row = BusinessDataServiceHelper.loadSingle(6003L, RebateTestData.TARGET)
                .getDynamicObjectCollection("itemformulaentity").get(1);
        for (String field : new String[]{"gminqty", "gmaxqty", "grate"}) {
            ladder.put(field, row.get(field));
        }
        // minqty and per are read from the ladder through their source columns, giving 12 and 6.
        // sumqty's column F01 is not among the three ladder keys, so it stays null.
        FormulaData data = parser.mapTargetFormDataToLadder(Arrays.asList("minqty", "per", "sumqty"),
                Collections.singletonList(ladder), "itemformulaentity").get(0);
        assertEquals(0, new BigDecimal("12").compareTo(data.get("minqty")));
        assertEquals(0, new BigDecimal("6").compareTo(data.get("per")));
        assertNull(data.get("sumqty"));
    }

    @Test
    public void rebateModelVariablesReadModelColumnsOthersCustomColumns() {
        // A rebate model variable gives its model column, so lineamount gives amount. Other
        // configured variables get a custom_ prefix, and an unknown one gives null.
        assertEquals("amount", parser.getAlgoxField("lineamount", "formulaentity"));
        assertEquals("custom_per", parser.getAlgoxField("per", "formulaentity"));
        assertNull(parser.getAlgoxField("nosuchvar", "formulaentity"));
        assertEquals("custom_unitRebate", parser.getAlgoxField("unitRebate", null));
        // The meta holds only amount and custom_per, so lineqty has no column and comes back null.
        RowMeta meta = new RowMeta(new Field[]{new Field("amount", DataType.BigDecimalType),
                new Field("custom_per", DataType.BigDecimalType)});
        Object[] values = {new BigDecimal("300"), new BigDecimal("2")};
        List<String> vars = Arrays.asList("lineamount", "per", "lineqty");
        FormulaData data = parser.mapCalcFormDataFromAlgoRow(vars, meta, null, values, "formulaentity");
        assertEquals(new BigDecimal("300"), data.get("lineamount"));
        assertEquals(new BigDecimal("2"), data.get("per"));
        assertNull(data.get("lineqty"));
        // With a grouper holding m_amount, lineamount takes the group sum 550 instead of the row's
        // 300.
        Grouper sums = new Grouper(Collections.singletonMap("m_amount", new BigDecimal("550")));
        assertEquals(new BigDecimal("550"),
                parser.mapCalcFormDataFromAlgoRow(vars, meta, sums, values, "formulaentity").get("lineamount"));
    }
}
