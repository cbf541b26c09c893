// Stand-in for the host platform: a plain data model over one DynamicObject (used without a host).
package kd.bos.entity.datamodel;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.property.EntryProp;

public class PlainDataModel implements IDataModel {
    private final DynamicObject dataEntity;

    public PlainDataModel(DynamicObject dataEntity) {
        this.dataEntity = dataEntity;
    }

    @Override
    public Object getValue(String key) {
        return dataEntity.get(key);
    }

    /** The field's value in row `row` of the entry holding the field; null when no entry has it. */
    @Override
    public Object getValue(String key, int row) {
        for (IDataEntityProperty prop : dataEntity.getDynamicObjectType().getProperties()) {
            if (prop instanceof EntryProp && ((EntryProp) prop).getItemType().getProperties().containsKey(key)) {
                return dataEntity.getDynamicObjectCollection(prop.getName()).get(row).get(key);
            }
        }
        return null;
    }

    @Override
    public DynamicObject getDataEntity(boolean includeEntry) {
        return dataEntity;
    }
}
