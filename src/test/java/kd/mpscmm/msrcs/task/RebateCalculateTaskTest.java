/*
 * Runs the scheduled rebate task on the test data and reads back each target's calculatestatus. In
 * the second test, it instead catches the engine error that shows the run went on to calculate.
 */
package kd.mpscmm.msrcs.task;

import static kd.mpscmm.msrcs.RebateTestData.TARGET;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Date;
import java.util.HashMap;

import org.junit.Before;
import org.junit.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.mpscmm.msrcs.RebateTestData;

public class RebateCalculateTaskTest {

    @Before
    public void setUp() throws Exception {
        RebateTestData.load();
    }

    @Test
    public void marksOnlyTargetsInTheirWindowThatAreNotYetCalculating() {
        // Target 6002's end time is set to 0 ms, far past its window, and 6003 is already in
        // status D. Only 6001 should move to B.
        RebateTestData.update(TARGET, 6002L, "endtime", new Date(0));
        RebateTestData.update(TARGET, 6003L, "calculatestatus", "D");
        new RebateCalculateTask().execute(RequestContext.get(), new HashMap<>());
        assertEquals("B", status(6001L));
        assertEquals("A", status(6002L));
        assertEquals("D", status(6003L));
    }

    @Test
    public void runsTheEngineForMatchedTargets() {
        // A scheme without source bills stops the engine, so the error shows that the run reached it.
        RebateTestData.update("msrcs_rebatescheme", 5101L, "sourceentity", new DynamicObjectCollection());
        try {
            new RebateCalculateTask().execute(RequestContext.get(), new HashMap<>());
            // fail() throws AssertionError, which the catch below does not take, so a run without
            // an error fails the test.
            fail();
        } catch (KDBizException e) {
            // The part checked is the one the test expects from the scheme's missing source bills.
            assertTrue(e.getMessage().contains("源单"));
        }
    }

    /**
     * Reads the stored status of a target after the task has run.
     */
    private static String status(long targetId) {
        return BusinessDataServiceHelper.loadSingle(targetId, TARGET).getString("calculatestatus");
    }
}
