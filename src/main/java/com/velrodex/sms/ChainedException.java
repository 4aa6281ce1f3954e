/*
 * Checked exception whose four constructors pass an optional message and an optional cause
 * straight to Exception, so a lower-level failure can be chained as the cause.
 */
package com.velrodex.sms;

public class ChainedException extends Exception {
	private static final long serialVersionUID = -7323249827281485390L;

	public ChainedException() {
		super();
	}

	public ChainedException(String message) {
		super(message);
	}

	public ChainedException(Throwable cause) {
		super(cause);
	}

	public ChainedException(String message, Throwable cause) {
		super(message, cause);
	}
}
