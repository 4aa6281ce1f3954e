/*
 * Holds shared constants for the XMPP layer: batch, retry, ping and timeout limits, alarm and
 * broadcast action strings, the privacy list name used by IncomingPacketListener.getBlockedList,
 * switch strings and three small state codes.
 */
package com.velrodex.sms;

public class XmppConstants {
	public static final int MAX_BATCH_SIZE = 100;
	public static final int RETRY_INTERVAL_COUNT = 10;
	/**
	 * 2 * 60 * 60 is 7200 seconds.
	 */
	public static final long RELINK_INTERVAL_SECONDS = 2 * 60 * 60L;
	public static final int PING_TIMEOUT_SECONDS = 30;
	public static final long RETRY_DELAY_MS = 3000L;
	public static final int MAX_RELINK_ATTEMPTS = 3;
	public static final int HEARTBEAT_SECONDS = 30;

	/**
	 * These two flags are not final, so a change at runtime affects every reader in the process.
	 */
	public static boolean ENABLE_PING = true;
	public static boolean ENABLE_AUTO_RELINK = true;

	public static final String ACTION_PING_ALARM = "com.velrodex.xmpp.manager.pingAlarm";
	public static final String ACTION_P2P_PING_ALARM = "com.velrodex.xmpp.manager.p2pPingAlarm";
	public static final String ACTION_RELINK_ALARM = "com.velrodex.xmpp.manager.relinkAlarm";

	/**
	 * The name of the privacy list that getBlockedList fetches.
	 */
	public static final String PRIVACY_BLOCKED_LIST = "HcBlocked";
	public static final String XMPP_CONNECT_ACTION = "com.velrodex.xmpp.connect";

	public static final int CONNECT_TIMEOUT_MS = 20000;

	public static final String STATUS_ONLINE = "online";
	public static final String SWITCH_ON = "on";
	public static final String SWITCH_OFF = "off";

	public static final String PAD_LISTENER_TAG = "Hc_Pad_Listener";

	public static final int PAD_VERSION_CODE = 310;

	public static final int STATE_LINKING = 1;
	public static final int STATE_LINKED = 2;
	public static final int STATE_RELINKING = 3;
}
