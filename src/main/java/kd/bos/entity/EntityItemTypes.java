/*
 * Parses the JSON with Gson and walks each Properties array, adding one property per element in
 * order. Entry properties recurse into their ItemType, so rows build their own properties the same
 * way. Defaults are typed by the property kind.
 */
package kd.bos.entity;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.FieldProp;

/**
 * Builds entity types from their serialized form. A LongProp without Name is the primary key id
 * (column fid unless an Alias is given); an EntryProp's ItemType becomes its rows' type.
 */
public class EntityItemTypes {
    public static MainEntityType fromJsonString(String json) {
        JsonObject root = JsonParser.parseString(json).getAsJsonObject();
        MainEntityType type = new MainEntityType(text(root, "Name"), text(root, "Alias"));
        addProperties(type, root);
        return type;
    }

    private static void addProperties(EntityType type, JsonObject json) {
        // Every type and ItemType must carry a Properties array.
        for (JsonElement element : json.getAsJsonArray("Properties")) {
            JsonObject prop = element.getAsJsonObject();
            String kind = text(prop, "_Type_");
            String name = text(prop, "Name");
            String alias = text(prop, "Alias");
            if ("EntryProp".equals(kind)) {
                JsonObject item = prop.getAsJsonObject("ItemType");
                EntryType itemType = new EntryType(text(item, "Name"), text(item, "Alias"));
                addProperties(itemType, item);
                type.addProperty(new EntryProp(name, itemType));
            } else if ("LongProp".equals(kind) && name == null) {
                // The default 0L is what BusinessDataWriter.save reads as a not-yet-saved object.
                type.addProperty(new FieldProp(kind, "id", alias == null ? "fid" : alias, 0L));
            } else {
                // A later property with the same name replaces the earlier one but keeps its place
                // in the order.
                type.addProperty(new FieldProp(kind, name, alias, defValue(kind, prop.get("DefValue"))));
            }
        }
    }

    private static Object defValue(String kind, JsonElement def) {
        switch (kind) {
            case "IntegerProp":
                // A missing DefValue gives 0, 0L or false; {"DefValue": 5} on an IntegerProp gives
                // the Integer 5.
                return def == null ? 0 : def.getAsInt();
            case "LongProp":
                return def == null ? 0L : def.getAsLong();
            case "BooleanProp":
                return def != null && def.getAsBoolean();
            default:
                // Other kinds keep the default as a string, or null when it is absent.
                return def == null ? null : def.getAsString();
        }
    }

    private static String text(JsonObject json, String key) {
        JsonElement value = json.get(key);
        // Only a missing key gives null.
        return value == null ? null : value.getAsString();
    }
}
