/*
 * Applies status changes and presence actions for messages to the local message store.
 * handleStatusChange fills in a missing date and dispatches on the change state to one mark
 * method. Each mark method first acknowledges the message through Message2.markReceiveOk and then
 * writes a status code, and all of them except markReady first release the send-timeout task that
 * TaskLockManager holds for the message id. handlePresence settles the history-loading lock for a
 * device and, only on uhms, fetches and saves history. The class keeps no state; everything is
 * static.
 */
package com.velrodex.sms;

import android.content.ContentValues;
import android.database.Cursor;
import android.text.TextUtils;

import com.velrodex.hcsmspad.HcSmsPadApp;
import com.velrodex.xmpp.extension.sms.HcSmsChange;
import com.velrodex.xmpp.packet.AwPresence;

import java.util.Date;

public class MessageStatusHandler {



    public static void handleStatusChange(HcSmsChange hcSmsChange) {

        String date = hcSmsChange.getDate();
        String mid = hcSmsChange.getId();

        // Enum.valueOf maps the mode to a SmsChangeState by constant name, so a mode with no
        // same-named state throws IllegalArgumentException before anything is logged or written.
        HcSmsChange.SmsChangeState state = HcSmsChange.SmsChangeState.valueOf(hcSmsChange.getMode().name());
        boolean isHcd = hcSmsChange.isHcd();
        // The mark methods parse the date with Long.parseLong, so a missing date or the literal
        // text "null" is replaced by the current time in milliseconds, for example
        // "1700000000000".
        if (date == null || "null".equals(date)) {
            date = "" + (new Date()).getTime();
        }


        Logger2.logNotice("", "msg recevie  status change:" + state + " ;mid=" + mid);


        // The error state ignores the date entirely, and any state without a case here changes
        // nothing.
        switch (state) {
            case delivered:
                MessageStatusHandler
                        .markDelivered(date, mid);

                break;
            case sc:
                MessageStatusHandler
                        .markSent(date, mid);
                break;
             case ready:
                 MessageStatusHandler
                         .markReady(date, mid, isHcd);
                 break;
            case sf:
                MessageStatusHandler
                        .markSendFailed(date, mid);
                break;
            case sending:
                MessageStatusHandler
                        .markSending(date, mid);
                break;
            case error:
                MessageStatusHandler
                        .markError(mid);
                break;
            default:
                break;
        }
    }

    /**
     * Releases the send-timeout task, then writes status 256. The timestamp is stored only when ts
     * parses to a positive number; otherwise the time is passed as null. A non-numeric ts throws
     * NumberFormatException after the earlier calls have already run.
     */
    public static void markDelivered(String ts, String mid) {
        TaskLockManager.getInstance().exitTimeOutSendTask(mid);
   
        Message2.markReceiveOk(mid);
        if (!TextUtils.isEmpty(ts) && Long.parseLong(ts) > 0) {
            Message2.updateStatus(mid, Long.valueOf(Long.parseLong(ts)), Integer.valueOf(256));
        } else {
            Message2.updateStatus(mid, null, Integer.valueOf(256));
        }
   

    }

    /**
     * Follows the same steps as markDelivered and writes the same status code, 256.
     */
    public static void markSent(String ts, String mid) {
        TaskLockManager.getInstance().exitTimeOutSendTask(mid);
      
        Message2.markReceiveOk(mid);
        if (!TextUtils.isEmpty(ts) && Long.parseLong(ts) > 0) {
            Message2.updateStatus(mid, Long.valueOf(Long.parseLong(ts)), Integer.valueOf(256));
        } else {
            Message2.updateStatus(mid, null, Integer.valueOf(256));
        }
      
    }

    /**
     * Follows the same steps as markDelivered, but writes status 128.
     */
    public static void markSendFailed(String ts, String mid) {
        TaskLockManager.getInstance().exitTimeOutSendTask(mid);
     
        Message2.markReceiveOk(mid);
        if (!TextUtils.isEmpty(ts) && Long.parseLong(ts) > 0) {
            Message2.updateStatus(mid, Long.valueOf(Long.parseLong(ts)), Integer.valueOf(128));
        } else {
            Message2.updateStatus(mid, null, Integer.valueOf(128));
        }

    }
    /**
     * Does not release a send-timeout task for mid. The status written depends on isHcd: 128 when
     * it is false, 0 when it is true. The timestamp rule is the same as in the other mark methods.
     */
    public static void markReady(String ts,String mid,boolean isHcd) {
    	Message2.markReceiveOk(mid);
    	if(isHcd==false)
    	{
    		if (!TextUtils.isEmpty(ts) && Long.parseLong(ts) > 0) {
            Message2.updateStatus(mid, Long.valueOf(Long.parseLong(ts)), Integer.valueOf(128));
        } else {
            Message2.updateStatus(mid, null, Integer.valueOf(128));
        }
    		
    	} else
    	{
    		if (!TextUtils.isEmpty(ts) && Long.parseLong(ts) > 0) {
    			
    			Message2.updateStatus(mid, Long.valueOf(Long.parseLong(ts)), Integer.valueOf(0));
    		} else {
    			Message2.updateStatus(mid, null, Integer.valueOf(0));
    		}
    	}
    	
    }
    /**
     * Passes a null status, so only the time is handed to updateStatus, and even that is null when
     * ts is not positive. The raw ts is then saved as a preference.
     */
    public static void markSending(String ts, String mid) {
        TaskLockManager.getInstance().exitTimeOutSendTask(mid);
   
        Message2.markReceiveOk(mid);
        if (!TextUtils.isEmpty(ts) && Long.parseLong(ts) > 0) {
            Message2.updateStatus(mid, Long.valueOf(Long.parseLong(ts)), null);
        } else {
            Message2.updateStatus(mid, (Long) null, (Integer) null);
        }
        Logger2.logNotice("", "recevie date:" + ts);
        // The preference key ends with the current username; for user "u1" it is
        // "last_message_time_u1". A null ts is stored as the text "null".
        AppHelper.putStringPref(HcSmsPadApp.getContext(), "last_message_time_"
                + AppPreferences.getUsername(HcSmsPadApp.getContext()), "" + ts);

    }

    /**
     * Does not use a timestamp. It changes the stored row only when its status is exactly 64.
     */
    public static void markError(String mid) {
        TaskLockManager.getInstance().exitTimeOutSendTask(mid);
 
        Message2.markReceiveOk(mid);
        Cursor cursor = HcSmsPadApp
        .getContext()
        .getContentResolver()
        .query(ConversationDb.MsgTable.CONTENT_URI, null, "_id = ?",
                new String[]{mid}, null);
		 // Continues only when exactly one row has this _id; zero or duplicate rows leave the
		 // status untouched. A status of 64 is then rewritten to 128.
		 if (cursor != null && cursor.getCount() == 1 && cursor.moveToFirst()) {
			 if(64 == cursor.getShort(cursor.getColumnIndex("status"))){
				 PadXmppUtils.logPadEvent("msg error status "+cursor.getShort(cursor.getColumnIndex("status")));
				
				 ContentValues values = new ContentValues();
				 values.put("status", Integer.valueOf(128));
				 HcSmsPadApp
						.getContext()
						.getContentResolver()
						.update(ConversationDb.MsgTable.CONTENT_URI, values, "_id = ?",
								new String[]{mid});
		     }
		    
		 }
		 // The cursor is closed whether or not the update ran, but it is not closed if the query
		 // or the update throws.
		 if (cursor != null) {
			 cursor.close();
		 }
      
    }

    /**
     * For uhms, computes the device's minimum stored date before touching the lock, so the history
     * fetch can start from it. For uhmf, it only releases the load-history lock and reports the
     * pid.
     */
    public static void handlePresence(String pid,AwPresence.PresenceAction action) {
        if (action == AwPresence.PresenceAction.uhms) {
            Logger2.logMessage("", " receiveXmppSomething uhms =" + pid);

            SmsEventReporter.prepare();
            String deviceJidPareLeft = SmsEventReporter.getJidLeftPart(pid);
            
            long minDate = Message2.getMinDateValue(deviceJidPareLeft);
            SmsEventReporter.isUhmsSent(pid);
            
            // When no history load is in progress for this device, the lock is released and
            // nothing is fetched.
            if (TaskLockManager.getInstance().isNotLoadingHistory(deviceJidPareLeft)) {
               
                TaskLockManager.getInstance().exitTimeOutLoadHistoryMsg(deviceJidPareLeft);
                return;
            }
             
            TaskLockManager.getInstance().exitTimeOutLoadHistoryMsg(deviceJidPareLeft);
            // Long.parseLong requires the left part of the jid to be numeric; otherwise
            // NumberFormatException is thrown after the lock has been released.
            Message2.saveMessages(Message2.fetchMessages(SmsConfigHolder.getConfig().getChmot(), minDate,
                    Long.parseLong(deviceJidPareLeft)));

        } else if (action == AwPresence.PresenceAction.uhmf) {
            String deviceJidPareLeft = SmsEventReporter.getJidLeftPart(pid);
            TaskLockManager.getInstance().exitTimeOutLoadHistoryMsg(deviceJidPareLeft);
            SmsEventReporter.isUhmsSent(pid);
        }
    }
}
