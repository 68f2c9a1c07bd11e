package kd.bos.dataentity.trace;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * A traced piece of work: it keeps its tags and logs them, with its duration, when closed.
 */
public class EntityTraceSpan implements AutoCloseable {
    private static final Log log = LogFactory.getLog(EntityTraceSpan.class);
    private final String name;
    private final long start = System.currentTimeMillis();
    private final Map<String, Object> tags = new LinkedHashMap<>();

    EntityTraceSpan(String name) {
        this.name = name;
    }

    public void addLocaleTag(String key, Object value) {
        tags.put(key, value);
    }

    @Override
    public void close() {
        if (log.isInfoEnabled()) {
            log.info(name + " " + (System.currentTimeMillis() - start) + "ms " + tags);
        }
    }
}
