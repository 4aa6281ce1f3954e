/*
 * Static helpers around the pad's XMPP session: they build the account's full JID and its p2p-ping
 * or link presences, send the app's connect, link-status, notice and contact-sync broadcasts, log
 * through Logger2 and a per-day file, tear the session down, and assemble a text diagnostic
 * report. All logging goes through logMessage, which does nothing unless XmppConstants.ENABLE_PING
 * is set and appends to the file only when ENABLE_AUTO_RELINK is also set. Teardown and the report
 * work on the process-wide XmppManager, ServerPingManager, P2pPingManager, RelinkManager and
 * ConnectionState rather than on state of their own.
 */
package com.velrodex.sms;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.text.format.Formatter;

import com.velrodex.hcsmspad.HcSmsPadApp;
import com.velrodex.nextsms.views.hcautz;
import com.velrodex.xmpp.packet.HcPresence;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

import org.jivesoftware.smack.HcReconnectManager;
import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.util.StringUtils;

public class PadXmppUtils {
    /**
     * The signature permission (declared in the manifest) that the receivers of the link-status
     * broadcast require of its sender, so only this app can send it.
     */
    public static final String STATUS_PERMISSION = "com.velrodex.hcsmspad.permission.LINK_STATUS";

    /**
     * Computed once when the class loads. writeLogFile appends the date and "-pad.log" directly to
     * it and adds no separator.
     */
    public static final String logDirectory = AppHelper.getSdCardPath() + hcautz.getInstance().processText("71FF4C9CEF97FC604D7CFBFDBC39B67AE87A1CC57D3DC6FC5656FBD0EB63B267");

    public static String buildFullJid(final String strFrom) {
        final StringBuilder strBuilder = new StringBuilder();
        strBuilder.append(AppPreferences.getUsername(HcSmsPadApp.getContext()));
        strBuilder.append("@");
        strBuilder.append(AppPreferences.getXmppDomain(HcSmsPadApp.getContext()));
        strBuilder.append("/");
        strBuilder.append(strFrom);
        return strBuilder.toString();
    }

    public static void logPadEvent(final String strMessage) {
        logTagged("Hc_Pad_Listener", strMessage);
    }

    public static void logTagged(final String strTag, final String strMessage) {
        logMessage(strTag, strMessage, null);
    }

    /**
     * Accepts a tag and a message and discards both.
     */
    public static void logStub(final String strTag, final String strMessage) {
    }

    public static void logMessage(final String strTag, final String strMessage, Throwable t) {
        if (!XmppConstants.ENABLE_PING)
            return;
        // A throwable switches the Logger2 call to a warning that carries it; the file line gets
        // only the message text.
        if (t == null) {
            Logger2.logMessage(strTag, strMessage);
        } else {
            Logger2.logWarn(strTag, strMessage, t);
        }
        if (XmppConstants.ENABLE_AUTO_RELINK) {
            writeLogFile(strMessage);
        }
    }

    public static void broadcastConnectToggle(final String strPadResource) {
        final Intent connectIntent = new Intent("com.velrodex.xmpp.connect");
        // The resource string travels in the "on" extra.
        connectIntent.putExtra("on", strPadResource);
        HcSmsPadApp.getContext().sendBroadcast(connectIntent);
    }

    /**
     * 广播连接状态
     */
    public static void broadcastLinkStatus(String strLinkStatus, String strResource) {
        // Both lines go through logPadEvent, so they appear only when logging is enabled.
        logPadEvent("device status:" + ConnectionState.getInstance().getStatus());
        logPadEvent("broadcast connect status:" + strLinkStatus);

        final Intent statusIntent = new Intent("com.awpad.connectstatus");
        statusIntent.putExtra("linkstatus", strLinkStatus);
        statusIntent.putExtra("linkres", strResource);
        // kicktype is derived from the resource by ChatServiceLauncher.parseDeviceType, so
        // receivers get the device type without parsing it.
        statusIntent.putExtra("kicktype", ChatServiceLauncher.parseDeviceType(strResource));

        HcSmsPadApp.getContext().sendBroadcast(statusIntent);
    }

    public static void broadcastNotice(final String strNoticeInfo, final String strID) {
        // Passing null for the date means the resulting intent never has a "date" extra.
        broadcastNoticeDetail(strNoticeInfo, strID, null);
    }

    public static void broadcastNoticeDetail(final String strNoticeInfo, final String strID, final String strDT) {

        logPadEvent("broadcast notice:" + strNoticeInfo);
        final Intent noticeIntent = new Intent("aw.velrodex.xmpp.notice");
        noticeIntent.putExtra("notice", strNoticeInfo);
        // The id and date extras are added only when StringUtils.isNotEmpty accepts the value. Otherwise
        // the receiver sees no such key.
        if (StringUtils.isNotEmpty(strID)) {
            noticeIntent.putExtra("id", strID);
        }
        if (StringUtils.isNotEmpty(strDT)) {
            noticeIntent.putExtra("date", strDT);
        }
        HcSmsPadApp.getContext().sendBroadcast(noticeIntent);
    }

    public static void broadcastContactSync() {
        final Intent contactSyncIntent = new Intent("com.velrodex.contact");
        // Receivers see a boolean "cs" extra set to true.
        contactSyncIntent.putExtra("cs", true);
        HcSmsPadApp.getContext().sendBroadcast(contactSyncIntent);
    }

    public static void clearAllCaches() {
        // Clears the five managers in this fixed order; disconnectXmpp calls it after the
        // connection is closed.
        XmppManager.clear();
        HcReconnectManager.clear();
        ServerPingManager.clear();
        P2pPingManager.clear();
        RelinkManager.clear();
    }

    /**
     * 关闭service，释放所有任务
     */
    public static void disconnectXmpp(final XMPPConnection xmppConnection) {
        logPadEvent("disconnect xmpp and exit");
        // A disconnect failure is only printed, so the caches are still cleared and
        // XmppService.shutdown still runs. A null or already closed connection skips the
        // disconnect.
        try {
            if (null != xmppConnection && xmppConnection.isConnected())
                xmppConnection.disconnect();
            logPadEvent("xmpp exited");
        } catch (Exception e) {
            e.printStackTrace();
        }

        logPadEvent("clear xmpp task and cache");
        clearAllCaches();

        XmppService.shutdown();
    }

    /**
     * 返回字符串第一个字符
     */
    public static String firstChar(String strSource) {
        // Returns "" when StringUtils.isNotEmpty rejects the source. Otherwise it returns the first UTF-16
        // char.
        if (StringUtils.isNotEmpty(strSource)) {
            return strSource.substring(0, 1);
        }
        return "";
    }

    public static boolean isFirstCharZero(String strSource) {
        // Empty or rejected input yields "" from firstChar and therefore false.
        if ("0".equals(firstChar(strSource))) {
            return true;
        }
        return false;
    }

    public static Presence createP2pPingPresence(final String strPadResource) {
        // Both presence builders return null for a resource that StringUtils.isNotEmpty rejects.
        // Otherwise they return an available HcPresence addressed to it, and the two differ only
        // in the hctype string.
        if (!StringUtils.isNotEmpty(strPadResource))
            return null;
        final HcPresence pPingPresence = new HcPresence(Presence.Type.available);
        pPingPresence.setTo(strPadResource);
        pPingPresence.setHctype("p2p_ping");
        return pPingPresence;
    }

    public static Presence createLinkPresence(String strResource) {
        if (!StringUtils.isNotEmpty(strResource))
            return null;
        final HcPresence pPingPresence = new HcPresence(Presence.Type.available);
        pPingPresence.setTo(strResource);
        pPingPresence.setHctype("link");
        return pPingPresence;
    }

    public static String getDeviceInfo() {
        // Produces "BRAND,MODEL,PRODUCT,SDK_INT,used:" followed by the formatted free-memory
        // figure from getAvailableMemoryText.
        StringBuilder buffer = new StringBuilder();
        buffer.append(Build.BRAND);
        buffer.append(",");
        buffer.append(Build.MODEL);
        buffer.append(",");
        buffer.append(Build.PRODUCT);
        buffer.append(",");
        buffer.append(Build.VERSION.SDK_INT);
        buffer.append(",");
        buffer.append("used:");
        buffer.append(getAvailableMemoryText(HcSmsPadApp.getContext()));
        return buffer.toString();
    }

    public static String getAvailableMemoryText(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo outInfo = new ActivityManager.MemoryInfo();
        // The system call fills MemoryInfo.availMem in bytes, and Formatter.formatFileSize turns
        // it into a string with a unit such as kB or MB.
        am.getMemoryInfo(outInfo);
        return Formatter.formatFileSize(context, outInfo.availMem);
    }

    public static boolean checkPadAuthorized(Context context) {
        // Delegates to hcautz.checkAppAUTZ with the key "pad_app".
        return hcautz.getInstance().checkAppAUTZ(context, "pad_app");
    }

    /**
     * Text rejected by StringUtils.isNotEmpty is skipped. Each call appends one timestamped line to the
     * file for the current date.
     */
    public static void writeLogFile(final String txt) {
        if (!StringUtils.isNotEmpty(txt))
            return;

        // The date string picks the file, so each day's lines go to their own file and later calls
        // on the same day append to it.
        String nowTime = AppHelper.formatDateOnly(System.currentTimeMillis());
        String fileName = logDirectory + nowTime + "-pad.log";
        File file = new File(fileName);
        BufferedWriter out = null;
        try {
            // Missing directories and the file are created before opening. FileWriter's append
            // flag keeps earlier lines, and IO errors are printed and otherwise ignored.
            if (!file.getParentFile().exists()){
                file.getParentFile().mkdirs();
            }
            if (!file.exists()) {
                file.createNewFile();
            }

            out= new BufferedWriter(new FileWriter(file, true));
            out.write("[" + AppHelper.formatLongTimestamp(System.currentTimeMillis()) + "]->" + txt);
            out.newLine();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                // Closing in finally flushes the buffered line and releases the file, even after a
                // write error.
                if (out != null)
                    out.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    public static String getDiagnosticReport() {
        // The report is built line by line. With no XmppManager instance, or with a null
        // connection, it holds only the header, the device info and one status line.
        StringBuffer buffer = new StringBuffer();
        buffer.append("--------test xmpp and anywhere status-----------\n");
        buffer.append(getDeviceInfo()+"\n");
        if (XmppManager.hasInstance()) {
            XMPPConnection connection = XmppManager.getInstance().getConnection();
            if (connection == null) {
                buffer.append("connection is null\n");
            } else {
                buffer.append("connected:" + connection.isConnected() + ",authenticated:" + connection.isAuthenticated() + "\n");
                // Both flags come from HcSmsPadApp: isPendingFlagC is reported as isLogin and
                // isPendingFlagA as service start.
                buffer.append("isLogin:" + HcSmsPadApp.getInstance().isPendingFlagC() + ",service start:" + HcSmsPadApp.getInstance().isPendingFlagA() + "\n");
                //ping manager
                boolean hasPingManagerInstance = ServerPingManager.hasInstance();
                buffer.append("ping manager instance:" + hasPingManagerInstance + "\n");
                if (hasPingManagerInstance) {
                    // getInstance(null) is reached only after hasInstance() is true, and the same
                    // guard applies to the p2p and relink sections below.
                    buffer.append("--PingInterval:" + ServerPingManager.getInstance(null).getPingInterval() + "s");
                } else {
                    buffer.append("--ping manager not run");
                }
                buffer.append("\n");
                //p2p ping manager
                boolean hasP2pPingManagerInstance = P2pPingManager.hasInstance();
                buffer.append("p2p ping manager instance:" + hasP2pPingManagerInstance + "\n");
                if (hasP2pPingManagerInstance) {
                    P2pPingManager p2pPingManager = P2pPingManager.getInstance(null);
                    long p2pPingInterval = p2pPingManager.getPingInterval();
                    buffer.append((p2pPingManager.isRunning() ? "--p2p running..." : "--p2p not running...")  + "\n");
                    // The printed timeout is always the interval plus 10 seconds; for example, an
                    // interval of 30 prints timeout:40s.
                    buffer.append("--last:" + p2pPingManager.getLastReplyTime() + ",interval:" + p2pPingInterval + "s,timeout:" + (p2pPingInterval + 10) + "s");
                } else {
                    buffer.append("--p2p ping manager not instanced");
                }
                buffer.append("\n");
                //relink manager
                boolean hasRelinkManagerInstance = RelinkManager.hasInstance();
                buffer.append("relink manager instance:" + hasRelinkManagerInstance + "\n");
                if (hasRelinkManagerInstance) {
                    RelinkManager relinkManager = RelinkManager.getInstance(null);
                    buffer.append("--relinking:" + relinkManager.isRelinking() + ",interval:" + relinkManager.getRelinkInterval() + "s");
                } else {
                    buffer.append("--relink manager not instanced");
                }
                buffer.append("\n");

                int status = ConnectionState.getInstance().getStatus();
                // Status codes without a case add no text, which leaves just the newline that
                // follows.
                switch (status) {
                    case 1:
                        buffer.append("anywhere relinking...");
                        break;
                    case -1:
                        buffer.append("xmpp reconnect failed");
                        break;
                    case -2:
                        buffer.append("anywhere not link and xmpp exit cause kicked by another controlor");
                        break;
                    case 6:
                        buffer.append("anywhere not link and xmpp exit cause phone request unlink");
                        break;
                    case -3:
                        buffer.append("anywhere not link and xmpp exit self");
                        break;
                    case 7:
                        buffer.append("anywhere linking...");
                        break;
                    case 8:
                        buffer.append("anywhere link on");
                        break;
                }
                buffer.append("\n");
                // The live ping runs only when isAuthenticated() holds; otherwise the report says the
                // connection is not authenticated.
                if (connection.isAuthenticated()) {
                    buffer.append("test ping server\n");
                    boolean pingServerSuccess = false;
                    try {
                        // Runs a live ping through the manager bound to this connection. A
                        // NotConnectedException leaves the result false, so the failed line is
                        // written.
                        pingServerSuccess = ServerPingManager.getInstance(connection).pingServer(false);
                    }catch (SmackException.NotConnectedException e){
                        e.printStackTrace();
                    }
                    if (pingServerSuccess) {
                        buffer.append("--test ping server ok\n");
                    } else {
                        buffer.append("--test ping server failed\n");
                    }
                } else {
                    buffer.append("xmpp connection not Authenticated\n");
                }
            }
        } else {
            buffer.append("HcXmppService not instanced\n");
        }
        return buffer.toString();
    }
}
