/*
 * Times a named piece of work from its construction until close. When debug logging is on, close
 * logs the name, the elapsed milliseconds and the tags in the order they were added. Open it in
 * try-with-resources so that close runs.
 */
package kd.bos.dataentity.trace;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * A timed span with tags; realtime when debug logging is on, and then logged on close.
 */
public class EntityTraceSpan implements AutoCloseable {
    private static final Log LOG = LogFactory.getLog(EntityTraceSpan.class);
    private final String name;
    private final long start = System.currentTimeMillis();
    private final Map<String, Object> tags = new LinkedHashMap<>();

    EntityTraceSpan(String name) {
        this.name = name;
    }

    public boolean isRealtime() {
        return LOG.isDebugEnabled();
    }

    public void addLocaleTag(String key, Object value) {
        tags.put(key, value);
    }

    public Map<String, Object> getTags() {
        return tags;
    }

    @Override
    public void close() {
        // The debug check is made at close, so the log level at that moment decides whether the
        // span is logged.
        if (isRealtime()) {
            LOG.debug(name + " " + (System.currentTimeMillis() - start) + "ms " + tags);
        }
    }
}
