/*
 * Final unchecked exception built from HcRuntimeException's constructors: with no detail, with a
 * message, or wrapping an exception as its cause.
 */
package com.velrodex.sms;

public final class AbortHcException extends HcRuntimeException {

    private static final long serialVersionUID = 2684128059358484321L;

    public AbortHcException() {
    }

    public AbortHcException(String message) {
        super(message);
    }

    public AbortHcException(Exception e) {
        super(e);
    }
}
