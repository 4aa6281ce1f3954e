/*
 * Copies SMS/MMS conversations, messages and message parts from a SQLite file on external storage
 * into the per-user local database, and defines the schema, trigger SQL and content URIs for those
 * tables. initConversationDb opens both databases, wipes the local conversation, msg and version
 * tables when the two version rows differ, then runs copyConversations (which calls copyMessages
 * for each conversation) and copyParts in that order inside one local transaction. Parts are
 * linked to messages, and messages to conversations, through the local_id values that the earlier
 * copies created. A static counter shared by the copy methods splits the transaction into batches
 * of 3000 inserts.
 */
package com.velrodex.sms;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Environment;

import com.velrodex.hcsmspad.HcSmsPadApp;

import java.io.File;
import java.io.UnsupportedEncodingException;

public class ConversationDb {
	/**
	 * Counts local inserts made by copyConversations and copyMessages during one
	 * initConversationDb run; countAndCommit reads it and the finally block of initConversationDb
	 * resets it to 0.
	 */
	private static int msgCounter = 0;
	public static final String AUTHORITY = "com.velrodex.hcsmspad.provider";
	/**
	 * After each msg insert whose is_receive_ok is 1, moves the owning conversation's date and
	 * data to the message's, but only when the conversation date is not newer. The second
	 * statement then replaces data with the subject for messagetype 1; it still matches because
	 * the first statement has just set date equal to new.date.
	 */
	public static final String TRIGGER_MSG_INSERT_SQL = 
			"CREATE TRIGGER conversion_update_on_msg_insert AFTER INSERT ON msg" +
			" BEGIN UPDATE conversation SET date = new.date , data = new.data WHERE local_id  = new.local_conversation_id and new.is_receive_ok=1 and date<=new.date  ; " +
			" UPDATE conversation SET data = new.subject WHERE local_id  = new.local_conversation_id And new.messagetype =1  and new.is_receive_ok=1 and date<=new.date  ; " +
			"END;";
	/**
	 * Same two updates as the insert trigger, fired only when is_receive_ok is updated, so a
	 * message marked complete later can still become the conversation's latest text.
	 */
	public static final String TRIGGER_MSG_UPDATE_SQL =
			"CREATE TRIGGER message_receive_on_update AFTER UPDATE OF "+ MsgColumns.IS_RECEIVE_OK +" ON msg" +
					" BEGIN UPDATE conversation SET date = new.date , data = new.data WHERE local_id = new.local_conversation_id and new.is_receive_ok=1 and date<=new.date;" +
					"  UPDATE conversation SET data = new.subject WHERE local_id  = new.local_conversation_id And new.messagetype =1  and new.is_receive_ok=1 and date<=new.date;" +
			"END;";


	/**
	 * Deleting a conversation row removes its messages by local id; those deletes would in turn
	 * fire the msg delete trigger below if it is installed.
	 */
	public static final String TRIGGER_CONVERSATION_DELETE_SQL = "CREATE TRIGGER conversation_delete " +
			"AFTER delete ON conversation " +
			 "BEGIN " +
					"delete from msg where local_conversation_id = old.local_id ;" +
			"END;";

	/**
	 * Removes the part rows tied to a deleted message through local_mid, which holds the message's
	 * local_id rather than its _id.
	 */
	public static final String TRIGGER_MSG_DELETE_SQL =
			"CREATE TRIGGER conversation_update_after_msg_delete AFTER delete ON msg " +
					"BEGIN "
				+ "delete from part  WHERE  local_mid = old.local_id;"
				+"END;";



	public static final String DB_NAME = "conversation.db";
	public static final String DIR_NAME = "hcpadsms_conversation";
	public static final String DB_NAME_PREFIX = "sms_mms2";
	/**
	 * Evaluated once when the class is loaded, from whatever external storage directory is
	 * reported at that time.
	 */
	public static final String DB_PATH = Environment.getExternalStorageDirectory() + "/"+DIR_NAME+"/"+DB_NAME;
	public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY);


	/**
	 * Returns null when the file does not exist, so callers must handle null; otherwise the caller
	 * owns the opened database and must close it, as initConversationDb does in its finally block.
	 */
	public static SQLiteDatabase openExternalDb() {
		File dbFile = Environment.getExternalStorageDirectory();
		String dbParentPath = dbFile.getParent();
		String dbName = dbFile.getName();
		// Parent path plus name of the external storage directory rebuilds that same directory, so
		// this is the same location as DB_PATH.
		File file = new File(dbParentPath + "/" + dbName+"/"+DIR_NAME+"/"+DB_NAME);
		if (file.exists()) {
			SQLiteDatabase sqliteDb = SQLiteDatabase.openOrCreateDatabase(file,
					null);
			return sqliteDb;
		}
		return null;
	}

	/**
	 * Precondition: the version, conversation, msg and part tables already exist in both
	 * databases. Any exception is caught and logged; the caller is not told whether the copy
	 * succeeded.
	 */
	public static void initConversationDb(Context context, String userName) {
		Logger2.logMessage("synclog", "begin init conversation_db:");
		SQLiteDatabase externalDb = openExternalDb();
		MsgDatabaseHelper msgHelper = MsgDatabaseHelper.getInstance(context, DB_NAME_PREFIX + "_"
				+ AppPreferences.getUsername(context));

		SQLiteDatabase localDb = msgHelper.getWritableDatabase();

		Cursor conversationCursor = null;
		Cursor partCursor = null;
		Cursor externalVersionCursor = null;
		Cursor localVersionCursor = null;
		try {
			// Begun before the null check, so the finally block always has a transaction to end;
			// when the external file is missing it ends unmarked and nothing is written.
			localDb.beginTransaction();
			if(externalDb!=null) {

				//获取serviceDb版本号
				externalVersionCursor = externalDb.query(VersionTable.TABLE_NAME, new String[]{VersionTable.VID_COLUMN}, null, null, null, null, null);
				int externalVid = 0;
				if (externalVersionCursor != null && externalVersionCursor.moveToFirst()) {
					externalVid = externalVersionCursor.getInt(0);
				}
				//获取localDb版本号
				localVersionCursor = localDb.query(VersionTable.TABLE_NAME, new String[]{VersionTable.VID_COLUMN}, null, null, null, null, null);
				int localVid = 0;
				if (localVersionCursor != null && localVersionCursor.moveToFirst()) {
					localVid = localVersionCursor.getInt(0);
				}
				//若版本号不同，清空localdb中的数据
				if (externalVid != localVid) {
					Logger2.logMessage("synclog", "clear msg table on conversationdb");
					// The part table is not cleared here; old part rows stay and new ones are only
					// added by copyParts.
					localDb.delete(ConversationTable.TABLE_NAME, null, null);
					localDb.delete(MsgTable.TABLE_NAME, null, null);
					localDb.delete(VersionTable.TABLE_NAME, null, null);
					// Clearing the stored sync time together with the local data makes the next
					// sync treat the local store as empty.
					AppPreferences.clearSyncTime(HcSmsPadApp.getContext());
					ContentValues cValues = new ContentValues();
					cValues.put(VersionTable.VID_COLUMN, externalVid);
					localDb.insert(VersionTable.TABLE_NAME, null, cValues);
				}
				// Newest conversations are copied first, so the first countAndCommit batch holds
				// the most recent ones.
				conversationCursor = externalDb.query(ConversationTable.TABLE_NAME, null, null, null, null, null, "date desc");
				copyConversations(context, conversationCursor, externalDb, localDb);
				// Rows copied with action 3 (Action.DELETE) are dropped only after the copy,
				// because copyConversations and copyMessages insert or replace every row whatever
				// its action.
				localDb.delete(ConversationTable.TABLE_NAME, ConversationColumns.ACTION + "=" + Action.DELETE, null);
				localDb.delete(MsgTable.TABLE_NAME, MsgColumns.ACTION + "=" + Action.DELETE, null);

				// Must run after the message copy, because copyParts looks up each part's message
				// local_id in the local msg table.
				partCursor = externalDb.query(PartTable.TABLE_NAME, null, null, null, null, null, null);
				copyParts(context, partCursor, localDb);

				// Recorded before the transaction is marked successful, so an exception thrown by
				// copyParts skips both this and the commit of the last batch.
				MessageStore.saveSyncDate();
				localDb.setTransactionSuccessful();
			}else {
				// No local rows are changed in this case, but the change notifications in the
				// finally block are still sent.
				Logger2.logMessage("synclog", "service conversation_db is empty");
			}
		} catch (Exception e) {
			Logger2.logMessage("synclog", "service conversation_db is catch an exception");
			e.printStackTrace();
		} finally {
			// Reset here so a later run starts its 3000-insert batches from zero, even after an
			// exception.
			msgCounter = 0;
			if (localDb != null) {

				// Without setTransactionSuccessful this rolls back only the current batch; batches
				// already committed by countAndCommit stay in the local database.
				localDb.endTransaction();

				// Sent on every run, even when nothing was copied, so observers of all three URIs
				// reload.
				context.getContentResolver().notifyChange(ConversationTable.CONTENT_URI, null);
				context.getContentResolver().notifyChange(MsgTable.CONTENT_URI, null);
				context.getContentResolver().notifyChange(PartTable.CONTENT_URI, null);
			}
			if (externalVersionCursor != null)
				externalVersionCursor.close();
			if (localVersionCursor != null)
				localVersionCursor.close();
			if (conversationCursor != null)
				conversationCursor.close();
			if (partCursor != null)
				partCursor.close();
			if (externalDb != null)
				externalDb.close();
		}
		Logger2.logMessage("synclog", "end init conversation_db:");
	}



	/**
	 * For each external conversation, updates the local row that has the same phone_sort or
	 * inserts a new one, then copies that conversation's messages. Only inserts count toward the
	 * commit batch; updates do not.
	 */
	private static void copyConversations(Context context, Cursor conversationCursor, SQLiteDatabase externalDb,
			SQLiteDatabase localDb) {
		if (conversationCursor.moveToFirst()) {
			do {
				ContentValues values = new ContentValues();

				// The external server id column is named cid; locally it is stored in _id, which
				// is INTEGER UNIQUE.
				values.put(ConversationColumns.ID,
						conversationCursor.getString(conversationCursor.getColumnIndex("cid")));// _id
				values.put(ConversationColumns.DATE,
						conversationCursor.getString(conversationCursor
								.getColumnIndex("date")));// date
				values.put(ConversationColumns.COUNT,
						conversationCursor.getString(conversationCursor
								.getColumnIndex("count")));// count
				values.put(ConversationColumns.PHONE_NUMBER,
						conversationCursor.getString(conversationCursor
								.getColumnIndex("phonenumber")));// phonenumber
				values.put(ConversationColumns.ACTION,
						conversationCursor.getString(conversationCursor
								.getColumnIndex("action")));// action

				// data
				byte[] dataBytes = conversationCursor
						.getBlob(conversationCursor.getColumnIndex("data"));
				String data = null;
				if (dataBytes != null) {
					// The bytes are decoded with the platform default charset. If every resulting
					// char fits in ISO-8859-1 (the round trip gives an equal string), the text is
					// re-read as UTF-8; for example, the two chars U+00C3 U+00A9 become bytes C3
					// A9 and then the single char é, while plain ASCII text stays unchanged.
					data = (new String(dataBytes)).trim();
					try {
						String tmp = new String(
								data.getBytes("ISO-8859-1"), "ISO-8859-1");
						if (data.equals(tmp))
							data = new String(data.getBytes("ISO-8859-1"),
									"utf-8");
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}
				}
				values.put(ConversationColumns.DATA, data);

				values.put(ConversationColumns.TYPE,
						conversationCursor.getString(conversationCursor
								.getColumnIndex("type")));// type
				values.put(ConversationColumns.READ,
						conversationCursor.getString(conversationCursor
								.getColumnIndex("read")));// read
				if (values != null
						&& values.containsKey(ConversationColumns.PHONE_NUMBER)) {
					String number = values
							.getAsString(ConversationColumns.PHONE_NUMBER);
					// sort
					String sortNumber = AppHelper.joinSortedNumbers(number.split(";"), 7);
					// The conversation match key comes from AppHelper.joinSortedNumbers over the
					// ';'-separated numbers with argument 7, and the local update below matches
					// rows on this value.
					values.put(ConversationColumns.PHONE_SORT, sortNumber);
					// String.split drops trailing empty strings, so both "123;456" and "123;456;"
					// give a phone_count of 2.
					String[] numbers = number.split(";");
					int count = numbers.length;
					values.put(ConversationColumns.PHONE_COUNT, count);
				}
				// The match is on phone_sort, not on _id, so an external conversation with a new
				// id but the same numbers overwrites the existing local row, including its _id.
				int updatedMsg = localDb.update(ConversationTable.TABLE_NAME,
						values, ConversationColumns.PHONE_SORT + "=?",
						new String[]{String.valueOf(values.getAsString(ConversationColumns.PHONE_SORT))});
				if (updatedMsg == 0) {
					localDb.insert(ConversationTable.TABLE_NAME, null, values);
					countAndCommit(localDb );
				}

				Cursor msgCursor = null;
				try {
					// MsgColumns.ID and ConversationColumns.ID are both "_id", so this passes the
					// conversation's server id taken from cid as the conversationid filter.
					msgCursor = externalDb.query(MsgTable.TABLE_NAME, null,
							MsgColumns.CONVERSATION_ID + "=?",
							new String[]{String.valueOf(values.getAsString(MsgColumns.ID))}, null, null, MsgColumns.DATE + " desc");
					copyMessages(context, msgCursor, localDb);
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					if (msgCursor != null)
						msgCursor.close();
				}
			} while (conversationCursor.moveToNext());
		}

	}

	/**
	 * Copies every message of one conversation. Each message row is replaced rather than updated,
	 * and it is linked to the local conversation row through local_conversation_id.
	 */
	private static void copyMessages(Context context, Cursor msgCursor, SQLiteDatabase localDb) {
		if (msgCursor.moveToFirst()) {
			do {
				ContentValues values = new ContentValues();

				values.put(MsgColumns.ID,
						msgCursor.getString(msgCursor.getColumnIndex("mid")));// _id
				values.put(MsgColumns.CONVERSATION_ID,
						msgCursor.getString(msgCursor
								.getColumnIndex("conversationid")));// conversationid
				values.put(MsgColumns.PHONE_NUMBER,
						msgCursor.getString(msgCursor
								.getColumnIndex("phonenumber")));// phonenumber
				values.put(MsgColumns.MESSAGE_TYPE,
						msgCursor.getString(msgCursor
								.getColumnIndex("messagetype")));// messagetype
				values.put(MsgColumns.READ, msgCursor.getString(msgCursor
						.getColumnIndex("read")));// read
				values.put(MsgColumns.SUBJECT, msgCursor.getString(msgCursor
						.getColumnIndex("subject")));// subject
				// data

				byte[] dataBytes = msgCursor.getBlob(msgCursor
						.getColumnIndex("data"));
				String data = null;
				if (dataBytes != null) {
					data = (new String(dataBytes)).trim();
					try {
						String tmp = new String(data.getBytes("ISO-8859-1"),
								"ISO-8859-1");
						if (data.equals(tmp))
							data = new String(data.getBytes("ISO-8859-1"),
									"utf-8");
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}
				}
				values.put(MsgColumns.DATA, data);
				values.put(MsgColumns.SUB_CS,msgCursor.getString(msgCursor
						.getColumnIndex("sub_cs")));
				values.put(MsgColumns.M_TYPE, msgCursor.getString(msgCursor.getColumnIndex("m_type")));
				values.put(MsgColumns.MMS_TYPE,
						msgCursor.getString(msgCursor
								.getColumnIndex("mms_type")));// mms_type
				values.put(MsgColumns.NETWORK_TYPE, msgCursor.getString(msgCursor.getColumnIndex("network_type")));
				values.put(MsgColumns.DATE, msgCursor.getString(msgCursor.getColumnIndex("date")));// date
				values.put(MsgColumns.LOCKED,
						msgCursor.getString(msgCursor.getColumnIndex("locked")));// locked
				values.put(MsgColumns.STATUS,
						msgCursor.getString(msgCursor.getColumnIndex("status")));// status
				values.put(MsgColumns.DELIVERED,
						msgCursor.getString(msgCursor
								.getColumnIndex("delivered")));// delivered
				values.put(MsgColumns.DEVICE_ID,
						msgCursor.getString(msgCursor.getColumnIndex("deviceid")));
				values.put(MsgColumns.CONTROL,
						msgCursor.getString(msgCursor.getColumnIndex("control")));
				values.put(MsgColumns.HASH,
						msgCursor.getString(msgCursor.getColumnIndex("hash")));
				values.put(MsgColumns.MODIFIED, msgCursor.getString(msgCursor.getColumnIndex("modified")));
				values.put(MsgColumns.TYPE, msgCursor.getString(msgCursor.getColumnIndex("type")));
				values.put(MsgColumns.ACTION,
						msgCursor.getString(msgCursor.getColumnIndex("action")));// action
				// The server conversation id is concatenated into the SQL; if it cannot be read as
				// an integer the clause becomes "_id=null", which matches nothing, and
				// local_conversation_id keeps its default of 0.
				Cursor localConversationCursor = localDb.query(
						ConversationTable.TABLE_NAME, new String[]{ConversationColumns.LOCAL_ID}, ConversationColumns.ID
								+ "="
								+ values.getAsInteger(MsgColumns.CONVERSATION_ID), null, null, null,
						null);
				if (localConversationCursor != null
						&& localConversationCursor.getCount() > 0 && localConversationCursor.moveToFirst()) {
					values.put(MsgColumns.LOCAL_CONVERSATION_ID,
							localConversationCursor.getString(localConversationCursor
									.getColumnIndex(ConversationColumns.LOCAL_ID)));
				}
				// copied messages are stored as read
				values.put(ConversationColumns.READ,1);
				localConversationCursor.close();
				// Unboxed to int, so a status value that getAsInteger cannot read as a number
				// would throw here and stop the whole copy through the caller's catch.
				int status = values.getAsInteger(MsgColumns.STATUS);
				// status 64 marks a message that is not received completely yet
				if (64 == status) {
					values.put(MsgColumns.IS_RECEIVE_OK, 0);
				} else {
					values.put(MsgColumns.IS_RECEIVE_OK, 1);
				}




				// A local row matches when it has the same messagetype and either the same _id or
				// the same hash. The update only detects such a row; the matching rows are then
				// deleted, so the insert below always creates a new row with a new local_id.
				int updatedMsg = localDb.update(MsgTable.TABLE_NAME,
						values, MsgColumns.MESSAGE_TYPE+"=? and (" + MsgColumns.ID + "="
								+ values.getAsInteger(MsgColumns.ID)+" or "+MsgColumns.HASH+"=?)",
						new String[]{String.valueOf(values.getAsString(MsgColumns.MESSAGE_TYPE)),
								String.valueOf(values.getAsString(MsgColumns.HASH))});
				if(updatedMsg>0){
					//更新了多余掉
					localDb.delete(MsgTable.TABLE_NAME, MsgColumns.MESSAGE_TYPE + "=? and (" + MsgColumns.ID + "="
							+ values.getAsInteger(MsgColumns.ID)+" or "+MsgColumns.HASH+"=?)",
							new String[]{String.valueOf(values.getAsString(MsgColumns.MESSAGE_TYPE)),
									String.valueOf(values.getAsString(MsgColumns.HASH))});
				}
				// Parts that pointed at a deleted row's old local_id are not re-linked to the new
				// row by this method.
				localDb.insert(
						MsgTable.TABLE_NAME,
						null, values
								);
				countAndCommit(localDb);

			} while (msgCursor.moveToNext());
		}

	}

	/**
	 * Commits the running local transaction after every 3000th insert and opens a new one, so one
	 * failure later on does not undo earlier batches. With counts 2999, 3000 and 3001, only the
	 * call that reaches 3000 commits.
	 */
	private static void countAndCommit(SQLiteDatabase  localDb){
				msgCounter++;
				// Relies on the caller already holding an open transaction on localDb; the
				// transaction begun here is the one initConversationDb later ends.
				if(msgCounter%3000==0){
					localDb.setTransactionSuccessful();
					localDb.endTransaction();
					localDb.beginTransaction();
					Logger2.logNotice("synclog","commit msg db transaction");
				}

	}

	/**
	 * The cursor parameter iterates external part rows. Columns are read under the same
	 * PartColumns names they have locally, and these inserts are not counted by countAndCommit.
	 */
	private static void copyParts(Context context, Cursor msgCursor, SQLiteDatabase localDb) {
		if (msgCursor.moveToFirst()) {
			do {
				ContentValues values = new ContentValues();

				values.put(PartColumns.ID,
						msgCursor.getString(msgCursor.getColumnIndex(PartColumns.ID)));// _id
				values.put(PartColumns.MID,
						msgCursor.getString(msgCursor.getColumnIndex(PartColumns.MID)));// mid
				values.put(PartColumns.SEQ,
						msgCursor.getString(msgCursor.getColumnIndex(PartColumns.SEQ)));// seq
				values.put(PartColumns.CT,
						msgCursor.getString(msgCursor.getColumnIndex(PartColumns.CT)));// ct
				values.put(PartColumns.NAME,
						msgCursor.getString(msgCursor.getColumnIndex(PartColumns.NAME)));// name
				values.put(PartColumns.CHSET,
						msgCursor.getString(msgCursor.getColumnIndex(PartColumns.CHSET)));// chset
				values.put(PartColumns.CD,
						msgCursor.getString(msgCursor.getColumnIndex(PartColumns.CD)));// cd
				values.put(PartColumns.FN,
						msgCursor.getString(msgCursor.getColumnIndex(PartColumns.FN)));// fn
				values.put(PartColumns.CID,
						msgCursor.getString(msgCursor.getColumnIndex(PartColumns.CID)));
				values.put(PartColumns.CL,
						msgCursor.getString(msgCursor.getColumnIndex(PartColumns.CL)));// cl
				values.put(PartColumns.CTT_S,
						msgCursor.getString(msgCursor.getColumnIndex(PartColumns.CTT_S)));// ctt_s
				values.put(PartColumns.CTT_T,
						msgCursor.getString(msgCursor.getColumnIndex(PartColumns.CTT_T)));// ctt_t
				// Same default-charset and ISO-8859-1-to-UTF-8 check as for conversation and
				// message data, applied to the text column.
				byte[] dataBytes=msgCursor.getBlob(msgCursor.getColumnIndex(PartColumns.TEXT));
				String data=null;
				if(dataBytes!=null){
					data=(new String(dataBytes)).trim();
					try {
						String tmp=new String(data.getBytes("ISO-8859-1"),"ISO-8859-1");
						if(data.equals(tmp))
							data=new String(data.getBytes("ISO-8859-1"),"utf-8");
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}
				}
				// The _data column is copied as stored, without the re-decoding applied to text.
				values.put(PartColumns.DATA,
						msgCursor.getString(msgCursor.getColumnIndex(PartColumns.DATA)));
				values.put(PartColumns.TEXT,
						data);// text
				// Uses the local message's local_id, not its server id, so the msg delete trigger
				// can find these parts. If no message with that server mid exists, local_mid keeps
				// its default of 0.
				Cursor localMsgCursor = localDb.query(
						MsgTable.TABLE_NAME, new String[]{MsgColumns.LOCAL_ID}, MsgColumns.ID + "="
								+ values.getAsInteger(PartColumns.MID), null, null, null,
						null);
				if ( localMsgCursor.moveToFirst()) {
					values.put(PartColumns.LOCAL_MID,
							localMsgCursor.getString(localMsgCursor
									.getColumnIndex("local_id")));
				}
				localMsgCursor.close();
				// _id is INTEGER UNIQUE, so a part already copied by an earlier run fails the
				// constraint; SQLiteDatabase.insert then returns -1 and leaves the existing row
				// unchanged.
				localDb.insert(
						PartTable.TABLE_NAME,
						null, values
								);
			} while (msgCursor.moveToNext());
		}
	}


	/**
	 * Stops the task lock manager before clearing the sync time and deleting the message and
	 * contact database files.
	 */
	public static void clearDeviceDb() {
		TaskLockManager.getInstance().stop();
		AppPreferences.clearSyncTime(HcSmsPadApp.getContext());
		Logger2.logNotice("synclog","clear device db");
		MessageStore.clearMsgDbFiles();
		ContactDb.clearContactDb();
	}

	// Orders the strings by ascending length.
	private static void sortByLength(String[] numbers) {
		// In-place exchange sort: each position i is compared with every later position, scanning
		// from the end. For example, ["12345","1","123"] becomes ["123","1","12345"] and then
		// ["1","123","12345"] while i is 0. A null element throws NullPointerException.
		for (int i = 0; i < numbers.length; i++) {
			for (int j = numbers.length - 1; j > i; j--) {
				if (numbers[i].length() > numbers[j].length()) {
					String tmp = numbers[i];
					numbers[i] = numbers[j];
					numbers[j] = tmp;
				}
			}
		}
	}

	/**
	 * Values stored in the action column of conversation and msg rows; rows holding DELETE (3) are
	 * purged after a copy.
	 */
	public static class Action {
		public static final int ADD = 1;
		public static final int UPDATE = 2;
		public static final int DELETE = 3;
	}
	/**
	 * Column type fragments shared by the CREATE TABLE strings of the nested table classes.
	 */
	public static class TableBase {
		public static final String TYPE_PRIMARY_KEY = "INTEGER PRIMARY KEY";
		public static final String TYPE_INT_DEFAULT_ZERO = "INTEGER DEFAULT 0";
		public static final String TYPE_INT_DEFAULT_ZERO_ALT = TYPE_INT_DEFAULT_ZERO;
		public static final String TYPE_INT_UNIQUE = "INTEGER UNIQUE";
		public static final String TYPE_TEXT = "TEXT";
		/**
		 * Sorts by msg.modified even when a table class that does not have that column inherits
		 * it.
		 */
		public static final String DEFAULT_SORT_ORDER = MsgColumns.MODIFIED + " DESC";

	}
	public static class ConversationColumns {
		public static final String LOCAL_ID = "local_id";
		public static final String ID = "_id";
		public static final String DATE = "date";
		public static final String COUNT = "count";
		public static final String PHONE_NUMBER = "phonenumber";
		public static final String DATA = "data";
		public static final String PHONE_SORT = "phone_sort";
		public static final String PHONE_COUNT = "phone_count";
		public static final String IS_GROUP = "isgroup";
		public static final String READ = "read";
		public static final String UNREAD_COUNT = "unread_count";
		public static final String TYPE = "type";
		public static final String ACTION = "action";

	}
	/**
	 * ID, LOCAL_ID, DATA, PHONE_NUMBER, DATE, READ, TYPE and ACTION hold the same names as their
	 * ConversationColumns counterparts, so the two classes can be used interchangeably for these
	 * keys.
	 */
	public static class MsgColumns {
		public static final String ID = "_id";
		public static final String LOCAL_ID = "local_id";
		public static final String LOCAL_CONVERSATION_ID = "local_conversation_id";
		public static final String CONVERSATION_ID = "conversationid";
		public static final String PHONE_NUMBER = "phonenumber";
		public static final String DATE = "date";
		public static final String MESSAGE_TYPE = "messagetype";
		public static final String IS_RECEIVE_OK = "is_receive_ok";
		public static final String SUBJECT = "subject";
		public static final String DATA = "data";
		public static final String SUB_CS = "sub_cs";
		public static final String MMS_TYPE = "mms_type";
		public static final String STATUS = "status";
		public static final String READ = "read";
		public static final String ACTION = "action";
		public static final String DELIVERED = "delivered";
		public static final String LOCKED = "locked";
		public static final String HASH = "hash";
		public static final String M_TYPE = "m_type";
		public static final String NETWORK_TYPE = "network_type";
		public static final String DEVICE_ID = "deviceid";
		public static final String TYPE = "type";
		public static final String CONTROL = "control";
		public static final String MODIFIED = "modified";



	}
	public static class PartColumns {
		public static final String ID = "_id";
		public static final String LOCAL_ID = "local_id";
		public static final String MID = "mid";
		public static final String LOCAL_MID = "local_mid";
		public static final String SEQ = "seq";
		public static final String CID = "cid";
		public static final String CT = "ct";
		public static final String NAME = "name";
		public static final String CHSET = "chset";
		public static final String CD = "cd";
		public static final String FN = "fn";
		public static final String CL = "cl";
		public static final String CTT_S = "ctt_s";
		public static final String CTT_T = "ctt_t";
		/**
		 * The constant is named DATA but holds "_data", while TEXT holds the decoded text column.
		 */
		public static final String DATA = "_data";
		public static final String TEXT = "text";
		public static final String  DATAPATH = "datapath";
	}
	
	/**
	 * Holds one vid value compared between the external and local databases; only the first row
	 * returned is read, and an empty table counts as 0.
	 */
	public static final class VersionTable extends TableBase {
		public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/msg_version");
		public static final String TABLE_NAME = "version";
		public static final String VID_COLUMN = "vid";
		/**
		 * The first path segment of CONTENT_URI, here "msg_version"; the other table classes
		 * derive KEY the same way.
		 */
		public static final String KEY = CONTENT_URI.getPathSegments().get(0);
		public static String CREATE_TABLE_SQL = "CREATE TABLE " + TABLE_NAME + "(" + VID_COLUMN + " " + TYPE_INT_DEFAULT_ZERO_ALT + ");";

	}



	/**
	 * Parts carry both the server ids (_id, mid) and local_mid, which links each part to the local
	 * msg row.
	 */
	public static final class PartTable extends TableBase{
		public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/part");
		public static final String TABLE_NAME = "part";
		public static final String KEY = CONTENT_URI.getPathSegments().get(0);

		public static String CREATE_TABLE_SQL = "CREATE TABLE " + TABLE_NAME + "(" + PartColumns.LOCAL_ID + " " + TYPE_PRIMARY_KEY + ","
				+ PartColumns.LOCAL_MID + " " + TYPE_INT_DEFAULT_ZERO + ","
				+ PartColumns.ID + " " + TYPE_INT_UNIQUE+ "," 
				+ PartColumns.MID + " " + TYPE_INT_DEFAULT_ZERO+ "," 
				+ PartColumns.SEQ + " " + TYPE_INT_DEFAULT_ZERO+ ","
				+ PartColumns.CT + " " + TYPE_TEXT + ","
				+ PartColumns.NAME + " " + TYPE_TEXT + ","
				+ PartColumns.CHSET + " " + TYPE_INT_DEFAULT_ZERO+ ","
				+ PartColumns.CD + " " + TYPE_TEXT + ","
				 + PartColumns.FN + " " + TYPE_TEXT+ ","
				 +PartColumns.CID + " " + TYPE_TEXT+","
				+ PartColumns.CL + " " + TYPE_TEXT+ ","
				+ PartColumns.CTT_S + " " + TYPE_INT_DEFAULT_ZERO_ALT + ","
				+ PartColumns.CTT_T + " " + TYPE_TEXT + ","
			    + PartColumns.DATA + " " + TYPE_TEXT+ ","
				+ PartColumns.DATAPATH + " " + TYPE_TEXT+ ","
				+ PartColumns.TEXT + " " + TYPE_TEXT + ");";

		
		/**
		 * Supports the local_mid lookups made by the msg delete trigger.
		 */
		public static final String CREATE_LOCAL_MID_INDEX_SQL = "create index " + TABLE_NAME + "_local_mid_index" + " on " + TABLE_NAME
				+ "(" + PartColumns.LOCAL_MID + ");";

	
	}

	/**
	 * Messages are keyed locally by local_id and on the server by _id (INTEGER UNIQUE); hash is a
	 * second match key used during copy.
	 */
	public static final class MsgTable extends TableBase {
		public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/msg");
		public static final Uri DELETE_MSG_URI = Uri.parse("content://" + AUTHORITY + "/deletemsg");
		public static final Uri MARK_MSG_URI = Uri.parse("content://" + AUTHORITY + "/markmsg");
		public static final String TABLE_NAME = "msg";
		public static final String KEY = CONTENT_URI.getPathSegments().get(0);
		public static final int MESSAGE_TYPE_INBOX = 1;
		public static final int MESSAGE_TYPE_OUTBOX = 2;
		/**
		 * Zero-based positions of columns in CREATE_TABLE_SQL order (local_id is 0, date is 14),
		 * so they are valid only for cursors that return all columns in that declared order.
		 */
		public static final int COLUMN_LOCAL_CONVERSATION_ID = 1;
		public static final int COLUMN_DATE = 14;
		public static final int COLUMN_DELIVERED = 17;
		public static final int COLUMN_CONVERSATION_ID = 3;
		public static final int COLUMN_MESSAGE_TYPE = 5;
		public static final int COLUMN_CONVERSATION_ID_ALT = 3;
		public static final int COLUMN_READ = 7;
		public static final int COLUMN_DEVICE_ID = 18;
		public static final int COLUMN_MMS_TYPE = 12;
		/**
		 * Column order here fixes the COLUMN_ index constants above; inserting a column shifts
		 * every later index.
		 */
		public static String CREATE_TABLE_SQL = "CREATE TABLE " + TABLE_NAME + "(" + MsgColumns.LOCAL_ID + " " + TYPE_PRIMARY_KEY +","
				+ MsgColumns.LOCAL_CONVERSATION_ID + " " + TYPE_INT_DEFAULT_ZERO_ALT+ " ," 
				+ MsgColumns.ID + " " + TYPE_INT_UNIQUE+","
				+ MsgColumns.CONVERSATION_ID + " " + TYPE_INT_DEFAULT_ZERO_ALT+ " ,"
				+ MsgColumns.PHONE_NUMBER + " " + TYPE_TEXT+ ","
				+ MsgColumns.MESSAGE_TYPE + " " + TYPE_INT_DEFAULT_ZERO+ ","
				+ MsgColumns.TYPE + " " + TYPE_INT_DEFAULT_ZERO+ ","
				+ MsgColumns.READ + " " + TYPE_INT_DEFAULT_ZERO_ALT+ ","
				+ MsgColumns.SUBJECT + " " + TYPE_TEXT+ ","
				+ MsgColumns.DATA + " " + TYPE_TEXT+ ","
				+ MsgColumns.SUB_CS + " " + TYPE_INT_DEFAULT_ZERO+ ","
				+ MsgColumns.M_TYPE + " " + TYPE_INT_DEFAULT_ZERO+ ","
				+ MsgColumns.MMS_TYPE + " " + TYPE_INT_DEFAULT_ZERO_ALT+","
				+ MsgColumns.NETWORK_TYPE + " " + TYPE_INT_DEFAULT_ZERO_ALT+","
				+ MsgColumns.DATE + " " + TYPE_INT_DEFAULT_ZERO_ALT+ ","
				+ MsgColumns.LOCKED + " " + TYPE_INT_DEFAULT_ZERO_ALT+ ","
				+ MsgColumns.STATUS + " " + TYPE_INT_DEFAULT_ZERO+ ","
				+ MsgColumns.DELIVERED + " " + TYPE_INT_DEFAULT_ZERO_ALT+ ","
				+ MsgColumns.DEVICE_ID + " " + TYPE_INT_DEFAULT_ZERO_ALT+ ","
				+ MsgColumns.CONTROL + " " + TYPE_INT_DEFAULT_ZERO_ALT+ ","
				+ MsgColumns.ACTION + " " + TYPE_INT_DEFAULT_ZERO+ ","
				+ MsgColumns.IS_RECEIVE_OK + " " + TYPE_INT_DEFAULT_ZERO_ALT+","
				+ MsgColumns.MODIFIED + " " + TYPE_INT_DEFAULT_ZERO_ALT + ","
				+ MsgColumns.HASH + " " + TYPE_TEXT
				+ ");";

	
		public static final String CREATE_LOCAL_ID_INDEX_SQL = "create index " + TABLE_NAME + "_local_id_index" + " on " + TABLE_NAME
				+ "(" + MsgColumns.LOCAL_ID + ");";
		public static final String CREATE_LOCAL_CONVERSATION_ID_INDEX_SQL = "create index "
				+ TABLE_NAME + "_local_conversation_id_index" + " on " + TABLE_NAME + "(" + MsgColumns.LOCAL_CONVERSATION_ID + ");";
		public static final String CREATE_MESSAGETYPE_INDEX_SQL = "create index "+TABLE_NAME + "_messagetype_index" + " on " + TABLE_NAME + "(" + 
		MsgColumns.MESSAGE_TYPE + ");";
		public static final String CREATE_READ_INDEX_SQL = "create index "+TABLE_NAME + "_read_index" + " on " + TABLE_NAME + "(" + 
				MsgColumns.READ + ");";

	}
	
	/**
	 * FTS3 full-text table holding a message's _id, local_id and data for text search.
	 */
	public static final class WordsTable {
		
		public static final String TABLE_NAME = "words";
		public static final String CREATE_WORDS_SQL = "CREATE VIRTUAL TABLE " + TABLE_NAME +" USING FTS3" + 
				" (" + MsgColumns.ID + " INTEGER , " + 
				MsgColumns.LOCAL_ID + " INTEGER, " +
				MsgColumns.DATA + " TEXT);";
	}

	/**
	 * Conversations are keyed locally by local_id, on the server by _id, and matched during copy
	 * by phone_sort.
	 */
	public static final class ConversationTable extends TableBase {
		public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/conversation");
		public static final Uri MSG_STATUS_URI = Uri.parse("content://" + AUTHORITY + "/msgstatus");
		public static final String TABLE_NAME = "conversation";
		public static final String KEY = CONTENT_URI.getPathSegments().get(0);
		/**
		 * Positions in this class's CREATE_TABLE_SQL order: local_id 0, _id 1, through action 11,
		 * with type at 12.
		 */
		public static final int COLUMN_ID = 1;
		public static final int COLUMN_DATE = 2;
		public static final int COLUMN_COUNT = 3;
		public static final int COLUMN_PHONE_NUMBER = 4;
		public static final int COLUMN_PHONE_COUNT = 7;
		public static final int COLUMN_IS_GROUP = 8;
		public static final int COLUMN_ACTION = 11;
		

		public static String CREATE_TABLE_SQL = "CREATE TABLE " + TABLE_NAME + "(" + ConversationColumns.LOCAL_ID + " " + TYPE_PRIMARY_KEY + ","
				+ ConversationColumns.ID + " " + TYPE_INT_UNIQUE+","
				+ ConversationColumns.DATE + " " + TYPE_INT_DEFAULT_ZERO_ALT+ " ,"
				+ ConversationColumns.COUNT + " " + TYPE_INT_DEFAULT_ZERO+ ","
				+ ConversationColumns.PHONE_NUMBER + " " + TYPE_TEXT+ ","
				+ ConversationColumns.DATA + " " + TYPE_TEXT+","
				+ ConversationColumns.PHONE_SORT + " " + TYPE_TEXT+ ","
				+ ConversationColumns.PHONE_COUNT + " " + TYPE_INT_DEFAULT_ZERO+ ","
				+ ConversationColumns.IS_GROUP + " " + TYPE_INT_DEFAULT_ZERO+ ","
				+ ConversationColumns.READ + " " + TYPE_INT_DEFAULT_ZERO+ ","
				+ ConversationColumns.UNREAD_COUNT + " " + TYPE_INT_DEFAULT_ZERO+ ","
				+ ConversationColumns.ACTION + " " + TYPE_INT_DEFAULT_ZERO_ALT+","
				+ ConversationColumns.TYPE + " " + TYPE_INT_DEFAULT_ZERO
				+ ");";
	
		public static final String CREATE_LOCAL_ID_INDEX_SQL = "create index " + TABLE_NAME + "_local_id_index" + " on " + TABLE_NAME
				+ "(" + ConversationColumns.LOCAL_ID + ");";
		public static final String CREATE_COUNT_INDEX_SQL = "create index " + TABLE_NAME + "_count_index" + " on " + TABLE_NAME
				+ "(" + ConversationColumns.COUNT + ");";
		public static final String CREATE_READ_INDEX_SQL = "create index "+TABLE_NAME + "_read_index" + " on " + TABLE_NAME + "(" + 
				ConversationColumns.READ + ");";
		public static final String CREATE_PHONE_SORT_INDEX_SQL = "create index "+TABLE_NAME + "_phone_sort_index" + " on " + TABLE_NAME + "(" + 
				ConversationColumns.PHONE_SORT + ");";
		public static final String CREATE_PHONE_COUNT_INDEX_SQL = "create index "+TABLE_NAME + "_phone_count_index" + " on " + TABLE_NAME + "(" + 
				ConversationColumns.PHONE_COUNT + ");";

	}
}
