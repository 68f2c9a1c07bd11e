package kd.bos.orm.datamanager;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.MainEntityType;

/**
 * This node's cache of loaded objects, per entity and, within it, per key (the type's cache flag
 * with the filters).
 */
public class DataEntityCacheManager {
    private static final Map<String, Map<String, Map<Object, DynamicObject>>> caches = new ConcurrentHashMap<>();

    private final MainEntityType type;

    public DataEntityCacheManager(MainEntityType type) {
        this.type = type;
    }

    public Map<Object, DynamicObject> get(String key, Supplier<Map<Object, DynamicObject>> loader) {
        return caches.computeIfAbsent(type.getName(), k -> new ConcurrentHashMap<>()).computeIfAbsent(key, k -> loader.get());
    }

    /**
     * Drops everything cached for this entity, whatever the flag.
     */
    public void removeByDt() {
        caches.remove(type.getName());
    }
}
