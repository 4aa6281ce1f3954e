package com.velrodex.sms;

/**
 * 发送异常
 */
@SuppressWarnings("serial")
public class SendException extends Exception {
    /**
     * Checked exception with message only; callers must catch or declare it.
     */
    public SendException(String message) {
        super(message);
    }

}
