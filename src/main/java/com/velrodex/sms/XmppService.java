/*
 * An Android service that owns the connection engine. onCreate gets the XmppManager singleton,
 * starts the worker thread, queues startup message 0 and registers a receiver that shows
 * notifications for connection-status broadcasts. onStart throttles, cancels, reorders or queues
 * each start intent. WorkHandler then runs each job on the worker thread, and only while the pad
 * is authorized. currentWhat is shared between the job in progress and interruptWorker, which
 * interrupts only a running job. The static methods schedule or cancel a repeating alarm that
 * starts this service with what 21 every ten minutes, and stop the service; application flags A, B
 * and C gate them.
 */
package com.velrodex.sms;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;

import com.velrodex.app.hcsmspad.R;
import com.velrodex.hcsmspad.HcSmsPadApp;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Runs all engine work one message at a time on a background HandlerThread. onStart turns each
 * start intent into a message whose what comes from the "com.velrodex.type" extra.
 */
public class XmppService extends Service implements ServiceConstants {
	/**
	 * Serves two purposes: the delay for a network-change message and the throttle window. A
	 * further -1 intent arriving within 3000 ms of an accepted one is dropped.
	 */
	private static final long DELAY_MS = 3000;

	private static final String TAG = XmppService.class.getCanonicalName();
	/**
	 * Built from the canonical class name, giving
	 * "com.velrodex.sms.XmppService.ACTION_STATE_EVENT".
	 */
	public static final String STATE_EVENT_ACTION = TAG + ".ACTION_STATE_EVENT";
	/**
	 * Wall-clock time in milliseconds until which -1 intents are ignored. It starts at -1, so the
	 * first one always passes.
	 */
	private long nextAllowedTime = -1;
	private boolean actionCancelled = false;
	/**
	 * The what of the job the worker thread is running, or -100 when it is idle. It is written on
	 * the worker thread and read by interruptWorker from onStart.
	 */
	private int currentWhat = -100;
    private BroadcastReceiver statusReceiver;

	/**
	 * Volatile because the worker thread reads it while onDestroy sets it to null on the main
	 * thread.
	 */
	private volatile XmppManager xmppManager;

	/**
	 * Set to null in onDestroy; onStart checks this so it queues nothing after destruction.
	 */
	public WorkHandler handler;
	private Looper looper;

	@Override
	public void onCreate() {
		super.onCreate();

		// Must be set before message 0 is queued, because handleMessage returns early while it is
		// null.
		xmppManager = XmppManager.getInstance();

		// Flag A stays true while the service is alive; shutdownEngine cancels the alarm and stops
		// the chat service only while it is set.
		HcSmsPadApp.getInstance().setPendingFlagA(true);
		// Priority 10 is Android's background thread priority value.
		HandlerThread thread = new HandlerThread("", 10);
		thread.start();
		// getLooper blocks until the new thread has prepared its looper, so the handler below is
		// always bound to a live queue.
		looper = thread.getLooper();
		handler = new WorkHandler(looper);
		
        // Startup message 0 refreshes the host and port and then starts the manager on the worker
        // thread.
        Message msg = handler.obtainMessage();
        msg.what = 0;
		handler.sendMessage(msg);

        statusReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                // Status 6 and status 0 each show a notification, but only when
                // AppHelper.isHomeActivityOnTop returns true for PopupMessageActivity; every other
                // status is only logged.
                if ("com.awpad.connectstatus".equals(action)) {
                	PadXmppUtils.logPadEvent("device status=" + ConnectionState.getInstance().getStatus());
                	switch (ConnectionState.getInstance().getStatus()){
                	case 6:
                		if(AppHelper.isHomeActivityOnTop(context, PopupMessageActivity.class)){
                    		PadXmppUtils.logPadEvent("show offline notification by unlink status");
                    		NotificationHelper.showNotification(context, getString(R.string.connect_broken_link), getString(R.string.connect_offline_msg_title));
                    	}
                		break;
                	case 0:
                		if(AppHelper.isHomeActivityOnTop(context, PopupMessageActivity.class)){
                			   // For status 0 the message text includes the current local time as
                			   // HH:mm, for example "09:05".
                			   Date date=new Date();    
                    		SimpleDateFormat    sdf    =   new    SimpleDateFormat("HH:mm");    
                    		String time    =    sdf.format(date);
                    		PadXmppUtils.logPadEvent("show offline notification by none status");
                    		NotificationHelper.showNotification(context, getString(R.string.connect_kick_msg,time), getString(R.string.connect_offline_msg_title));
                    	}
                		break;
                	default :
                		break;
                	}
                } else if ("com.velrodex.smsevent".equals(action)) {

					String smsId = intent.getStringExtra("smsid");
					String smsTo = intent.getStringExtra("smsto");
					String smsMode = intent.getStringExtra("smsmode");
					String smsTs = intent.getStringExtra("smsts");
				} else if ("com.velrodex.contact".equals(action)) {

					 
				}
            }
        };

        // Registering with STATUS_PERMISSION accepts broadcasts only from senders that hold that
        // permission. The same application context is used to unregister the receiver in
        // onDestroy.
        IntentFilter statusChangeFilter = new IntentFilter("com.awpad.connectstatus");
        statusChangeFilter.addAction("com.velrodex.smsevent");
        statusChangeFilter.addAction("com.velrodex.contact");
        getApplicationContext().registerReceiver(statusReceiver, statusChangeFilter,
                PadXmppUtils.STATUS_PERMISSION, null);
        
	}

	/**
	 * Stops the manager before releasing the receiver and the looper. Looper.quit discards jobs
	 * still queued, and the null handler makes later onStart calls return at once.
	 */
	public void onDestroy() {
		super.onDestroy();
		
		Logger2.logMessage("", "service destory start...");
		if (xmppManager != null)
			xmppManager.stopService(true);

		xmppManager = null;
		HcSmsPadApp.getInstance().setPendingFlagA(false);
        if (statusReceiver != null) {
            getApplicationContext().unregisterReceiver(statusReceiver);
            statusReceiver = null;
        }
		looper.quit();
		handler = null;
		Logger2.logMessage("", "service destory");
		
	}

	/**
	 * Sets the interrupt flag on the worker thread only while a job is running (currentWhat above
	 * -100) and the flag is not already set, so an idle thread is never interrupted.
	 */
	private void interruptWorker() {
		if (looper != null && currentWhat > -100 && (!looper.getThread().isInterrupted())) {
			Logger2.logMessage("", "startInterrupt--------------------");
			looper.getThread().interrupt();
		}
	}

	/**
	 * Thread.interrupted is static and clears the flag of the calling thread. It is called only
	 * from handleMessage, which runs on the worker thread, so it clears that thread's flag before
	 * new work starts.
	 */
	private void clearInterrupt() {
		if (looper != null && looper.getThread().isInterrupted()) {
			Logger2.logMessage("", "startinterrupted--------------------");
			looper.getThread().interrupted();
		}
	}

	// drops queued connect (21) and network change (-1) messages
	private void removePendingMessages(Handler handler) {
		// The handler is null after onDestroy.
		if (handler == null) {
			return;
		}
		handler.removeMessages(21);
		handler.removeMessages(-1);
	}
	
	/**
	 * Returns null, so the service cannot be bound and is only started.
	 */
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onStart(Intent intent, int startId) {
		// A null intent is ignored before anything is logged or queued.
		if (intent == null) {
			return;
		}
		super.onStart(intent, startId);

		Logger2.logMessage("", "service onStart:" + startId);

		if (handler == null) {
			return;
		}
		Message msg = handler.obtainMessage();

		if (msg == null || intent == null) {
			return;
		}
		// A missing type extra gives -3, which is dropped below after the cancel check.
		msg.what = intent.getIntExtra("com.velrodex.type", -3);
		msg.obj = intent;
		Logger2.logMessage("", "service onStart intent:" + String.valueOf(intent.getExtras()));

		// A cancel request removes every queued message with the same what. Nothing new is
		// queued.
		actionCancelled = intent.getBooleanExtra("com.velrodex.actioncancel", false);
		PadXmppUtils.logPadEvent("actionCancel:" + actionCancelled);
		if (actionCancelled) {
			handler.removeMessages(msg.what);
			return;
		}
		
		if (msg.what == -3 ) {
			return;
		}else if (msg.what == -1) {
			// Example: an accepted -1 at time 1000 sets the limit to 4000, so one at 3500 is
			// dropped and one at 4001 is accepted. An accepted one interrupts the running job and
			// removes queued 21 and -1 messages, so a burst collapses into one delayed message.
			if (System.currentTimeMillis() <= nextAllowedTime) {
				return;
			}
			nextAllowedTime = System.currentTimeMillis() + DELAY_MS;
			interruptWorker();
			removePendingMessages(handler);
			handler.sendMessageDelayed(msg, DELAY_MS);
		} else if (msg.what == 21) {
			// A forced reconnect interrupts the running job first. Queued 21 and -1 messages are
			// always removed, but the new connect goes to the front of the queue only when flag B
			// is false; otherwise no connect remains queued.
			boolean force = intent.getBooleanExtra("com.velrodex.reconnectenforce",
					false);
			if (force) {
				interruptWorker();
			}

			removePendingMessages(handler);
			if(!HcSmsPadApp.getInstance().isPendingFlagB())
			   handler.sendMessageAtFrontOfQueue(msg);
		} else if (msg.what == 22) {
			// Waits 20000 ms unless the intent gives its own delay.
			long delayMs = intent.getLongExtra("com.velrodex.delaytime", 20000);
			handler.sendMessageDelayed(msg, delayMs);
		} else if (msg.what == 26) {
			// Removes queued messages whose what equals this int extra; the default 0 targets the
			// startup message. The same key read as a boolean above returns the default false for
			// an int value, so this branch is reached.
			int actionCancel = intent.getIntExtra("com.velrodex.actioncancel", 0);
			handler.removeMessages(actionCancel);
		} else if (msg.what == 13) {

			handler.sendMessage(msg);

		} else {
			PadXmppUtils.logPadEvent("service send message");
			handler.sendMessage(msg);
		}

	}

	/**
	 * Runs on the worker looper, so jobs never overlap.
	 */
	class WorkHandler extends Handler {
		public WorkHandler(Looper looper) {
			super(looper);
		}

		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			int what = msg.what;
			Intent intent = (Intent) msg.obj;
			// Reset to -100 on every exit path shown, so interruptWorker reaches only the job now
			// running.
			currentWhat = what;
			if (xmppManager == null) {
				currentWhat = -100;
				return;
			}
			
			PadXmppUtils.logPadEvent("handle what "+ what);
			
			// When the pad is not authorized the job is skipped and only logged.
			if (PadXmppUtils.checkPadAuthorized(getApplicationContext())) {
			
			// Checked again because onDestroy on the main thread can clear the manager while the
			// authorization check runs.
			if (xmppManager == null) {
				currentWhat = -100;
				return;
			}
			try {
				switch (what) {
				// Drops any connect or network-change messages queued meanwhile and clears a stale
				// interrupt before starting the manager.
				case 21:
					removePendingMessages(handler);
					clearInterrupt();
					if(intent!=null){
					xmppManager.start();
					Logger2.logMessage("", "ACTION_TRYTO_CONNECT end:" + msg.obj);
					}
					break;
				// currentWhat is 13 here, so interruptWorker sets the interrupt flag of this same
				// worker thread before disconnecting and stopping the service.
				case 13:
					interruptWorker();
					xmppManager.disconnect();
					stopSelf();
					break;
				case -1:
					clearInterrupt();
					removePendingMessages(handler);
					xmppManager.onNetworkChanged();
					Logger2.logMessage("", "ACTION_NETCHANGE end:" + msg.obj);
					
					break;
				// Runs the same start as case 21, but refreshes the host and port first and does
				// not require an intent.
				case 0:
					removePendingMessages(handler);
					AppHelper.refreshHostPort(getApplicationContext());
					clearInterrupt();
					xmppManager.start();
					
					break;
				// A missing string extra reaches the manager as null; missing int and long extras
				// below become 0.
				case 33:
					xmppManager.sendRequestEvent(intent.getStringExtra("smscid"),
							intent.getStringExtra("smsto"), intent.getStringExtra("smsmode"),
							intent.getStringExtra("smsid"), intent.getStringExtra("smsmsg"));
					break;
				case 37:
					xmppManager.sendRing();
					break;
				case 38:
					xmppManager.sendUnlink();
					break;
				case 40:
					xmppManager.sendOffline(intent.getStringExtra("com.velrodex.jid"));
					break;
				case 42:
					xmppManager.sendUhmRequest(intent.getStringExtra("com.velrodex.jid"),
							intent.getIntExtra("smsid", 0),
							intent.getLongExtra("smsts", 0),
							intent.getIntExtra("smscount", 0));
					break;
				case 43:
					xmppManager.sendDmChange(intent.getStringExtra("com.velrodex.jid"),
							intent.getStringExtra("smsid"),
							intent.getStringExtra("smstype"),
							intent.getStringExtra("smscid"));
					break;
				case 44:
					xmppManager.sendDateChange(intent.getStringExtra("com.velrodex.jid"),
							intent.getStringExtra("smsid"),
							intent.getStringExtra("smsts"));
					break;
				case 45:
					xmppManager.sendRemoveChange(intent.getStringExtra("com.velrodex.jid"),
							intent.getStringExtra("smsid"),
							intent.getStringExtra("smstype"),
							intent.getStringExtra("smscid"));
					break;
				case 46:
					xmppManager.sendRecoverChange(intent.getStringExtra("com.velrodex.jid"),
							intent.getStringExtra("smsid"),
							intent.getStringExtra("smsts"));
					break;
				case 47:
					xmppManager.sendUpdateChange(intent.getStringExtra("com.velrodex.jid"),
							intent.getStringExtra("smsid"));
					break;
				case 48:
					xmppManager.sendReadyChange(intent.getStringExtra("com.velrodex.jid"),
							intent.getStringExtra("smsid"));
					break;
				case 41:
					xmppManager.sendP2pPing(intent.getStringExtra("com.velrodex.jid"));
					break;
				case 34:
					PadXmppUtils.logPadEvent("handle send link");
					xmppManager.sendLink(intent.getStringExtra("com.velrodex.jid"),
							intent.getStringExtra("smshash"));
					break;
				}
			} catch (Exception e) {
				Logger2.logMessage("", "-------------i wan't Interrupted:" + what);
			}

			} else {
				PadXmppUtils.logPadEvent("account logout no need to start xmpp");
			}
			currentWhat = -100;
		}
	}
	
	/**
	 * While flag C is set no alarm is scheduled. Otherwise any matching alarm is cancelled and
	 * then set again, so repeated calls never stack alarms.
	 */
	private static void scheduleAlarm() {
	    if (HcSmsPadApp.getInstance().isPendingFlagC()) {
            return;
        }

		Intent getIntent = new Intent(HcSmsPadApp.getContext(), XmppService.class);
		getIntent.addFlags(20);
		getIntent.putExtra("com.velrodex.type", 21);
		PendingIntent pi = PendingIntent.getService(HcSmsPadApp.getContext(), 0, getIntent, 0);
		long firstTime = SystemClock.elapsedRealtime();
		AlarmManager am = (AlarmManager) HcSmsPadApp.getContext()
				.getSystemService(Context.ALARM_SERVICE);

		am.cancel(pi);
		// The first trigger is the current elapsed time, so it fires at once and then every 600000
		// ms (10 minutes). Each trigger reaches onStart as a connect intent with what 21.
		am.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, firstTime, 600000, pi);
		Logger2.logMessage("","alarm start");
	}

	/**
	 * Clears flag C first, so scheduleAlarm works again after a shutdown.
	 */
	public static synchronized void shutdownEngine(int strategy) {
		HcSmsPadApp.getInstance().setPendingFlagC(false);
		if (HcSmsPadApp.getInstance().isPendingFlagA()) {
			Logger2.logMessage("", "engine off begin...");
			// PendingIntent matching ignores extras and flags, so this intent, which carries no
			// extras, still matches and cancels the alarm set by scheduleAlarm.
			Intent getIntent = new Intent(HcSmsPadApp.getContext(), XmppService.class);
			PendingIntent pi = PendingIntent.getService(HcSmsPadApp.getContext(), 0, getIntent,
					0);
			AlarmManager am = (AlarmManager) HcSmsPadApp.getContext().getSystemService(
					Context.ALARM_SERVICE);
			am.cancel(pi);
			Logger2.logMessage("", "cancel alarm");
			ChatServiceLauncher.stopChatService(HcSmsPadApp.getContext());
		}

	}


	/**
	 * Cancels the alarm whose PendingIntent broadcasts to SmileyRefreshReceiver with request code
	 * 0; the connect alarm is not touched.
	 */
	public static void cancelStatusAlarm() {
		 Context appContext = HcSmsPadApp.getContext(); 
		 Intent getIntent =new Intent(appContext, SmileyRefreshReceiver.class); 
		 PendingIntent pi=
		 PendingIntent.getBroadcast(appContext, 0,
				  getIntent, 0); 
		 AlarmManager am = (AlarmManager)appContext.getSystemService(Context.ALARM_SERVICE);
				  am.cancel(pi);
}
	/**
	 * if want to restart engine, just call this method.
	 */
	public static void restartEngine() {
		// Passes strategy 1, which resetAlarms does not read.
		resetAlarms(1);
	}

	/**
	 * call this will restart engine when when next time the alarm coming. and the alarm will
	 * restart every 10 mins
	 */
	public static void resetAlarms(int strategy) {
		// The connect alarm scheduled here fires immediately, not only at the next ten-minute
		// mark.
		cancelStatusAlarm();
		startAlarm();
	}

	/**
	 * call this will shutdown engine.
	 */
	public static synchronized void shutdown() {
		// Passes strategy 0, which shutdownEngine does not read.
		shutdownEngine(0);
		
	}

	/**
	 * call this will start engine. if not start engine when call this method, it will start engine
	 * the next time the alarm is active. the alarm is active every 10 min.
	 */
	public static synchronized void startAlarm() {

		// Does nothing while flag C is set.
		scheduleAlarm();
	}

	/**
	 * Context.stopService destroys the service so that onDestroy runs; this intent is not
	 * delivered to onStart, so its extras never reach WorkHandler.
	 */
	public static void requestStop(Context context) {
		Logger2.logMessage("", "getStopIntent");
		Intent intent = new Intent(context, XmppService.class);
		intent.putExtra("com.velrodex.stopservice", true);
		intent.putExtra("com.velrodex.type", 13);
		context.stopService(intent);
	}

}
