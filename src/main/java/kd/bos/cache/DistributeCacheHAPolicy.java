package kd.bos.cache;

/**
 * How a distributed cache may fail over. The one Redis host here has no replicas, so no policy
 * changes anything and none is kept.
 */
public class DistributeCacheHAPolicy {
    public DistributeCacheHAPolicy(boolean autoFailover, boolean readFromReplica) {
    }
}
