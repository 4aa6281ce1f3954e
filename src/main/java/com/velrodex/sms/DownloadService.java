/*
 * Records download URLs from incoming start intents in a static queue guarded by a lock, and hands
 * each start request to a worker thread. onStart adds the non-empty "download_url" extra to the
 * queue, then posts the intent and its start id to DownloadHandler. For intents whose action is
 * DOWNLOAD_ACTION, the handler records the start id and calls checkFinished, which stops the
 * service with that id while downloadFinished is false. The static list exists only after
 * onCreate, so until then the static helpers do nothing or return null or false.
 */
package com.velrodex.sms;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.text.TextUtils;
import android.widget.Toast;

import com.velrodex.app.hcsmspad.R;

import java.util.LinkedList;

public class DownloadService extends Service {

	public static final String DOWNLOAD_ACTION = "com.velrodex.im.DOWNLOAD_MESSAGE";

	/**
	 * Shared between the main thread and the worker thread. It stays null until onCreate runs, and
	 * each onCreate replaces it with a new empty list.
	 */
	public static LinkedList<String> downloadingUrls;

	/**
	 * Every static helper below synchronizes on this object before it touches downloadingUrls.
	 */
	public static final Object queueLock = new Object();

	/**
	 * Appends to the tail only when the list exists and holds no equal string, so a repeated URL
	 * keeps its first position in the queue.
	 */
	public static void addUrl(String uri) {
		synchronized (queueLock) {
			if (downloadingUrls != null && !downloadingUrls.contains(uri)) {
				downloadingUrls.offer(uri);
			}
		}
	}

	/**
	 * Returns the head without removing it, or null when the list is missing or empty.
	 */
	public static String getUrl() {
		synchronized (queueLock) {
			if (downloadingUrls != null) {
				return downloadingUrls.peek();
			}
			return null;
		}
	}

	/**
	 * Removes the first equal entry; an absent URI leaves the list unchanged.
	 */
	public static void removeUrl(String uri) {
		synchronized (queueLock) {
			if (downloadingUrls != null) {
				downloadingUrls.remove(uri);
			}
		}
	}

	public static boolean containsUrl(String url) {
		synchronized (queueLock) {
			if (downloadingUrls != null) {
				return downloadingUrls.contains(url);
			}
		}
		return false;
	}

	private Looper looper;

	private DownloadHandler handler;

	@Override
	public void onCreate() {
		// The worker runs at background priority, so intent handling stays off the main thread.
		HandlerThread thread = new HandlerThread("", Process.THREAD_PRIORITY_BACKGROUND);
		thread.start();

		downloadingUrls = new LinkedList<>();

		looper = thread.getLooper();
		handler = new DownloadHandler(looper);
	}

	@Override
	public void onDestroy() {
		Logger2.logMessage("", "file download service destoried");
		// Looper.quit drops any messages still queued, so start requests that were not yet handled
		// are discarded.
		looper.quit();
	}

	@Override
	public void onStart(Intent intent, int startId) {
		// A null intent posts no message, so this start id never reaches stopSelf from here.
		if (intent == null) {
			return;
		}
		String url = intent.getStringExtra("download_url");

		Logger2.logMessage("download", "uri:" + url);

		if (!TextUtils.isEmpty(url))
			addUrl(url);

		// The start id goes in arg1 and the intent in obj, so the worker can later pass the
		// matching id to stopSelf.
		Message msg = handler.obtainMessage();
		msg.arg1 = startId;
		msg.obj = intent;
		handler.sendMessage(msg);
	}

	private boolean downloadFinished = false;

	private int currentStartId;

	/**
	 * Built without an explicit Looper, so it binds to the thread that constructs the service, and
	 * toasts show on that thread.
	 */
	public Handler failureHandler = new Handler() {
		@Override
		public void handleMessage(Message message) {
			Toast.makeText(DownloadService.this, R.string.message_download_failed_title, Toast.LENGTH_SHORT)
					.show();
		}
	};

	public synchronized void onFinish() {
	}

	private void checkFinished() {
		if (!downloadFinished) {
			onFinish();
			Logger2.logMessage("", "download finish");
			// stopSelf(int) stops the service only when this id is the most recent start id, so an
			// older request cannot end a newer one.
			stopSelf(currentStartId);
		}
	}

	final class DownloadHandler extends Handler {
		public DownloadHandler(Looper looper) {
			super(looper);
		}

		@Override
		public void handleMessage(Message msg) {
			int serviceId = msg.arg1;
			Intent intent = (Intent) msg.obj;

			// Intents with any other action, or none, are ignored and do not stop the service.
			if (intent != null && DOWNLOAD_ACTION.equals(intent.getAction())) {
				currentStartId = serviceId;
				checkFinished();
			}
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Null means clients cannot bind; the service can only be started.
		return null;
	}

}
