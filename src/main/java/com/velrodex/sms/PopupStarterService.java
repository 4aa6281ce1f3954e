/*
 * A short-lived service that passes its start intent on as a new-task launch of
 * PopupMessageActivity. The launch happens only when AppHelper.isHomeActivityOnTop reports true
 * for that class and the per-user preference open_dialog_<username> is enabled. The service then
 * stops itself.
 */
package com.velrodex.sms;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.velrodex.hcsmspad.HcSmsPadApp;

public class PopupStarterService extends Service {
	private static final String TAG = "com.velrodex.sms.hw";
	
	@Override
	public void onCreate() {
		super.onCreate();
		
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if(AppHelper.isHomeActivityOnTop(HcSmsPadApp.getContext(), PopupMessageActivity.class)){
			String username = AppPreferences.getUsername(HcSmsPadApp.getContext());
			if(AppHelper.isPreferenceEnabled(HcSmsPadApp.getContext(), "open_dialog_"+username)){
				intent.setClass(HcSmsPadApp.getContext(), PopupMessageActivity.class);
				// The launch comes from a service context with no activity task, so Android
				// requires NEW_TASK here.
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(intent);
			}
		}
		stopSelf();
		// Not sticky: the system does not restart the service after killing it.
		return Service.START_NOT_STICKY;
	}

	
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
