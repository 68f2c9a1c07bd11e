package kd.bos.logging;

import org.slf4j.Logger;

/**
 * The platform's logger, handing on to SLF4J ({} placeholders work).
 */
public class Log {
    private final Logger logger;

    Log(Logger logger) {
        this.logger = logger;
    }

    public boolean isInfoEnabled() {
        return logger.isInfoEnabled();
    }

    public void info(String msg) {
        logger.info(msg);
    }

    public void error(String format, Object... args) {
        logger.error(format, args);
    }
}
