package kd.bos.exception;

/**
 * A business rule refused the call.
 */
public class KDBizException extends KDException {
    public KDBizException(String message) {
        super(message);
    }
}
