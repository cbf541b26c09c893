/*
 * Checks that the item-class condition match turns an item class into a filter on the materials
 * saved under that class. It also checks that the material ids are cached by class id. The class
 * and item records are saved before the singleton match is fetched, so the first filter build
 * finds them.
 */
package kd.mpscmm.msrcs.business.policyparserule;

import static org.junit.Assert.*;

import java.util.Collections;

import org.junit.Test;

import kd.bos.dataentity.TypesContainer;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.mpscmm.msrcs.RebateTestData;

public class ItemClassConditionMatchTest {

    /**
     * Creates one record of the entity with two field values, saves it, and returns the first
     * element of the save result, which the test uses as the new record's id.
     */
    private static Object save(String entity, String field, Object value, String field2, Object value2) {
        DynamicObject record = BusinessDataServiceHelper.newDynamicObject(entity);
        record.set(field, value);
        record.set(field2, value2);
        return SaveServiceHelper.save(new DynamicObject[]{record})[0];
    }

    @Test
    public void materialsOfAnItemClassAreQueriedOnceThenCached() throws Exception {
        RebateTestData.load();
        Object classId = save("ocdbd_itemclass", "number", "IC99", "name", "Own class");
        Object itemId = save("ocdbd_iteminfo", "itemclass", classId, "material", 2003L);
        AbstractConditionMatch match = (AbstractConditionMatch) TypesContainer
                .getOrRegisterSingletonInstance(ItemClassConditionMatch.class.getName());
        QFilter filter = match.buildEntryFilter("material", classId, false);
        assertEquals("material", filter.getProperty());
        assertEquals(Collections.singleton(2003L), filter.getValue());
        assertArrayEquals(new String[]{"2003"}, RebateItemClassCacheManager.getList(String.valueOf(classId)));
        // Moving the item to material 2001 happens after the first build filled the cache. So the
        // second build, given a one-element set of class ids, must still give 2003.
        RebateTestData.update("ocdbd_iteminfo", itemId, "material", 2001L);
        assertEquals(Collections.singleton(2003L),
                match.buildEntryFilter("material", Collections.singleton(classId), false).getValue());
    }
}
