/*
 * Checks the form helpers. addF7Listener skips a control name the view lacks and registers the
 * listener on one it has. The value getters read a loaded target through a plain data model, with
 * an index for entry rows.
 */
package kd.mpscmm.msrcs.common.util;

import static org.junit.Assert.*;

import org.junit.Test;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.PlainDataModel;
import kd.bos.form.PlainFormView;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.mpscmm.msrcs.RebateTestData;

public class PluginUtilTest {

    @Test
    public void f7ListenerAndFieldValuesOfATargetForm() throws Exception {
        RebateTestData.load();
        PlainFormView view = new PlainFormView();
        BasedataEdit customer = new BasedataEdit("customer");
        view.addControl(customer);
        BeforeF7SelectListener listener = new BeforeF7SelectListener() { };
        PluginUtil.addF7Listener(listener, view, "nosuchcontrol", "customer");
        assertSame(listener, customer.getBeforeF7SelectListeners().get(0));

        IDataModel model = new PlainDataModel(BusinessDataServiceHelper.loadSingle(6001L, RebateTestData.TARGET));
        assertEquals("T001", PluginUtil.getStringValue(model, "billno"));
        // The indexed reads of rate, as a string at 1 and as an F7 value at 0, both give null.
        // calculatestatus reads as false.
        assertNull(PluginUtil.getStringValue(model, "rate", 1));
        assertEquals(Long.valueOf(1001L), PluginUtil.<Long>getF7PKValue(model, "customer"));
        assertEquals(Long.valueOf(3001L), PluginUtil.<Long>getF7PKValue(model, "itemclass", 0));
        assertNull(PluginUtil.getF7Value(model, "rate", 0));
        assertFalse(PluginUtil.getBooleanValue(model, "calculatestatus"));
    }
}
