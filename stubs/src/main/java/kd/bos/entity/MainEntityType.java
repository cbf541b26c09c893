// Stand-in for the host platform: the type of an entity (a bill or base data), read from its metadata file.
package kd.bos.entity;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.property.EntryProp;

public class MainEntityType extends DynamicObjectType {

    private static final long serialVersionUID = 1L;

    private final String masterIdPropName;

    public MainEntityType(String name, String masterIdPropName) {
        super(name);
        this.masterIdPropName = masterIdPropName;
    }

    /**
     * Header fields and the fields of every entry, by name.
     */
    public Map<String, IDataEntityProperty> getAllFields() {
        Map<String, IDataEntityProperty> fields = new LinkedHashMap<>();
        for (IDataEntityProperty property : getProperties()) {
            fields.put(property.getName(), property);
            if (property instanceof EntryProp) {
                for (IDataEntityProperty entryField : ((EntryProp) property).getItemType().getProperties()) {
                    fields.putIfAbsent(entryField.getName(), entryField);
                }
            }
        }
        return fields;
    }

    /**
     * The master id property of base data under base-data control, null otherwise.
     */
    public String getMasterIdPropName() {
        return masterIdPropName;
    }
}
