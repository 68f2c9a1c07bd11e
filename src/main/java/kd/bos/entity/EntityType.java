package kd.bos.entity;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.entity.property.FieldProp;

/**
 * An entity type: its name, its table (the alias) and its properties by name, in their order.
 */
public class EntityType {
    private final String name;
    private final String alias;
    private final Map<String, FieldProp> properties = new LinkedHashMap<>();

    EntityType(String name, String alias) {
        this.name = name;
        this.alias = alias;
    }

    public String getName() {
        return name;
    }

    public String getAlias() {
        return alias;
    }

    public Map<String, FieldProp> getProperties() {
        return properties;
    }

    public FieldProp getProperty(String name) {
        return properties.get(name);
    }

    void addProperty(FieldProp prop) {
        properties.put(prop.getName(), prop);
    }
}
