/*
 * Hands out caches from one process-wide factory: local caches shared per region and type, and a
 * new Redis-backed cache on every call.
 */
package kd.bos.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class CacheFactory {
    private static final CacheFactory common = new CacheFactory();
    private final Map<String, LocalMemoryCache> localCaches = new ConcurrentHashMap<>();

    public static CacheFactory getCommonCacheFactory() {
        return common;
    }

    /**
     * One cache per region and type; the info counts when the cache is first made.
     */
    public LocalMemoryCache $getOrCreateLocalMemoryCache(String region, String type, CacheConfigInfo info) {
        // Region and type are joined by a slash, so region "a" with type "b/c" and region "a/b"
        // with type "c" share one cache.
        return localCaches.computeIfAbsent(region + "/" + type, k -> new LocalMemoryCache(info));
    }

    public DistributeSessionlessCache getDistributeSessionlessCache(String region, DistributeCacheHAPolicy policy) {
        return new DistributeSessionlessCache(region);
    }
}
