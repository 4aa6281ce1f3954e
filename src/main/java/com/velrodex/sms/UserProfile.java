/*
 * Mutable profile record filled in by ProfileManager.loadProfile and its avatar download; fields
 * not set there keep the defaults declared below.
 */
package com.velrodex.sms;

import android.graphics.Bitmap;

public class UserProfile {
	public String nickname;
	public String userName;
	/**
	 * default is true.
	 */
	public boolean allowQuery = true;
	/**
	 * default is false;
	 */
	public boolean visible = false;
	public String email;
	public String avatarUrl;
	public Bitmap avatar;
	public Bitmap avatarThumb;
	public Bitmap avatarMedium;
	public String bindPhoneNumber = null;
	public String signature;
	public String city;
	public long updateTime = 0;
	private long createdTime = 0;
	
	public int sequence = -1;
	public int status = 0;

}
