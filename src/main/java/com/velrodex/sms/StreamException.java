package com.velrodex.sms;

/**
 * Stream异常类.
 */
@SuppressWarnings("serial")
public class StreamException extends Exception {
    /**
     * Checked exception carrying only a message; callers must catch or declare it.
     */
    public StreamException(String message) {
        super(message);
    }
}
