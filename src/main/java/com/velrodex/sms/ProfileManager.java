/*
 * Holds the single shared UserProfile and fills it from the server. loadProfile replaces the
 * profile with a fresh object and fetches JSON from p1Url/hipf with digest auth, using the stored
 * account name and username. It copies the fields into the profile, then downloads the avatar to a
 * fixed file in app storage and decodes it into profile.avatar. Any failure while fetching or
 * parsing is swallowed and leaves the fresh profile partly filled.
 */
package com.velrodex.sms;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;

import java.io.File;

import org.json.JSONObject;

public class ProfileManager {
	public static UserProfile profile;

	public synchronized static UserProfile getInstance() {
		if (profile == null) {
			profile = new UserProfile();
		}
		return profile;
	}

	public synchronized static void reset() {
		profile = null;
	}
	
	public static void loadProfile(Context context) {
		profile = new UserProfile();
		String url = FileUtil.p1Url + "/hipf";

		try {
			String result = FileUtil.getWithDigestAuth(url, AppPreferences.getAccountName(context),
					AppPreferences.getUsername(context));

			JSONObject jsonObject = new JSONObject(result);
			profile.nickname = jsonObject.getString("nickname");
			profile.userName = jsonObject.getString("userName");
			profile.signature = jsonObject.getString("signature");
			profile.email = jsonObject.getString("email");

			// A binded value of 1 means a phone number is present; any other value stores an empty
			// string rather than leaving the field null.
			int bind = jsonObject.getInt("binded");
			if (bind == 1) {
				profile.bindPhoneNumber = jsonObject.getString("bindPhoneNumber");
			} else {
				profile.bindPhoneNumber = "";
			}
			Logger2.logMessage("","get my profile ret:" + result);
			profile.allowQuery = jsonObject.getInt("allowQuery") == 1 ? true : false;
			String avatar = jsonObject.getString("avatar");
			profile.avatarUrl = avatar;
			ProfileManager.downloadAvatar(context, avatar);
		} catch (Exception e) {

		}
	}

	public static void downloadAvatar(Context context, String avatarFile) {
		downloadAndDecodeAvatar(context, avatarFile);
	}

	/**
	 * Skips empty names and the literal string "null"; otherwise saves the image as
	 * hc_account_picture.png and decodes it onto whatever profile is current.
	 */
	public static void downloadAndDecodeAvatar(Context context, String picUrl) {
		if (TextUtils.isEmpty(picUrl) || "null".equalsIgnoreCase(picUrl)) {
			return;
		}
		String baseUrl = FileUtil.p1Url + "/hiava";
		String url = baseUrl + "?fn=" + picUrl;
		String location = StorageHelper.getFilesPath(context) + "/"
				+ "hc_account_picture.png";

		try {
			FileUtil.downloadFileNoProgress(url, location,
					AppPreferences.getAccountName(context),
					AppPreferences.getUsername(context));
			File file = new File(location);
			if (file.exists()) {
				Bitmap bt = BitmapFactory.decodeFile(location);
				ProfileManager.profile.avatar = bt;
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
