/*
 * Exposes the per-user SMS/MMS SQLite store, with tables conversation, msg, part and version, as a
 * content provider with one authority and one path per table or action. Each of query, insert,
 * update and delete first calls openDatabase, stores the writable database in a field, then
 * dispatches on the matched path. Message inserts go through insertOrUpdateMessage, which merges
 * rows sharing hash and message type. Most writes notify observers only when
 * AppHelper.getEncodedQuery gives null for the request URI. Delete on msg and the final
 * notification in update skip that check. Static helpers do maintenance on a database the caller
 * passes in.
 */
package com.velrodex.sms;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.text.TextUtils;

import com.velrodex.hcsmspad.HcSmsPadApp;
import com.velrodex.sms.ConversationDb.ConversationTable;
import com.velrodex.sms.ConversationDb.MsgTable;
import com.velrodex.sms.ConversationDb.PartTable;

public class SmsMmsProvider extends ContentProvider{
	private static final int CONVERSATION = 1;
	private static final int MSG = 2;
	private static final int NEW_MSG = 3;
	private static final int MSG_STATUS = 4;
	private static final int DELETE_MSG = 5;
	private static final int PART = 8;
	private static final int MSG_VERSION = 9;

	/**
	 * Maps paths under authority com.velrodex.hcsmspad.provider to the codes above; any other URI
	 * yields NO_MATCH, which no method handles.
	 */
	private static final UriMatcher URI_MATCHER = new UriMatcher(
			UriMatcher.NO_MATCH);
	static {
		URI_MATCHER.addURI("com.velrodex.hcsmspad.provider",
				"conversation", CONVERSATION);
		URI_MATCHER.addURI("com.velrodex.hcsmspad.provider",
				"msg", MSG);
		URI_MATCHER.addURI("com.velrodex.hcsmspad.provider",
				"deletemsg", DELETE_MSG);
		URI_MATCHER.addURI("com.velrodex.hcsmspad.provider",
				"newmsg", NEW_MSG);
		URI_MATCHER.addURI("com.velrodex.hcsmspad.provider",
				"msgstatus", MSG_STATUS);
		URI_MATCHER.addURI("com.velrodex.hcsmspad.provider",
				"part", PART);
		URI_MATCHER.addURI("com.velrodex.hcsmspad.provider",
				"msg_version", MSG_VERSION);
	}

	/**
	 * Both fields are reassigned at the start of every query, insert, update and delete, so they
	 * hold whatever the last call resolved.
	 */
	private MsgDatabaseHelper dbHelper;
	private SQLiteDatabase database;

	/**
	 * Deletes by match code and returns the row count, 0 for unmatched URIs. deletemsg and
	 * conversation pass where and selectionArgs straight through and notify the conversation, msg
	 * and part URIs only when AppHelper.getEncodedQuery gives null.
	 */
	@Override
	public int delete(Uri uri, String where, String[] selectionArgs) {
		int count = 0;
		int match = URI_MATCHER.match(uri);
		openDatabase();
		database = dbHelper.getWritableDatabase();
		String query = AppHelper.getEncodedQuery(uri);

		switch (match) {
		case DELETE_MSG:
			count = database.delete("msg", where,
					selectionArgs);
			if (query == null) {
				getContext().getContentResolver().notifyChange(
						ConversationTable.CONTENT_URI, null);
				getContext().getContentResolver().notifyChange(
						MsgTable.CONTENT_URI, null);
				getContext().getContentResolver().notifyChange(
						PartTable.CONTENT_URI, null);

			}
			break;
		case CONVERSATION:
			count = database.delete("conversation", where,
					selectionArgs);

			if (query == null) {
				getContext().getContentResolver().notifyChange(
						ConversationTable.CONTENT_URI, null);
				getContext().getContentResolver().notifyChange(
						MsgTable.CONTENT_URI, null);
				getContext().getContentResolver().notifyChange(
						PartTable.CONTENT_URI, null);

			}

			break;
		case MSG:
			// For msg the where clause is ignored, and selectionArgs[0] must hold the conversation
			// id as a decimal long, or this throws. Example: args {"7"} deletes every msg row with
			// conversationid 7, then notifies all three URIs.
			long convId = Long.parseLong(selectionArgs[0]);
			count = deleteMessagesByConversation(database, convId);
			getContext().getContentResolver().notifyChange(
					ConversationTable.CONTENT_URI, null);
			getContext().getContentResolver().notifyChange(
					MsgTable.CONTENT_URI, null);
			getContext().getContentResolver().notifyChange(
					PartTable.CONTENT_URI, null);
			break;

		default:
			break;
		}
		return count;

	}

	/**
	 * Deletes all messages of one conversation and returns the count; a negative id returns -1
	 * without touching the database.
	 */
	public static int deleteMessagesByConversation(SQLiteDatabase dbHelper,
			long convId) {

		if (convId < 0)
			return -1;
		int count = 0;
		count = dbHelper.delete("msg",
				"conversationid=" + convId, null);
		return count;
	}

	/**
	 * Sets messagetype on the msg row whose _id equals id and returns the updated count; negative
	 * ids return -1.
	 */
	public static int updateMessageById(SQLiteDatabase dbHelper, int id,
			String type) {

		if (id < 0)
			return -1;
		ContentValues values = new ContentValues();
		values.put("messagetype", type);
		return dbHelper.update("msg", values,
				"_id = ? ", new String[] { String.valueOf(id) });
	}
	/*
	 * Delete dangling Conversations - those no longer pointed to by any
	 * messages - from the database.
	 */
	public static void cleanupConversations(SQLiteDatabase dbHelper,
			String where, String[] selectionArgs) {

		// A caller filter is wrapped as WHERE (...) inside the subquery; with where "read=0" the
		// query becomes SELECT _id FROM conversation WHERE _id IN (SELECT DISTINCT conversationid
		// FROM msg WHERE (read=0)), and selectionArgs bind into that filter.
		String where1 = ((where != null) ? ("WHERE (" + where + ")") : "");
		Logger2.logMessage("", "where is :" + where1);

		String query = "SELECT _id FROM conversation WHERE _id IN (SELECT DISTINCT conversationid FROM msg "
				+ where1 + ")";
		Logger2.logMessage("", "query:" + query);

		// Each conversation referenced by a matching message is touched first. The final delete
		// then removes every conversation that no msg row references, whatever the filter was.
		Cursor cursor = dbHelper.rawQuery(query, selectionArgs);

		if (cursor != null) {
			while (cursor.moveToNext()) {
				touchConversation(dbHelper, cursor.getInt(0));
			}
			cursor.close();
		} else
			Logger2.logMessage("", "query null");
		dbHelper.delete("conversation",
				"_id NOT IN (SELECT DISTINCT conversationid FROM msg)", null);
		
		
	}
	/**
	 * Rewrites a conversation's _id with its own value, so its data stays the same but SQLite
	 * still counts the row as updated; the logged number is that updated-row count. Negative ids
	 * are skipped.
	 */
	public static void touchConversation(SQLiteDatabase dbHelper, long conversationId) {

			Logger2.logMessage("", "conversation id:" + conversationId);
			if (conversationId < 0)
				return;

			ContentValues touchValues = new ContentValues();
			touchValues.put("_id", conversationId);
			int deleteCount = dbHelper.update(
					"conversation", touchValues,
					"_id = ? ",
					new String[] { String.valueOf(conversationId) });

			if (deleteCount > 0) {
				Logger2.logMessage("", "deleted rows:" + deleteCount);
			}

	}
	/**
	 * Returns null for every URI.
	 */
	@Override
	public String getType(Uri uri) {
		URI_MATCHER.match(uri);
		return null;
	}

	/**
	 * Inserts by match code and returns the new row URI, or null for an unmatched URI. For msg the
	 * URI is built only for a positive id. For part and conversation it is built in every case, so
	 * a failed insert, where SQLiteDatabase.insert returns -1, yields a URI ending in /-1.
	 */
	@Override
	public Uri insert(Uri uri, ContentValues initialValues) {
		Uri newUri = null;
		int match;
		long newId = -1;
		openDatabase();
		database = this.dbHelper.getWritableDatabase();
		match = URI_MATCHER.match(uri);
		String query = AppHelper.getEncodedQuery(uri);

		switch (match) {
		case MSG:
			newId = insertOrUpdateMessage(database, initialValues);
			if (newId > 0) {
				if (query == null) {
					getContext().getContentResolver().notifyChange(uri,
							null);
					getContext().getContentResolver().notifyChange(
							ConversationTable.CONTENT_URI, null);
				}
				newUri = ContentUris.withAppendedId(uri, newId);
			}
			break;
		case PART:
			newId = insertPart(database, initialValues);
			if (newId > 0) {
				if (query == null) {
					getContext().getContentResolver().notifyChange(uri,
							null);
					getContext().getContentResolver().notifyChange(
							ConversationTable.CONTENT_URI, null);

				}
			}
			newUri = ContentUris.withAppendedId(uri, newId);
			break;
		case CONVERSATION:
			newId = insertConversation(database, initialValues);
			if (newId > 0) {

				if (query == null) {
					getContext().getContentResolver().notifyChange(uri,
							null);

				}
			}
			newUri = ContentUris.withAppendedId(uri, newId);
			break;
		default:
			break;
		}
		return newUri;
	}

	/**
	 * Inserts the values into conversation as given and returns the row id, or -1 when
	 * SQLiteDatabase.insert fails.
	 */
	public long insertConversation(SQLiteDatabase dbHelper,
			ContentValues initialValues) {
		long rowId = 0;
		initialValues.getAsString("local_id");
		try {
			rowId = dbHelper.insert("conversation", null,
					initialValues);

		} finally {

		}
		return rowId;
	}

	/**
	 * Upserts a message keyed on hash plus messagetype. When a row matches, that row is
	 * overwritten with initialValues and its local_id is returned. Otherwise the row id of the new
	 * insert is returned.
	 */
	public long insertOrUpdateMessage(SQLiteDatabase dbHelper,
			ContentValues initialValues) {
		long rowId = 0;
		Cursor cc = null;
		String hash = initialValues.getAsString("hash");

		String messagetype = initialValues
				.getAsString("messagetype");
		int status;
		try {
			cc = dbHelper.query("msg",
					new String[] { "local_id" },
					"hash = ? and messagetype = ?", new String[] { hash, messagetype }, null,
					null, null);
			if (cc != null && cc.getCount() > 0 && cc.moveToFirst()) {

				rowId = cc.getLong(0);

				// status must be present on this path, since the Integer from getAsInteger is
				// unboxed. Example: status 64 stores is_receive_ok 0 and status 32 stores 1; the
				// insert path leaves is_receive_ok as supplied.
				status = initialValues.getAsInteger("status");
				if (64 == status) {
					initialValues.put("is_receive_ok", 0);
				} else {
					initialValues.put("is_receive_ok", 1);
				}

				dbHelper.update("msg", initialValues,
						"local_id=" + rowId, null);

			} else {
				rowId = dbHelper.insert("msg", null,
						initialValues);

			}

		} finally {
			if (cc != null)
				cc.close();
		}
		return rowId;
	}

	/**
	 * Inserts the values into part as given and returns the row id, or -1 on failure.
	 */
	public long insertPart(SQLiteDatabase dbHelper, ContentValues initialValues) {
		long rowId = 0;
		initialValues.getAsString("_id");
		try {
			rowId = dbHelper.insert("part", null,
					initialValues);

		} finally {

		}
		return rowId;
	}

	/**
	 * Creates the conversation row first, then upserts the message. The row takes _id from the
	 * message's conversationid, count 1, type 2, and the message's phonenumber, data and date. If
	 * the conversation insert returns -1, this returns -1 and no message is written.
	 */
	public long insertMessageWithConversation(SQLiteDatabase dbHelper,
			ContentValues initialValues) {
		long rowId = 0;
		ContentValues cv = new ContentValues();
		cv.put("_id", initialValues
				.getAsInteger("conversationid"));
		cv.put("phonenumber", initialValues
				.getAsString("phonenumber"));
		cv.put("count", 1);
		cv.put("data", initialValues
				.getAsString("data"));
		cv.put("type",
				2);
		cv.put("date", initialValues.getAsLong("date"));
		if (dbHelper.insert("conversation", null, cv) < 0)
			return -1;
		else
			rowId = insertOrUpdateMessage(dbHelper, initialValues);
		return rowId;
	}

	/**
	 * Returns true without opening anything; each operation opens the database itself through
	 * openDatabase.
	 */
	@Override
	public boolean onCreate() {
		return true;
	}

	/**
	 * Returns a cursor on the matched table, or logs and returns null for an unmatched URI.
	 */
	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		Cursor cursor;
		cursor = null;
		openDatabase();
		database = dbHelper.getWritableDatabase();
		int match = URI_MATCHER.match(uri);

		switch (match) {
		case CONVERSATION:

			// conversation and msg default to ascending date order when the caller gives none;
			// part passes the caller's order through, null included.
			sortOrder = (sortOrder == null ? "date Asc"
					: sortOrder);
			cursor = database.query("conversation", projection,
					selection, selectionArgs, null, null, sortOrder);

			cursor.setNotificationUri(getContext().getContentResolver(), uri);

			break;
		case MSG:

			sortOrder = (sortOrder == null ? "date Asc"
					: sortOrder);
			cursor = database.query("msg", projection, selection,
					selectionArgs, null, null, sortOrder);

			cursor.setNotificationUri(getContext().getContentResolver(), uri);

			break;
		case MSG_STATUS:

			// msgstatus ignores the caller's projection, selection and order and returns local_id
			// of conversations with read=0.
			cursor = database.query("conversation", new String[] { "local_id" },
					"read=0", null, null, null, null);

			cursor.setNotificationUri(getContext().getContentResolver(), uri);
			break;

		case PART:

			cursor = database.query("part", projection, selection,
					selectionArgs, null, null, sortOrder);

			cursor.setNotificationUri(getContext().getContentResolver(), uri);
			break;
		case MSG_VERSION:
			// Unlike the other branches, the version cursor gets no notification URI, so it
			// receives no change notifications through this provider.
			cursor = database.query("version", projection,
					selection, selectionArgs, null, null, null);
			break;
		
		default:
			Logger2.logToFile("ExampleIMProvier",
					"Unable to come to an action in the query uri: "
							+ uri.toString());
		}

		return cursor;
	}

	/**
	 * Updates conversation, msg or part and returns the count; any other URI returns 0 and
	 * notifies nothing.
	 */
	@Override
	public int update(Uri uri, ContentValues values, String where,
			String[] selectionArgs) {
		int count = 0;
		openDatabase();
		database = this.dbHelper.getWritableDatabase();
		String query = AppHelper.getEncodedQuery(uri);
		int match = URI_MATCHER.match(uri);
		switch (match) {
		case CONVERSATION:
			count = database.update("conversation",
					values, where, selectionArgs);

			break;
		case MSG:
			count = database.update("msg", values, where,
					selectionArgs);

			if (count > 0) {
				// A msg change to read or is_receive_ok also notifies the conversation URI, but
				// only when AppHelper.getEncodedQuery gives null.
				if (values.containsKey("read")
						|| values.containsKey("is_receive_ok")) {
					if (query == null) {
						getContext().getContentResolver().notifyChange(
								ConversationTable.CONTENT_URI, null);

					}
				}

			}
			break;

		case PART:
			count = database.update("part", values, where,
					selectionArgs);

			break;
		}

		// Any positive count notifies the request URI itself, whatever the encoded query is.
		if (count > 0) {
			getContext().getContentResolver().notifyChange(uri, null);
		}

		return count;
	}

	/**
	 * Resolves the helper for database sms_mms2_ plus the stored username on every call, so a
	 * change of user switches databases on the next operation. Example: username 1001 gives
	 * sms_mms2_1001.
	 */
	private void openDatabase() {
		
		dbHelper = MsgDatabaseHelper.getInstance(HcSmsPadApp.getContext(), "sms_mms2_"+AppPreferences.getUsername(HcSmsPadApp.getContext()));

	}

	/**
	 * Joins two filters with AND, returning the other one when either is empty. Only the first is
	 * parenthesised, so "a OR b" and "c" give "(a OR b) AND c".
	 */
	private static String joinSelections(String selection1, String selection2) {
		if (TextUtils.isEmpty(selection1)) {
			return selection2;
		} else if (TextUtils.isEmpty(selection2)) {
			return selection1;
		} else {
			return "(" + selection1 + ") AND " + selection2;
		}
	}

}
