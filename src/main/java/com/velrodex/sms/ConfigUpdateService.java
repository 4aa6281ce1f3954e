/*
 * Starts a background thread on each service start that first loads the remote configuration if
 * the network is available, then asks the server about the installed version code. A non-empty
 * JSON reply is stored through AppHelper as the latest web version, a force-upgrade flag and an
 * upgrade text. The static helper sends a broadcast with the version update action from the
 * application context.
 */
package com.velrodex.sms;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.Log;

import com.velrodex.hcsmspad.HcSmsPadApp;

import org.json.JSONException;
import org.json.JSONObject;

public class ConfigUpdateService extends Service {

	public static String VERSION_UPDATE_ACTION = "version_update_voice";
	/**
	 * Read once when the service instance is constructed, so it holds the stored web version from
	 * before any check that this start runs.
	 */
	int versionCode = AppHelper
			.getWebVersion(HcSmsPadApp.getContext());

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	public void onCreate() {
		super.onCreate();
	};

	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);
		Logger2.logNotice("devtag", "config service start");
		new Thread(new Runnable() {

			@Override
			public void run() {
				if (AppHelper.isNetworkAvailable(HcSmsPadApp.getContext())) {
					WebSmsClient.loadRemoteConfig();
				}

				// The version check runs whether or not the network test above passed.
				String msg = WebSmsClient.checkVersion(HcSmsPadApp.getContext(),
						AppHelper.getVersionCode() + "");
				// A null or empty reply ends the thread and leaves every stored version value
				// unchanged.
				if (msg == null || TextUtils.isEmpty(msg))
					return;
				
				try {
					JSONObject versionJson = new JSONObject(msg);
					Log.i("devtag", "serivce version=" + msg);
					// Values are stored one at a time, so if a later key is missing the
					// JSONException skips the rest while the earlier values stay saved.
					AppHelper.setWebVersion(HcSmsPadApp.getContext(),
							versionJson.getInt("vc"));
					// Only an "upgrade" value of exactly 1 stores true; any other number stores
					// false.
					AppHelper.setWebForceVersion(HcSmsPadApp.getContext(),
							versionJson.getInt("upgrade") == 1);
					AppHelper.setWebVersionContent(HcSmsPadApp.getContext(),
							versionJson.getString("content"));

				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}).start();
	}

	/**
	 * Sends an implicit broadcast carrying only VERSION_UPDATE_ACTION, with no extras.
	 */
	public static void sendVersionUpdateBroadcast() {
		Intent intent = new Intent(VERSION_UPDATE_ACTION);
		HcSmsPadApp.getContext().sendBroadcast(intent);
	};

}
