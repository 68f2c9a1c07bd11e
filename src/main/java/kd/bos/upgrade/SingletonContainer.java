package kd.bos.upgrade;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Makes the value for a key once, through its factory, and returns that value from then on, across
 * threads. Each key has its own lock, so a factory may ask the same container for another key
 * (defining a class loads its superclass through loadClass) without deadlock.
 */
class SingletonContainer<K, V> {
    private final Factory<K, V> factory;
    private final Map<K, V> values = new ConcurrentHashMap<>();
    private final Map<K, Object> locks = new ConcurrentHashMap<>();

    SingletonContainer(Factory<K, V> factory) {
        this.factory = factory;
    }

    V get(K key) {
        V value = values.get(key);
        if (value != null) {
            return value;
        }
        synchronized (locks.computeIfAbsent(key, k -> new Object())) {
            value = values.get(key);
            if (value == null) {
                value = factory.create(key);
                values.put(key, value);
            }
            return value;
        }
    }

    interface Factory<K, V> {
        V create(K key);
    }
}
