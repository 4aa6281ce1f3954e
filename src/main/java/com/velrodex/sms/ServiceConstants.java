/*
 * Declares shared constants for the messaging client: integer event and control codes, string keys
 * under a common prefix, short protocol codes, connection-state names and platform labels. As
 * interface fields they are all implicitly public, static and final, so any class can read them by
 * implementing the interface or by qualifying them with its name. None of them are computed: each
 * holds exactly the literal shown, so callers must compare against these exact values.
 */
package com.velrodex.sms;

public interface ServiceConstants {
	
	  //Control type
	  int CONTROL_IPAD = 6;
	  int CONTROL_WEB = 3;

	  /**
	   * Each eventCodeN holds the integer N, so the name alone gives the value (eventCode27 is 27
	   * even though it is declared out of order).
	   */
	  int eventCode10 = 10;
	  int eventCode11= 11;
	  int eventCode12= 12;
	  int eventCode13= 13;
	  int eventCode14= 14;
	  int eventCode15= 15;
	  
	  int eventCode27= 27;
	  int eventCode16= 16;
	  int eventCode17= 17;
	  int eventCode18= 18;
	  int eventCode19= 19;
	  int eventCode20= 20;
	  int eventCode21= 21;
	  int eventCode22= 22;
	  int eventCode23= 23;
	  int eventCode24= 24;
	  int eventCode25= 25;
	  int eventCode26= 26;
	  int eventCode28= 28;
	  int eventCode29= 29;
	  int eventCode30= 30;
	  int eventCode31= 31;
	  int eventCode32= 32;
	  int eventCode33= 33;
	  int eventCode34 = 34;
	  /**
	   * The numbered series jumps from 34 to 36; no eventCode35 is declared here.
	   */
	  int eventCode36 = 36;
	  /**
	   * Zero and -1 sit in the same series as the positive codes, so a negative value can still be
	   * a declared event code.
	   */
	  int eventCode0= 0;
	  int eventCodeMinus1= -1;
	  int eventCode1= 1;
	  int eventCode2= 2;
	  int eventCode3= 3;
	  int eventCode4= 4;
	  int eventCode5= 5;
	  int eventCode6= 6;
	  int eventCode7= 7;
	  int eventCode8= 8;
	  int eventCode9= 9;
	
    /**
     * Action and extra-key strings are prefixed constants, so two of them match only when the
     * whole string is equal.
     */
    String  ACTION_CANCEL = "com.velrodex.actioncancel";
	
	String ACTION_NEW_WORK = "com.handcnent.newwork";
	
	String ACTION_TYPE = "com.velrodex.type";
	
	String ACTION_DELAY_TIME = "com.velrodex.delaytime";	
	
	String JID = "com.velrodex.jid";
	String JID_LIST = "com.velrodex.jidlist";
	String GROUP = "com.velrodex.group";
	String NICKNAME = "com.velrodex.nickname";
	String NAME = "com.velrodex.name";
	String NAME_2 = "com.velrodex.name";
	String ROOM_ID = "com.velrodex.roomid";
	String ROOM_NAME = "com.velrodex.roomname";
	String ROOM_DESC = "com.velrodex.roomdesc";
	String ROOM_LIST = "com.velrodex.roomlist";
	String ROOM_ALLOW_QUERY = "com.velrodex.roomallowquery";
	String PRESENCE_STATUS = "com.velrodex.presencestatus";
	String PRESENCE_SIGNATURE = "com.velrodex.presencesignature";
	
	String ACTION_CANCEL_SERVICE="com.velrodex.cancelservice";
	String ACTION_CHANGE_USER="com.velrodex.changeuser";
	
	String PUBSUB_BODY = "com.velrodex.pubsubbody";
	String PUBSUB_URI = "com.velrodex.pubsuburi";
	
	/**
	 * Keys for reconnect bookkeeping: a count, an enforce flag, block and delay values.
	 */
	String RECONNECT_COUNT = "com.velrodex.reconnectcount";
	String RECONNECT_ENFORCE = "com.velrodex.reconnectenforce";
	String ACTION_BLOCK = "com.velrodex.blockaction";
	String DELAY = "com.velrodex.delay";

	String ACTION_ADD_MEMBER_COMPLETE = "com.velrodex.complete.addmemeber";

	  int eventCode37 = 37;
	  int eventCode38 = 38;
	  int eventCode39 = 39;
	  int eventCode40 = 40;
	  int eventCode41 = 41;
	  int eventCode42 = 42;
	  int eventCode43 = 43;
	  int eventCode44 = 44;
	  int eventCode45 = 45;
	  int eventCode46 = 46;
	  int eventCode47 = 47;
	  int eventCode48 = 48;
	  int eventCode49 = 49;
	  int eventCode50 = 50;
	
	  
	 
	 //for sms events 
	 String SMS_EVENT="com.velrodex.smsevent";
	 
	 /**
	  * SMS field keys are short lowercase words with no package prefix, unlike the action strings
	  * above them.
	  */
	 String SMS_TO = "smsto";
	 
	 String SMS_MODE = "smsmode";
	 
	 String SMS_ID= "smsid";
	 
	 String SMS_CID= "smscid";
	 
	 String SMS_TIME= "smstime";
	 
	 String SMS_MSG = "smsmsg";
	 
	 String SMS_HCD = "smshcd";
	 
	 String SMS_HASH = "smshash";
	 
	 String SMS_TS = "smsts";
	 
	 String SMS_COUNT = "smscount";
	 
	 String SMS_TYPE = "smstype";
	 
	 
		
	 
	 
	 String OFFLINE="offline";
	 
	 
	 String NOTICE_URI="aw.velrodex.xmpp.notice";
	 
	 
	 /**
	  * Short result codes follow a pattern: a base code plus "s" or "f", for example DM is "dm",
	  * DM_S is "dms" and DM_F is "dmf". RUR and UHM exist only in their suffixed forms.
	  */
	 String RUR_S="rurs";
	 
	 String RUR_F="rurf";
	 
	 String UHM_S="uhms";
	 
	 String UHM_F="uhmf";
	 
	 String DM="dm";
	 
	 String DM_S="dms";
	 
	 String DM_F="dmf";
	 
	 String DC="dc";
     
	 String DC_S="dcs";
	 
	 String DC_F="dcf";
	 
	 String RM="rm";
	 
	 String RM_S="rms";
	 
	 String RM_F="rmf";
	 
	 String RC="rc";
     
	 String RC_S="rcs";
	 
	 String RC_F="rcf";
	 
	 String UPS="ups";
	 
	 /**
	  * Keys for link status, link result and kick type.
	  */
	 String LINK_STATUS="linkstatus";
	 
	 String LINK_RES = "linkres";
	 
	 String KICK_TYPE = "kicktype";
	 
	 String NOTICE="notice";
	 
	 String ID="id";
	 
	 String DATE="date";
	 
	 String ACTION_CONTACT="com.velrodex.contact";

	 String ACTION_BUILD_GROUP = "com.velrodex.complete.buildgroup";
	 
	 
	 String ACTION_REFRESH = "com.velrodex.complete.refreash";
	 
	 
	 String ACTION_BLOCK_COMPLETE = "com.velrodex.complete.blockaction";
	 
		String ACTION_ALARM = "com.velrodex.alarmaction";


		
		
		String ACTION_STOP_SERVICE = "com.velrodex.stopservice";
		
		/**
		 * Fixed support and locale values: a chat address, a phone prefix, the two-letter country
		 * code "HK" and a support mail address.
		 */
		String SUPPORT_JID="acme@my.acme.example";
		
		String COUNTRY_PHONE_CODE="00000000";
		
		String COUNTRY_CODE="HK";
		
		String SUPPORT_EMAIL="help@acme.example";
		
		
		/**
		 * Keys for a packet id, the contacts database and the avatar path.
		 */
		String PACKET_ID="com.velrodex.packetid";
		
		String CONTACTS_DB="con.velrodex.contacts";
		
		String AVATAR_PATH="con.velrodex.avatarpath";

		
		 String ACTION_CONNECT_STATUS ="com.awpad.connectstatus";
		
	          /**
	           * Connection-state names that go with the connect-status action above.
	           */
	          String STATE_CONNECTING = "connectting";
	          String STATE_CONNECTED ="connected";
	          String STATE_AUTHENTICATED="authenticated";
	          String STATE_LOGIN="login";
	          String STATE_LOGIN_FAILED= "login_failed";
	          String STATE_LINKING="linking";
	          String STATE_LINKED= "linked";
	          String STATE_KICK="kick";
	          String STATE_DENY="deny";
	          String STATE_TIMEOUT = "timeout";
	          String STATE_NETWORK_OK="network_ok";
	          String STATE_ONLINE = "online";
	          
	          
	          /**
	           * Short command words for link, unlink, deny, kick, ring and ping exchanges.
	           */
	          String CS = "cs";
	          
	          String LINK = "link";
	          String UNLINK = "unlink";
	          String DENY = "deny";
	          String KICK = "kick";
	          
	          String CUD = "cud";
	          String RING = "ring";
	          String P2P_PING = "p2p_ping";
	          String REP_PING= "rep_ping";
	       
	          
	    /**
	     * Platform code 5 and human-readable labels for each client platform.
	     */
	    int PLATFORM_CODE = 5;    
	    String PLATFORM_ANDROID_PAD = "Android Pad";
	    String PLATFORM_IPAD = "iPad";
	    String PLATFORM_WEB = "Web";
	    String PLATFORM_OTHER = "Other";
	    
}
