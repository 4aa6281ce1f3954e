package com.velrodex.sms;

@SuppressWarnings("serial")
public class ProtocolException extends Exception {
    /**
     * Same simple name as java.net.ProtocolException; use qualified names when both are needed.
     */
    public ProtocolException(String message) {
        super(message);
    }
}
