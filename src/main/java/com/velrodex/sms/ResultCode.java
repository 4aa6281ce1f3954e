/*
 * Integer codes for send states: failed, ok, sending and sent.
 */
package com.velrodex.sms;

public final class ResultCode {
	public static final int FAILED = -1;
	public static final int OK = 1;
	public static final int SENDING = 2;
	public static final int SENT = 3;
}
