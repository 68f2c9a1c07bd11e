package kd.bos.cache;

import redis.clients.jedis.JedisPooled;

/**
 * A cache shared by all nodes, held in Redis (system properties redis.host and redis.port). Each
 * key is stored under its region, so regions keep their keys apart.
 */
public class DistributeSessionlessCache {
    private static final JedisPooled redis = new JedisPooled(System.getProperty("redis.host", "localhost"),
            Integer.getInteger("redis.port", 6379));

    private final String region;

    DistributeSessionlessCache(String region) {
        this.region = region;
    }

    public String[] getSetValues(String key) {
        return redis.smembers(region + ":" + key).toArray(new String[0]);
    }

    public void addToSet(String key, String[] values) {
        redis.sadd(region + ":" + key, values);
    }

    public void remove(String key) {
        redis.del(region + ":" + key);
    }
}
