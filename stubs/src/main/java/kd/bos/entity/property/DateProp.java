// Stand-in for the host platform: a date and time field.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class DateProp extends DynamicProperty {

    private static final long serialVersionUID = 1L;

    public DateProp(String name) {
        super(name, "date");
    }
}
