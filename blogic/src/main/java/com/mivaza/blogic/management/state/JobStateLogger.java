/*
 * Formats job-state messages with String.format, prefixes them with the caller's simple class
 * name, and writes them to the logger named "jobs-state". Every public overload funnels into log,
 * which formats only when parameters are given and then emits through the one branch matching the
 * requested level, if that level is enabled.
 */
package com.mivaza.blogic.management.state;

import org.apache.log4j.Level;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Provides convenience for logging events.
 */
public class JobStateLogger {

    private final static String loggerName = "jobs-state";
    private final static Logger logger = LoggerFactory.getLogger(loggerName);

    /**
     * The null passed as the varargs array skips formatting, so the message is logged verbatim and
     * a literal percent sign is harmless.
     */
    public static void debug(Object caller, String message) {
        log(Level.DEBUG, caller, message, null, null);
    }

    /**
     * Placeholders follow String.format, such as %s, not SLF4J braces; a message with more
     * placeholders than arguments makes String.format throw.
     */
    public static void debug(Object caller, String message, Object... msgParams) {
        log(Level.DEBUG, caller, message, null, msgParams);
    }

    public static void info(Object caller, String message) {
        log(Level.INFO, caller, message, null, null);
    }

    public static void info(Object caller, String message, Object... msgParams) {
        log(Level.INFO, caller, message, null, msgParams);
    }

    public static void warn(Object caller, String message) {
        log(Level.WARN, caller, message, null, null);
    }

    public static void warn(Object caller, String message, Object... msgParams) {
        log(Level.WARN, caller, message, null, msgParams);
    }

    public static void error(Object caller, String message) {
        log(Level.ERROR, caller, message, null, null);
    }

    public static void error(Object caller, String message, Object... msgParams) {
        log(Level.ERROR, caller, message, null, msgParams);
    }

    public static void error(Object caller, String message, Exception e, Object... msgParams) {
        log(Level.ERROR, caller, message, e, msgParams);
    }

    private static void log(Level level, Object caller, String message, Exception e, Object... msgParams) {
        String outputMsg = message;
        if (msgParams != null) {
            outputMsg = String.format(message, msgParams);
        }
        // caller must be non-null because its class supplies the prefix, for example "[JobRunner]
        // started" for a caller of class JobRunner.
        outputMsg = "["+caller.getClass().getSimpleName()+"] " + outputMsg;

        if (level == Level.DEBUG && logger.isDebugEnabled()) {
            logger.debug(outputMsg);
        }
        else if (level == Level.INFO && logger.isInfoEnabled()) {
            logger.info(outputMsg);
        }
        else if (level == Level.WARN && logger.isWarnEnabled()) {
            logger.warn(outputMsg);
        }
        else if (level == Level.ERROR && logger.isErrorEnabled()) {
            if (e != null) {
                logger.error(outputMsg, e);
            }
            else {
                logger.error(outputMsg, e);
            }
        }
    }
}
