package kd.bos.dataentity.trace;

/**
 * How a span is traced. There is no APM here to link a span to, so every hint traces to the log.
 */
public class EntityTraceHint {
    private static final EntityTraceHint disLinkAPM = new EntityTraceHint();

    public static EntityTraceHint getHintDisLinkAPM() {
        return disLinkAPM;
    }
}
