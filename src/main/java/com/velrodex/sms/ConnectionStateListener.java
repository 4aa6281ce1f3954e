package com.velrodex.sms;

import com.velrodex.hcsmspad.HcSmsPadApp;

import org.jivesoftware.smack.ConnectionListener;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.util.StringUtils;

public class ConnectionStateListener implements ConnectionListener {
    private static final String TAG = "com.velrodex.sms.ve";
    private XMPPConnection connection = null;

    public void a(XMPPConnection connection) {
        AppHelper.logPadEvent("[" + TAG + "] connection connected!");
        ConnectionState.getInstance().setStatus(3);
    }

    /**
     * Saves the connection for te, which has no parameter of its own to relink with.
     */
    public void b(XMPPConnection connection) {
        AppHelper.logPadEvent("[" + TAG + "] connection authenticated!");
        ConnectionState.getInstance().setStatus(4);
        this.connection = connection;
        HcSmsPadApp.getInstance().setConnected(true);

        // Auto relink happens only when StringUtils.r accepts the stored linked resource.
        if (StringUtils
                .r(AppPreferences.getLinkedResource(HcSmsPadApp.getContext()))) {
            AppHelper.logPadEvent("[" + TAG + "] auto link phone");
            RelinkManager.getInstance(connection).startRelink();
        } else {
            AppHelper
                    .logPadEvent("[" + TAG + "] no need auto link phone cause resource empty");
        }

    }

    public void td() {
        AppHelper.logPadEvent("[" + TAG + "] connection closed!");
        // Sets status -3, then clears every cache.
        ConnectionState.getInstance().setStatus(-3);
        AppHelper.clearAllCaches();
    }

    /**
     * A null exception, or one with no message, is logged and then ignored. Otherwise the message
     * text is matched against stream error strings, and only for logging.
     */
    public void c(Exception paramExc) {
        String error = null;
        if (paramExc != null) {
            error = paramExc.getLocalizedMessage();
        }
        AppHelper.logPadEvent("[" + TAG + "] reconnectmanager error->" + error);
        if (error == null) {
            return;
        }
        if (error.indexOf("stream:error (text)") > -1) {
            AppHelper.logPadEvent("[" + TAG + "] an other clients is login");
        } else if (error.indexOf("stream:error (system-shutdown)") > -1) {
            AppHelper.logPadEvent("[" + TAG + "] service has stoped");
        }

    }

    public void dI(int paramInt) {
        AppHelper.logPadEvent("[" + TAG + "] connection reconnecting ofter " + paramInt + " seconds!");
        // Only a callback that arrives while not connecting sets status 2 and broadcasts, so
        // repeated countdowns do not repeat the broadcast.
        if (!ConnectionState.getInstance().isConnecting()) {
            ConnectionState.getInstance().setStatus(2);
            AppHelper.broadcastLinkStatus("connectting", ConnectionState.getInstance().getResource());
        }

    }

    /**
     * Unlike b, this sets no status. It relinks with the connection saved by b.
     */
    public void te() {
        AppHelper.logPadEvent("[" + TAG + "] connection reconnect ok!");
        HcSmsPadApp.getInstance().setConnected(true);

        if (StringUtils
                .r(AppPreferences.getLinkedResource(HcSmsPadApp.getContext()))) {
            AppHelper.logPadEvent("[" + TAG + "] auto link phone");
            RelinkManager.getInstance(connection).startRelink();
        } else {
            AppHelper
                    .logPadEvent("[" + TAG + "] no need auto link phone cause resource empty");
        }

    }

    public void d(Exception paramExc) {
        AppHelper.logPadEvent("[" + TAG + "] connection reconnect failed!");
        ConnectionState.getInstance().setStatus(-1);
        HcSmsPadApp.getInstance().setConnected(false);
    }
}
