/*
 * Builds and reuses logback file appenders on the shared LoggerContext that SLF4J returns.
 * setupLogging finds a logger by name and reuses an appender of the requested name, first from
 * that logger and then from any logger in the context. Only when neither has one does it create a
 * new UTF-8 file appender using PATTERN. It then starts the appender, reopens its file if the file
 * is gone, and attaches it. The other methods look up loggers and appenders, load a logback
 * configuration from a URL, or reset the whole context.
 */
package com.pribedex.querygrid.qgi.common;

import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.encoder.PatternLayoutEncoder;
import ch.qos.logback.classic.joran.JoranConfigurator;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.Appender;
import ch.qos.logback.core.FileAppender;
import ch.qos.logback.core.joran.spi.JoranException;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.Iterator;
import java.util.List;

import static java.nio.charset.StandardCharsets.UTF_8;
import static java.util.Objects.requireNonNull;

class LoggingManager
{
    /**
     * Fields are split by '|': a GMT+0 timestamp with milliseconds, the sequencenumber MDC value,
     * the last dot segment of the logger name, threadid, the level padded to five characters,
     * uuid, queryid, and then the message cut to its first 3584 characters.
     */
    private final static String PATTERN = "%d{yyyy-MM-dd HH:mm:ss.SSS,GMT+0}|%X{sequencenumber}|%c{0}|%X{threadid}|%-5level|%X{uuid}|%X{queryid}|%.-3584msg%n";

    /**
     * DO NOT REMOVE-OR-RENAME
     *
     * the following variables are MDC keys; the log pattern looks up their values by these names
     */
    public static final String SEQUENCE_NUMBER = "sequencenumber";
    public static final String THREAD_ID = "threadid";
    public static final String ENABLE_LOGGING = "enableLogging";
    public static final String UUID = "uuid";
    public static final String QUERY_ID = "queryid";

    private LoggingManager(){
    }

    /**
     * Synchronized on the class, so two threads asking for the same appender name cannot both find
     * none and each create a file appender. Calling it again with the same names reuses the
     * appender and leaves the logger unchanged.
     */
    public static synchronized void setupLogging(String loggerName, String appenderName, String filePath, String fileName) {

        LoggerContext context = (LoggerContext) org.slf4j.LoggerFactory.getILoggerFactory();
        Logger logger = getOrCreateLogger(context, loggerName);
        Appender<ILoggingEvent> appender = logger.getAppender(appenderName);

        if (appender == null) {
            // Falls back to an appender of that name attached to any logger in the context, which
            // lets several loggers share one file.
            appender = getAppenderFromContext(context, appenderName);
            if (appender == null) {
                appender = createFileAppender(appenderName, filePath, fileName);
            }
        }

        // Only a stopped appender is started; the one createFileAppender makes is already running.
        if (!appender.isStarted()) {
            appender.start();
        }

        // reopen the appender's file when the log file is missing
        if (!fileExists(filePath, fileName)) {
            // Reopening uses the path the appender already holds, not filePath and fileName, and
            // relies on the appender being a FileAppender, as createFileAppender makes. An
            // IOException is printed and setup continues.
            try {
                ((FileAppender) appender).openFile(((FileAppender) appender).getFile());
            } catch (IOException e) {
                e.printStackTrace();
            }
        }


        // Attaching comes last, so the logger only ever receives a started appender.
        if (!logger.isAttached(appender)) {
            logger.addAppender(appender);
        }
    }

    /**
     * Joins with a single slash and adds the .log suffix: "logs" and "conn_rc" give
     * "logs/conn_rc.log". A filePath that already ends in a slash yields a double slash.
     */
    private static String logFile(String filePath, String fileName) {
        return new StringBuilder(filePath).append("/").append(fileName).append(".log").toString();
    }

    private static boolean fileExists(String filePath, String fileName) {
        File file = new File(logFile(filePath, fileName));
        // A directory at that path counts as missing, so setupLogging then tries to reopen the
        // file.
        return (file.exists() && !file.isDirectory());
    }

    /**
     * The encoder gets the context and is started before it is handed to the appender. Immediate
     * flush writes each event to the file as it is logged instead of holding it in a buffer.
     */
    private static synchronized FileAppender<ILoggingEvent> createFileAppender(String appenderName, String logFilePath, String logName) {
        requireNonNull(appenderName, "appenderName is null");
        requireNonNull(logFilePath, "logFilePath is null");
        requireNonNull(logName, "logName is null");

        LoggerContext lc = (LoggerContext) org.slf4j.LoggerFactory.getILoggerFactory();
        PatternLayoutEncoder ple = new PatternLayoutEncoder();

        ple.setPattern(PATTERN);
        ple.setCharset(UTF_8);
        ple.setContext(lc);
        ple.start();


        FileAppender<ILoggingEvent> fileAppender = new FileAppender<ILoggingEvent>();
        fileAppender.setFile(logFile(logFilePath, logName));
        fileAppender.setName(appenderName);
        fileAppender.setEncoder(ple);
        fileAppender.setImmediateFlush(true);
        fileAppender.setContext(lc);
        fileAppender.start();

        return fileAppender;
    }

    /**
     * Creates the logger if the context has none of that name; getLogger, by contrast, only
     * searches.
     */
    private static synchronized Logger getOrCreateLogger(LoggerContext context, String loggerName) {
        requireNonNull(loggerName, "loggerName is null");
        return context.getLogger(loggerName);
    }

    /**
     * Only scans loggers the context already holds and returns null for an unknown name, never
     * creating one.
     */
    public static Logger getLogger(String loggerName) {
        LoggerContext lc = (LoggerContext) org.slf4j.LoggerFactory.getILoggerFactory();
        List<Logger> loggerList = lc.getLoggerList();

        for (Logger logger : loggerList) {
            if (logger.getName().equals(loggerName)) {
                return logger;
            }
        }

        return null;
    }

    /**
     * The named logger must already exist in the context. The appender is looked up only among
     * those attached to it, and the result is null if none matches.
     */
    public static Appender<ILoggingEvent> getAppender(String loggerName, String appenderName) {
        Logger logger = LoggingManager.getLogger(loggerName);
        return logger.getAppender(appenderName);
    }

    /**
     * Applies a Joran configuration from the URL to the shared context. A JoranException is caught
     * and dropped, so callers get no signal that loading failed.
     */
    public static synchronized void setConfPath(URL url) {
        try {
            LoggerContext context = (LoggerContext) org.slf4j.LoggerFactory.getILoggerFactory();
            JoranConfigurator configurator = new JoranConfigurator();
            configurator.setContext(context);
            configurator.doConfigure(url);
        } catch (JoranException je) {}
    }


    public static synchronized void reset() {
        LoggerContext loggerContext = (LoggerContext) org.slf4j.LoggerFactory.getILoggerFactory();
        JoranConfigurator configurator = new JoranConfigurator();
        configurator.setContext(loggerContext);
        // Resetting the context stops and detaches the appenders of its loggers, so a later
        // setupLogging finds none and creates a new file appender.
        loggerContext.reset();
    }

    private static Appender<ILoggingEvent> getAppenderFromContext(LoggerContext loggerContext,
                                                                    String appenderName) {
        // Returns the first match in the context's logger-list order, so when two loggers hold
        // different appenders with the same name, that order decides which one is returned.
        for (Logger logger : loggerContext.getLoggerList()) {
            Iterator<Appender<ILoggingEvent>> appenderIterator = logger.iteratorForAppenders();
            while (appenderIterator.hasNext()) {
                Appender<ILoggingEvent> appender = appenderIterator.next();
                if (appender.getName().equals(appenderName)) {
                    return appender;
                }
            }
        }
        return null;
    }
}
