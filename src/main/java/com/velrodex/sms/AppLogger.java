/*
 * Keeps a threshold and a copy-on-write list of appenders, so appenders may be added or removed
 * while log or open is iterating, each loop walking a snapshot.
 */
package com.velrodex.sms;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Passes each entry at or above its level to every appender. A new logger is at DEBUG.
 */
public class AppLogger {
    private final List<LogAppender> appenders = new CopyOnWriteArrayList<LogAppender>();
    private LogLevel level = LogLevel.DEBUG;

    public void addAppender(LogAppender appender) {
        appenders.add(appender);
    }

    public void removeAppender(LogAppender appender) {
        appenders.remove(appender);
    }

    public void removeAllAppenders() {
        appenders.clear();
    }

    public void open() throws IOException {
        for (LogAppender appender : appenders) {
            appender.open();
        }
    }

    public void setLevel(LogLevel level) {
        this.level = level;
    }

    public LogLevel getLevel() {
        return level;
    }

    public boolean isDebugEnabled() {
        return level == LogLevel.DEBUG;
    }

    public void log(LogLevel l, Object message) {
        log(l, message, null);
    }

    public void log(LogLevel l, Object message, Throwable t) {
        // OFF drops everything; otherwise an entry is dropped when its level is declared before
        // the threshold in LogLevel, since enum compareTo follows declaration order.
        if (level == LogLevel.OFF || l.compareTo(level) < 0) {
            return;
        }
        // Taken once so every appender gets the same timestamp; the empty strings fill doLog's
        // first two arguments.
        long now = System.currentTimeMillis();
        for (LogAppender appender : appenders) {
            appender.doLog("", "", now, l, message, t);
        }
    }
}
