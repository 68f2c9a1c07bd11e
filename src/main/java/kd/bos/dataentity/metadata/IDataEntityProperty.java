package kd.bos.dataentity.metadata;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * A property of an entity type, reading and writing its value on an object by the property's name.
 */
public interface IDataEntityProperty {
    Object getValue(DynamicObject obj);

    Object getValueFast(DynamicObject obj);

    void setValueFast(DynamicObject obj, Object value);
}
