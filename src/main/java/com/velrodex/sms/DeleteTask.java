/*
 * Deletes messages or conversations chosen by the user, first locally and then on the server, on
 * the AsyncTask background thread. doInBackground locks the given local ids, deletes the local
 * rows and collects server ids through the query helpers into a DeleteInfo. It then calls
 * performServerDelete, moves TaskLockManager into its timeout-delete state for the server ids and
 * releases the locks. The result, 1 for success or -1 when offline or the server call fails, is
 * passed to listener.onProgressUpdate in onPostExecute.
 */
package com.velrodex.sms;

import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.provider.BaseColumns;
import android.text.TextUtils;

import com.velrodex.hcsmspad.HcSmsPadApp;

import java.util.Iterator;
import java.util.List;

public class DeleteTask extends AsyncTask<String, Integer, Integer> {

	public static final int TYPE_DELETE_MSGS = 0;
	public static final int TYPE_DELETE_CONVERSATIONS = 1;
	private static final String SEPARATOR = ",";
	private Context context;
	private List<Long> ids;
	private int actionType;
	private ExecuteCallback listener;
	private static final String TAG = "fy";
	private DeleteInfo info;
	private long syncDate;

	public DeleteTask(final int type, final List<Long> ids,
			final ExecuteCallback listener) {
		this.actionType = type;
		this.ids = ids;
		this.listener = listener;
		this.context = HcSmsPadApp.getContext();
	}

	public DeleteTask(final int type, final List<Long> ids,long syncDate,
			final ExecuteCallback listener) {
		this.actionType = type;
		this.ids = ids;
		this.listener = listener;
		this.context = HcSmsPadApp.getContext();
		this.syncDate = syncDate;
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		if (listener != null) {
			listener.onPreExecute();
		}
	}

	/**
	 * The result is passed through onProgressUpdate. The listener gets no separate completion
	 * call.
	 */
	@Override
	protected void onPostExecute(final Integer result) {
		super.onPostExecute(result);
		if (listener != null) {
			listener.onProgressUpdate(result);
		}
	}

	@Override
	protected Integer doInBackground(final String... params) {

		// For conversations, the server ids and dates are read before the delete, because the
		// delete removes the rows that hold them. The where clause combines the local-id list with
		// MessageSender.cidEqualsSql on _id.
		if (actionType == TYPE_DELETE_CONVERSATIONS) {// 删除chat
			String cid;
			Iterator<Long> iterator = ids.iterator();
			while (iterator.hasNext()) {
				cid = iterator.next() + "";
				TaskLockManager.getInstance().lockActionRead(cid,
						" delete conversation ");
			}

			info = queryConversationDeleteInfo();
			context.getContentResolver().delete(
					ConversationDb.ConversationTable.CONTENT_URI,
					buildInClause("local_id", ids)
							+ " AND _id"
							+ MessageSender.cidEqualsSql(), null);
		} else if (actionType == TYPE_DELETE_MSGS) {// 删除消息
			// For messages, every local id is read-locked before the delete. When no server mids
			// are found afterwards, the locks are released and the task returns 1 without calling
			// the server.
			for (Long mid : ids) {
				TaskLockManager.getInstance().lockMsgRead(mid + "",
						" delete msg");
			}

			context.getContentResolver().delete(
					ConversationDb.MsgTable.DELETE_MSG_URI,
					buildInClause("local_id", ids)
							+ " AND _id" + MessageSender.midEqualsSql(), null);

			info = queryMsgDeleteInfo();
			if (TextUtils.isEmpty(info.mids)) {
				for (Long mid : ids) {
					TaskLockManager.getInstance().unlockMsgRead(mid + "",
							" delete msgs ");
				}
				return 1;
			}

		}

		int collback = performServerDelete();
		switch (actionType) {
		case TYPE_DELETE_MSGS:
			// The mid list is queried again to key the timeout state, and the read locks are
			// released only after that.
			String serverMids = queryMsgDeleteInfo().mids;
			TaskLockManager.getInstance().enterTimeOutDeleteMsgs(serverMids);
			for (Long mid : ids) {
				TaskLockManager.getInstance().unlockMsgRead(mid + "",
						" delete msgs ");
			}
			break;

		case TYPE_DELETE_CONVERSATIONS:
			// The comma list of server conversation ids collected before the delete is the timeout
			// key. The action-read locks are released only after this call.
			TaskLockManager.getInstance().enterTimeOutDeleteCons(
					info.conversationIds);
			for (Long cid : ids) {
				TaskLockManager.getInstance().unlockActionRead(cid + "",
						" delete conversations ");
			}

			break;
		}

		return collback;
	}

	/**
	 * netResult stays false when offline, so no server call is made and the method returns -1. A
	 * false reply from ChatServiceLauncher also yields -1.
	 */
	int performServerDelete() {
		boolean netResult = false;
		if (ConnectionState.getInstance().isOnline()) {
			if (actionType == TYPE_DELETE_MSGS) {// 删除消息
				Logger2.logMessage(TAG, TAG + " wana delete msgs ,serverMids="
						+ info.mids);

				netResult = ChatServiceLauncher.sendSmsTypeUpdate(context,
						ConnectionState.getInstance().getToken(), info.mids,
						info.messageTypes, info.conversationIds);

			} else if (actionType == TYPE_DELETE_CONVERSATIONS) {// 删除chat
				String cids = info.conversationIds;
				String dates = info.dates;

				Logger2.logMessage(TAG, TAG
						+ " wana delete conversation ,serverCIds=" + cids
						+ "; dates=" + dates);

				netResult = ChatServiceLauncher.sendSmsTimestampUpdate(HcSmsPadApp.getContext(),
						ConnectionState.getInstance().getToken(), cids, dates);
			}
		}
		if(netResult){
			return 1;
		}else{
			return -1;
		}
	}

	/**
	 * Builds comma lists of _id and messagetype in row order. conversationIds holds only the first
	 * row's conversationid. For example, rows (5,1,30) and (6,2,30) give mids "5,6", types "1,2"
	 * and conversation ids "30". With no rows, all three are empty strings.
	 */
	private DeleteInfo queryMsgDeleteInfo() {
		String where = buildInClause("local_id", ids);
		StringBuilder midBuilder = new StringBuilder();
		StringBuilder typesBuilder = new StringBuilder();
		StringBuilder cidsBuilder = new StringBuilder();
		Cursor cursor = null;
		try {
			cursor = context.getContentResolver().query(
					ConversationDb.MsgTable.CONTENT_URI, new String[] {
							BaseColumns._ID,
							"messagetype",
							"conversationid" }, where,
					null, null);
			if (cursor != null && cursor.moveToFirst()) {
				cidsBuilder.append(cursor.getLong(2));
				do {
					midBuilder.append(cursor.getLong(0)).append(SEPARATOR);
					typesBuilder.append(cursor.getInt(1))
							.append(SEPARATOR);
				} while (cursor.moveToNext());
				// Trims the trailing separator that the loop appends after the last value.
				midBuilder.deleteCharAt(midBuilder.length() - 1);
				typesBuilder.deleteCharAt(typesBuilder.length() - 1);
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}

		DeleteInfo info = new DeleteInfo();
		info.mids = midBuilder.toString();
		info.messageTypes = typesBuilder.toString();
		info.conversationIds = cidsBuilder.toString();
		return info;
	}

	public void setListener(final ExecuteCallback listener) {
		this.listener = listener;
	}

	/**
	 * For example, [3,8] gives "local_id in(3,8)". An empty list returns null.
	 */
	private String buildInClause(final String columnName,
			final List<Long> valueList) {
		String selection = null;
		int len = valueList.size();
		StringBuilder buffer = new StringBuilder();
		if (len > 0) {
			buffer.append(columnName + " in(");
			int i;
			for (i = 0; i < len - 1; i++) {
				buffer.append(valueList.get(i)).append(",");
			}
			selection = buffer.append(valueList.get(i)).append(")").toString();
		}
		return selection;
	}

	/**
	 * Same shape as buildInClause, but for strings, which are appended without quoting.
	 */
	private String buildInClauseArray(final String columnName,
			final String[] valueList) {
		String selection = null;
		int len = valueList.length;
		StringBuilder buffer = new StringBuilder();
		if (len > 0) {
			buffer.append(columnName + " in(");
			int i;
			for (i = 0; i < len - 1; i++) {
				buffer.append(valueList[i]).append(",");
			}
			selection = buffer.append(valueList[i]).append(")").toString();
		}
		return selection;
	}

	/**
	 * Rows whose _id MessageSender.isEmptyCid accepts are skipped. ids and dates are built as
	 * parallel lists with the trailing separator trimmed. For example, (_id 40, date 100) and (_id
	 * 41, date 200) give "40,41" and "100,200". With no usable rows, both strings are empty.
	 */
	public DeleteInfo queryConversationDeleteInfo() {
		String conversationIds = "";
		String dates = "";
		Cursor cursor = null;
		try {
			cursor = HcSmsPadApp.getContext().getContentResolver()
					.query(ConversationDb.ConversationTable.CONTENT_URI,
							new String[] { BaseColumns._ID,
									"local_id",
									"date" },
							buildInClause("local_id", ids), null,
							null);
			if (cursor != null && cursor.moveToFirst()) {
				do {
					long cid = cursor.getLong(cursor
							.getColumnIndex(BaseColumns._ID));
					long date = cursor.getLong(cursor
							.getColumnIndex("date"));
					if (!MessageSender.isEmptyCid(cid)) {
						conversationIds += cid + SEPARATOR;
						dates += date + SEPARATOR;
					}
				} while (cursor.moveToNext());
				if (!TextUtils.isEmpty(conversationIds)) {
					conversationIds = conversationIds.substring(0,
							conversationIds.length() - 1);
					dates = dates.substring(0, dates.length() - 1);
				}
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}

		DeleteInfo info = new DeleteInfo();
		info.dates = dates;
		info.conversationIds = conversationIds;
		return info;
	}

	/**
	 * queryMsgDeleteInfo fills mids, messageTypes and conversationIds. queryConversationDeleteInfo
	 * fills dates and conversationIds. Any field not filled stays null.
	 */
	public class DeleteInfo {
		String messageTypes = null;
		String conversationIds = null;
		String dates = null;
		String mids = null;
	}
}
