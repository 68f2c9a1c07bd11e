/*
 * Describes one property of a dynamic entity type by a type tag, name, column alias and default
 * value, and reads and writes that property on a DynamicObject by its name.
 */
package kd.bos.entity.property;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;

/**
 * A property kept in a column (its alias) of its type's table. A basedata property keeps the
 * referenced id.
 */
public class FieldProp implements IDataEntityProperty {
    private final String type;
    private final String name;
    /**
     * Null when the property has no column of its own, as EntryProp passes, and ORM refuses such
     * properties in queries.
     */
    private final String alias;
    private final Object defValue;

    public FieldProp(String type, String name, String alias, Object defValue) {
        this.type = type;
        this.name = name;
        this.alias = alias;
        this.defValue = defValue;
    }

    public String getType() {
        return type;
    }

    public String getName() {
        return name;
    }

    public String getAlias() {
        return alias;
    }

    /**
     * Hands back the stored default object itself on each call; EntryProp overrides this to build
     * a new collection each time.
     */
    public Object createDefault() {
        return defValue;
    }

    /**
     * Both getters look the value up by name on the object, so they return the same result.
     */
    @Override
    public Object getValue(DynamicObject obj) {
        return obj.get(name);
    }

    @Override
    public Object getValueFast(DynamicObject obj) {
        return obj.get(name);
    }

    @Override
    public void setValueFast(DynamicObject obj, Object value) {
        obj.set(name, value);
    }
}
