/*
 * Scheme 5101 must name its rebate model form and expose that form's main entity type with an
 * amount property. It must also list exactly one source bill, whose rebatesource_id is 5001.
 */
package kd.mpscmm.msrcs.common.model;

import static org.junit.Assert.*;

import org.junit.Test;

import kd.mpscmm.msrcs.RebateTestData;

public class RebateSchemeTest {

    @Test
    public void schemeGivesItsRebateModelAndSourceBills() throws Exception {
        RebateTestData.load();
        RebateScheme scheme = RebateScheme.getRebateScheme(5101L);
        assertEquals("demo_rebatemodel", scheme.getRebateModelFormId());
        assertTrue(scheme.getRebateModelMainEntityType().getProperties().containsKey("amount"));
        assertEquals(1, scheme.getSourceBills().size());
        assertEquals(5001L, scheme.getSourceBills().get(0).getLong("rebatesource_id"));
    }
}
