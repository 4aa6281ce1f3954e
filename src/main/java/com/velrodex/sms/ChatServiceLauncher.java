/*
 * Starts XmppService with an Intent per request. Each public helper builds the Intent, sets
 * "com.velrodex.type" to a fixed code, adds its arguments as extras and calls startService, so the
 * real work happens later in the service. Only sendSmsMessage is gated: it goes through
 * runIfConnected, which runs the send only while the app-wide pending flag is set. sendLinkRequest
 * also records the link state in ConnectionState before its Intent goes out. parseDeviceType and
 * getDeviceTypeName translate between a device label inside a jid-like string and the integer
 * codes 3, 5 and 6.
 */
package com.velrodex.sms;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.velrodex.hcsmspad.HcSmsPadApp;

import org.jivesoftware.smack.util.StringUtils;

/**
 * Static helpers that each start XmppService with an Intent whose "com.velrodex.type" extra
 * selects the operation and whose other extras carry its arguments.
 */
public class ChatServiceLauncher implements ServiceConstants {

    /**
     * Runs the action on the calling thread and returns true only when HcSmsPadApp reports its
     * pending flag as set. Otherwise nothing runs, and false tells the caller the request was
     * dropped, not queued.
     */
    public static boolean runIfConnected(final Context context, final ReadyAction action) {
        if (HcSmsPadApp.getInstance().isPendingFlagC()) {
            action.onReady();
            return true;
        }
        return false;
    }

    /**
     * Logs the event, then sends type -1 with no other extras, so the service receives only the
     * type code.
     */
    public static void sendNetChangeIntent(final Context context, final boolean isConnected) {
        PadXmppUtils.logPadEvent(
                "getNetChangeIntent");
        Intent intent = new Intent(context, XmppService.class);
        intent.putExtra("com.velrodex.type", -1);
        context.startService(intent);
    }

    /**
     * Refresh request, type 38, with no arguments.
     */
    public static void sendRefreshRequest(final Context context) {
        Intent intent = new Intent(context, XmppService.class);
        intent.putExtra("com.velrodex.type", 38);
        context.startService(intent);
    }

    /**
     * Returns the result of runIfConnected, so false means no Intent was started. The five strings
     * travel under type 33 as the extras smscid, smsid, smsto, smsmode and smsmsg.
     */
    public static boolean sendSmsMessage(final Context context, final String cid, final String to,
                                         final String mode, final String id, final String msg) {
        return runIfConnected(context, new ReadyAction() {
            @Override
            public void onReady() {
                Intent intent = new Intent(context, XmppService.class);
                intent.putExtra("com.velrodex.type", 33);
                intent.putExtra("smscid", cid);
                intent.putExtra("smsid", id);
                intent.putExtra("smsto", to);
                intent.putExtra("smsmode", mode);
                intent.putExtra("smsmsg", msg);
                context.startService(intent);
            }
        });
    }

    /**
     * Sets the connection status to 7 and stores the resource part of the jid, as parsed by
     * StringUtils.parseResource, before it starts the service with type 34. The service therefore
     * already sees the updated state when it handles the link. Always returns true.
     */
    public static boolean sendLinkRequest(final Context context, String jid, String smshash) {
        ConnectionState.getInstance().setStatus(7);
        ConnectionState.getInstance().setResource(StringUtils.parseResource(jid));
        PadXmppUtils.logPadEvent(
                "will send link to " + jid);
        PadXmppUtils.logPadEvent(
                "set device cache connect res " + StringUtils.parseResource(jid));
        Intent intent = new Intent(context, XmppService.class);
        intent.putExtra("com.velrodex.type", 34);
        intent.putExtra("com.velrodex.jid", jid);
        intent.putExtra("smshash", smshash);
        context.startService(intent);
        return true;
    }

    /**
     * This helper and the ones below it always return true once the Intent is handed to
     * startService. The result says nothing about whether the service completed the request.
     */
    public static boolean requestDeviceInfo(final Context context, final String jid) {
        Intent intent = new Intent(context, XmppService.class);
        intent.putExtra("com.velrodex.type", 37);
        intent.putExtra("com.velrodex.jid", jid);
        context.startService(intent);
        return true;
    }

    public static boolean requestDeviceLogout(final Context context, final String jid) {
        Intent intent = new Intent(context, XmppService.class);
        intent.putExtra("com.velrodex.type", 40);
        intent.putExtra("com.velrodex.jid", jid);
        context.startService(intent);
        return true;
    }

    /**
     * Type 47. The key goes under the smsid extra, the same name the update helpers use for their
     * id.
     */
    public static boolean sendSmsStatusQuery(final Context context, final String jid,
                                             final String sms_key) {
        Intent intent = new Intent(context, XmppService.class);
        intent.putExtra("com.velrodex.type", 47);
        intent.putExtra("com.velrodex.jid", jid);
        intent.putExtra("smsid", sms_key);
        context.startService(intent);
        return true;
    }

    public static boolean requestDeviceSync(final Context context, final String jid) {
        Intent intent = new Intent(context, XmppService.class);
        intent.putExtra("com.velrodex.type", 41);
        intent.putExtra("com.velrodex.jid", jid);
        context.startService(intent);
        return true;
    }

    /**
     * Type 42. Unlike the String-based helpers, smsid is put as an int and smsts as a long, so the
     * service must read them with the matching typed getters.
     */
    public static boolean sendSmsCountUpdate(final Context context, final String jid,
                                             final int smsid, final long ts, final int count) {
        Intent intent = new Intent(context, XmppService.class);
        intent.putExtra("com.velrodex.type", 42);
        intent.putExtra("com.velrodex.jid", jid);
        intent.putExtra("smsid", smsid);
        intent.putExtra("smsts", ts);
        intent.putExtra("smscount", count);
        context.startService(intent);
        return true;
    }

    public static boolean sendSmsTypeUpdate(final Context context, String jid, String sms_id,
                                            String sms_type, String sms_cid) {
        Intent intent = new Intent(context, XmppService.class);
        intent.putExtra("com.velrodex.type", 43);
        intent.putExtra("com.velrodex.jid", jid);
        intent.putExtra("smsid", sms_id);
        intent.putExtra("smstype", sms_type);
        intent.putExtra("smscid", sms_cid);
        context.startService(intent);
        return true;
    }

    public static boolean sendSmsTimestampUpdate(final Context context, String jid, String sms_id,
                                                 String sms_ts) {
        Intent intent = new Intent(context, XmppService.class);
        intent.putExtra("com.velrodex.type", 44);
        intent.putExtra("com.velrodex.jid", jid);
        intent.putExtra("smsid", sms_id);
        intent.putExtra("smsts", sms_ts);
        context.startService(intent);
        return true;
    }

    /**
     * Types 43 and 45 carry identical extra sets, so only the type code tells the service which
     * update is meant.
     */
    public static boolean sendSmsCidUpdate(final Context context, String jid, String sms_id,
                                           String sms_type, String sms_cid) {
        Intent intent = new Intent(context, XmppService.class);
        intent.putExtra("com.velrodex.type", 45);
        intent.putExtra("com.velrodex.jid", jid);
        intent.putExtra("smsid", sms_id);
        intent.putExtra("smstype", sms_type);
        intent.putExtra("smscid", sms_cid);
        context.startService(intent);
        return true;
    }

    public static boolean sendSmsTimestampAck(final Context context, String jid, String sms_id,
                                              String sms_cid) {
        Intent intent = new Intent(context, XmppService.class);
        intent.putExtra("com.velrodex.type", 46);
        intent.putExtra("com.velrodex.jid", jid);
        intent.putExtra("smsid", sms_id);
        intent.putExtra("smsts", sms_cid);
        context.startService(intent);
        return true;
    }

    public static boolean sendSmsDeleteRequest(final Context context, String jid, String sms_id) {
        Intent intent = new Intent(context, XmppService.class);
        intent.putExtra("com.velrodex.type", 48);
        intent.putExtra("com.velrodex.jid", jid);
        intent.putExtra("smsid", sms_id);
        context.startService(intent);
        return true;
    }

    /**
     * Logs the stop, then names XmppService through the Intent and calls stopService rather than
     * startService.
     */
    public static void stopChatService(final Context context) {
        Logger2.logMessage("", "getStopIntent");
        Intent intent = new Intent(context, XmppService.class);
        intent.putExtra("com.velrodex.stopservice", true);
        intent.putExtra("com.velrodex.type", 13);
        context.stopService(intent);
    }

    /**
     * Reads the text between the first and the last underscore and matches it ignoring case. For
     * example "user_iPad_1" gives "iPad" and 6, and "x_Web_y" gives 3. With no underscore or only
     * one, start equals end, so the result is 0, as it is for null, empty or unknown input. With
     * more than two underscores the inner part keeps its underscores, so "a_b_Web_c" yields
     * "b_Web" and 0.
     */
    public static int parseDeviceType(String from) {
        if (!TextUtils.isEmpty(from)) {
            int start = from.indexOf("_");
            int end = from.lastIndexOf("_");
            if (end > start) {
                String device = from.substring(start + 1, end);
                if (device.equalsIgnoreCase("Android Pad"))
                    return 5;
                else if (device.equalsIgnoreCase("iPad"))
                    return 6;
                if (device.equalsIgnoreCase("Web"))
                    return 3;
            }
        }
        return 0;
    }

    /**
     * Inverse of parseDeviceType for the codes 3, 5 and 6. The code 0 and every other value give
     * "Other".
     */
    public static String getDeviceTypeName(int type) {
        String deviceInfo = "Other";
        switch (type) {
            case 5:
                deviceInfo = "Android Pad";
                break;
            case 6:
                deviceInfo = "iPad";
                break;
            case 3:
                deviceInfo = "Web";
                break;
            default:
                break;
        }
        return deviceInfo;
    }

    public static void handleStatusChange(Context context, int newStatus) {
    }

    /**
     * Callback that runIfConnected invokes only while the gate is open.
     */
    public interface ReadyAction {
        void onReady();
    }
}
