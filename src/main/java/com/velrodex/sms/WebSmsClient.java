/*
 * Static HTTP helpers that exchange messages, devices, contacts and configuration with the
 * messaging server. Most calls build a URL or form from FileUtil base addresses and authenticate
 * with digest credentials taken from AppPreferences: the account name is used as the user and the
 * username as the password. Incoming messages are downloaded, turned into ContentValues and saved
 * through MessageStore, with optional notification and popup. Outgoing messages go through
 * postMessage as a digest form, or as a multipart upload when files are attached. Contact and
 * conversation databases are streamed to local files by two parallel methods that map HTTP status
 * codes to success or failure.
 */
package com.velrodex.sms;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.text.TextUtils;
import android.util.Log;

import com.google.gson.Gson;
import com.velrodex.hcsmspad.HcSmsPadApp;
import com.velrodex.nextsms.views.hcautz;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.harmony.javax.security.sasl.AuthenticationException;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.auth.params.AuthPNames;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.params.AuthPolicy;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONObject;

public class WebSmsClient {

	/**
	 * Return codes of getDeviceControlState: -1 when no answer could be read, 1 when the server's
	 * "res" is true and 2 when it is false.
	 */
	public static int resultUnknown = -1;
	public static int resultSuccess = 1;
	public static int resultFailed = 2;

	/**
	 * These URLs are concatenated once, when the class initializes, so they keep whatever
	 * FileUtil.p1Url held at that moment.
	 */
	public static String webSmsMsgUrl = FileUtil.p1Url + "/websmsg";
	public static String webSmsUploadUrl = FileUtil.p1Url + "/websmsu";
	public static String contactUrl = FileUtil.p1Url + "/contact2";

	
	/**
	 * Downloads the message with this cid, records its timestamp as the sync time, and saves the
	 * message, its conversation and any parts in one MessageStore call. Returns true once the save
	 * yields a result and false on a null result or any exception.
	 */
	public static boolean saveIncomingMessage(Context ctx, String cid, boolean processNotification) {
		
		try {
			Message2 messageDown = RemoteMmsHelper.downloadMessage(ctx, cid);
			
			// Type 2 is treated as SMS. The flag decides both the conversation value passed below
			// and whether the method returns early after saving.
			boolean isSms = messageDown.getType() == 2 ? true:false;
			
			
			// The sync time is advanced before the save, so it moves forward even when the save
			// later fails.
			AppPreferences.setSyncTime(ctx, messageDown.getTimestamp());	
			
			ContentValues v = Message2.toContentValues(messageDown, true);
			
			ContentValues convv = MessageStore.getInstance().buildConversationValues(messageDown.getConversationid(), messageDown.getData(), messageDown.getPhoneNumber(), 0, messageDown.getTimestamp()
					, !isSms);	
		
			ArrayList<ContentValues> list = new ArrayList<ContentValues>();
			// Part rows are collected only for message type 1; for any other type the list passed
			// to the save stays empty.
			if (messageDown.getMessageType() == 1) {
				List<MessagePart> parts = messageDown.getParts();

				if (parts != null) {
					for (MessagePart m : parts) {
						list.add(MessagePart.toContentValues(m));
					}
				}
			}
			
			com.velrodex.sms.MessageStore.SaveResult r = MessageStore.getInstance().saveMessageWithConversation(ctx, convv, v, list);
			
			if(r != null){
				// Stores the timestamp as a string under a per-user key, "last_message_time_" plus
				// the username.
				AppHelper.putStringPref(ctx, "last_message_time_" + AppPreferences.getUsername(ctx), "" +messageDown.getTimestamp());
				// Only the return is guarded by this if. The two setLocal calls below run for
				// every non-SMS message.
				if ( (isSms))
					return true;
					// Both ids are parsed as integers. A non-numeric id throws here, the exception
					// is caught, and the method returns false even though the rows were saved.
					messageDown.setLocalCid(Integer.parseInt(r.getConversationLocalId()));
			        messageDown.setLocalId(Integer.parseInt(r.getMessageId()));				        
				// The single & evaluates both sides, so the top-activity check runs even when
				// processNotification is false.
				if (processNotification & !AppHelper.isTopActivityClass(HcSmsPadApp.getContext(),MainActivity.class))
					NotificationHelper.notifyNewMessage(ctx);
				// The popup preference defaults to true when it is absent. The whole message
				// object is handed to PopupStarterService under "key_object".
				if(AppHelper.getPrefs(ctx).getBoolean("open_dialog_" + AppPreferences.getUsername(ctx),true))
				{
                    	Intent ite = new Intent(ctx, PopupStarterService.class);
                    	ite.putExtra("key_object", messageDown);
                    	ctx.startService(ite);
				}
			    return true;
			}			
		} catch (Exception e) {
		    e.printStackTrace();
		}
		
		return false;
	}
	
	/**
	 * Sends with mtype 0, t 2, r 0 and st 64, with no subject and no files. The empty strings for
	 * sub_cs, m_type and parts are non-null, so those fields are still posted, but empty.
	 */
	public static String sendSms(Context ctx,String cid,String addr,String date,long ts){
		return postMessage(ctx, cid, addr, 0, 2, 0, null, date, ts, 64, "", "", "", null, null);
	}
	
	/**
	 * Every file part is put under the same key "fileToUpload", so the map ends up holding the
	 * path of the last file part. Text parts get charset 106 before the parts are serialized with
	 * Gson, so the JSON carries that value.
	 */
	public static String sendMms(Context ctx,String cid,String addr,String date,long ts,String subject,List<MessagePart> parts,ProgressReporter progressReporter){
		Map<String,String> files = new HashMap<String,String>(1);
		for (MessagePart part : parts) {
			if(MessagePart.isFileContentType(part.getCt())){
				files.put("fileToUpload", part.getRealSavedPath());
				
			}
			if(MessagePart.getPartType(part.getCt()) == MessagePart.TYPE_TEXT){
				part.setChset(106);
			}
		}
		return postMessage(ctx, cid, addr, 1, 2, 0, "", date, ts, 64, "", "", new Gson().toJson(parts), files,progressReporter);
	}
	
	/**
	 * Builds the upload form: "data" gets the date string and "date" gets ts, while m=2, nt=0,
	 * l=0, o=5 and c=1 are fixed. "d" is the device id of the current connection resource.
	 * Optional fields are added only when non-null. Returns the server's reply, or null on any
	 * exception.
	 */
	public static String postMessage(Context ctx,String cid,String addr,int mtype,int t,int r,String subject,String date,long ts,int st,String subCs,String mType,
			String parts,Map<String,String> files,ProgressReporter progressReporter){
		Map<String,String> r1 = new HashMap<String,String>();
		try {
			r1.put("cid", cid);
			r1.put("pn", addr);
			r1.put("mt", mtype + "");
			r1.put("t", t + "");
			r1.put("r", r + "");
			r1.put("m", 2 + "");
			r1.put("data", date);
			r1.put("nt", 0 + "");
			r1.put("date", ts + "");
			r1.put("l", 0 + "");
			r1.put("s", st + "");
			r1.put("o", 5 + "");
			r1.put("c", 1 + "");
			r1.put("d", ConnectionState.getInstance().getClientInfoForRes(ConnectionState.getInstance().getResource()).getDeviceId() + "");
			if (subject != null) {
				r1.put("sub", subject);
			}
			if (subCs != null) {
				r1.put("sub_cs", subCs);
			}
			if (mType != null) {
				r1.put("m_type", mType);
			}
			if (parts != null) {
				r1.put("parts", parts);
			}
			
			// A non-empty file map switches to a multipart post. Both branches target
			// webSmsUploadUrl with the same credentials.
			if(files != null && !files.isEmpty()){
				return FileUtil.postMultipart(webSmsUploadUrl, AppPreferences.getAccountName(ctx), AppPreferences.getUsername(ctx),r1,files,progressReporter);
			}
			
			return FileUtil.postFormWithDigest(webSmsUploadUrl, AppPreferences.getAccountName(ctx), AppPreferences.getUsername(ctx), r1);
			
		} catch (Exception e) {
			
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Asks the server with rt=7 whether a message exists. For clientId "A", cid "5" and mdate
	 * "100", the URL is webSmsMsgUrl + "/A?rt=7&cids=5&did=<device id>&dates=100". Any non-empty
	 * reply counts as existing, and exceptions are swallowed into false.
	 */
	public static boolean checkMessageExists(Context ctx,String clientId, String cid, String mdate) {
		StringBuilder r = new StringBuilder(webSmsMsgUrl).append("/").append(clientId).append("?rt=7")
				.append("&cids=").append(cid).append("&did=").append(ConnectionState.getInstance().getCurrentClientInfo().getDeviceId())
				.append("&dates=").append(mdate);
		try {
			

		
			String	value = FileUtil.getDigestAndRelease(cid, r.toString(),AppPreferences.getAccountName(ctx), AppPreferences.getUsername(ctx));
			if (!TextUtils.isEmpty(value))
				return true;
			
		} catch (Exception e) {

		}

		return false;
	}

	/**
	 * 
	 * 获取设备列表,注意是通过后台获取的设备列表
	 */

	public static List<ClientInfo> getDeviceList(Context ctx) {
		// Expects a JSON object with a "list" array and builds one ClientInfo per element. An
		// empty array gives an empty list, while any request or parse failure returns null.
		StringBuilder r = new StringBuilder(FileUtil.p1Base).append("/devr?rt=4");
		try {
			String value = FileUtil.getWithDigestAuth(r.toString(),AppPreferences.getAccountName(ctx), AppPreferences.getUsername(ctx));
			
			Logger2.logNotice("websms", "service device list=" + value);
			JSONObject o = new JSONObject(value);
			JSONArray devices = o.getJSONArray("list");
			int length = devices.length();
			List<ClientInfo> result = new ArrayList<ClientInfo>(length);
			for (int i = 0; i < length; i++) {
				JSONObject device = devices.getJSONObject(i);
				ClientInfo info = new ClientInfo(device);
				result.add(info);
			}
			
			return result;

		} catch (Exception e) {
			Logger2.logNotice("websms", "catch getDevicesList exception=" + e.getMessage());

			return null;
		}

	}

	/**
	 * Sends the local contact version (the first "vid" row, or "0" if there is none) so the server
	 * can answer relative to it. The cursor is closed in finally on every path.
	 */
	public static boolean syncContacts(Context ctx, int t, String v, long a, boolean disableErrorMessage) {
		Cursor c = null;
		try {
			c = ctx.getContentResolver().query(ContactDb.VersionTable.CONTENT_URI, new String[] { "vid" }, null, null, null);
			String vid = "0";
			if (c != null && c.moveToFirst()) {
				vid = c.getString(0);
			}
			
			// For example, v "x", a 0 and vid "0" give contactUrl + "?rt=1&u=x&a=0&r=2&o=1&v=0".
			StringBuilder r = new StringBuilder(contactUrl).append("?rt=1&u=" + v + "&a=" + a + "&r=2&o=1&v=" + vid);
			Log.i("websms", "contact max date=" + a + ",vid=" + vid);
			boolean isSucc = downloadContactDb(ctx, r.toString(),AppPreferences.getAccountName(ctx), AppPreferences.getUsername(ctx));
			// ContactDb.clearContactDb runs whenever the flag is true, whether or not the download
			// succeeded.
			if (disableErrorMessage) {
				ContactDb.clearContactDb();
			}
			return isSucc;
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (c != null)
				c.close();
		}

		return false;
	}

	/**
	 * Rebuilds ContactCache from scratch: one PendingItem per people row, ordered by namebook then
	 * nickname, and one Contact per phone row. Columns are reused across fields: nickname fills
	 * email, namebook fills company, namehash fills note and sortkey fills address.
	 */
	public static void loadLocalContacts(Context ctx) {
		Cursor c = ctx.getContentResolver().query(ContactDb.PeoplesTable.CONTENT_URI, null, null, null, "namebook,nickname");
		ContactCache.clearAll();
		if (c != null) {
			if (c.moveToFirst()) {
				do {
					PendingItem item = new PendingItem();
					long pid = c.getLong(c.getColumnIndex("_id"));
					item.setContactId(pid);
					item.setName(c.getString(c.getColumnIndex("name")));
					item.setEmail(c.getString(c.getColumnIndex("nickname")));
					item.setCompany(c.getString(c.getColumnIndex("namebook")));
					item.setNote(c.getString(c.getColumnIndex("namehash")));
					item.setPhotoBytes(c.getBlob(c.getColumnIndex("photo")));
					item.setAddress(c.getString(c.getColumnIndex("sortkey")));

					// Phones are matched on the row's "pid" column, not its "_id".
					String sel = "person=" + c.getLong(c.getColumnIndex("pid"));
					Cursor phonec = ctx.getContentResolver().query(ContactDb.PhonesTable.CONTENT_URI, null, sel, null, null);
					String name = c.getString(c.getColumnIndex("nickname"));
					String company = c.getString(c.getColumnIndex("namebook"));
					byte[] photo;
					photo = c.getBlob(c.getColumnIndex("photo"));
					if (phonec != null && phonec.moveToFirst()) {
						do {
							long id = phonec.getLong(phonec.getColumnIndex("_id"));
							String number = phonec.getString(phonec.getColumnIndex("number"));
							long pid1 = phonec.getLong(phonec.getColumnIndex("person"));
							Contact phone = new Contact();
							phone.id = id;
							phone.phoneNumber = number;
							phone.pid = pid1;
							phone.selected = true;
							phone.groupName = phonec.getString(phonec.getColumnIndex("label"));
							phone.type = phonec.getInt(phonec.getColumnIndex("type"));
							phone.name = name;
							phone.company = company;
							phone.setPhotoData(photo);
							if (photo == null)
								phone.hasPhoto = false;
							else
								phone.hasPhoto = true;
							ContactCache.addContact(phone);
						} while (phonec.moveToNext());

					}
					phonec.close();
					ContactCache.addPendingItem(item);
				} while (c.moveToNext());

			}
			c.close();
		}

	}
	
	
	/**
	 * A null d is appended as the text "null". Returns the reply text, or null on exception.
	 */
	public static String downloadUserData(Context ctx,String u,String p,Long d){
         StringBuilder r = new StringBuilder(FileUtil.p1Url).append("/websmsg/0?rt=4" + "&d=" + d);		
		try {
			return FileUtil.getDigestTextSafe(ctx,u, p,r.toString());
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
 
	/**
	 * Downloads the conversation database of the given device.
	 */

	public static boolean syncMessages(Context ctx,int type, String destDeviceId, long date, String u, String p, boolean disableErrorMessage) {
		   // The formatter is used only for the log line below.
		   SimpleDateFormat f=new SimpleDateFormat("yy/MM/dd HH:mm");
		Cursor c = null;
		try {
			c= ctx.getContentResolver().query(ConversationDb.VersionTable.CONTENT_URI,new String[] { "vid" }, null, null, null); 
			String vid="0";
			if (c != null && c.moveToFirst()) {
				vid = c.getString(0);
			}
			Log.i("websms", "sync msg date:="+f.format(date)+"date="+date+",msg vid="+vid);
			// destDeviceId goes in u, type in d and the date in a, together with the local
			// conversation version.
			StringBuilder r = new StringBuilder(FileUtil.resourcesUrl).append("/p1/awsync?rt=1&u="+destDeviceId + "&d=" + type+"&a="+date+"&o=1&v="+vid);
			
			boolean isSucc = downloadConversationDb(ctx,u, p, r.toString());
            // Unlike syncContacts, the local files are cleared only when the download succeeded
            // and the flag is set.
            if(isSucc&&disableErrorMessage){
            	Log.i("websms", "CLEAR MSG DB");
            	MessageStore.clearMsgDbFiles();
            }
			return isSucc;
		} catch (Exception e) {
			e.printStackTrace();
		}finally{
			if(c!=null)c.close();
		}

		return false;

	}
	
	public static String checkVersion(Context ctx,String ver){
		// A plain GET with no credentials; any exception yields null.
		StringBuilder r = new StringBuilder(FileUtil.resourcesUrl).append("/version?a=6&v=" + ver);
		try {
			return  FileUtil.httpGet(r.toString());
		} catch (Exception e) {
		}
		return null;
	}

	
	public static String getMessageById(Context ctx,String clientId, long cid) {
		// Fetches a single message by cid with rt=6.
		StringBuilder r = new StringBuilder(FileUtil.p1Url).append("/websmsg/").append(clientId).append("?rt=6").append("&cid=").append(cid);
		try {
		
			 String u = AppPreferences.getAccountName(ctx);
			 String p = AppPreferences.getUsername(ctx);			
			return FileUtil.getDigestTextSafe(ctx,u, p,r.toString());
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
		
	}
	
	/**
	 * 
	 * 加载历史消息
	 */
	
	public static String getHistoryMessages(Context ctx,long date,int st,int lt,long c){
		// The date, start (st), limit (lt) and c values are passed through unchanged as query
		// parameters with rt=10.
		StringBuilder r = new StringBuilder(FileUtil.p1Url).append("/websmsg/0?rt=10").append("&d=" + date).append("&st="+st).append("&lt="+lt).append("&c="+c);
		try {
			 String u = AppPreferences.getAccountName(ctx);
			 String p = AppPreferences.getUsername(ctx);			 
			String json =  FileUtil.getDigestTextSafe(ctx, u, p, r.toString());
			Logger2.logMessage(null, "getHistoryMsg() joson:" + json);
			return json;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
	public static int getDeviceControlState(Context ctx){
		String deviceId = AppHelper.getDeviceUuid(ctx);
		StringBuilder r =new StringBuilder(FileUtil.p1Url).append("/devr?rt=5&uuid="+deviceId+"&isControl=1");
		try {
			String result = FileUtil.getDigestTextSafe(ctx, AppPreferences.getAccountName(ctx), AppPreferences.getUsername(ctx), r.toString());
			
			Log.i("log result:", result);
			if(result == null){
			return resultUnknown;	
			}
			// Requires a boolean "res" in the reply. A missing key or bad JSON throws and ends in
			// resultUnknown.
			JSONObject obj = new JSONObject(result);
			boolean resB = obj.getBoolean("res");
			if(resB){
				return resultSuccess;
			}else{
				return resultFailed;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return resultUnknown;
	}
	public static void reportActivationFailure(final Context ctx) {
		// Reports an activation failure by PUTting t=a to the hipf path. No exception handling
		// here, so anything putForm throws propagates to the caller.
		String baseUrl = FileUtil.p1Base+"/hipf";
		Map<String, String> r1 = new HashMap<String, String>();
		r1.put("t", "a");
		
		FileUtil.putForm(baseUrl, AppPreferences.getAccountName(ctx), AppPreferences.getUsername(ctx), r1);
		
		Logger2.logNotice("","register service active fail");
		return;

	}

	/**
	 * Synchronized on the class, so concurrent config loads run one after another. Returns true
	 * only when a reply arrived and Gson parsed it into the SmsConfig that SmsConfigHolder now
	 * holds.
	 */
	public static synchronized boolean loadRemoteConfig() {
		// Plain http to the configured host, with areaZone set to the locale's toString().
		String baseUrl = "http://" + AppPreferences.getConfigHost(HcSmsPadApp.getContext()) + "/rs/config?methodId=2&areaZone="+AppHelper.getLocale(HcSmsPadApp.getContext()).toString();
		try {
			String re = FileUtil.httpGet(baseUrl);
			if(re != null){
				SmsConfig config = new Gson().fromJson(re, SmsConfig.class);
				SmsConfigHolder.setConfig(config);
				Log.i("websms", "load config success:" + re);
				return true;
			}
		}catch (Exception e) {
			e.printStackTrace();
		}
		
		return false;
	}

	/**
	 * Returns 0 whenever the post returns (the reply is only logged), 1 on SendException and 2 on
	 * any other exception.
	 */
	public static int registerAccount(Context ctx, String u, String p, String email) {
		String baseUrl = FileUtil.resourcesUrl + "/account";
		// The lowercased username and the password bytes go through lpsr0; its output, turned into
		// a string with the default charset, is sent as the password field.
		byte[] r1 = hcautz.getInstance().lpsr0(u.toLowerCase().getBytes(),u.toLowerCase().getBytes().length,p.getBytes(),p.getBytes().length);
		
		String encrpytString = new String(r1);		
		// The token covers a fixed prefix, the username as typed, that string and the email as
		// typed, while the email form field is lowercased.
		String  token = hcautz.getInstance().encryptByKey("acme"+u+encrpytString+email, AppPreferences.cipherKeyBytes);
		
		Map<String, String> r = new HashMap<String, String>();
		r.put("username", u);
		r.put("password", encrpytString);
		r.put("email", email.toLowerCase());
		r.put("a", "1");
		r.put("token", token);

		try {
			String s = FileUtil.postForm(baseUrl, r);
			Logger2.logMessage("", "register return:" + s);
			return 0;
		} catch (Exception e) {
			e.printStackTrace();
			if (e instanceof SendException)
				return 1;
		}
		return 2;
	}

	/**
	 * Downloads the contact database into local storage.
	 */

	public static boolean downloadContactDb(Context c, String dbUrl, String u, String p) {
		// httpClient is replaced below, and finally shuts down the connection manager of whichever
		// client the variable refers to at that point.
		DefaultHttpClient httpClient = new DefaultHttpClient();
		
		Logger2.logMessage("", "ddownContactDb url:" + dbUrl + " user:" + u);
		try
		
		{
			HttpGet method = null;
			
			// Null or empty credentials are rejected before any request is made.
			if (u == null || "".equals(u) || p == null || "".equals(p)) {
				Logger2.logMessage("", "doget exception=>url:" + dbUrl + " user:" + u);
				throw new  AuthenticationException(CryptoUtil.convert("incorrect user or password"));
			}

			method = new HttpGet(dbUrl);
			httpClient = new DefaultHttpClient();

			// Credentials are scoped to the URL's host with FileUtil's port and realm, and only
			// digest authentication is preferred.
			httpClient.getCredentialsProvider().setCredentials(new AuthScope(FileUtil.hostForUrl(dbUrl),FileUtil.httpPort,FileUtil.authRealm),
					new UsernamePasswordCredentials(u, p));
			List<String> authpref = new ArrayList<String>();
			
			authpref.add(AuthPolicy.DIGEST);
			httpClient.getParams().setParameter(AuthPNames.TARGET_AUTH_PREF, authpref);


			HttpResponse response = httpClient.execute(method);

			
			HttpEntity entity = response.getEntity();

			StatusLine statusLine = response.getStatusLine();
			int statuscode = statusLine.getStatusCode();
			Logger2.logMessage("", "contact db load statuscode:" + statuscode);

			// 200 and 204 count as success. A streaming body is written to "contact.db" in
			// "hcpadsms_contact", a missing entity deletes the contact directory, and a
			// non-streaming entity saves nothing yet still returns true.
			switch (statuscode) {
			case 200:
			case 204:
				if (entity != null) {
					if (entity.isStreaming()) {
						FileUtil.saveStreamToFile("hcpadsms_contact", "contact.db", entity.getContent());
					}

				}else{
					Log.i("websms", "is empty");
					AppHelper.deleteRecursively(ContactDb.CONTACT_DIR_PATH);
				}
				
				
				break;
			// 401, 403, 406 and any other status throw, and the catch below turns every one of
			// them into false, so the caller cannot tell which status it was.
			case 401:
				throw new AuthenticationException(CryptoUtil.convert("incorrect user or password"));

			case 403:
				throw new ProtocolException(hcautz.getInstance().a1("473EBEB42C10B7B50466768F9557CDEC"));

			case 406:
				throw new EngineException(hcautz.getInstance().a1("834E543BE85C8A72875ED3D381F31289"));

			default:
				throw new Exception("Other error");

			}
			return true;

		} catch (Exception e) {
			
			return false;
		} finally {
			httpClient.getConnectionManager().shutdown();
		}

	}

	/**
	 * Downloads the conversation database into local storage.
	 */

	public static boolean downloadConversationDb(Context c,String u, String p, String dbUrl) {
		// Same flow as downloadContactDb, but the parameter order here is (c, u, p, dbUrl),
		// whereas the contact method takes (c, dbUrl, u, p).
		DefaultHttpClient httpClient = new DefaultHttpClient();
		try
		{
			HttpGet method = null;
			
			if (u == null || "".equals(u) || p == null || "".equals(p)) {
				Logger2.logMessage("", "doget exception=>url:" + dbUrl + " user:" + u);
				throw new AuthenticationException(CryptoUtil.convert("incorrect user or password"));
			}
			method = new HttpGet(dbUrl);
			httpClient = new DefaultHttpClient();
			
		
			httpClient.getCredentialsProvider().setCredentials(new AuthScope(FileUtil.hostForUrl(dbUrl),FileUtil.httpPort,FileUtil.authRealm),
					new UsernamePasswordCredentials(u, p));
			List<String> authpref = new ArrayList<String>();
			
			authpref.add(AuthPolicy.DIGEST);
			httpClient.getParams().setParameter(AuthPNames.TARGET_AUTH_PREF, authpref);


			HttpResponse response = httpClient.execute(method);
			HttpEntity entity = response.getEntity();

			StatusLine statusLine = response.getStatusLine();
			int statuscode = statusLine.getStatusCode();
			Logger2.logMessage("", "statuscode:" + statuscode);

			switch (statuscode) {
			case 200:
			case 204:
				// A streaming body becomes "conversation.db" in "hcpadsms_conversation". A missing
				// entity deletes the existing conversation database file, if there is one.
				if (entity != null) {
					if (entity.isStreaming()) {
						FileUtil.saveStreamToFile("hcpadsms_conversation", "conversation.db", entity.getContent());
					}

				}else{
					if(fileExists(ConversationDb.DB_PATH)){
		                  File f = new File(ConversationDb.DB_PATH);
		                  f.delete();
					}
				}
				break;
			case 401:
				throw new AuthenticationException(CryptoUtil.convert("incorrect user or password"));

			case 403:
				throw new  ProtocolException(hcautz.getInstance().a1("473EBEB42C10B7B50466768F9557CDEC"));

			case 406:
				throw new  EngineException(hcautz.getInstance().a1("834E543BE85C8A72875ED3D381F31289"));

			default:
				throw new Exception("Other error");

			}
			return true;

		} catch (Exception e) {
			return false;
		} finally {
			httpClient.getConnectionManager().shutdown();
		}

	}

	
	 /**
	  * True when anything exists at the path, whether a file or a directory.
	  */
	 public static boolean fileExists(String path) {
	        return new File(path).exists();
	    }
	
}
