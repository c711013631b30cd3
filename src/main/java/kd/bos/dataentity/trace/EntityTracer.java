package kd.bos.dataentity.trace;

/**
 * Starts trace spans around entity work.
 */
public class EntityTracer {
    private EntityTracer() {
    }

    public static EntityTraceSpan create(String type, String method) {
        return new EntityTraceSpan(type + "." + method);
    }
}
