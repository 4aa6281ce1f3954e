/*
 * Retries the link to the phone on an alarm while ConnectionState is not online. startRelink marks
 * the state as connecting and arms a relink alarm. Each alarm reaches onRelinkAlarm on a worker
 * thread through AlarmReceiver; it checks device control over the web, sends a p2p ping and, if
 * P2pPingManager's lastReplyTime moves, sends an AwPresence marked read, waits for the sync value
 * in AppPreferences and may send a link presence. The chain continues until the state is online,
 * relinking is stopped, the pad is kicked, no last-connect token exists, or two hours pass since
 * ConnectionState's last time, which disconnects XMPP.
 */
package com.velrodex.sms;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.velrodex.hcsmspad.HcSmsPadApp;
import com.velrodex.xmpp.packet.AwPresence;

import org.jivesoftware.smack.Manager;
import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.util.StringUtils;

/**
 * 未与手机链接时，定期通过p2p ping尝试重新链接手机。
 */
public class RelinkManager extends Manager{
    private static final String TAG = "com.velrodex.sms.vm";
	private XMPPConnection connection = null;
	/**
	 * Set for the length of an attempt in onRelinkAlarm; while it is true, scheduleRelink refuses
	 * to arm a new alarm.
	 */
	private boolean relinking = false;
	private boolean relinkPending = false;
    /**
     * Attempts that reached the p2p ping step since the last stopRelink; the count is only logged.
     */
    private int count = 0;
    private AlarmManager alarmManager = null;
    private PendingIntent pendingIntent = null;
    private int relinkInterval = defaultInterval;// in seconds
    
    private static RelinkManager sInstance;
    public static synchronized RelinkManager getInstance(XMPPConnection connection) {
        if (sInstance == null) {
        	sInstance = new RelinkManager(connection);
        }
        return sInstance;
    }
    
    public static synchronized RelinkManager peekInstance() {
        return sInstance;
    }
    
    /**
     * The alarm is cancelled before the singleton is dropped; a later relink broadcast then finds
     * no instance and only logs.
     */
    public static void clear(){
    	PadXmppUtils.logPadEvent("[" + TAG + "] clear relink task");
    	if(sInstance != null){
    		sInstance.cancelRelink();
    		sInstance = null;
    	}
    }
    
    public static boolean hasInstance(){
    	return sInstance != null;
    }
    
    public boolean isRelinking() {
        return relinking;
    }
    
    public void setRelinking(boolean relinking){
    	this.relinking = relinking;
    }
    
    public int getRelinkInterval() {
        return relinkInterval;
    }
    
    public void setRelinkInterval(int relinkInterval) {
        this.relinkInterval = relinkInterval;
    }
    
    public boolean isRelinkPending() {
        return relinkPending;
    }
    
    public void setRelinkPending(boolean relinkPending){
    	this.relinkPending = relinkPending;
    }
    
    private static int defaultInterval = 30;
    
    private RelinkManager(XMPPConnection connection) {
        super(connection);
        this.connection = connection;
    }
    
    /**
     * Restoring the default interval also re-enables relinking after stopRelink set it to 0.
     */
    public void startRelink(){
    	int state = ConnectionState.getInstance().getStatus();
    	if(!ConnectionState.getInstance().isConnecting()){
    		ConnectionState.getInstance().markConnecting();
    		PadXmppUtils.broadcastLinkStatus("connectting", ConnectionState.getInstance().getResource());
    	}
    	// The status was read before the first markConnecting, so this block depends on the status
    	// on entry not being 1.
    	if(state != 1){
    		ConnectionState.getInstance().markConnecting();
    		PadXmppUtils.logPadEvent("[" + TAG + "] relink timestamp:" + ConnectionState.getInstance().getLastTime());
    	}
    	relinkInterval = defaultInterval;
		scheduleRelink(relinkInterval); 
    }
    
    private void scheduleRelinkNow(){
    	scheduleRelink(0);
    }
    
	/**
	 * sub is the number of seconds taken off relinkInterval, with a floor of 1 second. Example:
	 * interval 30 with sub 0 gives 30 s, and sub 30 or more gives 1 s.
	 */
	private synchronized void scheduleRelink(int sub) {
		// This guard keeps a startRelink that arrives mid-attempt from replacing the alarm;
		// onRelinkAlarm clears the flag before it reschedules.
		if (relinking) {
			PadXmppUtils
					.logPadEvent("[" + TAG + "] not do more relink tasks in same time cause relinking now");
			return;
		}
		cancelRelink();
		if (relinkInterval > 0) {
			// 至少1秒后执行
			int nextRelinkTime = (relinkInterval-sub)<=0?1:(relinkInterval-sub);
			PadXmppUtils.logPadEvent("[" + TAG + "] Start Alarm relink Task in "
					+ nextRelinkTime + " seconds (relinkInterval="
					+ relinkInterval + ")");
			if (alarmManager == null) {
				alarmManager = (AlarmManager) HcSmsPadApp.getContext()
						.getSystemService(Context.ALARM_SERVICE);
			}
			if (pendingIntent == null) {
				Intent i = new Intent("com.velrodex.xmpp.manager.relinkAlarm");
				// Request code 3 keeps this alarm apart from the ping alarms, which use 1 and 2.
				pendingIntent = PendingIntent.getBroadcast(HcSmsPadApp.getContext(), 3, i,
						PendingIntent.FLAG_CANCEL_CURRENT);
			}
			long timeout = (long) (nextRelinkTime * 1000);
			long nextP2PCheckTime = System.currentTimeMillis() + timeout;
			alarmManager.set(AlarmManager.RTC_WAKEUP, nextP2PCheckTime,
					pendingIntent);
		}
	}
	
	/**
	 * relinking is cleared only if an alarm was ever set, since both fields are created together
	 * in scheduleRelink.
	 */
	private void cancelRelink(){
		if (alarmManager != null && pendingIntent != null) {
			PadXmppUtils.logPadEvent("[" + TAG + "] relink Task stopping...");
			alarmManager.cancel(pendingIntent);
			PadXmppUtils.logPadEvent("[" + TAG + "] relink Task stopped");
			relinking = false;
		}
	}
    
    /**
     * With relinkInterval 0, both scheduleRelink and onRelinkAlarm do nothing until startRelink
     * restores the default.
     */
    public synchronized void stopRelink(){
    	count = 0;
    	relinkInterval = 0;
    	cancelRelink();
    }
    
	int runCount = 0;
	long replyWaitTime = 3000;
	/**
	 * How long a rur waits for the phone's rurs/rurf (the sync state), here and in XmppManager.sendP2pPing:
	 * as long as DevicesDialogFragment's link timeout.
	 */
	static long syncWaitTime = 60 * 1000;
	public void onRelinkAlarm() {
		runCount++;
		PadXmppUtils.logPadEvent("[" + TAG + "] " + runCount
				+ " times Alarm relink Task run()," +
                "next in " + relinkInterval + " seconds (relinkInterval=" + relinkInterval + ")");
		// Read once into a local so that every check and send below uses the same connection.
		XMPPConnection connection = this.connection;
		if (connection == null) {
			PadXmppUtils.logPadEvent("[" + TAG + "] relink connection is null may be xmpp has exited");
			relinking = false;
			return;
		}
		if (relinkInterval <= 0) {
			PadXmppUtils.logPadEvent("[" + TAG + "] relinkInterval < 0 relink disabled");
			relinking = false;
			return;
		}
		// Being online means the link is back, so returning without rescheduling ends the relink
		// chain.
		if (ConnectionState.getInstance().isOnline()) {
			PadXmppUtils.logPadEvent("[" + TAG + "] has linked the phone no need relink");
			relinking = false;
			return;
		}
		// Set before the network work so that an overlapping scheduleRelink call skips.
		relinking = true;
		long relinkTime = ConnectionState.getInstance().getLastTime();
		if (relinkTime > 0) {
			long currentTime = System.currentTimeMillis();
			// Example: a last time 3 hours old gives 10800 s, which is above 7200, so XMPP is
			// disconnected and the alarm cancelled.
			int timeDifference = (int) (currentTime - relinkTime) / 1000;
			PadXmppUtils
					.logPadEvent("[" + TAG + "] relink now:" + currentTime + ",relinkTime:"
                    + relinkTime + ",time delta:" + timeDifference
                    + "s,time out:7200s");
			// 2小时timeout
			if (timeDifference > 7200) {
				PadXmppUtils
						.logPadEvent("[" + TAG + "] relink timeout,will stop reconnect and exist xmpp service!");
				handleRelinkFailure(connection);
				relinking = false;
				cancelRelink();
			} else {
				String token = AppPreferences.getAnywhereLastConnect(HcSmsPadApp.getContext());
		        if(StringUtils.isNotEmpty(token)){
		        	count++;
		        	PadXmppUtils.logPadEvent("[" + TAG + "] p2p ping " + count + " times");
		        	Context context = HcSmsPadApp.getContext();
		        	// resultFailed is handled as being kicked through ConnectionState.onKicked and
		        	// ends the attempt without arming another alarm.
		        	int isOk = WebSmsClient.getDeviceControlState(context);
					if (isOk == WebSmsClient.resultFailed) {
						PadXmppUtils.logPadEvent("[" + TAG + "] sync failed at relink cause login check not self");
						ConnectionState.getInstance().onKicked(connection, null);
						return;
					}
					// With resultUnknown nothing is sent this round, and the code falls through to
					// the reschedule below.
					if (isOk == WebSmsClient.resultUnknown) {
						PadXmppUtils.logPadEvent("[" + TAG + "] login check failed will check next time");
					}
					if (isOk == WebSmsClient.resultSuccess) {
						PadXmppUtils.logPadEvent("[" + TAG + "] login check is self");
						// The reply time is read before sending, so a newer value after the wait
						// shows that the phone answered.
						long lastReplyTime = P2pPingManager.getInstance(connection).getLastReplyTime();
						PadXmppUtils.logPadEvent("[" + TAG + "] send p2p ping to phone");
						Presence other = PadXmppUtils.createP2pPingPresence(token);
						try {
							connection.sendPacket(other);
							PadXmppUtils.logPadEvent("[" + TAG + "] sleep " + replyWaitTime/1000 + "ms to wait rev the rep ping");
							Thread.sleep(replyWaitTime);
							// 判断是否有回信
							if (P2pPingManager.getInstance(connection).getLastReplyTime() > lastReplyTime) {
								PadXmppUtils.logPadEvent("[" + TAG + "] rev the rep ping then send rur");
								AwPresence awPresence = new AwPresence(Presence.Type.available);
								awPresence.setTo(token);
								awPresence.markRead();
								// The sync value is reset before the presence goes out, so the
								// wait loop below sees only values written after this send.
								AppPreferences.setAwSync(HcSmsPadApp.getContext(), AppPreferences.defaultSyncState);
								connection.sendPacket(awPresence);
								String packetID = awPresence.getPacketID();
								DevicesDialogFragment.setPendingUploadTag(packetID);
								boolean done = false;
								int awSync = AppPreferences
										.getAwSync(HcSmsPadApp.getContext());
								// Deadline for the poll: syncWaitTime, 60 s, from now.
								long giveUp = System.currentTimeMillis() + syncWaitTime;
								// 等待aw同步结束
								while (!done) {
									awSync = AppPreferences
											.getAwSync(HcSmsPadApp.getContext());
									PadXmppUtils.logPadEvent("[" + TAG + "] aw sync=" + awSync);
									// The poll runs every 2 s and ends on initialSyncValue or
									// noSyncValue, or once the deadline passes with neither seen.
									if (awSync == AppPreferences.initialSyncValue
											|| awSync == AppPreferences.noSyncValue) {
										done = true;
									} else if (System.currentTimeMillis() > giveUp) {
										PadXmppUtils.logPadEvent("[" + TAG + "] no rurs from the phone, aw sync wait ends");
										done = true;
									} else {
										try {
											Thread.sleep(2000);
										} catch (InterruptedException e) {
											e.printStackTrace();
										}
									}
								}
								PadXmppUtils.logPadEvent("[" + TAG + "] aw sync finished");

								// Only initialSyncValue leads to the link presence; noSyncValue or
								// a timeout sends nothing more, and the attempt is rescheduled
								// below.
								if (awSync == AppPreferences.initialSyncValue) {
									PadXmppUtils.logPadEvent("[" + TAG + "] rev the rep ping then send link");
									Presence linkPresence = PadXmppUtils.createLinkPresence(token);
									connection.sendPacket(linkPresence);
								}
							}else{
								PadXmppUtils.logPadEvent("[" + TAG + "] not rev the rep ping then will do next p2p ping at " + relinkInterval + "s");
							}
						} catch (SmackException.NotConnectedException e) {
							// A failed send or an interrupted sleep is logged, and the attempt
							// still falls through to the reschedule.
							PadXmppUtils.logPadEvent("[" + TAG + "] NotConnectedException will do next relink task");
							e.printStackTrace();
						} catch (InterruptedException e){
							PadXmppUtils.logPadEvent("[" + TAG + "] InterruptedException will do next relink task");
							e.printStackTrace();
						}
					}
					// relinking must be false before scheduleRelinkNow, or the guard in
					// scheduleRelink would skip arming the next alarm. scheduleRelinkNow passes
					// sub 0, so the next attempt comes a full relinkInterval later.
					relinking = false;
					scheduleRelinkNow();
				} else {
					// Without a last-connect token there is no target, so the alarm is cancelled
					// and the chain ends.
					PadXmppUtils.logPadEvent("[" + TAG + "] there is no resource to send p2p ping.");
					relinking = false;
					cancelRelink();
					return;
				}
			}
		} else {
			// A last time of 0 or less ends the chain without arming another alarm.
			relinking = false;
			PadXmppUtils.logPadEvent("[" + TAG + "] relinkTime < 0");
		}
	}
	
	/**
	 * relink超时后断开xmpp连接并清除链接状态
	 * @param connection
	 */
	private void handleRelinkFailure(XMPPConnection connection) {
		// Called only from the two-hour timeout; the caller also clears relinking and cancels the
		// alarm.
		PadXmppUtils.logPadEvent("["+TAG+"] relinking failed");
		PadXmppUtils.disconnectXmpp(connection);
		ConnectionState.getInstance().clear();
	}
}
