/*
 * Keeps each entry as its value and an expiry time in an access-ordered map that evicts the least
 * recently used entry past the size limit. Expired entries are dropped only when read. Every
 * method is synchronized, since even get reorders the map.
 */
package kd.bos.cache;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A cache in this JVM's memory that honours its config's timeout and maximum size.
 */
public class LocalMemoryCache {
    private final long timeoutMillis;
    private final Map<String, Object[]> entries;

    LocalMemoryCache(CacheConfigInfo info) {
        this.timeoutMillis = info.getTimeout() * 1000L;
        int maxSize = info.getMaxMemSize();
        // The true flag orders by access, so each get or put moves the key to the end.
        this.entries = new LinkedHashMap<String, Object[]>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, Object[]> eldest) {
                return maxSize > 0 && size() > maxSize;
            }
        };
    }

    public synchronized Object get(String key) {
        Object[] entry = entries.get(key);
        if (entry == null) {
            return null;
        }
        // With timeout 0 the stored expiry equals the put time, so this check is skipped;
        // otherwise the first read past the expiry drops the entry.
        if (timeoutMillis > 0 && System.currentTimeMillis() > (Long) entry[1]) {
            entries.remove(key);
            return null;
        }
        return entry[0];
    }

    public synchronized void put(String key, Object value) {
        entries.put(key, new Object[]{value, System.currentTimeMillis() + timeoutMillis});
    }

    public synchronized void remove(String... keys) {
        for (String key : keys) {
            entries.remove(key);
        }
    }
}
