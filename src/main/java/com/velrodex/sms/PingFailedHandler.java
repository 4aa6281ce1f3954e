/*
 * Turns a failed Smack ping into a connection reset. The connection it was built with is the one
 * handed to HcReconnectManager. Failures are not counted, so every pingFailed call triggers
 * another reset.
 */
package com.velrodex.sms;

import org.jivesoftware.smack.HcReconnectManager;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smackx.ping.PingFailedListener;

public class PingFailedHandler implements PingFailedListener {
	private static final String TAG = "com.velrodex.sms.vg";

	private XMPPConnection connection;

	public PingFailedHandler(XMPPConnection connection) {
		this.connection = connection;
	}

	/**
	 * Logs, then passes the connection given to the constructor to
	 * HcReconnectManager.getInstance(...).resetConnect().
	 */
	public void pingFailed() {
		PadXmppUtils.logPadEvent("[" + TAG + "] ping failed at listener");
		HcReconnectManager.getInstance(connection).resetConnect();
	}
}
