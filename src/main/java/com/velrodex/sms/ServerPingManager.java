/*
 * Keeps the XMPP session to the server checked with XEP-0199 pings driven by alarms. The
 * constructor registers a listener that answers each server Ping with a Pong and stamps
 * lastReceivedTime on every incoming packet. runPingTask, called by AlarmReceiver on a worker
 * thread, pings only when no packet arrived within pingInterval, and re-arms the alarm after a
 * quiet check or a successful ping. A failed ping goes to the shared static PingFailedHandler
 * instead of being rescheduled, and an unauthenticated connection goes to
 * HcReconnectManager.resetConnect.
 */
package com.velrodex.sms;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.velrodex.hcsmspad.HcSmsPadApp;

import org.jivesoftware.smack.HcReconnectManager;
import org.jivesoftware.smack.Manager;
import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.filter.PacketFilter;
import org.jivesoftware.smack.filter.PacketTypeFilter;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smackx.disco.ServiceDiscoveryManager;
import org.jivesoftware.smackx.ping.packet.Ping;
import org.jivesoftware.smackx.ping.packet.Pong;

/**
 * A PingManager allows you to send XMPP Pings as defined in XEP-0199 to the
 * server on an alarm schedule. It also replies to pings from the server and
 * records the time of the last received packet.
 */
public class ServerPingManager extends Manager {

    public static final String NAMESPACE = "urn:xmpp:ping";
    private static final String TAG = "com.velrodex.sms.vl";
    /**
     * A type filter on Packet matches every packet, so any traffic counts as a sign of a live
     * connection.
     */
    private static final PacketFilter pingFilter = new PacketTypeFilter(Packet.class);

    private AlarmManager alarmManager = null;
    private PendingIntent pendingIntent = null;

    private int pingInterval=defaultInterval;// in seconds
    /**
     * Stays -1 until the first packet arrives; until then runPingTask always pings.
     */
    private long lastReceivedTime = -1;
    
    private static ServerPingManager sInstance;
    /**
     * Static, and created together with the singleton in getInstance; once clear sets it to null,
     * failures are only logged.
     */
    private static PingFailedHandler failedListener;
    
    public static synchronized ServerPingManager getInstance(XMPPConnection connection) {
        if (sInstance == null) {
        	sInstance = new ServerPingManager(connection);
        	failedListener = new PingFailedHandler(connection);
        }
        return sInstance;
    }
    
    public static synchronized ServerPingManager peekInstance() {
        return sInstance;
    }
    
    public static void clear() {
    	PadXmppUtils.logPadEvent("[" + TAG + "] clear ping task");
    	if(sInstance != null){
    		sInstance.cancelPing();
        	sInstance.clearFailedListener();
    		sInstance = null;
    	}
    }
    
    public static boolean hasInstance(){
    	return sInstance != null;
    }
    
    public void clearFailedListener(){
    	failedListener = null;
    }
    
    private static int defaultInterval = 310;
    
    public static void setDefaultInterval(int defaultInterval) {
    	ServerPingManager.defaultInterval = defaultInterval;
    }
    
    private ServerPingManager(final XMPPConnection connection) {
        super(connection);
        // Advertises the ping namespace through service discovery, so peers that query features
        // see ping support.
        ServiceDiscoveryManager sdm = ServiceDiscoveryManager.getInstanceFor(connection);
        sdm.addFeature(NAMESPACE);
        // reply to server pings and record every received packet
        connection.addPacketListener(new PacketListener()
        {
            @Override
            public void processPacket(Packet packet) throws SmackException.NotConnectedException
            {
            	if(packet instanceof Ping){
            		PadXmppUtils.logPadEvent("[" + TAG + "] rev server ping and reply pong");
            		Ping ping = (Ping)packet;
                    connection.sendPacket(new Pong(ping));
            	}
                // The timestamp is taken for every packet, so a server ping alone keeps
                // runPingTask from pinging back.
                lastReceivedTime = System.currentTimeMillis();
                PadXmppUtils.logPadEvent("[" + TAG + "] update lastReceivedCommu:" + lastReceivedTime);
            }
        }, pingFilter);
    }

    public boolean sendPing(String to, long timeout) throws SmackException.NoResponseException,
            SmackException.NotConnectedException {
        Ping p = new Ping(to);
        try {
            // An XMPP error reply becomes false, while no reply at all throws NoResponseException
            // to the caller.
            connection().createPacketCollectorAndSend(p).nextResultOrThrow();
            return true;
        } catch (XMPPException e) {
            return false;
        }
    }

    /**
     * Pings the given jid. If an XMPP error is returned, the jid is assumed to be not pingable.
     * 
     * @return true if <code>jid</code> is pingable.
     */
    public boolean pingJid(String jid) throws SmackException.NoResponseException,
            SmackException.NotConnectedException {
        return sendPing(jid, connection().getPacketReplyTimeout());
    }

    /**
     * Verifies if the given jid supports Ping.
     * 
     * @return true if the entity supports ping
     * @throws XMPPException.XMPPErrorException if unable to discover if ping is supported or not.
     */
    public boolean supportsPing(String jid) throws SmackException.NoResponseException,
            XMPPException.XMPPErrorException, SmackException.NotConnectedException {
        ServiceDiscoveryManager discoManager = ServiceDiscoveryManager.getInstanceFor(connection());
        return discoManager.supportsFeature(jid, NAMESPACE);
    }

    /**
     * Pings the server of the current user and notifies the ping failed listener on failure.
     *
     * @return true if the ping was sent successfully. 
     */
    public boolean pingServerOrFail() throws SmackException.NotConnectedException {
        return pingServer(true);
    }

    /**
     * Pings the server of the current user.<p>
     * 
     * If the ping fails and notifyOnFailure is true then the ping failed listener is notified.
     *
     * @param notifyOnFailure if true then notify the ping failed listener when the ping fails. 
     * @return true if the ping was sent successfully. 
     */
    public boolean pingServer(boolean notifyOnFailure) throws SmackException.NotConnectedException {
        boolean res = false;
        try {
            // Pings the service name, which is the server itself; a missing response is folded
            // into false.
            res = pingJid(connection().getServiceName());
        } catch (SmackException.NoResponseException e) {
            res = false;
        }
        // With notifyOnFailure set, a false result calls the shared handler, or only logs if clear
        // has removed it.
        if (!res && notifyOnFailure) {
        	if(failedListener != null){
        		failedListener.pingFailed();
        	}else{
        		PadXmppUtils.logPadEvent("[" + TAG + "] pingFailedListener is null,can not to do pingFailed() at HcPingFailedListener");
        	}
        }
        return res;
    }
    
	/**
	 * Unlike setDefaultInterval, this re-arms the alarm at once with the new interval; a value of
	 * 0 or less just cancels it.
	 */
	public void setPingInterval(int pingInterval) {
		this.pingInterval = pingInterval;
		schedulePing();
	}

	public int getPingInterval() {
		return pingInterval;
	}

	public long getLastReceivedTime() {
		return lastReceivedTime;
	}
	
	/**
	 * Cancelling first, and reusing the PendingIntent built once, keeps at most one ping alarm
	 * pending.
	 */
	private synchronized void schedulePing(){
		cancelPing();
		if (pingInterval > 0) {
			PadXmppUtils.logPadEvent("[" + TAG + "] Start Alarm Server Ping Task in " +
	                pingInterval + " seconds (pingInterval=" + pingInterval + ")");
			if (alarmManager == null) {
				alarmManager = (AlarmManager) HcSmsPadApp.getContext()
						.getSystemService(Context.ALARM_SERVICE);
			}
			if (pendingIntent == null) {
				Intent i = new Intent("com.velrodex.xmpp.manager.pingAlarm");
				// Request code 1 keeps this alarm apart from the p2p ping (2) and relink (3)
				// alarms.
				pendingIntent = PendingIntent.getBroadcast(HcSmsPadApp.getContext(), 1, i,
						PendingIntent.FLAG_CANCEL_CURRENT);
			}
			long timeout = (long) (pingInterval * 1000);
			long nextP2PCheckTime = System.currentTimeMillis() + timeout;
			alarmManager.set(AlarmManager.RTC_WAKEUP, nextP2PCheckTime,
					pendingIntent);
		}
    }
	private void cancelPing(){
		if(alarmManager != null && pendingIntent != null){
			PadXmppUtils.logPadEvent("[" + TAG + "] ping Task stopping...");
			alarmManager.cancel(pendingIntent);
			PadXmppUtils.logPadEvent("[" + TAG + "] ping Task stopped");
		}
	}
	
	/**
	 * Restores the static default, which may have changed through setDefaultInterval since
	 * construction.
	 */
	public synchronized void restartPing(){
		this.pingInterval = defaultInterval;
		schedulePing();
    }
    
    public synchronized void stopPing(){
    	this.pingInterval = 0;
    	schedulePing();
    }
	
	int runCount = 0;
	/**
	 * Stops two alarm threads from pinging at once; runPingTask checks and sets it together under
	 * the instance lock.
	 */
	volatile boolean running = false;
	public void runPingTask() {
		runCount++;
		PadXmppUtils.logPadEvent("[" + TAG + "] " + runCount
				+ " times Alarm ping task run()," +
                "next in " + pingInterval + " seconds (pingInterval=" + pingInterval + ")");
		//先看是不是已经登出程序了，此时直接不做了
		if (!PadXmppUtils.checkPadAuthorized(HcSmsPadApp.getContext())) {
			PadXmppUtils.logPadEvent("[" + TAG + "] no account login to ping server");
			cancelPing();
			running = false;
			return;
		}
		//看线程是不是在运行
		synchronized (this) {
			if (running) {
				PadXmppUtils.logPadEvent("[" + TAG + "] ping server is running...");
				return;
			}
			running = true;
		}
		XMPPConnection connection = ServerPingManager.this.connection();
		if (connection == null) {
			PadXmppUtils.logPadEvent("[" + TAG + "] connection is null");
			running = false;
			return;
		}
		// A stopPing that lands between the alarm and this run ends the task here.
		if (pingInterval <= 0) {
			PadXmppUtils.logPadEvent("[" + TAG + "] ping disabled");
			running = false;
			return;
		}
		long lastReceived = getLastReceivedTime();
		if (lastReceived > 0) {
			// 在pingInterval内收到过数据包则不用ping，安排下次检查
			long now = System.currentTimeMillis();
			// Example: with pingInterval 310 and the last packet 200 s ago, wait is 110000 ms and
			// sec is 110, so only the alarm is re-armed. With the last packet 309.5 s ago, wait is
			// 500 ms, sec is 0, and the server is pinged.
			long wait = pingInterval * 1000 - (now - lastReceived);
			int sec = (int) (wait / 1000);
			if (sec > 0) {
				PadXmppUtils.logPadEvent("[" + TAG + "] check server ping ok,wait next ping");
				// Re-arms a full pingInterval from now, not the remaining sec.
				ServerPingManager.this.schedulePing();
				running = false;
				return;
			}
		}
		PadXmppUtils.logPadEvent("[" + TAG + "] check server ping timeout then will ping server");
		if (connection.isAuthenticated()) {
			boolean ping = false;
			// The loop makes a single attempt.
			for (int i = 0; i < 1; i++) {
				PadXmppUtils.logPadEvent("[" + TAG + "] try ping server " + (i + 1) + " time");
				if (i != 0) {
					try {
						Thread.sleep(1000);// sleep 1s to avoid frequent ping
					} catch (InterruptedException e) {
						running = false;
						return;
					}
				}
				try {
					PadXmppUtils.logPadEvent("[" + TAG + "] start ping server...");
					// false keeps pingServer from notifying; the failure handler is called once
					// below instead.
					ping = pingServer(false);
				} catch (SmackException e) {
					PadXmppUtils.logMessage("Hc_Pad_Listener","[" + TAG + "] SmackError while pinging server", e);
					ping = false;
				}
				if (ping) {
					PadXmppUtils.logPadEvent("[" + TAG + "] ping server ok!");
					break;
				} else {
					PadXmppUtils.logPadEvent("[" + TAG + "] ping server failed!");
				}
			}
			PadXmppUtils.logPadEvent("[" + TAG + "] HcServerPingTask ping server result " + ping);
			// On failure no alarm is re-armed here; what happens next rests with the failure
			// handler.
			if (!ping) {
				if(failedListener != null){
					failedListener.pingFailed();
		    	}else{
		    		PadXmppUtils.logPadEvent("[" + TAG + "] pingFailedListener is null,can not to do pingFailed() at HcPingFailedListener");
		    	}
			}else{//成功后schedule next ping
				ServerPingManager.this.schedulePing();
			}
		} else {
			PadXmppUtils
					.logPadEvent("[" + TAG + "] HcServerPingTask: XMPPConnection was not authenticated");
			// No alarm is re-armed on this path either.
			HcReconnectManager.getInstance(connection).resetConnect();
		}
		// Every path that gets past the guard clears running, so the next alarm can run.
		running = false;
	}
}
