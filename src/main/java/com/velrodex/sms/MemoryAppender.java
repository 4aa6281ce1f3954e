package com.velrodex.sms;

/**
 * Keeps the entries in memory, for Logger2's capture of one tag's log.
 */
public class MemoryAppender implements LogAppender {
    private final StringBuffer buffer = new StringBuffer();

    @Override
    public void open() {
    }

    @Override
    public void doLog(String clientId, String name, long time, LogLevel level, Object message, Throwable t) {
        buffer.append(LogAppenders.format(time, level, message, t)).append('\n');
    }

    public String getContent() {
        return buffer.toString();
    }
}
