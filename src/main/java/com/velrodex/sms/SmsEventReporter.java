package com.velrodex.sms;

import android.content.ContentValues;
import android.database.Cursor;

import com.velrodex.hcsmspad.HcSmsPadApp;
import com.velrodex.xmpp.extension.sms.HcSmsChange;
import com.velrodex.xmpp.packet.AwPresence;

import java.util.HashMap;
import java.util.Map;

/**
 * One pending sync action, stored in ActionTaskProvider's actiontask table under its packet id
 * (pid). Requests this pad sends (type 0) are recorded until the phone answers with the same
 * packet id; actions received from the phone (type 1) are recorded while they are applied, so
 * ActionTaskLoader.reloadPending can run them again after a restart.
 */
public class SmsEventReporter {
	private int actionType;
	private String cids;
	private String date;
	private String mids;
	private String pid;
	private int sendType;
	private long sychronDate;

	/**
	 * Server conversation id of each uhm request sent, by packet id.
	 */
	private static Map<String, String> sentUhms = new HashMap<String, String>();

	public int getActionType() {
		return actionType;
	}

	public void setActionType(int actionType) {
		this.actionType = actionType;
	}

	public String getCids() {
		return cids;
	}

	public void setCids(String cids) {
		this.cids = cids;
	}

	public void setDate(String date) {
		this.date = date;
	}

	public String getMids() {
		return mids;
	}

	public void setMids(String mids) {
		this.mids = mids;
	}

	public String getPid() {
		return pid;
	}

	public void setPid(String pid) {
		this.pid = pid;
	}

	public int getSendType() {
		return sendType;
	}

	public void setSendType(int sendType) {
		this.sendType = sendType;
	}

	public long getSychronDate() {
		return sychronDate;
	}

	public void setSychronDate(long sychronDate) {
		this.sychronDate = sychronDate;
	}

	private static void insert(String pid, String mids, String cids, String date, int type, int actionType) {
		ContentValues values = new ContentValues();
		values.put(ActionTaskProvider.Contract.Columns.PID, pid);
		values.put(ActionTaskProvider.Contract.Columns.MID, mids);
		values.put(ActionTaskProvider.Contract.Columns.CID, cids);
		values.put(ActionTaskProvider.Contract.Columns.DATE, date);
		values.put(ActionTaskProvider.Contract.Columns.TYPE, type);
		values.put(ActionTaskProvider.Contract.Columns.ACTION_TYPE, actionType);
		HcSmsPadApp.getContext().getContentResolver().insert(ActionTaskProvider.CONTENT_URI, values);
	}

	private static String getColumn(String pid, String column) {
		Cursor c = HcSmsPadApp.getContext().getContentResolver().query(ActionTaskProvider.CONTENT_URI,
				new String[] { column }, ActionTaskProvider.Contract.Columns.PID + "=?", new String[] { pid }, null);
		try {
			if (c != null && c.moveToFirst()) {
				return c.getString(0);
			}
			return null;
		} finally {
			if (c != null) {
				c.close();
			}
		}
	}

	public static void reportChange(HcSmsChange.SmsChangeState state, String date, String cids, String mids, String pid) {
		insert(pid, mids, cids, date, 0, state.ordinal());
	}

	public static void reportPresence(AwPresence.PresenceAction action, String date, String cids, String mids, String pid) {
		insert(pid, mids, cids, date, 0, action.ordinal());
		if (action == AwPresence.PresenceAction.uhm) {
			sentUhms.put(pid, cids);
		}
	}

	/**
	 * Records an action received from the phone before it is applied.
	 */
	public static void markSyncing(SmsEventReporter action) {
		insert(action.getPid(), action.getMids(), action.getCids(), action.date, action.getSendType(),
				action.getActionType());
	}

	public static String getMidKey(String pid) {
		return getColumn(pid, ActionTaskProvider.Contract.Columns.MID);
	}

	public static String getCidKey(String pid) {
		return getColumn(pid, ActionTaskProvider.Contract.Columns.CID);
	}

	public static String getDateKey(String pid) {
		return getColumn(pid, ActionTaskProvider.Contract.Columns.DATE);
	}

	public static void clearPendingRecord(String pid) {
		HcSmsPadApp.getContext().getContentResolver().delete(ActionTaskProvider.CONTENT_URI,
				ActionTaskProvider.Contract.Columns.PID + "=?", new String[] { pid });
	}

	/**
	 * Reloads the uhm requests still pending in the table, e.g. after a restart.
	 */
	public static void prepare() {
		if (!sentUhms.isEmpty()) {
			return;
		}
		Cursor c = HcSmsPadApp.getContext().getContentResolver().query(ActionTaskProvider.CONTENT_URI,
				new String[] { ActionTaskProvider.Contract.Columns.PID, ActionTaskProvider.Contract.Columns.CID },
				ActionTaskProvider.Contract.Columns.TYPE + "=0 AND " + ActionTaskProvider.Contract.Columns.ACTION_TYPE + "=?",
				new String[] { "" + AwPresence.PresenceAction.uhm.ordinal() }, null);
		try {
			if (c != null && c.moveToFirst()) {
				do {
					sentUhms.put(c.getString(0), c.getString(1));
				} while (c.moveToNext());
			}
		} finally {
			if (c != null) {
				c.close();
			}
		}
	}

	/**
	 * The server conversation id the uhm request with this packet id asked for, or null.
	 */
	public static String getJidLeftPart(String pid) {
		return sentUhms.get(pid);
	}

	/**
	 * Whether this pad sent the uhm request with this packet id; its record is dropped.
	 */
	public static boolean isUhmsSent(String pid) {
		boolean sent = sentUhms.remove(pid) != null;
		clearPendingRecord(pid);
		return sent;
	}
}
