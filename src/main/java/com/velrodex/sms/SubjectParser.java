package com.velrodex.sms;

import android.content.ContentValues;
import android.database.Cursor;
import android.text.TextUtils;

import com.velrodex.hcsmspad.HcSmsPadApp;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Summary of one conversation as the server has it (its server id, how many messages it still
 * holds, and the date and text of the newest one), and the lookup of a conversation's server id.
 */
public class SubjectParser {

	private int cid;
	private int count;
	private long date;
	private String data;

	public int getCid() {
		return cid;
	}

	public int getCount() {
		return count;
	}

	public long getDate() {
		return date;
	}

	/**
	 * The server id of the conversation whose local_id is given; 0 when there is none yet.
	 */
	public static long getServerCid(String localCid) {
		long cid = 0;
		Cursor c = null;
		try {
			c = HcSmsPadApp.getContext().getContentResolver().query(
					ConversationDb.ConversationTable.CONTENT_URI, new String[] { "_id" },
					"local_id = ?", new String[] { localCid }, null);
			if (c != null && c.moveToFirst()) {
				cid = c.getLong(0);
			}
		} finally {
			if (c != null) {
				c.close();
			}
		}
		return cid;
	}

	/**
	 * Asks the server for the conversation's summary ({"count":..,"date":..,"data":..}). When the
	 * reply is missing or unreadable the count stays 0.
	 */
	public static SubjectParser getSubjectInfo(long cid) {
		SubjectParser info = new SubjectParser();
		info.cid = (int) cid;
		String result = WebSmsClient.getMessageById(HcSmsPadApp.getContext(), "0", cid);
		if (!TextUtils.isEmpty(result)) {
			try {
				JSONObject json = new JSONObject(result);
				info.count = json.optInt("count");
				info.date = json.optLong("date");
				info.data = json.optString("data", null);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return info;
	}

	/**
	 * The conversation columns the summary updates, with the given read state.
	 */
	public static ContentValues buildValues(SubjectParser info, int read) {
		ContentValues values = new ContentValues();
		values.put("count", info.count);
		values.put("date", info.date);
		values.put("data", info.data);
		values.put("read", read);
		return values;
	}
}
