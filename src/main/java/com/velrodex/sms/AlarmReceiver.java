/*
 * Routes the three manager alarm broadcasts (p2p ping, server ping and relink) to the current
 * instance of the matching manager. Each handler runs on a new thread and looks the manager up
 * with peekInstance. An alarm that fires after a manager was cleared therefore only logs, and no
 * new manager is created.
 */
package com.velrodex.sms;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AlarmReceiver extends BroadcastReceiver {
	 private static final String TAG = "com.velrodex.sms.vn";
	@Override
	public void onReceive(Context context, Intent intent) {
		// Any action other than the three below is ignored.
		final String action = intent.getAction();
        if("com.velrodex.xmpp.manager.p2pPingAlarm".equals(action)){
        	handleP2pPingAlarm();
        }else if("com.velrodex.xmpp.manager.pingAlarm".equals(action)){
        	handlePingAlarm();
        }else if("com.velrodex.xmpp.manager.relinkAlarm".equals(action)){
        	handleRelinkAlarm();
        }
	}
	
	private void handleP2pPingAlarm(){
		// onReceive runs on the main thread, while the manager methods called here send packets
		// and sleep for seconds, so the work moves to a fresh thread.
		new Thread(new Runnable() {
			@Override
			public void run() {
				PadXmppUtils.logPadEvent("[" + TAG + "] manager alarm receive p2p task");
				P2pPingManager p2pManager = P2pPingManager.peekInstance();
    		    // A null instance means clear() ran or getInstance was never called.
    		    if(p2pManager != null){
    		    	p2pManager.onPingAlarm();
    		    }else{
    		    	PadXmppUtils.logPadEvent("[" + TAG + "] HcP2PManager instance is null");
    		    }
			}
		}).start();
	}
	
	private void handlePingAlarm(){
		new Thread(new Runnable() {
			@Override
			public void run() {
				PadXmppUtils.logPadEvent("[" + TAG + "] manager alarm receive ping task");
				ServerPingManager pingManager = ServerPingManager.peekInstance();
    		    if(pingManager != null){
    		    	pingManager.runPingTask();
    		    }else{
    		    	PadXmppUtils.logPadEvent("[" + TAG + "] HcPingManager instance is null");
    		    }
			}
		}).start();
	}
	
	private void handleRelinkAlarm(){
		new Thread(new Runnable() {
			@Override
			public void run() {
				PadXmppUtils.logPadEvent("[" + TAG + "] manager alarm receive relink task");
				RelinkManager relinkManager = RelinkManager.peekInstance();
				if (relinkManager != null) {
					relinkManager.onRelinkAlarm();
				} else {
					PadXmppUtils.logPadEvent("[" + TAG + "] HcRelinkManager instance is null");
				}
			}
		}).start();
	}
}
