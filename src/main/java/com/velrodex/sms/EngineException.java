package com.velrodex.sms;

/**
 * Highest level exception class for engine.
 */
@SuppressWarnings("serial")
public class EngineException extends Exception {
    /**
     * Checked, so callers must catch or declare it; carries only a message.
     */
    public EngineException(String message) {
        super(message);
    }
}
