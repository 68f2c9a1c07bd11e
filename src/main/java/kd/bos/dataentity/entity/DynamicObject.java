package kd.bos.dataentity.entity;

import java.util.HashMap;
import java.util.Map;

import kd.bos.entity.EntityType;
import kd.bos.entity.property.FieldProp;

/**
 * An object of an entity type. Its values are held by property name, so a property of another type
 * with the same name reads them too. A new object carries its properties' defaults.
 */
public class DynamicObject {
    private final EntityType type;
    private final Map<String, Object> values = new HashMap<>();

    public DynamicObject(EntityType type) {
        this.type = type;
        for (FieldProp prop : type.getProperties().values()) {
            values.put(prop.getName(), prop.createDefault());
        }
    }

    public EntityType getDataEntityType() {
        return type;
    }

    public Object get(String name) {
        return values.get(name);
    }

    public void set(String name, Object value) {
        values.put(name, value);
    }
}
