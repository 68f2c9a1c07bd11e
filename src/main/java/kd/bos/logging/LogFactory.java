/*
 * Builds a platform Log around the SLF4J logger for a class.
 */
package kd.bos.logging;

import org.slf4j.LoggerFactory;

public class LogFactory {
    public static Log getLog(Class<?> cls) {
        return new Log(LoggerFactory.getLogger(cls));
    }
}
