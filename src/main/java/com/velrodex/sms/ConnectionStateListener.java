/*
 * Tracks the Smack connection lifecycle by logging each callback and, in most of them, storing a
 * numeric status in the ConnectionState singleton. Authentication and a successful reconnection
 * both set the app's pending flag. Both then start RelinkManager for the saved connection, but
 * only when AppPreferences holds a last connected resource. A clean close clears the PadXmppUtils
 * caches, and a failed reconnection sets status -1 and clears the pending flag again.
 */
package com.velrodex.sms;

import com.velrodex.hcsmspad.HcSmsPadApp;

import org.jivesoftware.smack.ConnectionListener;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.util.StringUtils;

public class ConnectionStateListener implements ConnectionListener {
    private static final String TAG = "com.velrodex.sms.ve";
    /**
     * Null until authenticated runs, so a reconnectionSuccessful that arrives first passes null to
     * RelinkManager.getInstance.
     */
    private XMPPConnection connection = null;

    public void connected(XMPPConnection connection) {
        PadXmppUtils.logPadEvent("[" + TAG + "] connection connected!");
        ConnectionState.getInstance().setStatus(3);
    }

    /**
     * Saves the connection for reconnectionSuccessful, which has no parameter of its own to relink with.
     */
    public void authenticated(XMPPConnection connection) {
        PadXmppUtils.logPadEvent("[" + TAG + "] connection authenticated!");
        ConnectionState.getInstance().setStatus(4);
        this.connection = connection;
        // Set here and in reconnectionSuccessful, and cleared only in reconnectionFailed.
        HcSmsPadApp.getInstance().setPendingFlagC(true);

        // Auto relink happens only when StringUtils.isNotEmpty accepts the stored linked resource.
        if (StringUtils
                .isNotEmpty(AppPreferences.getAnywhereLastConnect(HcSmsPadApp.getContext()))) {
            PadXmppUtils.logPadEvent("[" + TAG + "] auto link phone");
            RelinkManager.getInstance(connection).startRelink();
        } else {
            PadXmppUtils
                    .logPadEvent("[" + TAG + "] no need auto link phone cause resource empty");
        }

    }

    public void connectionClosed() {
        PadXmppUtils.logPadEvent("[" + TAG + "] connection closed!");
        ConnectionState.getInstance().setStatus(-3);
        // Only a clean close clears the caches; connectionClosedOnError leaves them in place.
        PadXmppUtils.clearAllCaches();
    }

    public void connectionClosedOnError(Exception paramExc) {
        // This callback only logs and never changes status. A null exception or a null localized
        // message ends after the first log line. Otherwise the message is matched by substring, so
        // a message that contains "stream:error (system-shutdown)" logs the service-stopped line.
        String error = null;
        if (paramExc != null) {
            error = paramExc.getLocalizedMessage();
        }
        PadXmppUtils.logPadEvent("[" + TAG + "] reconnectmanager error->" + error);
        if (error == null) {
            return;
        }
        if (error.indexOf("stream:error (text)") > -1) {
            PadXmppUtils.logPadEvent("[" + TAG + "] an other clients is login");
        } else if (error.indexOf("stream:error (system-shutdown)") > -1) {
            PadXmppUtils.logPadEvent("[" + TAG + "] service has stoped");
        }

    }

    public void reconnectingIn(int paramInt) {
        PadXmppUtils.logPadEvent("[" + TAG + "] connection reconnecting ofter " + paramInt + " seconds!");
        // While ConnectionState reports connecting, a countdown callback only logs, so repeated
        // callbacks in that state neither reset the status nor broadcast again.
        if (!ConnectionState.getInstance().isConnecting()) {
            ConnectionState.getInstance().setStatus(2);
            PadXmppUtils.broadcastLinkStatus("connectting", ConnectionState.getInstance().getResource());
        }

    }

    /**
     * Unlike authenticated, this sets no status. It relinks with the connection saved by authenticated.
     */
    public void reconnectionSuccessful() {
        PadXmppUtils.logPadEvent("[" + TAG + "] connection reconnect ok!");
        HcSmsPadApp.getInstance().setPendingFlagC(true);

        if (StringUtils
                .isNotEmpty(AppPreferences.getAnywhereLastConnect(HcSmsPadApp.getContext()))) {
            PadXmppUtils.logPadEvent("[" + TAG + "] auto link phone");
            RelinkManager.getInstance(connection).startRelink();
        } else {
            PadXmppUtils
                    .logPadEvent("[" + TAG + "] no need auto link phone cause resource empty");
        }

    }

    public void reconnectionFailed(Exception paramExc) {
        PadXmppUtils.logPadEvent("[" + TAG + "] connection reconnect failed!");
        // Also clears the pending flag, so a later successful reconnection must set it again.
        ConnectionState.getInstance().setStatus(-1);
        HcSmsPadApp.getInstance().setPendingFlagC(false);
    }
}
