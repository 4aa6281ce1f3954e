/*
 * Static logging facade over one lazily built AppLogger. The log methods route messages to it, the
 * configure methods replace its appenders, and the level setters switch between debug and
 * fatal-only. A tag filter singles out one tag: its messages go out at FATAL instead of INFO, and
 * a memory capture for that tag adds an in-memory appender whose content can be sent through
 * AppCore when the outermost capture ends. writeToFileSink keeps its own file appender outside the
 * logger. init should run first, because getLogger rebuilds the logger on every call while the
 * context is null.
 */
package com.velrodex.sms;

import android.content.Context;
import android.text.TextUtils;

import java.util.logging.FileHandler;

public class Logger2 {
    public static String logLevel = "VERBOSE";
    private static AppLogger logger = null;
    private static boolean fileEnabled = false;
    private static boolean debugEnabled = false;
    private static String logTag = null;
    private static Context mContext = null;
    private static FileHandler fileHandler = null;
    private static LogAppender fileSink = null;
    private static final boolean DEBUG = false;
    private static Integer depth = 0;
    private static String tagFilter = null;
    private static LogAppender memorySink = null;
    /**
     * Guards tagFilter, depth and memorySink together for the capture methods.
     */
    private static final Object captureLock = new Object();

    /**
     * Builds a new logger with only the default appender whenever none exists or no context is
     * set. Before init, each call therefore discards any level and appenders configured earlier.
     */
    public static AppLogger getLogger() {
        if (logger == null || mContext == null) {
            logger = AppLoggerFactory.create();
            logger.addAppender(LogAppenders.createDefaultAppender());
        }

        return logger;
    }

    public static void init(Context ctx) {
        mContext = ctx;
    }

    public static void setFatalOnly() {
        getLogger();
        if (logger != null) {
            logger.setLevel(LogLevel.FATAL);
            debugEnabled = false;
        }

    }

    public static boolean isDebugEnabled() {
        return debugEnabled;
    }

    public static void setTagFilter(String s) {
        synchronized (captureLock) {
            tagFilter = s;
        }
    }

    /**
     * Starts a capture only when the tag equals the filter, ignoring case. Captures nest. Only the
     * outermost start, at depth 0, replaces any leftover memory appender with a fresh one, and
     * each start raises the depth by one. For example, start, start, end, end keeps one appender
     * for both captures and removes it at the second end.
     */
    public static boolean startMemoryCapture(String tag) {
        getLogger();
        if (logger != null && tagFilter != null && tagFilter.equalsIgnoreCase(tag)) {
            synchronized (captureLock) {
                if (depth == 0) {
                    if (memorySink != null) {
                        logger.removeAppender(memorySink);
                        memorySink = null;
                    }

                    memorySink = new MemoryAppender();
                    logger.addAppender(memorySink);
                }

                ++depth;
                return true;
            }
        } else {
            return false;
        }
    }

    /**
     * Each matching end lowers the depth, never below 0. The buffer is sent if sendlog is set and
     * the appender is removed only when the depth reaches 0, so only the outermost end's sendlog
     * counts.
     */
    public static boolean endMemoryCapture(String tag, boolean sendlog) {
        getLogger();
        if (tagFilter != null && tagFilter.equalsIgnoreCase(tag)) {
            synchronized (captureLock) {
                depth = Math.max(0, depth - 1);
                if (depth <= 0) {
                    if (sendlog) {
                        sendMemoryLog();
                    }

                    if (memorySink != null) {
                        logger.removeAppender(memorySink);
                        memorySink = null;
                    }
                }

                return true;
            }
        } else {
            return false;
        }
    }

    /**
     * Sends nothing when the buffer is empty. Otherwise it sends the device summary from AppCore,
     * three newlines and then the captured text to the log recipient.
     */
    private static void sendMemoryLog() {
        if (memorySink != null) {
            String s = ((MemoryAppender) memorySink).getContent();
            if (!TextUtils.isEmpty(s)) {
                String p = AppCore.getInstance().getDeviceSummary(AppCore.getInstance().getApplicationContext());
                s = p + "\n\n\n" + s;
                AppCore.getInstance().sendLog(s, AppCore.getInstance().getLogRecipient());
            }
        }

    }

    public static void setLogTag(String tag) {
        logTag = tag;
    }

    public static void enableDebug() {
        getLogger();
        if (logger != null) {
            logger.setLevel(LogLevel.DEBUG);
            debugEnabled = true;
        }

    }

    /**
     * Both branches reset the logger to just the default appender; enabling also adds a remote
     * appender for the configured host. Errors from open are swallowed, so a failed setup is not
     * reported to the caller.
     */
    public static void configureRemoteLog(boolean enable) {
        getLogger();
        if (enable) {
            logger.removeAllAppenders();
            logger.addAppender(LogAppenders.createDefaultAppender());
            logger.addAppender(LogAppenders.createRemoteAppender(mContext, AppPreferences.getConfigHost(mContext)));

            try {
                logger.open();
            } catch (Exception e) {
            }
        } else {
            logger.removeAllAppenders();
            logger.addAppender(LogAppenders.createDefaultAppender());

            try {
                logger.open();
            } catch (Exception e) {
            }

        }
    }

    /**
     * A null file name leaves only the default appender. Otherwise a file appender for fn,
     * appending or not according to append, joins the default. Errors from open are ignored.
     */
    public static void configureFileLog(String fn, boolean append) {
        getLogger();
        if (fn != null) {
            logger.removeAllAppenders();
            logger.addAppender(LogAppenders.createDefaultAppender());
            logger.addAppender(LogAppenders.createFileAppender(mContext, fn, append));

            try {
                logger.open();
            } catch (Exception e) {
            }
        } else {
            logger.removeAllAppenders();
            logger.addAppender(LogAppenders.createDefaultAppender());

            try {
                logger.open();
            } catch (Exception e) {
            }
        }
    }

    /**
     * Ignores both arguments and returns true whenever the logger's level is anything but OFF.
     */
    public static boolean isLoggable(String tag, String s) {
        getLogger();
        return logger.getLevel() != LogLevel.OFF;
    }

    public static void logDebug(String tag, String s) {
        logMessage(tag, s);
    }

    /**
     * Messages for the filtered tag go out at FATAL and all others at INFO. Outside debug mode, as
     * reported by AppCore, the text is first passed through AppCore's sanitize.
     */
    public static void logMessage(String tag, String msg) {
        if (isDebugMode()) {
            if (tagFilter != null && tagFilter.equalsIgnoreCase(tag)) {
                getLogger().log(LogLevel.FATAL, new LogMessage(tag, msg));
            } else {
                getLogger().log(LogLevel.INFO, new LogMessage(tag, msg));
            }
        } else if (tagFilter != null && tagFilter.equalsIgnoreCase(tag)) {
            getLogger().log(LogLevel.FATAL, new LogMessage(tag, AppCore.getInstance().sanitize(msg)));
        } else {
            getLogger().log(LogLevel.INFO, new LogMessage(tag, AppCore.getInstance().sanitize(msg)));
        }

    }

    public static boolean isDebugMode() {
        return AppCore.getInstance().isDebugMode();
    }

    public static void logNotice(String tag, String s) {
        logMessage(tag, s);
    }

    public static void logToFile(String tag, String msg) {
        writeToFileSink(tag, msg);
    }

    /**
     * Creates and opens the file appender on first use, which needs a context. If that fails, the
     * field stays null and the next call tries again. Entries bypass the logger, so its level and
     * appenders do not affect them. They are always written at FATAL and sanitized unless in debug
     * mode.
     */
    public static void writeToFileSink(String tag, String msg) {
        if (fileSink == null && mContext != null) {
            try {
                fileSink = LogAppenders.createFileAppender(mContext, "/velrodex/slog1.txt", true);
                fileSink.open();
            } catch (Exception e) {
                fileSink = null;
            }
        }

        if (fileSink != null) {
            if (isDebugMode()) {
                fileSink.doLog("", "", System.currentTimeMillis(), LogLevel.FATAL, new LogMessage(tag, msg), null);
            } else {
                fileSink.doLog("", "", System.currentTimeMillis(), LogLevel.FATAL, new LogMessage(tag, AppCore.getInstance().sanitize(msg)), null);
            }
        }

    }

    /**
     * Logs at INFO with the throwable, as logVerbose and logError do, and always returns 0.
     */
    public static int logWarn(String tag, String msg, Throwable e) {
        getLogger().log(LogLevel.INFO, new LogMessage(tag, msg), e);
        return 0;
    }

    public static void logInfo(String tag, String msg) {
        getLogger().log(LogLevel.INFO, new LogMessage(tag, msg));
    }

    public static int logVerbose(String tag, String msg, Throwable e) {
        getLogger().log(LogLevel.INFO, new LogMessage(tag, msg), e);
        return 0;
    }

    public static int logError(String tag, String msg, Throwable e) {
        getLogger().log(LogLevel.INFO, new LogMessage(tag, msg), e);
        return 0;
    }
}
