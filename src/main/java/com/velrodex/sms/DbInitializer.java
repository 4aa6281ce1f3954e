/*
 * Syncs contacts and messages through WebSmsClient for a uuid, then opens the per-user
 * conversation and contact databases on two threads, broadcasting DB_DATA_INIT_OK_ACTION when both
 * have reported. The AwSync preference is set to a default state at the start and to
 * initialSyncValue or noSyncValue at the end. The first load does a full sync. Later loads sync
 * from the newest stored contact date and the stored sync time.
 */
package com.velrodex.sms;

import android.content.Intent;

import com.velrodex.hcsmspad.HcSmsPadApp;

import java.util.Date;

public class DbInitializer {

	/**
	 * Number of init threads still running. startDbInit resets it to 2, and each finish takes one
	 * off: 2→1→0, and the broadcast goes out at 0. A new startDbInit during a run resets it to 2
	 * again.
	 */
	private static int sInitCount = 2;
	public final static String DB_DATA_INIT_OK_ACTION = "db_data_init_ok";

	public static boolean initAllData(String uuid) {
		Logger2.logNotice("jordan", "uuid=" + uuid);
		AppPreferences.setAwSync(HcSmsPadApp.getContext(),
				AppPreferences.defaultSyncState);
		boolean isFirstLoad = AppPreferences.isFirstLoadDb(HcSmsPadApp
				.getContext());
		boolean flag = false;
		try {

			// Messages are synced only when contacts succeed. The first-load flag is cleared only
			// when both succeed, so a failure repeats the full sync on the next call.
			if (isFirstLoad) {

				flag = WebSmsClient.syncContacts(HcSmsPadApp.getContext(), 0,
						uuid, 0, isFirstLoad);
				if (flag) {
					flag = WebSmsClient.syncMessages(HcSmsPadApp.getContext(),
							0, uuid, 1,
							AppPreferences.getAccountName(HcSmsPadApp
									.getContext()), AppPreferences
									.getUsername(HcSmsPadApp.getContext()),
							false);
					if (flag) {
						AppPreferences.setFirstLoadDb(
								HcSmsPadApp.getContext(), false);

						startDbInit();

					}
				}

			} else {

				// 联系人同步
				long syncdate = ContactDb.getMaxDate();
				// A contact failure is only logged; flag depends on the message sync alone.
				boolean isSynContactsSuc = WebSmsClient.syncContacts(
						HcSmsPadApp.getContext(), 0, uuid, syncdate, false);
				if (!isSynContactsSuc) {
					Logger2.logNotice("", "link progress contact load fail");
				}

				// 会话同步
				syncdate = AppPreferences
						.getSyncTime(HcSmsPadApp.getContext());

				int mdl = SmsConfigHolder.getConfig().getMdl();
				// mdl days in milliseconds. The int part mdl*86400 is computed first and the long
				// factor comes last; for example, mdl 3 gives 259,200,000.
				long comparetime = mdl * 24 * 60 * 60 * 1000l;
				// 上次同步时间距离现在是否超过mdl天
				boolean syncInRange = syncdate < (new Date().getTime() - comparetime);
				flag = WebSmsClient.syncMessages(HcSmsPadApp.getContext(), 0,
						uuid, syncdate, AppPreferences
								.getAccountName(HcSmsPadApp.getContext()),
						AppPreferences.getUsername(HcSmsPadApp.getContext()),
						syncInRange);
				if (flag) {
					startDbInit();

				}

			}

		} catch (Exception e) {

			e.printStackTrace();
			flag = false;
		}
		// An exception clears flag. The sync state then records no sync rather than
		// DEFAULT_SYNC_STATE.
		if (flag) {
			AppPreferences.setAwSync(HcSmsPadApp.getContext(),
					AppPreferences.initialSyncValue);
		} else {
			AppPreferences.setAwSync(HcSmsPadApp.getContext(),
					AppPreferences.noSyncValue);
		}

		return flag;
	}

	private static synchronized void setInitCount(int initCount) {
		sInitCount = initCount;
	}

	/**
	 * Shares the class lock with setInitCount and startDbInit, so decrements from the two threads
	 * cannot interleave.
	 */
	private static synchronized void onDbInitFinished() {
		sInitCount--;
		Logger2.logNotice("jordan", "db init success successCount=" + sInitCount);
		if (sInitCount == 0) {
			Intent intent = new Intent(DB_DATA_INIT_OK_ACTION);
			HcSmsPadApp.getContext().sendBroadcast(intent);
			Logger2.logNotice("jordan", "send ACTION_DB_DATA_INIT_OK action");
		}
	}

	public static synchronized void startDbInit() {
		setInitCount(2);


		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					ConversationDb.initConversationDb(HcSmsPadApp.getContext(),
							"sms_mms2_" + AppPreferences.getUsername(HcSmsPadApp.getContext()));

				} catch (Exception e) {
					Logger2.logNotice("", DbInitializer.class.getName()
							+ " > initDbDataOnThread catch" + "exception");
					e.printStackTrace();
				}
				// Counted even when the init throws, so the ready broadcast still goes out.
				onDbInitFinished();

			}
		}).start();

		new Thread(new Runnable() {
			@Override
			public void run() {

				// This thread broadcasts contact_change_action after its finish is counted.
				ContactDb.initContactDb(HcSmsPadApp.getContext(),
						"contact_db2_"
								+ AppPreferences.getUsername(HcSmsPadApp.getContext()));
				WebSmsClient.loadLocalContacts(HcSmsPadApp.getContext());
				onDbInitFinished();
				Intent intent = new Intent("contact_change_action");
				HcSmsPadApp.getContext().sendBroadcast(intent);
				Logger2.logNotice("jordan", "send contact change");
			}
		}).start();

	}

	/**
	 * Drops pending loader work and then reloads it.
	 */
	public static void resetCaches() {
		ActionTaskLoader.clearPending();
		ActionTaskLoader.reloadPending();
	}
}
