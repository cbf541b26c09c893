/*
 * Feeds factor 5301 the quantity of each line of every completed sales order, keyed by customer.
 * It then adds one call with a two-part key whose second part is null, and reads the sums back by
 * key list or by string key.
 */
package kd.mpscmm.msrcs.common.model;

import static org.junit.Assert.*;

import java.math.BigDecimal;
import java.util.*;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.mpscmm.msrcs.RebateTestData;
import kd.mpscmm.msrcs.business.RebateFactorServiceHelper;

public class FactorTest {

    @Test
    public void formulaIsSummedPerDimensionKey() throws Exception {
        RebateTestData.load();
        Factor factor = RebateFactorServiceHelper.getFactorList(new Object[]{5301L}).get(0);
        for (DynamicObject row : QueryServiceHelper.query("demo_salesorder", "customer,billentry.qty as qty",
                new QFilter("billstatus", "=", "C").toArray())) {
            Map<String, Object> fields = new HashMap<>();
            fields.put("qty", row.get("qty"));
            factor.calc(Collections.singletonList(row.get("customer")), fields);
        }
        // The null key part reads back as _ in the string key "1001,_". So this 7 stays apart from
        // customer 1001's own total of 200.
        factor.calc(Arrays.asList(1001L, null), Collections.singletonMap("qty", new BigDecimal("7")));
        assertEquals(0, new BigDecimal("200").compareTo(factor.getValue(Collections.singletonList(1001L))));
        assertEquals(0, new BigDecimal("150").compareTo(factor.getValue("1002")));
        assertEquals(0, new BigDecimal("15").compareTo(factor.getValue("1003")));
        assertEquals(0, new BigDecimal("7").compareTo(factor.getValue("1001,_")));
        // A key that was never fed gives zero rather than null.
        assertEquals(BigDecimal.ZERO, factor.getValue("1004"));
    }
}
