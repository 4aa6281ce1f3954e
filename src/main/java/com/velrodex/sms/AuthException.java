/*
 * Checked exception that holds only the message given to its single constructor, which passes it
 * straight to Exception.
 */
package com.velrodex.sms;

/**
 * 身份验证异常
 */
@SuppressWarnings("serial")
public class AuthException extends Exception {
    public AuthException(String message) {
        super(message);
    }

}
