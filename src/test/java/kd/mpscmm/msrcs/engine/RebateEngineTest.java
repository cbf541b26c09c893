package kd.mpscmm.msrcs.engine;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

import kd.bos.algo.Row;
import kd.mpscmm.msrcs.RebateTestData;

public class RebateEngineTest {

    @Before
    public void setUp() throws Exception {
        RebateTestData.load();
    }

    /**
     * Each row: bill, material, factor total, ladder rate, result flag, group, rebate amount.
     */
    static List<String> rows(long rebateObjectId) {
        List<String> rows = new ArrayList<>();
        for (Row row : RebateTestData.run(rebateObjectId)) {
            rows.add(row.get("billno") + " " + row.get("material") + " " + row.get("custom_sumqty") + " "
                    + row.get("custom_per") + " " + row.get("custom_result") + " " + row.get("custom_groupno") + " "
                    + row.get("custom_calcresult"));
        }
        return rows;
    }

    @Test
    public void judgesLaddersPerRebateObjectAndComputesAmounts() {
        // C001 sums 60 (first ladder, 2 %), C002 sums 150 (second ladder, 5 %); the snack line, the draft order,
        // the order in another currency and the customer without target are left out.
        List<String> expected = new ArrayList<>();
        expected.add("SO001 2001 60 2 1 0 6.00");
        expected.add("SO001 2002 60 2 1 0 5.00");
        expected.add("SO008 2001 60 2 1 0 2.00");
        expected.add("SO002 2001 150 5 1 0 40.00");
        expected.add("SO003 2002 150 5 1 0 45.53");
        assertEquals(expected, rows(1001L));
    }

    @Test
    public void judgesEachLadderGroupOnItsOwnRows() {
        List<String> expected = new ArrayList<>();
        expected.add("SO005 2001 10 3 1 1 3.00");
        expected.add("SO007 2002 5 4 1 2 2.00");
        assertEquals(expected, rows(1003L));
    }

    @Test
    public void rowsInNoLadderAreNotCalculated() {
        RebateTestData.update("msrcs_calformula", 5401L, "formula", "{\"expression\":\"sumqty >= minqty && sumqty < maxqty\"}");
        List<String> rows = rows(1001L);
        assertEquals("SO001 2001 60 2 1 0 6.00", rows.get(0));
        assertEquals("SO002 2001 0 0 0 0 0", rows.get(3));
    }
}
