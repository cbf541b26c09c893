/*
 * Builds an output setting whose botp rows mark the bill key, the row key, the summed field and
 * the result source. It saves the setting, then checks that RebateOutput reads each role from the
 * right rows. A setting without an output form must throw when that form is asked for.
 */
package kd.mpscmm.msrcs.common.model;

import static org.junit.Assert.*;

import java.util.Collections;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.mpscmm.msrcs.RebateTestData;

public class RebateOutputTest {

    /**
     * Appends one botp row. The arguments alternate field name and value, so they must come in
     * pairs, or the last index runs past the array.
     */
    private static void row(DynamicObject output, String... fieldValues) {
        DynamicObject row = new DynamicObject();
        for (int i = 0; i < fieldValues.length; i += 2) {
            row.set(fieldValues[i], fieldValues[i + 1]);
        }
        output.getDynamicObjectCollection("botpentry").add(row);
    }

    @Test
    public void outputSettingsAreReadFromTheBotpRows() throws Exception {
        RebateTestData.load();
        DynamicObject record = BusinessDataServiceHelper.newDynamicObject("msrcs_rebateoutput");
        record.set("output", "demo_salesorder");
        record.set("policytarget", RebateTestData.TARGET);
        // handtype A, b and c mark the bill-unique, row-unique and row-summed fields, which the
        // getters below read back.
        row(record, "handtype", "A", "tid", "billno");
        row(record, "handtype", "b", "tid", "material");
        row(record, "handtype", "c", "tid", "qty");
        // Both rows take a source column (valuetype 0, sourcefieldtype D). Only the one sourced
        // from custom_calcresult gives the result field amount; custom_per's rate does not.
        row(record, "valuetype", "0", "sourcefieldtype", "D", "sid", "custom_per", "tid", "rate");
        row(record, "valuetype", "0", "sourcefieldtype", "D", "sid", "custom_calcresult", "tid", "amount");
        Object id = SaveServiceHelper.save(new DynamicObject[]{record})[0];
        RebateOutput output = new RebateOutput(BusinessDataServiceHelper.loadSingle(id, "msrcs_rebateoutput"));
        assertEquals("demo_salesorder", output.getOutTargetFormId());
        assertEquals(RebateTestData.TARGET, output.getSrcPolicyTargetFormId());
        assertEquals(Collections.singletonList("billno"), output.getBillUniqueField());
        assertEquals("material", output.getRowUniqueField().get(0).getString("tid"));
        assertEquals("qty", output.getRowUniqueSumField().get(0).getString("tid"));
        assertEquals("amount", output.getTargetResultFieldName());
        assertEquals("amount", output.getTargetResultSettingObject().getString("tid"));
        // A new record with no output form set must throw KDBizException.
        try {
            new RebateOutput(BusinessDataServiceHelper.newDynamicObject("msrcs_rebateoutput")).getOutTargetFormId();
            fail("no KDBizException");
        } catch (KDBizException expected) {
        }
    }
}
