/*
 * Queues outgoing SMS and MMS messages and runs each one on a pool of five threads. A caller
 * builds a SendRequest through newSendRequest, addSendRequest or resendRequest, fills it with the
 * chained setters, and passes it to queueSend. Each SendTask first saves or re-marks the message
 * in the local content provider (prepareSms or prepareMms). It then holds a read lock on the local
 * message id while it reads the stored date and uploads through WebSmsClient. On a JSON reply it
 * writes the server mid and cid back, notifies ChatServiceLauncher, and waits in TaskLockManager
 * for the matching exit call or the timeout. Start, progress and finish events reach listeners
 * through each task's Handler.
 */
package com.velrodex.sms;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.widget.Toast;

import com.velrodex.app.hcsmspad.R;
import com.velrodex.hcsmspad.HcSmsPadApp;
import com.velrodex.xmpp.extension.sms.HcSmsPush;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

public class MessageSender {
	private static final String TAG = "gc";
	private static MessageSender instance;
	/**
	 * Every request shares this pool. release shuts it down, and because the field is set per
	 * instance, the next getInstance starts a new pool.
	 */
	private ExecutorService executor = Executors.newFixedThreadPool(5);
	/**
	 * Null stands for "no server id yet". isEmptyMid and the *Sql builders branch on whether this
	 * is null, so setting it to a numeric string switches them all to comparing against that
	 * number.
	 */
	public static final String EMPTY_MID = null;
	public static final String EMPTY_CID = null;

	/**
	 * With EMPTY_MID null, only 0 counts as empty: isEmptyMid(0) is true and isEmptyMid(17) is
	 * false.
	 */
	public static boolean isEmptyMid(long mid) {
		boolean empty = false;
		if (EMPTY_MID == null) {
			empty = mid == 0;
		} else {
			empty = (Long.parseLong(EMPTY_MID) == mid);
		}

		return empty;
	}

	public static boolean isEmptyCid(long cid) {
		boolean empty = false;
		if (EMPTY_CID == null) {
			empty = cid == 0;
		} else {
			empty = (Long.parseLong(EMPTY_CID) == cid);
		}

		return empty;
	}

	/**
	 * Local ids a request holds until the store assigns real ones.
	 */
	private static final String DEFAULT_ZERO_MID = "0";
	private static final String DEFAULT_ZERO_CID = "0";
	public static final int TYPE_SMS = 0;
	public static final int TYPE_MMS = 1;
	public static final int DEFAULT_SEND_TYPE = TYPE_SMS;
	/**
	 * Holds only resend tasks, keyed by local message id. queueSend drops a resend whose key is
	 * present, and SendTask removes the key on each of its exit paths in run.
	 */
	private Hashtable<String, Runnable> pendingTasks;
	private boolean enabled = true;

	private MessageSender() {
		pendingTasks = new Hashtable<String, Runnable>();
	}

	/**
	 * Creates the sender on first use. The method is synchronized so that concurrent first calls
	 * share one instance.
	 */
	public synchronized static MessageSender getInstance() {
		if (null == instance) {
			instance = new MessageSender();
		}
		return instance;
	}

	/**
	 * Interrupts running tasks and drops the singleton, so the next getInstance builds a new
	 * sender with a new pool.
	 */
	public void release() {
		executor.shutdownNow();
		instance = null;
	}

	/**
	 * Taken when the instance is built. SendTask uses it for provider updates and toasts.
	 */
	private Context context = HcSmsPadApp.getContext();

	/**
	 * A new-send request starts with localCid and localMid at "0". prepareSms and prepareMms
	 * replace both with the ids of the saved conversation and message.
	 */
	public SendRequest newSendRequest(SendResultListener l) {
		SendRequest request = new SendRequest();
		request.mode = SendMode.newsend;
		request.serverMid = EMPTY_MID;
		request.resultListener = l;
		return request;
	}

	/**
	 * The id passed in is stored as the request's cid, not as localCid. 0 maps to EMPTY_CID
	 * (null), and any other value becomes its decimal string, e.g. 42 becomes "42".
	 */
	public SendRequest addSendRequest(long localCid) {
		SendRequest request = new SendRequest();
		request.mode = SendMode.addsend;
		request.serverMid = EMPTY_MID;
		request.cid = isEmptyCid(localCid) ? EMPTY_CID : "" + localCid;
		return request;
	}

	/**
	 * The mid passed in becomes localMid. That value is both the pendingTasks key and the row that
	 * is sent again. cid follows the same 0-to-null rule as addSendRequest.
	 */
	public SendRequest resendRequest(long mid, long cid) {
		SendRequest request = new SendRequest("" + mid);
		request.mode = SendMode.resend;
		request.serverMid = EMPTY_MID;
		request.cid = isEmptyCid(cid) ? EMPTY_CID : "" + cid;
		return request;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public static enum SendMode {
		resend, newsend, addsend
	}

	/**
	 * Mutable state for one send. Its constructors are private, so only the factory methods above
	 * create instances, and each setter returns this for chaining.
	 */
	public class SendRequest implements Cloneable {
		private SendEventListener callback;
		private SendResultListener resultListener;
		private SendMode mode;
		private List<MessagePart> parts;
		private int type;

		@Override
		protected Object clone() {
			try {
				return super.clone();
			} catch (CloneNotSupportedException e) {
				e.printStackTrace();
			}
			return null;
		}

		private String threadKey;
		private String localCid = DEFAULT_ZERO_CID;
		private String localMid = DEFAULT_ZERO_MID;

		/**
		 * Server conversation id. It is null until a send reply supplies one, and it is passed to
		 * WebSmsClient as it stands.
		 */
		private String cid = EMPTY_CID;

		public String getLocalCidValue() {
			return localCid;
		}

		private String recipient;
		/**
		 * Filled from the send reply. doSend passes it to ChatServiceLauncher, and run then uses
		 * it as the key for TaskLockManager's wait.
		 */
		private String serverMid = EMPTY_MID;
		/**
		 * Copied from the stored row's date column in run, just before doSend.
		 */
		private long dateMillis;

		private SendRequest() {
		}

		private SendRequest(String localMid) {
			this.localMid = localMid;
		}

		public int getType() {
			return type;
		}

		public SendRequest setType(int type) {
			this.type = type;
			return this;
		}

		public String getThreadKey() {
			return threadKey;
		}

		public SendRequest setThreadKey(String threadKey) {
			this.threadKey = threadKey;
			return this;
		}

		public List<MessagePart> getParts() {
			return parts;
		}

		public SendRequest setParts(List<MessagePart> parts) {
			this.parts = parts;
			return this;
		}

		public SendEventListener getCallback() {
			return callback;
		}

		public SendRequest setCallback(SendEventListener callback) {
			this.callback = callback;
			return this;
		}

		public String getLocalCid() {
			return localCid;
		}

		public SendRequest setLocalCid(String localCid) {
			this.localCid = localCid;
			return this;
		}

		public String getRecipient() {
			return recipient;
		}

		public SendRequest setRecipient(String recipient) {
			this.recipient = recipient;
			return this;
		}

		public String getLocalMid() {
			return localMid;
		}
	}

	/**
	 * Clears serverMid so a reused request does not carry an earlier server id into the new send.
	 */
	public void queueSendWithType(int type, SendRequest request) {
		request.type = type;
		request.serverMid = EMPTY_MID;
		queueSend(request);
	}

	/**
	 * New sends and add-sends are always submitted. A resend is submitted only if no task with the
	 * same local mid is pending, e.g. two quick resends of message 17 run once. onStart fires on
	 * the caller's thread before submission.
	 */
	public void queueSend(SendRequest request) {
		Runnable runnable = null;
		Object key = getLocalMidKey(request);
		switch (request.mode) {
		case addsend:
		case newsend: {
			runnable = new SendTask(request);
			if (null != request.callback) {
				request.callback.onStart(request);
			}
			executor.submit(runnable);
		}
			break;
		case resend: {
			if (!pendingTasks.containsKey(getLocalMidKey(request))) {
				runnable = new SendTask(request);
				pendingTasks.put((String) key, runnable);

				if (null != request.callback) {
					request.callback.onStart(request);
				}
				executor.submit(runnable);
			}
		}
		}
		Logger2.logMessage(TAG, "SendMsg queue() queue's size:" + pendingTasks.size());
	}

	/**
	 * The pendingTasks key is the localMid string, which prepareSms and prepareMms overwrite with
	 * the row id once the task runs.
	 */
	private Object getLocalMidKey(SendRequest request) {
		return request.localMid;
	}

	/**
	 * Sets the conversation row's _id to the given server id, matching rows on local_id. Returns
	 * the number of rows changed.
	 */
	public int updateMsgId(String localCid, String midOrCid) {
		ContentValues values = new ContentValues();
		values.put("_id", midOrCid);

		return context.getContentResolver().update(ConversationDb.ConversationTable.CONTENT_URI, values,
				"local_id=" + localCid, null);
	}

	/**
	 * Runs one request: prepare the stored row, then send it under a message read lock.
	 */
	class SendTask implements Runnable {
		public SendRequest request;

		public SendTask(SendRequest request) {
			this.request = request;
		}

		@Override
		public void run() {
			// A task interrupted before it starts, e.g. by release, exits here and clears its
			// pending key.
			if (Thread.interrupted()) {
				pendingTasks.remove(getLocalMidKey(request));
				return;
			}

			// When offline, the task is dropped before anything is saved or re-marked.
			if (!ConnectionState.getInstance().isOnline()) {
				pendingTasks.remove(getLocalMidKey(request));
				return;
			}

			// Any type other than TYPE_SMS or TYPE_MMS skips preparation, and localMid keeps its
			// value.
			if (request.type == TYPE_MMS) {
				prepareMms(request, request.mode);
			} else if (request.type == TYPE_SMS) {
				prepareSms(request, request.mode);
			}

			Cursor mc = null;
			try {
				// The read lock lets other readers of this mid proceed, but it blocks a
				// lockMsgWrite on the same id until the finally block runs.
				TaskLockManager.getInstance().lockMsgRead(request.localMid,
						"send msg");
				ContentResolver resolver = HcSmsPadApp.getContext()
						.getContentResolver();

				mc = resolver.query(ConversationDb.MsgTable.CONTENT_URI, null,
						"local_id=" + request.localMid, null, null);

				// No row means the message is gone after preparation, so the task ends without
				// sending.
				if (mc != null && mc.moveToFirst()) {

					request.dateMillis = mc.getLong(mc
							.getColumnIndex("date"));
					boolean ok = doSend(request);
					// Only a successful send waits, up to about 16 seconds, for
					// exitTimeOutSendTask on the server mid. The read lock stays held during that
					// wait.
					if (ok) {
						TaskLockManager.getInstance().enterTimeOutSendTask(
								request.serverMid);
					}
				} else {
					pendingTasks.remove(getLocalMidKey(request));
					Logger2.logMessage(TAG, TAG
							+ " found  that localMid msg:" + request.localMid
							+ "  is deleted in send msg run()");
				}

			} finally {
				// The cursor is closed and the lock released even if the query or the send throws.
				if (null != mc) {
					mc.close();
				}
				TaskLockManager.getInstance().unlockMsgRead(request.localMid,
						"send msg");
			}
		}

		/**
		 * Same value as SendEventListener.START, so every START message also reaches
		 * resultListener, with arg1 as the code: OK if the store saved the message, RESULT_PENDING
		 * if not.
		 */
		protected static final int MSG_RESULT = 0;
		private static final long DEFAULT_TIMEOUT_MILLIS = 5000;
		/**
		 * The no-argument Handler binds to the Looper of the thread that constructs the SendTask,
		 * which is the thread calling queueSend. Listener calls run there, not on the pool thread.
		 */
		final Handler handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case SendEventListener.START:
					if (null != request.callback) {
						request.callback.onStart(request);
					}
					break;
				case SendEventListener.PROGRESS_EVENT:
					if (null != request.callback) {
						// arg1 carries the byte count from ProgressReporter, cast to int.
						int _load = msg.arg1;
						Logger2.logMessage(TAG, "sendMms()_loading:" + _load
								+ ";group.localId:"
								+ request.parts.get(0).getLocalId());
						request.callback.onProgress(_load, request);
					}
					break;
				case SendEventListener.FINISHED_EVENT:
					Logger2.logMessage(TAG, "sendMsg is ok FINISHED,msg :"
							+ request.threadKey + ";msg localMid:"
							+ request.localMid + "; msg serverMid:"
							+ request.serverMid);

					if (null != request.callback) {
						// msg.obj is the boxed Boolean that doSend returned.
						request.callback.onFinished(msg.obj, request);
					}
					break;
				}

				if (null != request.resultListener
						&& msg.what == MSG_RESULT) {
					request.resultListener.onSendResult(request, msg.arg1);
				}
			}
		};

		/** BEGIN OF SEND METHOD */
		private boolean doSend(SendRequest request) {
			// Connectivity is checked again because it may drop between run's check and here. When
			// offline, a toast is shown and false is reported.
			boolean res = false;
			if (!ConnectionState.getInstance().isOnline()) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						Toast.makeText(context, R.string.phone_not_connected, 1).show();
					}
				});
			} else {
				HcSmsPush.PushType type = null;
				// An unknown type leaves res false and type null, so the ChatServiceLauncher call
				// is skipped.
				switch (request.type) {
				case TYPE_SMS: {
					type = HcSmsPush.PushType.sms;
					res = sendSms(request, Long.parseLong(request.localMid));
				}
					break;
				case TYPE_MMS: {
					type = HcSmsPush.PushType.mms;
					res = sendMms2(request, Long.parseLong(request.localMid));
				}
					break;
				}
				// ChatServiceLauncher is called only after the upload succeeded, and its return
				// value becomes the final result.
				if (res) {
					res = ChatServiceLauncher.sendSmsMessage(context, request.cid,
							request.recipient, type.name(), request.serverMid,
							request.threadKey);
				}
			}

			// FINISHED is posted on every path, and the pending key is removed, so a later resend
			// of this message can be queued.
			Message msg = handler.obtainMessage(SendEventListener.FINISHED_EVENT);
			msg.obj = res;

			handler.sendMessage(msg);

			pendingTasks.remove(getLocalMidKey(request));
			return res;
		}

		/** BEGIN OF SMS METHOD */
		private void prepareSms(SendRequest request, SendMode mode) {
			// id stays 0 if the store returns null, and localMid then ends as "0".
			long id = 0;
			String mid = EMPTY_MID;
			String cid = request.cid;
			String threadKey = request.threadKey;
			String recipient = request.recipient;
			String localCid = request.localCid;
			long date = System.currentTimeMillis();
			switch (mode) {
			// Resend reuses the existing row: status becomes 64, and mid and conversationid are
			// written as null.
			case resend: {
				id = Long.parseLong(request.localMid);
				updateStatusKeepCid(id, mid, 64);
			}
				break;
			// Saves only a message row, carrying the request's cid, into an existing conversation.
			case addsend: {
				ContentValues smsMsgValues = MessageStore.getInstance()
						.buildMessageValues(threadKey, mid, TYPE_SMS,
								64, cid, localCid, recipient,
								date);
				MessageStore.SaveResult res = MessageStore.getInstance()
						.saveMessage(context, smsMsgValues,
								null);
				if (res != null) {
					id = Long.parseLong(res.getMessageId());
				}
			}
				break;
			// Saves a conversation row and a message row together, records the new local ids on
			// the request, and posts START with OK or RESULT_PENDING.
			case newsend: {
				cid = EMPTY_CID;
				MessageStore store = MessageStore.getInstance();
				ContentValues smsMsgValues = store.buildMessageValues(
						threadKey, mid, TYPE_SMS, 64, cid,
						localCid, recipient, date);
				ContentValues smsConversationValues = store
						.buildGroupConversationValues(threadKey, recipient,
								cid, date);
				MessageStore.SaveResult res = store.saveMessageWithConversation(
						context, smsConversationValues, smsMsgValues, null);

				int code = SendResultListener.RESULT_PENDING;
				if (res != null) {
					id = Long.parseLong(res.getMessageId());

					request.localCid = res.getConversationLocalId();
					request.localMid = res.getMessageId();

					code = SendResultListener.OK;
				}
				Message rmsg = handler.obtainMessage(
						SendEventListener.START, request);
				rmsg.arg1 = code;
				handler.sendMessage(rmsg);
			}
				break;
			}

			// Every mode ends here, so localMid holds the row id that run queries next.
			request.localMid = "" + id;
		}

		private boolean sendSms(SendRequest request, long id) {
			// A JSON reply with mid and cid sets serverMid and cid, marks the row status 64 and
			// repoints the conversation, e.g. {"mid":"9","cid":"4"} yields serverMid "9" and cid
			// "4". An empty reply writes status 128 with mid null. On a JSONException, status 128
			// is written with whatever mid and cid were read before the failure.
			String mid = EMPTY_MID;
			String cid = request.cid;
			String result = WebSmsClient.sendSms(context, request.cid,
					request.recipient, request.threadKey, request.dateMillis);
			if (!TextUtils.isEmpty(result)) {
				try {
					JSONObject json = new JSONObject(result);
					mid = request.serverMid = json.getString("mid");
					cid = request.cid = json.getString("cid");

					updateStatus(id, mid, 64, cid);
					// request.localCid, which newsend sets from the saved conversation, selects
					// the conversation row whose _id becomes the server cid.
					updateMsgId(request.localCid, cid);

					return true;
				} catch (JSONException e) {
					e.printStackTrace();
					updateStatus(id, mid, 128, cid);
				}
			} else {
				updateStatus(id, mid, 128, cid);
			}
			return false;
		}

		/** BEGIN OF MMS METHOD */
		private void prepareMms(SendRequest request, SendMode mode) {
			// Works like prepareSms, but each MessagePart becomes a part row, and cid starts as
			// null, so an add-send stores its message with no conversation id.
			long id = 0;
			String mid = EMPTY_MID;
			String cid = EMPTY_CID;
			String threadKey = request.threadKey;
			String recipient = request.recipient;
			String localCid = request.localCid;
			long date = System.currentTimeMillis();
			switch (mode) {
			case resend: {
				// Resend needs at least one part, because the first part's local mid id selects
				// the row.
				id = request.getParts().get(0).getLocalMidId();
				updateStatusKeepCid(id, mid, 64);
			}
				break;
			case addsend: {
				ArrayList<ContentValues> partValues = new ArrayList<ContentValues>();
				ContentValues mmsvalue = MessageStore.getInstance()
						.buildMessageValues(threadKey, mid, TYPE_MMS,
								64, cid, localCid, recipient,
								date);
				// Part rows are built with mid null; sendMms2 stamps the server mid on them later.
				for (MessagePart p : request.parts) {
					String cl = p.getCl();
					String ct = p.getCt();
					String data = p.getData();
					String _cid = p.getCid();

					ContentValues scvalues = MessageStore.getInstance()
							.buildPartValues(cl, ct, data, threadKey, mid,
									null, _cid);
					partValues.add(scvalues);
				}
				MessageStore.SaveResult res = MessageStore.getInstance()
						.saveMessage(context, mmsvalue,
								partValues);
				if (res != null) {
					id = Long.parseLong(res.getMessageId());
				}
			}
				break;
			case newsend: {
				cid = EMPTY_CID;
				MessageStore store = MessageStore.getInstance();
				ContentValues mmsvalue = store.buildMessageValues(
						threadKey, mid, TYPE_MMS, 64, cid,
						localCid, recipient, date);
				ContentValues mmsConversationValues = store
						.buildGroupConversationValues(threadKey, recipient,
								cid, date);
				ArrayList<ContentValues> partValues = new ArrayList<ContentValues>();
				for (MessagePart p : request.parts) {
					String cl = p.getCl();
					String ct = p.getCt();
					String data = p.getData();
					String _cid = p.getCid();

					ContentValues scvalues = store.buildPartValues(cl, ct,
							data, threadKey, mid, null, _cid);
					partValues.add(scvalues);
				}
				MessageStore.SaveResult res = store.saveMessageWithConversation(
						context, mmsConversationValues, mmsvalue, partValues);

				int code = SendResultListener.RESULT_PENDING;
				if (res != null) {
					id = Long.parseLong(res.getMessageId());

					request.localCid = res.getConversationLocalId();
					request.localMid = res.getMessageId();

					code = SendResultListener.OK;
				}
				Message rmsg = handler.obtainMessage(
						SendEventListener.START, request);
				rmsg.arg1 = code;
				handler.sendMessage(rmsg);
			}
				break;
			}

			request.localMid = "" + id;
		}

		private boolean sendMms2(SendRequest request, long id) {
			// Upload progress reaches the handler as PROGRESS_EVENT messages, and onDuration is
			// ignored.
			String mid = EMPTY_MID;
			String cid = request.cid;
			String result = WebSmsClient.sendMms(context, request.cid,
					request.recipient, request.threadKey, request.dateMillis,
					request.threadKey, request.parts, new ProgressReporter(
							new ProgressReporter.ProgressListener() {

								@Override
								public void onProgress(double bytesTransferred) {
									Message msg = handler.obtainMessage(SendEventListener.PROGRESS_EVENT);
									msg.arg1 = (int) bytesTransferred;
									msg.obj = request;
									handler.sendMessage(msg);

								}

								@Override
								public void onDuration(long timeMills) {
								}
							}));
			if (!TextUtils.isEmpty(result)) {
				try {
					JSONObject json = new JSONObject(result);
					mid = json.getString("mid");
					cid = json.getString("cid");

					// Unlike sendSms, the request fields change only after both keys parse, so a
					// failed parse leaves serverMid and cid as they were.
					request.cid = cid;
					request.serverMid = mid;
					updateStatus(id, mid, 64, cid);
					// Stamps the server mid on every part row whose local_mid is this message's
					// id.
					updateMidByLocalMid(mid, id);
					updateMsgId(request.localCid, cid);
					return true;
				} catch (JSONException e) {
					e.printStackTrace();
					updateStatus(id, mid, 128, cid);
				}
			} else {
				updateStatus(id, mid, 128, cid);
			}
			return false;
		}

		private void updateMidByLocalMid(String mid, long localMid) {
			ContentValues values = new ContentValues();
			values.put("mid", mid);
			context.getContentResolver().update(ConversationDb.PartTable.CONTENT_URI, values,
					"local_mid=" + localMid, null);
		}

		/**
		 * Writes the server mid into _id, together with status and conversationid, on the row
		 * whose local_id matches the bound argument. Returns the number of rows changed.
		 */
		private int updateStatus(long id, String mid, int status, String cid) {
			ContentValues values = new ContentValues();
			values.put("_id", mid);
			values.put("status", status);
			values.put("conversationid", cid);
			return context.getContentResolver().update(
					ConversationDb.MsgTable.CONTENT_URI, values, "local_id=?",
					new String[] { id + "" });
		}

		/**
		 * EMPTY_CID is null, so conversationid is written as null.
		 */
		private int updateStatusKeepCid(long localMid, String mid, int status) {
			return updateStatus(localMid, mid, status, EMPTY_CID);
		}
	}

	/**
	 * SQL suffix that matches an unset mid. With EMPTY_MID null it yields an IS NULL test, because
	 * "= NULL" never matches in SQL.
	 */
	public static String midEqualsSql() {
		if (EMPTY_MID == null) {
			return " IS  NULL";
		}
		return " = " + EMPTY_MID;
	}

	public static String midNotEqualsSql() {
		if (EMPTY_MID == null) {
			return " IS NOT NULL";
		}
		return " != " + EMPTY_MID;
	}

	public static String cidEqualsSql() {
		if (EMPTY_CID == null) {
			return " IS NULL";
		}
		return " = " + EMPTY_CID;
	}

	public static String cidNotEqualsSql() {
		if (EMPTY_CID == null) {
			return " IS NOT NULL";
		}
		return " != " + EMPTY_CID;
	}

	/**
	 * These codes also serve as the what values of the task Handler's messages.
	 */
	public interface SendEventListener {
		public static final int START = 0;
		public static final int PROGRESS_EVENT = 1;
		public static final int FINISHED_EVENT = 2;

		void onFinished(Object obj, SendRequest request);

		void onProgress(int load, SendRequest request);

		void onStart(SendRequest request);
	}

	public interface SendResultListener {
		/**
		 * Sent as arg1 of START messages when the store saved the message; RESULT_PENDING is sent
		 * when it did not.
		 */
		public static final int OK = -2014;

		public static final int RESULT_PENDING = 0;

		void onSendResult(SendRequest request, int resultCode);
	}
}
