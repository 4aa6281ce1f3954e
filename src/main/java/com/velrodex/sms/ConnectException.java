/*
 * Checked exception that holds only the message given to its single constructor, which passes it
 * straight to Exception.
 */
package com.velrodex.sms;

/**
 * 网络连接异常
 */
@SuppressWarnings("serial")
public class ConnectException extends Exception {
    public ConnectException(String message) {
        super(message);
    }

}
