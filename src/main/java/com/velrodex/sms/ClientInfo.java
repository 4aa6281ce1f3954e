package com.velrodex.sms;

import org.json.JSONObject;

/**
 * One of the account's phones, as listed by p1/devr?rt=4 ({"list":[...]}). The same object is
 * stored with Gson by AppPreferences.setAwDeviceList. JSON keys read: res, name, info, type,
 * deviceId, uuid, hash, online.
 */
public class ClientInfo {
	private String res;
	private String name;
	private String info;
	private int type;
	private int deviceId;
	private String deviceUuid;
	private String hash;
	private boolean online;

	public ClientInfo() {
	}

	public ClientInfo(JSONObject o) {
		res = o.optString("res", null);
		name = o.optString("name", null);
		info = o.optString("info", null);
		type = o.optInt("type");
		deviceId = o.optInt("deviceId");
		deviceUuid = o.optString("uuid", null);
		hash = o.optString("hash", null);
		online = o.optBoolean("online");
	}

	public String getRes() {
		return res;
	}

	public String getName() {
		return name;
	}

	public String getInfo() {
		return info;
	}

	public int getType() {
		return type;
	}

	public int getDeviceId() {
		return deviceId;
	}

	public String getDeviceUuid() {
		return deviceUuid;
	}

	public String getHash() {
		return hash;
	}

	public boolean isOnline() {
		return online;
	}

	public void setOnline(boolean online) {
		this.online = online;
	}
}
