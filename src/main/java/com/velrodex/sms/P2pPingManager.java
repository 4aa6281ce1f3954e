/*
 * Watches the XMPP link to one peer, addressed by the token in ConnectionState, with one-shot
 * RTC_WAKEUP alarms that it re-arms itself. restartPing or stopPing sets the interval and re-arms
 * or cancels the alarm. When the alarm fires, AlarmReceiver calls onPingAlarm on a worker thread,
 * which sends a p2p_ping presence and arms the next alarm. lastReplyTime is the shared signal: if
 * it has not moved within pingInterval plus 10 seconds, a test ping is sent, and if no reply
 * arrives within replyWaitTime, control passes to RelinkManager instead of to another alarm.
 */
package com.velrodex.sms;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.velrodex.hcsmspad.HcSmsPadApp;
import com.velrodex.xmpp.packet.HcPresence;

import org.jivesoftware.smack.Manager;
import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.Presence;

/**
 * 此类专门负责检测p2p通道。
 */
public class P2pPingManager extends Manager{
	/**
	 * True while scheduleNextPing has an alarm armed; it is set false when offline or when the
	 * interval is not positive.
	 */
	private boolean running = false;
	
    private static final String TAG = "com.velrodex.sms.vk";
    
    private AlarmManager alarmManager = null;
    private PendingIntent pendingIntent = null;
    
    /**
     * Copied from the static default when the instance is built, so a later setDefaultInterval
     * reaches an existing instance only through restartPing.
     */
    private int pingInterval=defaultInterval;// in seconds
    
    private static P2pPingManager sInstance;
    
    /**
     * Volatile because onPingAlarm reads it on the alarm worker thread while another thread may
     * write it through setLastReplyTime. It starts at construction time so the first alarm does
     * not count as a timeout.
     */
    private volatile long lastReplyTime = System.currentTimeMillis();
    
    public static synchronized P2pPingManager getInstance(XMPPConnection connection) {
        if (sInstance == null) {
        	sInstance = new P2pPingManager(connection);
        }
        return sInstance;
    }
    
    public static synchronized P2pPingManager peekInstance() {
        return sInstance;
    }
    
    /**
     * The alarm is cancelled before the singleton is dropped, so a later getInstance builds a
     * fresh manager with the current default interval.
     */
    public static void clear() {
    	PadXmppUtils.logPadEvent("[" + TAG + "] clear p2p ping check task");
    	if(sInstance != null){
    		sInstance.cancelAlarm();
    		sInstance = null;
    	}
    }
    
    public static boolean hasInstance(){
    	return sInstance != null;
    }
    
    public boolean isRunning() {
        return running;
    }
    
    public void setRunning(boolean running){
    	this.running = running;
    }
    private static int defaultInterval = 100;
    
    public static void setDefaultInterval(int defaultInterval) {
    	P2pPingManager.defaultInterval = defaultInterval;
    }
    
    private P2pPingManager(XMPPConnection connection) {
        super(connection);
    }
    
    public int getPingInterval() {
        return pingInterval;
    }
    
    public void setPingInterval(int pingInterval) {
        this.pingInterval = pingInterval;
    }
    
    int runCount = 0;
    /**
     * Cancelling first, and reusing the one PendingIntent, keeps at most one alarm of this manager
     * pending.
     */
    private synchronized void scheduleNextPing(){
    	cancelAlarm();
    	if(!ConnectionState.getInstance().isOnline()){
    		PadXmppUtils.logPadEvent("[" + TAG + "] no need to check p2p ping at not linked status");
    		running = false;
    		return;
    	}
    	if (pingInterval > 0) {
    		PadXmppUtils.logPadEvent("[" + TAG + "] Start Alarm P2P Ping Task in " +
                pingInterval + " seconds (pingInterval=" + pingInterval + ")");
			if (alarmManager == null) {
				alarmManager = (AlarmManager) HcSmsPadApp.getContext()
						.getSystemService(Context.ALARM_SERVICE);
			}
			if (pendingIntent == null) {
				Intent i = new Intent("com.velrodex.xmpp.manager.p2pPingAlarm");
				// Request code 2 keeps this PendingIntent apart from the server ping (1) and
				// relink (3) alarms.
				pendingIntent = PendingIntent.getBroadcast(HcSmsPadApp.getContext(), 2, i,
						PendingIntent.FLAG_CANCEL_CURRENT);
			}
			// Seconds become milliseconds here: the default 100 gives an alarm 100000 ms from now.
			long timeout = (long) (pingInterval * 1000);
			long nextP2PCheckTime = System.currentTimeMillis() + timeout;
			alarmManager.set(AlarmManager.RTC_WAKEUP, nextP2PCheckTime,
					pendingIntent);
			running = true;
		}else{
			running = false;
		}
    }
    
    private void cancelAlarm(){
    	if(alarmManager != null && pendingIntent != null){
    		PadXmppUtils.logPadEvent("[" + TAG + "] P2P Check Task stopping...");
    		alarmManager.cancel(pendingIntent);
    		PadXmppUtils.logPadEvent("[" + TAG + "] P2P Check Task stopped");
    	}
    }

    /**
     * Resetting lastReplyTime first gives the peer a full interval plus 10 seconds before the
     * first timeout check.
     */
    public synchronized void restartPing(){
    	lastReplyTime = System.currentTimeMillis();
    	this.pingInterval = defaultInterval;
    	scheduleNextPing();
    }
    
    /**
     * With pingInterval 0, scheduleNextPing only cancels the alarm and clears running.
     */
    public synchronized void stopPing(){
    	this.pingInterval = 0;
    	scheduleNextPing();
    }
    
	public void onPingAlarm() {
		runCount++;
		PadXmppUtils.logPadEvent("[" + TAG + "] " + runCount
				+ " times Alarm P2P Ping Task,next in " + pingInterval
				+ " seconds (p2pCheckInterval=" + pingInterval + ")");
		if (!ConnectionState.getInstance().isOnline()) {
            PadXmppUtils.logPadEvent("[" + TAG + "] no need to check p2p ping at not linked status");
            cancelAlarm();
			return;
		}
		XMPPConnection connection = P2pPingManager.this.connection();
       	if (connection == null) {
       		PadXmppUtils.logPadEvent("[" + TAG + "] p2p ping connection is null may be xmpp has exited");
			return;
		}
       	// Also covers a stopPing that lands after an alarm was already delivered.
       	if (pingInterval <= 0)
		{
			PadXmppUtils.logPadEvent("[" + TAG + "] p2p ping disabled");
			return;
		}
        
		// A lastReplyTime of 0 or less skips both branches, so nothing is sent and no next alarm
		// is set.
		long lastReply = getLastReplyTime();
		if (lastReply > 0) {
			long currentTime = System.currentTimeMillis();
			int timeDifference = (int) (currentTime - lastReply) / 1000;
			PadXmppUtils.logPadEvent("[" + TAG + "] p2p rep check,now:"
					+ currentTime + ",last:" + lastReply + ",time delta:"
					+ timeDifference + "s,time out:" + (pingInterval + 10)
					+ "s");
			// Example: with pingInterval 100, a last reply 111 s ago exceeds 110 and triggers the
			// test ping, while one 105 s ago only sends the routine ping.
			if (timeDifference > (pingInterval + 10)) {
				PadXmppUtils
						.logPadEvent("[" + TAG + "] P2P rep Check timeout,send p2p ping to test!");
				if(TextUtils.isEmpty(ConnectionState.getInstance().getToken())){
					PadXmppUtils.logPadEvent("[" + TAG + "] last control client cleared,no need to send p2p");
					return;
				}
				HcPresence p2pPresence = new HcPresence(Presence.Type.available);
				p2pPresence.setTo(ConnectionState.getInstance().getToken());
				p2pPresence.setHctype("p2p_ping");
				try {
					connection.sendPacket(p2pPresence);
					PadXmppUtils.logPadEvent("[" + TAG + "] sleep " + replyWaitTime/1000 + "ms to wait rev the rep ping");
					// Blocks this worker thread for replyWaitTime so that a reply can move
					// lastReplyTime before it is compared with the value read earlier.
					Thread.sleep(replyWaitTime);
				} catch (Exception e) {
					e.printStackTrace();
				}
				//判断是否有回信
				if(getLastReplyTime() > lastReply){
					PadXmppUtils.logPadEvent("[" + TAG + "] test p2p ping is ok");
					//rev mean new p2p ok
					//continue to next p2p task
					scheduleNextPing();
				}else{
					//not rev then relink,no need to keep p2p checking
					PadXmppUtils.logPadEvent("[" + TAG + "] not receive the test p2p ping reply,will start relink task");
					// The p2p alarm is not re-armed on this path; checking resumes only after
					// restartPing.
					RelinkManager.getInstance(connection).startRelink();
				}
			} else {
				PadXmppUtils
						.logPadEvent("[" + TAG + "] P2P rep Check ok,send p2p ping to client again");
				String token = ConnectionState.getInstance().getToken();
				if(TextUtils.isEmpty(token)){
					PadXmppUtils.logPadEvent("[" + TAG + "] last control client cleared,no need to send p2p");
					return;
				}
				HcPresence p2pPresence = new HcPresence(Presence.Type.available);
				p2pPresence.setTo(token);
				p2pPresence.setHctype("p2p_ping");
				try {
					connection.sendPacket(p2pPresence);
				} catch (SmackException.NotConnectedException e) {
					e.printStackTrace();
				}
				// The alarm is re-armed even when the send failed, so a lost ping shows up as a
				// timeout on a later alarm.
				scheduleNextPing();
			}
		}
	}
    
    public long getLastReplyTime() {
		return lastReplyTime;
	}

	public void setLastReplyTime(long lastReplyTime) {
		this.lastReplyTime = lastReplyTime;
	}

	/**
	 * Milliseconds the test ping waits for a reply.
	 */
	long replyWaitTime = 3000;
}
