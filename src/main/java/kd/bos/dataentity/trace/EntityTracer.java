/*
 * Opens a span named by type and name joined with a dot, such as "op.save".
 */
package kd.bos.dataentity.trace;

public class EntityTracer {
    public static EntityTraceSpan create(String type, String name, EntityTraceHint hint) {
        return new EntityTraceSpan(type + "." + name);
    }
}
