/*
 * Keeps the pad's shared connection and login state: a status code, the session's resource, hash
 * and token, the start time of a connect attempt, and the list of known client devices. One lazily
 * created instance is reached through getInstance. setLoginInfo, setStatusLogout, onKicked and
 * clear move it between states and write the last-connect token and the device list to
 * AppPreferences. getResource and getClientInfos read those preferences back when the in-memory
 * fields are empty, and the per-resource lookups call getClientInfos first so the list is loaded
 * and pruned before it is searched.
 */
package com.velrodex.sms;

import android.text.TextUtils;

import com.velrodex.hcsmspad.HcSmsPadApp;

import java.util.ArrayList;
import java.util.List;

import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.util.StringUtils;

public class ConnectionState {
	/**
	 * isLoggedIn tests status >= STATUS_LOGIN, so the numeric order matters: LOGIN, LOGOUT, ERROR
	 * and ONLINE (5 to 8) count as logged in, while the negative codes and 0 to 4 do not.
	 */
	public static final int STATUS_FAILED = -1;
	public static final int STATUS_NONE = 0;
	public static final int STATUS_WAITING = 1;
	public static final int STATUS_CONNECTING = 2;
	public static final int STATUS_RECONNECTING = 3;
	public static final int STATUS_CONNECTED_WAIT = 4;
	public static final int STATUS_LOGIN = 5;
	public static final int STATUS_LOGOUT = 6;
	public static final int STATUS_ERROR = 7;
	public static final int STATUS_ONLINE = 8;
	public static final int STATUS_KICKED = -2;
	public static final int STATUS_CLEARED = -3;

	private static ConnectionState sInstance = null;
	private List<ClientInfo> mClientInfos;
	private int status;

	private ConnectionState() {
	}

	/**
	 * Creates the instance on the first call and returns that same object afterwards.
	 */
	public static ConnectionState getInstance() {
		if (sInstance == null)
			sInstance = new ConnectionState();
		return sInstance;
	}

	private String mResource;

	public String getResource() {
		// When StringUtils.isNotEmpty(mResource) is false, the resource is rebuilt from the stored
		// last-connect preference.
		if (!StringUtils.isNotEmpty(mResource)) {
			// setLoginInfo stores the token under this preference, so the resource is what
			// parseResource extracts from that token; after a logout or clear the stored value is
			// empty.
			mResource = StringUtils.parseResource(AppPreferences
					.getAnywhereLastConnect(HcSmsPadApp.getContext()));
		}
		return mResource;
	}

	public void setResource(String mResource) {
		this.mResource = mResource;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public int getStatus() {
		return status;
	}

	private String mHash;

	public String getHash() {
		return mHash;
	}

	public void setHash(String mHash) {
		this.mHash = mHash;
	}

	private String mToken;

	public String getToken() {
		return mToken;
	}

	public void setToken(String token) {
		this.mToken = token;
	}

	public void setResourceAndStatus(String resource, int status) {
		this.status = status;
		this.mResource = resource;
	}


	public void setStatusLogin(){
		status = STATUS_LOGIN;
	}


	public void setStatusError(){
		status = STATUS_ERROR;
	}


	/**
	 * Resets mLastTime to -1, which ends the connect timer that markConnecting started.
	 */
	public void setLoginInfo(String resource,String hash,String token){
		this.status = STATUS_ONLINE;
		this.mResource = resource;
		this.mLastTime = -1;
		this.mHash = hash;
		this.mToken = token;
		AppPreferences.setAnywhereLastConnect(HcSmsPadApp.getContext(), mToken);

	}


	/**
	 * Records when the attempt began; everywhere else mLastTime is -1 when no attempt is pending.
	 */
	public void markConnecting(){
		this.status = STATUS_WAITING;
		this.mLastTime = System.currentTimeMillis();

	}


	public void setStatusOnline(){
		this.status = STATUS_ONLINE;

	}

	/**
	 * Unlike clear, this leaves the device list and MAC preferences untouched.
	 */
	public void setStatusLogout(){
		this.status = STATUS_LOGOUT;
		this.mLastTime = -1;
		mHash = null;
		mToken = null;
		mResource = null;
		AppPreferences.setAnywhereLastConnect(HcSmsPadApp.getContext(), "");

	}


	/**
	 * clear() runs after STATUS_KICKED is set and overwrites it, so getStatus reports
	 * STATUS_CLEARED once this returns. The broadcast and disconnect happen only after the state
	 * is reset.
	 */
	public void onKicked(XMPPConnection connection, String kicked){
		this.status = STATUS_KICKED;
		this.mLastTime = -1;
		this.mHash = null;
		this.mToken = null;
		this.mResource = null;
		clear();
		PadXmppUtils.logPadEvent("kick by:"+kicked);
		PadXmppUtils.broadcastLinkStatus("kick",kicked);
		PadXmppUtils.disconnectXmpp(connection);
	}




	public void clear(){
		this.status = STATUS_CLEARED;
		this.mLastTime = -1;
		this.mHash = null;
		this.mToken = null;
		this.mResource = null;
		AppPreferences.setAnywhereLastConnect(HcSmsPadApp.getContext(), "");
		AppPreferences.setAwDeviceList(HcSmsPadApp.getContext(), null);
		AppPreferences.setMac(HcSmsPadApp.getContext(), "");
	}


	public void setClientInfos(List<ClientInfo> clientInfos){
		this.mClientInfos = clientInfos;
		AppPreferences.setAwDeviceList(HcSmsPadApp.getContext(),mClientInfos);
	}

	/**
	 * Entries with an empty resource are collected first and removed afterwards, because removing
	 * inside the for-each loop would throw ConcurrentModificationException. The returned list is
	 * the same object that is stored here, so the pruning and any change a caller makes affect
	 * later calls. For example, a stored list of three devices with one blank resource comes back
	 * with two.
	 */
	public List<ClientInfo> getClientInfos(){
		if(mClientInfos==null){
			PadXmppUtils.logPadEvent("mClientInfos is null at getClientList,wiil get from config");
			mClientInfos = AppPreferences.getAwDeviceList(HcSmsPadApp.getContext());
		}
		List<ClientInfo> removes = new ArrayList<ClientInfo>();
		if(mClientInfos!=null&&mClientInfos.size()>0){
			for(ClientInfo c:mClientInfos){
				if(TextUtils.isEmpty(c.getRes())){
					PadXmppUtils.logPadEvent("find a device resource is null");
					removes.add(c);
				}

			}
		}
		if(removes.size()>0){
			PadXmppUtils.logPadEvent("remove a null device resource");
			mClientInfos.removeAll(removes);
		}
		return mClientInfos;
	}

	public ClientInfo getCurrentClientInfo(){
		return getClientInfoForRes(mResource);

	}

	/**
	 * Returns the first device whose resource equals res, or null when res is null, the list is
	 * null, or nothing matches.
	 */
	public ClientInfo getClientInfoForRes(String res){
		getClientInfos();
		PadXmppUtils.logPadEvent("res is "+res+" at getClientInfoForRes");
		if(mClientInfos==null||res==null){
			PadXmppUtils.logPadEvent("mClientInfos or res is null");
			return null;
		}
		for(ClientInfo clientInfo:mClientInfos){
			if(res.equals(clientInfo.getRes())){
				PadXmppUtils.logPadEvent("find the res at the client list");
				return clientInfo;
			}
		}
		PadXmppUtils.logPadEvent("can not find the client info at the client list by res");
		return null;
	}


	/**
	 * Changes only the first matching device; if none matches, nothing happens.
	 */
	public void setOnlineForRes(String res,boolean online){
		getClientInfos();
		if(mClientInfos==null||res==null){
			return;
		}
		for(ClientInfo clientInfo:mClientInfos){
			if(res.equals(clientInfo.getRes())){
				clientInfo.setOnline(online);
				return;
			}
		}
	}



	private long mLastTime = -1;
	public long getLastTime() {
		return mLastTime;
	}
	public void setLastTime(long mLastTime) {
		this.mLastTime = mLastTime;
	}
	public boolean isLoggedIn(){
		return status>= STATUS_LOGIN;
	}

	public boolean isOnline(){
		return status== STATUS_ONLINE;
	}
	/**
	 * STATUS_RECONNECTING is not in this set, but STATUS_ERROR is.
	 */
	public boolean isConnecting(){
		return status== STATUS_CONNECTING||status==STATUS_WAITING||status==STATUS_ERROR;
	}
}
