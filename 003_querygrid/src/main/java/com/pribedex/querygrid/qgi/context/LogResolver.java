/*
 * Wraps a QGILogger so that every message written through it starts with a fixed client name. It
 * also offers static helpers that turn the level names NONE, WARN, INFO, DEBUG and VERBOSE into
 * Logback levels and choose between a session level and a config level. Each logging method builds
 * the prefixed text and passes it, with any throwable or parameters, to the matching QGILogger
 * method. The Supplier forms first ask the underlying logger whether the level is enabled, so the
 * supplied value is computed only when it will be logged.
 */
package com.pribedex.querygrid.qgi.context;

import ch.qos.logback.classic.Level;

import com.pribedex.querygrid.qgi.common.QGILogger;

import java.util.function.Supplier;

/**
 * Logger wrapper class to add client name to the logs
 */
public class LogResolver {
    private final QGILogger log;
    private final String clientName;

    LogResolver(QGILogger log, String clientName) {
        this.log = log;
        this.clientName = clientName;
    }

    /**
     * Returns whichever of the two names maps to the lower, more detailed Logback level, and a tie
     * goes to configLevel; the result is the original string, not the Level. For session "NONE"
     * (OFF) and config "INFO", OFF is at least INFO, so "INFO" is returned. For session "VERBOSE"
     * (TRACE) and config "WARN", the test fails and "VERBOSE" is returned. A name outside the
     * accepted set throws from getLogLevel.
     */
    public static String setLogLevel(String sessionLevel, String configLevel) {
        Level sessionLogLevel = getLogLevel(sessionLevel);
        Level configLogLevel = getLogLevel(configLevel);
        if (sessionLogLevel.isGreaterOrEqual(configLogLevel)) {
            return configLevel;
        }
        return sessionLevel;
    }

    public static Level getLogLevel(String level) {
        // Null or empty means logging is off, so a missing session level always yields configLevel
        // from setLogLevel.
        if (level == null || level.isEmpty()) {
            return Level.OFF;
        }

        switch (level) {
        case "NONE":
            return Level.OFF;
        case "WARN":
            return Level.WARN;
        case "INFO":
            return Level.INFO;
        case "DEBUG":
            return Level.DEBUG;
        case "VERBOSE":
            return Level.TRACE;
        // Any other name throws, including ERROR and lower-case spellings, so callers must pass
        // exactly one of the upper-case names above.
        default:
            throw new RuntimeException("invalid level: " + level);
        }
    }

    QGILogger getLog() {
        return log;
    }

    String getClientName() {
        return clientName;
    }

    /**
     * clientName must not be null, because StringBuilder(String) throws NullPointerException on
     * null. Client "etl" with message "done" gives "etl: done".
     */
    private String appendClientName(String message) {
        return new StringBuilder(clientName).append(": ").append(message).toString();
    }

    public void debug(String message) {
        log.debug(appendClientName(message));
    }

    public void debug(String message, Throwable t) {
        log.debug(appendClientName(message), t);
    }

    public void debug(String message, Object... params) {
        log.debug(appendClientName(message), params);
    }

    /**
     * The supplier runs only when debug is enabled, and its result is passed as the single format
     * parameter; the other Supplier overloads follow the same pattern for their levels.
     */
    public void debug(String message, Supplier<?> obj) {
        if (log.getLogger().isDebugEnabled()) {
            log.debug(appendClientName(message), obj.get());
        }
    }

    public void error(String message) {
        log.error(appendClientName(message));
    }

    public void error(String message, Throwable t) {
        log.error(appendClientName(message), t);
    }

    public void error(String message, Object... params) {
        log.error(appendClientName(message), params);
    }

    public void error(String message, Supplier<?> obj) {
        if (log.getLogger().isErrorEnabled()) {
            log.error(appendClientName(message), obj.get());
        }
    }

    public void info(String message) {
        log.info(appendClientName(message));
    }

    public void info(String message, Throwable t) {
        log.info(appendClientName(message), t);
    }

    public void info(String message, Object... params) {
        log.info(appendClientName(message), params);
    }

    public void info(String message, Supplier<?> obj) {
        if (log.getLogger().isInfoEnabled()) {
            log.info(appendClientName(message), obj.get());
        }
    }

    @Deprecated
    public void trace(String message) {
        log.trace(appendClientName(message));
    }

    @Deprecated
    public void trace(String message, Throwable t) {
        log.trace(appendClientName(message), t);
    }

    @Deprecated
    public void trace(String message, Object... params) {
        log.trace(appendClientName(message), params);
    }

    @Deprecated
    public void trace(String message, Supplier<?> obj) {
        if (log.getLogger().isTraceEnabled()) {
            log.trace(appendClientName(message), obj.get());
        }
    }

    public void warn(String message) {
        log.warn(appendClientName(message));
    }

    public void warn(String message, Throwable t) {
        log.warn(appendClientName(message), t);
    }

    public void warn(String message, Object... params) {
        log.warn(appendClientName(message), params);
    }

    public void warn(String message, Supplier<?> obj) {
        if (log.getLogger().isWarnEnabled()) {
            log.warn(appendClientName(message), obj.get());
        }
    }
}
