/*
 * Final unchecked subclass of HcRuntimeException that is created empty, with a message, or
 * wrapping another exception as its cause.
 */
package com.velrodex.sms;

/**
 * 致命的异常
 */
public final class FatalHcException extends HcRuntimeException {

    private static final long serialVersionUID = 6647713416796190850L;

    public FatalHcException() {
    }

    public FatalHcException(String message) {
        super(message);
    }

    public FatalHcException(Exception e) {
        super(e);
    }
}
