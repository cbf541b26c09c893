/*
 * Checks that loadMap fetches only the named columns, keyed by id. load must return whole records
 * with basedata and entries, and loadSingle must find one record by filter.
 */
package kd.mpscmm.msrcs.common.util;

import static org.junit.Assert.*;

import java.util.Map;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.mpscmm.msrcs.RebateTestData;

public class QueryUtilTest {

    @Test
    public void loadsSelectedColumnsOrWholeRecordsEachOnce() throws Exception {
        RebateTestData.load();
        Map<Object, DynamicObject> map = QueryUtil.loadMap(new Object[]{6001L, 6002L}, RebateTestData.TARGET, "billno");
        assertEquals("T002", map.get(6002L).getString("billno"));
        // customer was not among the selected columns, so it reads null.
        assertNull(map.get(6001L).get("customer"));
        DynamicObject[] whole = QueryUtil.load(RebateTestData.TARGET,
                new QFilter("formulaentity.minqty", ">=", 0).toArray());
        assertEquals(2, whole.length);
        assertEquals(1001L, whole[0].getDynamicObject("customer").getPkValue());
        assertEquals(2, whole[0].getDynamicObjectCollection("formulaentity").size());
        DynamicObject single = QueryUtil.loadSingle(RebateTestData.TARGET,
                new QFilter("billno", "=", "T003").toArray(), "customer");
        assertEquals(6003L, single.getPkValue());
    }
}
