package com.velrodex.sms;

@SuppressWarnings("serial")
public class StateException extends Exception {
    /**
     * Checked exception carrying only a message; callers must catch or declare it.
     */
    public StateException(String message) {
        super(message);
    }
}
