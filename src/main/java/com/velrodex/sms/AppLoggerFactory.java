/*
 * Each call returns a new, separate logger with no appenders.
 */
package com.velrodex.sms;

public class AppLoggerFactory {

    public static AppLogger create() {
        return new AppLogger();
    }
}
