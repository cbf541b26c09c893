// Stand-in for the host platform: a form's data model.
package kd.bos.entity.datamodel;

import kd.bos.dataentity.entity.DynamicObject;

public interface IDataModel {
    Object getValue(String key);

    Object getValue(String key, int row);

    DynamicObject getDataEntity(boolean includeEntry);
}
