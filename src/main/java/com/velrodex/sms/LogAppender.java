package com.velrodex.sms;

import java.io.IOException;

/**
 * A sink of AppLogger. doLog never throws; open prepares the sink.
 */
public interface LogAppender {

    void open() throws IOException;

    void doLog(String clientId, String name, long time, LogLevel level, Object message, Throwable t);
}
