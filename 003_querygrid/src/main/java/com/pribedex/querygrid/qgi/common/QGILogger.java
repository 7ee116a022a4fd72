/*
 * Wraps a logback Logger and, before each logging call, writes per-thread MDC values (thread id,
 * uuid, enableLogging and a sequence number) so LoggingManager's PATTERN can print them. The
 * static factories derive logger names from config and call LoggingManager.setupLogging to attach
 * one file appender to a package-level or broader logger. They then log through a class-level
 * logger beneath it, relying on logback's default additivity to reach that file. Every level
 * method first checks shouldLog, which finishLogging turns off for good, then fills the MDC and
 * forwards to logback.
 */
package com.pribedex.querygrid.qgi.common;

import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.LoggerContext;

import java.io.File;
import java.net.URL;
import java.util.Map;
import java.util.function.Supplier;

import org.slf4j.MDC;

import static java.util.Objects.requireNonNull;

public class QGILogger
{

    /**
     * One counter is shared by all instances and threads. Each log call increments it before
     * writing, so the first event logged through any instance is numbered 1.
     */
    private static long sequenceNumber = 0;

    private final Logger logger;

    private final String uuid;
    private final String enableLogging;
    /**
     * Once finishLogging clears it, every later call on this instance is dropped; nothing sets it
     * back.
     */
    private boolean shouldLog = true;

    /**
     * Uses or creates the named logger without attaching any appender, so output goes wherever the
     * context already routes that name. MDC is per thread, so these puts reach only the
     * constructing thread; other threads are filled by setupThreadContext on their first call.
     */
    public QGILogger(String loggerName, String uuid, String enableLogging){
        LoggerContext context = (LoggerContext) org.slf4j.LoggerFactory.getILoggerFactory();
        this.logger = context.getLogger(loggerName);
        this.uuid = uuid;
        this.enableLogging = enableLogging;
        if (enableLogging != null) {
            MDC.put(LoggingManager.ENABLE_LOGGING, enableLogging);
        }
        if (uuid != null) {
            MDC.put(LoggingManager.UUID, uuid);
        }
        MDC.put(LoggingManager.THREAD_ID, Long.toString(Thread.currentThread().getId()));
    }

    /**
     * addLoggerName receives the appender and loggerName is the logger written through. The
     * appender name is the plain concatenation of path and file, so "logs/" and "conn_rc" give
     * "logs/conn_rc", and factories passing the same path and file share one appender and file.
     */
    private QGILogger(String addLoggerName, String loggerName, String filePath, String fileName,
                      String uuid, String enableLogging) {
        String appenderName = filePath + fileName;
        LoggerContext context = (LoggerContext) org.slf4j.LoggerFactory.getILoggerFactory();
        LoggingManager.setupLogging(addLoggerName, appenderName, filePath, fileName);
        this.logger = context.getLogger(loggerName);
        this.uuid = uuid;
        this.enableLogging = enableLogging;
        if (enableLogging != null) {
            MDC.put(LoggingManager.ENABLE_LOGGING, enableLogging);
        }
        if (uuid != null) {
            MDC.put(LoggingManager.UUID, uuid);
        }
        MDC.put(LoggingManager.THREAD_ID, Long.toString(Thread.currentThread().getId()));
    }

    public Logger getLogger() {
        return logger;
    }

    /**
     * Concatenates with no separator: connectorPath "conn/" and class "com.a.B" give
     * "conn/rc/com.a.B". Because a class and its package get the same prefix, the class logger
     * stays a descendant of the package logger in logback's dot-based hierarchy. A missing
     * connectorPath throws NullPointerException with the supplied message.
     */
    private static String rcLoggerName(Map<String, String> config, String className) {
        String connectorPath = requireNonNull(config.get("connectorPath"),
                () -> "config does not contain value for connectorPath");
        return new StringBuilder(connectorPath)
                .append("rc/").append(className)
                .toString();
    }

    /**
     * Same scheme as rcLoggerName with a qgc/ segment, which keeps the RC and QGC loggers of one
     * class apart.
     */
    private static String qgcLoggerName(Map<String, String> config, String className) {
        String connectorPath = requireNonNull(config.get("connectorPath"),
                () -> "config does not contain value for connectorPath");
        return new StringBuilder(connectorPath)
                .append("qgc/").append(className)
                .toString();
    }

    /**
     * Names a logger that is an ancestor of every logger named connectorPath followed by a name
     * inside that package, e.g. "conn/com.pribedex.querygrid.qgi.context.X".
     */
    private static String contextLoggerName(String connectorPath) {
        requireNonNull(connectorPath, "connectorPath is null");
        return new StringBuilder(connectorPath)
                .append("com.pribedex.querygrid.qgi").toString();
    }

    /**
     * Writes to <logfilePath>/<connectorName>_rc.log through the package logger. No uuid goes into
     * the MDC, and enableLogging comes from config and may be null. Throws NullPointerException
     * when clazz, config, logfilePath, connectorName or connectorPath is missing.
     */
    public static QGILogger getRCLogger(Class<?> clazz, String connectorName, Map<String, String> config) {
        requireNonNull(clazz, "clazz is null");
        requireNonNull(config, "config is null");

        String filePath = requireNonNull(config.get("logfilePath"),
                () -> "config does not contain value for logfilePath");
        String fileName = requireNonNull(connectorName, "connectorName is null") + "_rc";
        String loggerName = rcLoggerName(config, clazz.getName());
        String addLoggerName = rcLoggerName(config, clazz.getPackage().getName());

        return new QGILogger(addLoggerName, loggerName, filePath, fileName, null,
                config.get(LoggingManager.ENABLE_LOGGING));
    }

    /**
     * The QGC file <logfilePath>/<connectorName>_qgc.log is attached twice: first to the
     * connectorPath-prefixed qgi package logger, then by the constructor to the class's package
     * logger. Both calls use the same appender name, so the second call reuses the first appender.
     * uuid and enableLogging are read from config under their MDC key names.
     */
    public static QGILogger getQGCLogger(Class<?> clazz, String connectorName, Map<String, String> config, String threadId) {
        requireNonNull(clazz, "clazz is null");
        requireNonNull(config, "config is null");

        String filePath = requireNonNull(config.get("logfilePath"),
                () -> "config does not contain value for logfilePath");
        String fileName = requireNonNull(connectorName, "connectorName is null") + "_qgc";
        String loggerName = qgcLoggerName(config, clazz.getName());
        String addLoggerName = qgcLoggerName(config, clazz.getPackage().getName());
        String contextLoggerName = contextLoggerName(config.get("connectorPath"));

        String appenderName = filePath + fileName;
        LoggingManager.setupLogging(contextLoggerName, appenderName, filePath, fileName);
        String level = config.get(LoggingManager.ENABLE_LOGGING);
        String uuid = config.get(LoggingManager.UUID);

        return new QGILogger(addLoggerName, loggerName, filePath, fileName, uuid, level);
    }

    /**
     * Logger names here are the plain class and package names with no connectorPath prefix, so the
     * file also receives events from any other code logging under that package.
     */
    public static QGILogger getCustomLogger(Class<?> clazz, String filePath, String fileName, String level) {
        requireNonNull(clazz, "clazz is null");
        requireNonNull(filePath, "filePath is null");
        requireNonNull(fileName, "fileName is null");

        String addLoggerName = clazz.getPackage().getName();
        String loggerName = clazz.getName();

        return new QGILogger(addLoggerName, loggerName, filePath, fileName, null, level);
    }

    /**
     * One name serves as both the attach point and the logger written to, so only that logger and
     * its descendants reach the file.
     */
    public static QGILogger getCustomLogger(String loggerName, String filePath, String fileName, String level, String threadId) {
        requireNonNull(filePath, "filePath is null");
        requireNonNull(fileName, "fileName is null");
        return new QGILogger(loggerName, loggerName, filePath, fileName, null, level);
    }

    /**
     * get the QGC logger, first loading logback.xml from the tdqgi-all jar found in fabricPath, if any
     */
    public static QGILogger getLogger(String fabricPath, Class<?> clazz, String connectorName, Map<String, String> config) {
        // Any Throwable during the search is dropped, including the NullPointerException when
        // fabricPath is not a readable directory and listFiles returns null. The QGC logger is
        // still built with whatever configuration the context already has.
        try {
            File fabricFolder = new File(fabricPath);
            File[] fabricFiles = fabricFolder.listFiles();
            String qgiJarName = "tdqgi-all-";
            String log4j2XMLFilePath = null;

            // If several file names contain the prefix, the last one in listing order wins, and
            // File.listFiles guarantees no order.
            for(File file : fabricFiles) {
                if (file.getName().contains(qgiJarName)) {
                    // Builds a jar URL that points at logback.xml inside the archive:
                    // jar:file:<absolute path>!/logback.xml.
                    log4j2XMLFilePath = new StringBuilder().append("jar:file:").append(file.getAbsolutePath()).append("!/logback.xml").toString();
                }
            }
            if (log4j2XMLFilePath != null) {
                try {
                    // The configuration is loaded before getQGCLogger, so the file appenders are
                    // set up after whatever logback.xml defines.
                    setConfPath(new URL(log4j2XMLFilePath));
                }catch (java.net.MalformedURLException e) {
                    System.err.println("Unable to update logger conf path");
                }
            }
        }catch (Throwable e) {}

        return getQGCLogger(clazz, connectorName, config, String.valueOf(Thread.currentThread().getId()));
    }

    public static void setConfPath(URL url) {
        LoggingManager.setConfPath(url);
    }

    /**
     * Affects only this instance; other QGILogger objects on the same logger keep writing.
     */
    public void finishLogging() {
        this.shouldLog = false;
    }

    /**
     * Every level method follows the same order: check shouldLog, fill the MDC, then log, because
     * logback reads MDC values when the event is created. Object messages are converted with
     * toString only after the shouldLog check.
     */
    public void debug(Object message) {
        if (shouldLog) {
            setupThreadContext();
            logger.debug(message.toString());
        }
    }

    public void debug(Object message, Throwable t) {
        if (shouldLog) {
            setupThreadContext();
            logger.debug(message.toString(), t);
        }
    }

    public void debug(String message) {
        if (shouldLog) {
            setupThreadContext();
            logger.debug(message);
        }
    }

    public void debug(String message, Throwable t) {
        if (shouldLog) {
            setupThreadContext();
            logger.debug(message, t);
        }
    }

    public void debug(String message, Object... params) {
        if (shouldLog) {
            setupThreadContext();
            logger.debug(message, params);
        }
    }

    /**
     * All suppliers are called before logback checks the level, so their work runs even when debug
     * is disabled; only shouldLog skips it.
     */
    public void debug(String message, Supplier<?>... paramSuppliers) {
        if (shouldLog) {
            setupThreadContext();
            Object[] objects = getObjectsFromSupplier(paramSuppliers);
            logger.debug(message, objects);
        }
    }

    /**
     * Errors go through the same shouldLog gate, so after finishLogging even errors are dropped.
     */
    public void error(Object message) {
        if (shouldLog) {
            setupThreadContext();
            logger.error(message.toString());
        }
    }

    public void error(Object message, Throwable t) {
        if (shouldLog) {
            setupThreadContext();
            logger.error(message.toString(), t);
        }
    }

    public void error(String message) {
        if (shouldLog) {
            setupThreadContext();
            logger.error(message);
        }
    }

    public void error(String message, Throwable t) {
        if (shouldLog) {
            setupThreadContext();
            logger.error(message, t);
        }
    }

    public void error(String message, Object... params) {
        if (shouldLog) {
            setupThreadContext();
            logger.error(message, params);
        }
    }

    public void error(String message, Supplier<?>... paramSuppliers) {
        if (shouldLog) {
            setupThreadContext();
            Object[] objects = getObjectsFromSupplier(paramSuppliers);
            logger.error(message, objects);
        }
    }

    public void info(Object message) {
        if (shouldLog) {
            setupThreadContext();
            logger.info(message.toString());
        }
    }

    public void info(Object message, Throwable t) {
        if (shouldLog) {
            setupThreadContext();
            logger.info(message.toString(), t);
        }
    }

    public void info(String message) {
        if (shouldLog) {
            setupThreadContext();
            logger.info(message);
        }
    }

    public void info(String message, Throwable t) {
        if (shouldLog) {
            setupThreadContext();
            logger.info(message, t);
        }
    }

    public void info(String message, Object... params) {
        if (shouldLog) {
            setupThreadContext();
            logger.info(message, params);
        }
    }

    public void info(String message, Supplier<?>... paramSuppliers) {
        if (shouldLog) {
            setupThreadContext();
            Object[] objects = getObjectsFromSupplier(paramSuppliers);
            logger.info(message, objects);
        }
    }

    /**
     * Forwards at TRACE, with the same shouldLog gate and MDC fill as the other levels.
     */
    @Deprecated
    public void trace(Object message) {
        if (shouldLog) {
            setupThreadContext();
            logger.trace(message.toString());
        }
    }
    @Deprecated
    public void trace(Object message, Throwable t) {
        if (shouldLog) {
            setupThreadContext();
            logger.trace(message.toString(), t);
        }
    }
    @Deprecated
    public void trace(String message) {
        if (shouldLog) {
            setupThreadContext();
            logger.trace(message);
        }
    }
    @Deprecated
    public void trace(String message, Throwable t) {
        if (shouldLog) {
            setupThreadContext();
            logger.trace(message, t);
        }
    }
    @Deprecated
    public void trace(String message, Object... params) {
        if (shouldLog) {
            setupThreadContext();
            logger.trace(message, params);
        }
    }
    @Deprecated
    public void trace(String message, Supplier<?>... paramSuppliers) {
        if (shouldLog) {
            setupThreadContext();
            Object[] objects = getObjectsFromSupplier(paramSuppliers);
            logger.trace(message, objects);
        }
    }

    public void warn(Object message) {
        if (shouldLog) {
            setupThreadContext();
            logger.warn(message.toString());
        }
    }

    public void warn(Object message, Throwable t) {
        if (shouldLog) {
            setupThreadContext();
            logger.warn(message.toString(), t);
        }
    }

    public void warn(String message) {
        if (shouldLog) {
            setupThreadContext();
            logger.warn(message);
        }
    }

    public void warn(String message, Throwable t) {
        if (shouldLog) {
            setupThreadContext();
            logger.warn(message, t);
        }
    }

    public void warn(String message, Object... params) {
        if (shouldLog) {
            setupThreadContext();
            logger.warn(message, params);
        }
    }

    public void warn(String message, Supplier<?>... paramSuppliers) {
        if (shouldLog) {
            setupThreadContext();
            Object[] objects = getObjectsFromSupplier(paramSuppliers);
            logger.warn(message, objects);
        }
    }
    /**
     * Fills the thread's MDC once, using the enableLogging key as the marker that the thread is
     * set up, whichever QGILogger put it there. Other threads using this instance get their values
     * here on their first call, and the sequence number is written on every call.
     */
    private void setupThreadContext() {
        // the MDC of this thread has not been filled yet
        if (MDC.get(LoggingManager.ENABLE_LOGGING) == null) {
            if (uuid != null) {
                MDC.put(LoggingManager.UUID, uuid);
            }
            MDC.put(LoggingManager.ENABLE_LOGGING, enableLogging);
            MDC.put(LoggingManager.THREAD_ID, Long.toString(Thread.currentThread().getId()));
        }
        // Pre-increment makes numbering start at 1, and because the counter is static, numbers
        // interleave across all instances.
        MDC.put(LoggingManager.SEQUENCE_NUMBER, Long.toString(++sequenceNumber));
    }

    /**
     * Evaluates the suppliers in order into an array of the same length. An empty varargs gives an
     * empty array, so the message is logged without parameters.
     */
    private Object[] getObjectsFromSupplier(Supplier<?>[] paramSuppliers) {
        Object[] objects = new Object[paramSuppliers.length];
        for (int i = 0; i < objects.length; i++) {
            objects[i] = paramSuppliers[i].get();
        }
        return objects;
    }
}
