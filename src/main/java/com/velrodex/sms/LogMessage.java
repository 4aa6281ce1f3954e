/*
 * Pairs a log tag with its text; logcat gets them apart, toString joins them as "[tag] msg".
 */
package com.velrodex.sms;

/**
 * One log entry's tag and text.
 */
public class LogMessage {
    public final String tag;
    public final String msg;

    public LogMessage(String tag, String msg) {
        this.tag = tag;
        this.msg = msg;
    }

    @Override
    public String toString() {
        return "[" + tag + "] " + msg;
    }
}
