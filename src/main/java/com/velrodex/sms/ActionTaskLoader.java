package com.velrodex.sms;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.provider.BaseColumns;
import android.text.TextUtils;

import com.velrodex.hcsmspad.HcSmsPadApp;
import com.velrodex.xmpp.extension.sms.HcSmsChange;

import java.util.Collections;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.jivesoftware.smack.util.StringUtils;

public class ActionTaskLoader {

    /**
     * Singleton created lazily by getInstance and set back to null by release, so the next
     * getInstance builds a new pool and an empty key table.
     */
    private static ActionTaskLoader instance;
    private static final String TAG = "ActionTaskLoader";
    /**
     * Keyed by package id through getTaskKey. An entry lives from enqueue until its ActionTask
     * finishes, and a second action with the same package id is dropped while the first is still
     * pending.
     */
    private Hashtable<String, Runnable> pendingTasks;
    private Context context;
    /**
     * A fixed pool of five threads, so up to five package actions can run at the same time in no
     * set order.
     */
    private ExecutorService executor;
    /**
     * Broadcast by deleteMsgs after it deletes a conversation row. KEY_DC_SCID carries the cid
     * from that conversation's subject info.
     */
    public static final String ACTION_DMS_DC = "action_actionLoader_dms_dc";
    public static final String KEY_DC_SCID = "key_actionLoader_dc_scid";

    public static final String ACTION_NOTICE = "action_actionLoader_notice";
    public static final String KEY_NOTICE_ID = "key_actionLoader_notice_id";
    public static final String KEY_NOTICE_DATE = "KEY_actionLoader_notice_date";

    private ActionTaskLoader() {
        this.context = HcSmsPadApp.getContext();
        executor = Executors.newFixedThreadPool(5);
        pendingTasks = new Hashtable<String, Runnable>();
    }

    /**
     * Synchronized, so two threads calling it first still share one instance.
     */
    public static synchronized ActionTaskLoader getInstance() {
        if (instance == null) {
            instance = new ActionTaskLoader();
        }
        return instance;
    }

    public void release() {
        // shutdownNow interrupts running workers, but an ActionTask only checks the interrupt flag
        // before it starts its work.
        executor.shutdownNow();
        instance = null;
    }

    /**
     * Queues action type 2, which ActionTask runs as deleteMsgs on these ids with isRemote true.
     * Returns this so calls can be chained.
     */
    public ActionTaskLoader addDeleteMsgs(String packageId, String serverMids,
            long syndate) {
        SmsEventReporter reporter = new SmsEventReporter();
        reporter.setMids(serverMids);
        reporter.setPid(packageId);
        reporter.setActionType(2);
        reporter.setSendType(1);
        reporter.setSychronDate(syndate);
        enqueue(reporter);
       
        return this;
    }

    /**
     * Queues action type 3, which ActionTask runs as a delete of the conversation rows for these
     * ids. The dates argument is not stored on the reporter.
     */
    public ActionTaskLoader addDeleteConversations(String packageId,
            String serverCids, String dates, long syndate) {

        SmsEventReporter reporter = new SmsEventReporter();
        reporter.setCids(serverCids);
        reporter.setPid(packageId);
        reporter.setActionType(3);
        reporter.setSendType(1);
        reporter.setSychronDate(syndate);
        enqueue(reporter);
       
        return this;
    }

    public ActionTaskLoader addNewMsg(String packageId, String serverMids,
            int size) {
       
        // The unread count is stored at once, before the message itself is saved by the queued
        // task.
        AppPreferences.setUnreadMsgCount(size);
       
        // Queues action type 1 with no sync date set, so ActionTask calls
        // WebSmsClient.saveIncomingMessage for these ids.
        SmsEventReporter reporter = new SmsEventReporter();
        reporter.setMids(serverMids);
        reporter.setPid(packageId);
        reporter.setActionType(1);
        reporter.setSendType(1);
        enqueue(reporter);
        return this;
    }

    /**
     * For dmf and dms, the mid list stored for the package replaces serverMids. dms also deletes
     * those local messages when isNotDeletingMsgs returns false. Both states clear the stored
     * record. For any other state, serverMids is used as passed in, and the timeout exit and the
     * sync time below are still applied.
     */
    public ActionTaskLoader handleChange(HcSmsChange.SmsChangeState action,
            String packageId, String serverMids, long syndate) {
        if (action == HcSmsChange.SmsChangeState.dmf) {
            serverMids = SmsEventReporter.getMidKey(packageId);
            SmsEventReporter.clearPendingRecord(packageId);
        } else if (action == HcSmsChange.SmsChangeState.dms) {
            serverMids = SmsEventReporter.getMidKey(packageId);
            if (!TaskLockManager.getInstance().isNotDeletingMsgs(serverMids)) {
                deleteMsgs(serverMids, false);
            }
            SmsEventReporter.clearPendingRecord(packageId);
        }

			TaskLockManager.getInstance().exitTimeOutDeleteMsgs(serverMids);
		   
        AppPreferences.setSyncTime(HcSmsPadApp.getContext(), syndate);
        return this;
    }

    /**
     * Reads the local ids and conversation ids of the target rows before deleting them, because
     * the delete removes those rows. Then each affected conversation is handled in one of three
     * ways. If it still has messages, the latest message is re-synced. If it has none and its
     * subject info count is 0, the conversation row is deleted and ACTION_DMS_DC is broadcast.
     * Otherwise the row is updated from the subject info.
     */
    private void deleteMsgs(String localMids, boolean isRemote) {
        // Normalises the list before it goes into the SQL text. For example, " 12, ,7" becomes
        // "12,7". A token that is not a number throws NumberFormatException before any query runs.
        localMids = toIdList(localMids);
        // These maps serve as sets, so an id shared by several rows is handled once. Every value
        // is null.
        HashMap<Long, Object> midMap = new HashMap<Long, Object>();
        HashMap<Long, Object> localconvidMap = new HashMap<Long, Object>();
        HashMap<Long, Object> convidMap = new HashMap<Long, Object>();
        Cursor cs = null;
        try {
            cs = HcSmsPadApp.getContext().getContentResolver()
                    .query(ConversationDb.MsgTable.CONTENT_URI,
                            new String[] { "local_id",
                                    "local_conversation_id",
                                    "conversationid" },
                            "_id in( " + localMids + ")", null,
                            null);
            if (cs != null && cs.moveToFirst()) {
                do {
                    midMap.put(cs.getLong(0), null);
                    localconvidMap.put(cs.getLong(1), null);
                    convidMap.put(cs.getLong(2), null);
                } while (cs.moveToNext());
            }
        } finally {
            if (cs != null) {
                cs.close();
            }
        }

        boolean readLocked = false;
        // For remote deletes, every local id gets a read lock. The locks stay held across the
        // delete and the conversation updates and are released either before a conversation row is
        // deleted or in the finally block.
        if (isRemote) {
            for (Map.Entry<Long, Object> entry : midMap.entrySet()) {
                TaskLockManager.getInstance().lockMsgRead(entry.getKey() + "",
                        "receive delete msg");
            }
            readLocked = true;
        }
        try {
        HcSmsPadApp.getContext().getContentResolver().delete(ConversationDb.MsgTable.DELETE_MSG_URI,
                "_id in(" + localMids + ")", null);

        for (Map.Entry<Long, Object> entry : convidMap.entrySet()) {
            long cid = entry.getKey();
            // When messages remain, the latest message is refreshed for every local conversation
            // id collected, not only the one that matches cid.
            int count = Message2.countMessages(cid);
            if (count > 0) {
                for (Map.Entry<Long, Object> skey : localconvidMap.entrySet()) {
                    MessageStore.syncConversationLatestMessage(context, skey.getKey());
                }
            } else {
               
                SubjectParser subint = SubjectParser.getSubjectInfo(cid);
                if (subint.getCount() == 0) {
                    // The locks are released before the conversation row is deleted. readLocked is
                    // set to false here so that the finally block does not unlock them a second
                    // time.
                    if (readLocked) {
                        for (Map.Entry<Long, Object> skey : midMap.entrySet()) {
                            TaskLockManager.getInstance().unlockMsgRead(
                                    skey.getKey() + "", "receive delete msg");
                        }
                        readLocked = false;
                    }
                    HcSmsPadApp.getContext().getContentResolver()
                            .delete(ConversationDb.ConversationTable.CONTENT_URI,
                                    BaseColumns._ID + "=" + subint.getCid(), null);
                    Intent dc = new Intent(ACTION_DMS_DC);
                    dc.putExtra(KEY_DC_SCID, subint.getCid());
                    HcSmsPadApp.getContext().sendBroadcast(dc);
                } else {
                    // The conversation row is rewritten only when the subject info is newer than
                    // the newest message. For example, a subject date of 1500 against a message
                    // max of 1200 updates the row, and 1000 against 1200 leaves it alone.
                    if (subint != null && subint.getDate() > Message2.getMaxDate("" + cid)) {
                        ContentValues values = SubjectParser.buildValues(subint, 1);
                        HcSmsPadApp.getContext().getContentResolver()
                                .update(ConversationDb.ConversationTable.CONTENT_URI, values,
                                        BaseColumns._ID + "=" + cid, null);
                    }
                }
            }
        }

        } finally {
        // Releases the read locks on every exit path where they are still held, including an
        // exception thrown from the provider calls.
        if (readLocked) {
            for (Map.Entry<Long, Object> entry : midMap.entrySet()) {
                TaskLockManager.getInstance().unlockMsgRead(entry.getKey() + "",
                        "receive delete msg");
            }
        }
        }
    }

    /**
     * dcf only leaves the timeout state and clears the stored record. dcs reads the cid list and
     * date list stored for the package and pairs them by position. For each cid, the newest
     * message date is compared with its cutoff: if it is 0 or at most the cutoff, the conversation
     * row is deleted; otherwise only messages dated at or before the cutoff are deleted. The sync
     * time is stored for every state.
     */
    public void onDeleteChange(HcSmsChange.SmsChangeState action, String packageId, String serverCids,
            long syndate) {
        if (action == HcSmsChange.SmsChangeState.dcf) {
            String serverCid = SmsEventReporter.getCidKey(packageId);
            TaskLockManager.getInstance().exitTimeOutDeleteCons(serverCid + "");
            SmsEventReporter.clearPendingRecord(packageId);
        } else if (action == HcSmsChange.SmsChangeState.dcs) {
            String serverCid = SmsEventReporter.getCidKey(packageId);
            Logger2.logMessage("", "jdoe  receive  delete Conversation success serverCid:" + serverCid);
            String dateStr = SmsEventReporter.getDateKey(packageId);

            String cids[] = null;
            String date[] = null;
            // cids[i] and date[i] belong together, so the stored lists have to be built in the
            // same order.
            if (!TextUtils.isEmpty(serverCid)) {
                cids = serverCid.split(",");
            }
            if (!TextUtils.isEmpty(dateStr)) {
                date = dateStr.split(",");
            }
            if (!TaskLockManager.getInstance().isNotDeletingCons(serverCid)) {
                for (int i = 0; i < cids.length; i++) {
                    long cid = Long.parseLong(cids[i]);

                    // Example: with a cutoff of 100 and a max date of 150, the rows dated up to
                    // 100 are removed and the message at 150 stays.
                    long cutoffDate = Long.parseLong(date[i]);
                    long maxDate = Message2.getMaxDate(cid + "");
                    if (maxDate == 0) {
                        HcSmsPadApp.getContext().getContentResolver()
                                .delete(ConversationDb.ConversationTable.CONTENT_URI,
                                        BaseColumns._ID + " in(" + cid + ")", null);
                    } else if (maxDate <= cutoffDate) {
                        HcSmsPadApp.getContext().getContentResolver()
                                .delete(ConversationDb.ConversationTable.CONTENT_URI,
                                        BaseColumns._ID + " in(" + cid + ")", null);
                    } else {
                        HcSmsPadApp
                                .getContext()
                                .getContentResolver()
                                .delete(ConversationDb.MsgTable.DELETE_MSG_URI,
                                        "conversationid=? AND date<=?",
                                        new String[] { cid + "", cutoffDate + "" });
                    }
                }
            }
            TaskLockManager.getInstance().exitTimeOutDeleteCons(serverCid + "");
            SmsEventReporter.clearPendingRecord(packageId);
        }
        AppPreferences.setSyncTime(HcSmsPadApp.getContext(), syndate);
    }

    /**
     * Queues action type 5, which ActionTask runs by setting read=1 on the conversation rows. The
     * dates and syndate arguments are not stored.
     */
    public ActionTaskLoader addReadConversations(String packageId,
            String serverCids, String dates, long syndate) {
        SmsEventReporter reporter = new SmsEventReporter();
        reporter.setCids(serverCids);
        reporter.setPid(packageId);
        reporter.setActionType(5);
        reporter.setSendType(1);
        enqueue(reporter);
        return this;
    }

    public ActionTaskLoader addReadMsg(String packageId, String serverCid,
            String date, long syndate) {

        SmsEventReporter reporter = new SmsEventReporter();
        // The id passed as serverCid is stored as the mid list, so ActionTask type 4 marks the
        // messages with these ids as read.
        reporter.setMids(serverCid);
        reporter.setPid(packageId);
        reporter.setActionType(4);
        reporter.setSendType(1);
        enqueue(reporter);
        return this;
    }

    /**
     * Does not use the action pool. The reporter only carries the mids and package id for the
     * notice. For each attachment part of the message, a download request is built and handed to
     * RequestLoader. Every save triggers an "ups" notice with the mids.
     */
    public void uploadAttachments(String packageId, String mids) {
        final SmsEventReporter reporter = new SmsEventReporter();
        reporter.setActionType(4);
        reporter.setSendType(0);
        reporter.setMids(mids);
        reporter.setPid(packageId);
        Cursor c = null;
        try {
            c = context.getContentResolver().query(ConversationDb.PartTable.CONTENT_URI, null,
                    "mid = ?", new String[] { reporter.getMids() }, null);
            if (c != null && c.moveToFirst()) {
                do {
                    // Parts whose seq is -1 get no request.
                    if (c.getInt(c.getColumnIndex("seq")) != -1) {
                        String part = c.getString(c.getColumnIndex("_data"));
                        String localPath = c.getString(c
                                .getColumnIndex("datapath"));
                        int localId = c.getInt(c.getColumnIndex("local_id"));
                        MessagePart mp = new MessagePart();
                        mp.setData(part);
                        mp.setLocalId(localId);

                        // The DyRequest flag is true when the part has no local datapath yet. The
                        // URL is built from the _data value and the key is the part's local_id.
                        ImageRequest request = new DyRequest(TextUtils.isEmpty(localPath))
                                .setUrl(RemoteMmsHelper.buildDownloadUrl(part))
                                .setKey(localId + "")
                                .setTag(mp.getRealSavedPath())
                                .setTarget(new LoadCallback() {

                                    @Override
                                    public void onSaved(String url, String key) {

                                        broadcastNotice("ups",
                                                reporter.getMids(), null);

                                    }

                                    @Override
                                    public void onLoaded(String url, String key) {
                                    }

                                });
                        // RequestLoader ignores the request if one with the same local_id key is
                        // already running.
                        RequestLoader.getInstance().enqueue((DyRequest) request);
                    }

                } while (c.moveToNext());
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }
    }

    /**
     * Runs one queued action. The work happens only when the thread is not interrupted and
     * ConnectionState reports online. Otherwise the task logs and skips the work, but it still
     * records the sync time. The finally block frees the package key even when the work throws, so
     * the same package can be queued again.
     */
    class ActionTask implements Runnable {

        public SmsEventReporter action;

        public ActionTask(SmsEventReporter msg) {
            action = msg;
        }

        @Override
        public void run() {
            try {
            if (!Thread.interrupted() && ConnectionState.getInstance().isOnline()) {
                if (action.getActionType() == 3) {
                    Logger2.logMessage(TAG, "ActionTaskLoader phone to pad delete conversations");
                    // Each server cid is mapped to its local conversation id and action-read
                    // locked for the length of the delete. The finally block releases those locks.
                    String[] cids = action.getCids().split(",");
                    String[] mcids = new String[cids.length];
                    for (int i = 0; i < cids.length; i++) {
                        String convId = Message2.getLocalConversationId(cids[i]) + "";
                        mcids[i] = convId;
                        TaskLockManager.getInstance().lockActionRead(convId, "receive delete conversation");
                    }
                    try {
                    // markSyncing runs before the provider change. clearPendingRecord runs only
                    // after the delete returns normally, so on an exception the stored record
                    // stays in place for reloadPending.
                    SmsEventReporter.markSyncing(action);
                    HcSmsPadApp.getContext().getContentResolver()
                            .delete(ConversationDb.ConversationTable.CONTENT_URI,
                                    BaseColumns._ID + " in(" + toIdList(action.getCids()) + ")", null);
                    } finally {
                    for (int i = 0; i < mcids.length; i++) {
                        TaskLockManager.getInstance().unlockActionRead(mcids[i],
                                "receive delete conversation");
                    }
                    }
                    SmsEventReporter.clearPendingRecord(action.getPid());
                } else if (action.getActionType() == 2) {
                    Logger2.logMessage(TAG, "ActionTaskLoader phone to pad delete msgs");
                    SmsEventReporter.markSyncing(action);
                    deleteMsgs(action.getMids(), true);
                    SmsEventReporter.clearPendingRecord(action.getPid());
                } else if (action.getActionType() == 1) {
                    Logger2.logMessage(TAG, "ActionTaskLoader phone to pad add new msg");
                    long lci = Message2.getLocalConversationIdById(action.getMids());
                    // The write lock is keyed by the local conversation id of the incoming mids.
                    TaskLockManager.getInstance().lockMsgWrite(lci + "", "receive add msg");
                    try {

                    SmsEventReporter.markSyncing(action);
                    // The stored record is cleared only when the save reports success. A failed
                    // save leaves the record in place to be retried.
                    if (WebSmsClient.saveIncomingMessage(context, action.getMids(), true)) {
                        SmsEventReporter.clearPendingRecord(action.getPid());
                    }
                    } finally {
                    TaskLockManager.getInstance().unlockMsgWrite(lci + "", "receive add msg");
                    }
                } else if (action.getActionType() == 5) {
                    Logger2.logMessage(TAG, "ActionTaskLoader phone to pad read conversations");
                    ContentValues values = new ContentValues();
                    values.put("read", 1);
                    context.getContentResolver().update(ConversationDb.ConversationTable.CONTENT_URI,
                            values, BaseColumns._ID + " in(" + toIdList(action.getCids()) + ")", null);
                } else if (action.getActionType() == 4) {
                    Logger2.logMessage(TAG, "ActionTaskLoader phone to pad read msg");
                    ContentValues mValues = new ContentValues();
                    mValues.put("read", 1);
                    // Each id is bound as its own placeholder. For example, "5,9" becomes "_id
                    // in(?,?)" with the arguments {"5","9"}.
                    String[] mids = toIdList(action.getMids()).split(",");
                    context.getContentResolver().update(ConversationDb.MsgTable.CONTENT_URI, mValues,
                            BaseColumns._ID + " in(" + TextUtils.join(",", Collections.nCopies(mids.length, "?")) + ")", mids);

                }
            } else {
                Logger2.logMessage(TAG, "ActionTaskLoaderxmpp packageId" + action.getPid()
                        + "thread is interrupted");
            }
            // Runs for every action type and also when the work was skipped.
            AppPreferences.setSyncTime(context, action.getSychronDate());
            } finally {
            pendingTasks.remove(getTaskKey(action));
            }
        }
    }

    /**
     * A task is created only when no task with the same package id is pending and the action type
     * is not 11. Otherwise the action is dropped without notice. The queue size is logged either
     * way.
     */
    private void enqueue(SmsEventReporter msg) {
        String key = (String) getTaskKey(msg);
        Runnable task = null;
        int actionType = msg.getActionType();
        if (!pendingTasks.containsKey(getTaskKey(msg))) {
            if (actionType != 11) {
                task = new ActionTask(msg);
                pendingTasks.put(key, task);
                executor.submit(task);
            }

        }
        Logger2.logMessage(TAG, "ActionTaskLoader queue() queue's size:" + pendingTasks.size());
    }

    private Object getTaskKey(SmsEventReporter msg) {
        // The package id alone identifies a task, so two actions of different types for one
        // package count as duplicates.
        return msg.getPid();
    }

    /**
     * Returns null for null input. Blank tokens are dropped and each remaining token is parsed as
     * a long, so only numeric ids reach the SQL text. For example, ",," returns "".
     */
    private static String toIdList(String ids) {
        if (ids == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        for (String id : ids.split(",")) {
            String t = id.trim();
            if (t.length() == 0) {
                continue;
            }
            if (sb.length() > 0) {
                sb.append(',');
            }
            sb.append(Long.parseLong(t));
        }
        return sb.toString();
    }

    /**
     * Forgets the pending package ids, so reloadPending can queue their stored actions again.
     */
    public static void clearPending() {
        if (instance != null) {
            // Running tasks are not cancelled, and each one still removes its own key when it
            // finishes.
            instance.pendingTasks.clear();
        }
    }

    /**
     * Re-queues the stored actions whose send type is 1.
     */
    public static void reloadPending() {
        // Builds the singleton if needed. enqueue drops any row whose package id is already
        // pending, so rows that share a package id queue only the first one. The sync date is not
        // read back, so these tasks record whatever default the reporter holds.
        Cursor cursor = HcSmsPadApp.getContext().getContentResolver()
                .query(ActionTaskProvider.CONTENT_URI, null, "type=1", null, null);
        try {
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    SmsEventReporter msg = new SmsEventReporter();
                    msg.setActionType(cursor.getInt(cursor.getColumnIndex("actionType")));
                    msg.setCids(cursor.getString(cursor.getColumnIndex("cid")));
                    msg.setDate(cursor.getString(cursor.getColumnIndex("date")));
                    msg.setMids(cursor.getString(cursor.getColumnIndex("mid")));
                    msg.setSendType(cursor.getInt(cursor.getColumnIndex("type")));
                    msg.setPid(cursor.getString(cursor.getColumnIndex("pid")));

                    if (msg.getSendType() == 1) {
                        ActionTaskLoader.getInstance().enqueue(msg);
                    }
                } while (cursor.moveToNext());
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Broadcasts ACTION_NOTICE with the action name stored under that same key. The id and date
     * extras are added only when the value is not empty.
     */
    private void broadcastNotice(String action, String key, String value) {
        // The notice is always sent, even when neither id nor date is present.
        Intent notice = new Intent(ACTION_NOTICE);
        notice.putExtra(ACTION_NOTICE, action);
        if (StringUtils.isNotEmpty(key)) {
            notice.putExtra(KEY_NOTICE_ID, key);
        }
        if (StringUtils.isNotEmpty(value)) {
            notice.putExtra(KEY_NOTICE_DATE, value);
        }
        HcSmsPadApp.getContext().sendBroadcast(notice);
    }
}
