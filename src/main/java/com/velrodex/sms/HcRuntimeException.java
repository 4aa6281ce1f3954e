/*
 * Base unchecked exception for AbortHcException and FatalHcException; the Exception constructor
 * stores its argument as the cause, so the message defaults to that cause's toString.
 */
package com.velrodex.sms;

/**
 * Generic application runtime exception.
 */
public class HcRuntimeException extends RuntimeException {

    private static final long serialVersionUID = 516136015813043499L;

    public HcRuntimeException() {
    }

    public HcRuntimeException(String message) {
        super(message);
    }

    public HcRuntimeException(Exception e) {
        super(e);
    }
}
