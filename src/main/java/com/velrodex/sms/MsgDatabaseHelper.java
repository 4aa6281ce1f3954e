/*
 * Opens the per-user SQLite message database through one shared SQLiteOpenHelper, and on first
 * creation builds the conversation, msg, part, version and actiontask tables with their indexes
 * and triggers. getInstance replaces the helper when a different database name is requested, or
 * after MessageStore.clearMsgDbFiles sets needReset once it has deleted the file. The triggers
 * keep each conversation's date and text in step with its newest received message, and cascade
 * deletes from conversation to msg to part.
 */
package com.velrodex.sms;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class MsgDatabaseHelper extends SQLiteOpenHelper {	
	private Context mContext;
	private static MsgDatabaseHelper instance;
	private boolean needReset = false;

	/**
	 * The instance is replaced in two cases: needReset is set, or the current dbName does not end
	 * with the requested name. Because the check uses endsWith, asking for a suffix of the current
	 * name keeps the current helper.
	 */
	public static synchronized MsgDatabaseHelper getInstance(Context context,String dbname) {
		if ( instance == null || instance.isNeedReset()) {
			if (instance != null) {
				instance.close();
			}
			instance = new MsgDatabaseHelper(context,dbname);
			// dbName is set again after construction because the constructor stores the username
			// in it. Without this, the endsWith check would fail and a new helper would be built
			// on every call.
			instance.dbName=dbname;
			
		}
		if (!instance.dbName.endsWith(dbname)){
			Log.i("devlog","msg db close");
			instance.close();
			instance=null;			
			instance = new MsgDatabaseHelper(context,dbname);
			instance.dbName=dbname;
		}
		return instance;
	}
	public String dbName="";
	private MsgDatabaseHelper(Context context,String dbname) {
		// The schema version is 1 and onUpgrade does nothing, so the schema is only laid down by
		// onCreate on a new database file.
		super(context, dbname, null,1);
		Logger2.logMessage("", "DatabaseHelper");
		dbName=AppPreferences.getUsername(context);
		mContext=context;
		needReset = false;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		Logger2.logMessage("", "oncreate db");
		db.execSQL(ConversationDb.ConversationTable.CREATE_TABLE_SQL);
		db.execSQL(ConversationDb.MsgTable.CREATE_TABLE_SQL);
		db.execSQL(ConversationDb.PartTable.CREATE_TABLE_SQL);	
		db.execSQL(ConversationDb.VersionTable.CREATE_TABLE_SQL);
		ContentValues values=new ContentValues();
		// The version table starts with one row whose vid is "0".
		values.put("vid", ""+0);
		db.insert("version", null, values);
		db.execSQL("create index conversation_local_id_index on conversation(local_id);");
		db.execSQL("create index conversation_phone_sort_index on conversation(phone_sort);");
		db.execSQL("create index conversation_phone_count_index on conversation(phone_count);");
		db.execSQL("create index conversation_count_index on conversation(count);");
		db.execSQL("create index conversation_read_index on conversation(read);");

		db.execSQL("create index msg_local_id_index on msg(local_id);");
		db.execSQL("create index msg_local_conversation_id_index on msg(local_conversation_id);");
		db.execSQL("create index msg_messagetype_index on msg(messagetype);");
		db.execSQL("create index msg_read_index on msg(read);");

		db.execSQL("create index part_local_mid_index on part(local_mid);");
		
		// After a msg insert, the conversation takes the message's date and data only when
		// is_receive_ok=1 and the message is not older than the conversation's date; for
		// messagetype 1 the data is then replaced with the subject.
		db.execSQL("CREATE TRIGGER conversion_update_on_msg_insert AFTER INSERT ON msg BEGIN "
				   + "UPDATE conversation SET date = new.date , data = new.data WHERE local_id  = new.local_conversation_id and new.is_receive_ok=1 and date<=new.date  ;  "
				   + "UPDATE conversation SET data = new.subject WHERE local_id  = new.local_conversation_id And new.messagetype =1  and new.is_receive_ok=1 and date<=new.date  ; END;");
		// Deleting a conversation deletes its messages, and each message delete fires the msg
		// trigger below, which deletes that message's parts.
		db.execSQL("CREATE TRIGGER conversation_delete AFTER delete ON conversation BEGIN "
		      	   +"delete from msg where local_conversation_id = old.local_id ;" 
		   		   +"END;");

		db.execSQL("CREATE TRIGGER conversation_update_after_msg_delete AFTER delete ON msg BEGIN "		
				   +"delete from part " 
				   +" WHERE "
				   +" local_mid = old.local_id;"
				   +"END;");
		
		// Applies the same rule when is_receive_ok changes later, so a message marked as received
		// after its insert still updates its conversation.
		db.execSQL("CREATE TRIGGER message_receive_on_update AFTER UPDATE OF is_receive_ok ON msg BEGIN "
				   + "UPDATE conversation SET date = new.date , data = new.data WHERE local_id = new.local_conversation_id and new.is_receive_ok=1 and date<=new.date;  "
				   + "UPDATE conversation SET data = new.subject WHERE local_id  = new.local_conversation_id And new.messagetype =1  and new.is_receive_ok=1 and date<=new.date;" 
				  +"END;");

	
	    db.execSQL("CREATE TABLE if not exists actiontask(_id INTEGER PRIMARY KEY,pid TEXT UNIQUE,mid TEXT,cid TEXT,date TEXT,type INTEGER DEFAULT 0,actionType INTEGER DEFAULT 0);");

	
	}

	@Override
	public void onUpgrade(SQLiteDatabase arg0, int arg1, int arg2) {
	}

	public boolean isNeedReset() {
		return needReset;
	}

	public void setNeedReset(boolean needReset) {
		this.needReset = needReset;
	}

}
