/*
 * Keeps one Smack XMPP TCP connection for the pad app and uses it to log in and talk to one linked
 * client, whose token and hash are held in ConnectionState. start() runs disconnect, then
 * register2, which calls startConnection (build the config from preferences, attach listeners and
 * extension providers, connect, set up pinging), then login, then sends an available presence and
 * broadcasts the login result. Any error from that chain goes to HcReconnectManager.resetConnect.
 * The send methods build link, unlink, ring, sync and SMS presences or headline messages and send
 * them on the shared connection field. Most of them return false or null when no token is stored
 * or the send throws.
 */
package com.velrodex.sms;

import android.content.Context;
import android.content.Intent;

import com.velrodex.hcsmspad.HcSmsPadApp;
import com.velrodex.xmpp.extension.sms.HcSmsChange;
import com.velrodex.xmpp.extension.sms.HcSmsPush;
import com.velrodex.xmpp.packet.AwPresence;
import com.velrodex.xmpp.packet.HcPresence;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.HcReconnectManager;
import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.SmackConfiguration;
import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.filter.AndFilter;
import org.jivesoftware.smack.filter.PacketFilter;
import org.jivesoftware.smack.filter.PacketIDFilter;
import org.jivesoftware.smack.filter.PacketTypeFilter;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.packet.XMPPError;
import org.jivesoftware.smack.provider.ProviderManager;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smack.util.StringUtils;
import org.jivesoftware.smackx.ping.PingManager;

/**
 * Registers itself on the connection as a connection listener in registerListeners, so the
 * ConnectionStateListener callbacks run for the connection this singleton owns.
 */
public class XmppManager extends ConnectionStateListener {

    /**
     * Created lazily by getInstance and dropped by clear. The connection, listeners and context
     * below live as long as this instance does.
     */
    private static XmppManager instance = null;
    private Context mContext;
    private XMPPConnection connection;
    private PacketListener packetListener;
    private OutgoingPacketLogger connectionListener;

    private final static String TAG2 = "com.velrodex.sms.vj";

    /**
     * Builds the manager on the first call and again after clear(). Each new instance starts with
     * a null connection.
     */
    public static XmppManager getInstance() {
        if (instance == null) {
            instance = new XmppManager();
        }

        return instance;
    }

    /**
     * Only drops the reference. Nothing is disconnected here, so a later getInstance builds a
     * manager that knows nothing of the old connection.
     */
    public static void clear() {
        instance = null;
    }

    public static boolean hasInstance() {
        return instance != null;
    }

    public XMPPConnection getConnection() {
        return connection;
    }

    /**
     * A non-null connection set here is reused by startConnection instead of building a new one
     * from preferences.
     */
    public void setConnection(XMPPConnection connection) {
        this.connection = connection;
    }

    /**
     * Uses the application context from HcSmsPadApp, which is also what the broadcasts in
     * sendSmsBroadcast go through.
     */
    private XmppManager() {
        mContext = HcSmsPadApp.getContext();
    }

    /**
     * 连接xmpp并登录
     */
    public void start() {
        PadXmppUtils.logPadEvent("[" + TAG2 + "] start");
        // Disconnecting first means a live session sends its unlink presence and is closed before
        // register2 reconnects with the same connection object.
        try {
            disconnect();
            register2();
            PadXmppUtils.logPadEvent("[" + TAG2 + "] start end");
        } catch (Exception e) {
            PadXmppUtils.logPadEvent("[" + TAG2 + "] start end.." + e.getMessage());
            // An interruption is only logged. It then takes the same reconnect path as any other
            // failure.
            if (e instanceof InterruptedException) {
                PadXmppUtils.logPadEvent("[" + TAG2 + "] start interrupted");
            }

            if (e.getMessage() != null && e.getMessage().startsWith("SASL authentication")) {
                PadXmppUtils.logPadEvent("[" + TAG2 + "] SASL authentication error,do not reconnect");
            } else {
                PadXmppUtils.logPadEvent("[" + TAG2 + "] connect error,will reconnect");
            }

            // Every exception from disconnect or register2 ends here. A failure in startConnection
            // (connect error or not connected) or an interrupt reaches this reset, but a failed
            // login does not, because register2 returns normally in that case.
            HcReconnectManager.getInstance(connection).resetConnect();
        }
    }

    /**
     * Same as stopService(false).
     */
    public boolean disconnect() {
        return stopService(false);
    }

    /**
     * Synchronized together with register2, so a stop cannot interleave with a connect on the same
     * instance. The pending flag C is cleared on every call, even when no connection is up. The
     * connection object itself is kept, so the next startConnection reuses it.
     */
    public synchronized boolean stopService(boolean disableXMPP) {
        PadXmppUtils.logPadEvent("[" + TAG2 + "] mXmppService stopping...");
        HcSmsPadApp.getInstance().setPendingFlagC(false);
        if (connection != null && connection.isConnected()) {
            if (connection != null)
                try {
                    PadXmppUtils.logPadEvent("[" + TAG2 + "] mXmppService unlink client...");
                    // The unlink must go out while the socket is still connected, so it comes
                    // before connection.disconnect().
                    sendUnlink();
                    PadXmppUtils.logPadEvent("[" + TAG2 + "] mXmppService connection disconnecting...");
                    connection.disconnect();
                    PadXmppUtils.logPadEvent("[" + TAG2 + "] mXmppService connection disconnected");
                } catch (Exception e) {
                    // Errors from unlink or disconnect are only printed, so ConnectionState is
                    // still cleared below.
                    e.printStackTrace();
                }
            ConnectionState.getInstance().clear();

            PadXmppUtils.logPadEvent("[" + TAG2 + "] mXmppService stoped");
            return true;
        }
        // When there is no live connection, nothing is cleared and the result is also true.
        return true;
    }

    public void onNetworkChanged() {
        boolean netOk = AppHelper.isNetworkAvailable(mContext);
        PadXmppUtils.logPadEvent("[" + TAG2 + "] net change:" + netOk);
        // Without a network, the session is closed and HcReconnectManager is stopped, so no
        // reconnect is tried until connectivity returns.
        if (!netOk) {

            if (connection == null) {
                PadXmppUtils.logPadEvent("[" + TAG2 + "] connection is null");
            } else {
                PadXmppUtils.logPadEvent("[" + TAG2 + "] no internet connect,not reconnect xmpp!");
                disconnect();
                HcReconnectManager.getInstance(connection).stopReconnect();
            }


        } else {

            if (connection == null) {
                PadXmppUtils.logPadEvent("[" + TAG2 + "] connection is null");
                // With no connection object yet, nothing is connected here. The change is only
                // broadcast as network_ok with the resource held in ConnectionState.
                PadXmppUtils.broadcastLinkStatus("network_ok", ConnectionState.getInstance().getResource());
            } else {
                PadXmppUtils.logPadEvent("[" + TAG2 + "] has internet connect,will reconnect xmpp!");
                // An existing connection is handed to HcReconnectManager, which owns reconnecting.
                // Smack's own reconnection is turned off in createConfiguration.
                HcReconnectManager.getInstance(connection).resetConnect();
            }
        }
    }

    private ConnectionConfiguration createConfiguration() {


        // Domain, host and port are read only when a new connection is built. A reused connection
        // keeps the values it was created with.
        String mServerName = AppPreferences.getXmppDomain(mContext);
        String server = AppPreferences.getServiceHost(mContext);
        int port = AppPreferences.getServicePort(mContext);

        // Host and port come from preferences. The third argument is the XMPP service name, the
        // one XMPP domain from preferences.
        ConnectionConfiguration config = new ConnectionConfiguration(server, port, mServerName);
        // No roster at login and no automatic presence. register2 and sendAvailable send their own
        // available presence with priority 10.
        config.setRosterLoadedAtLogin(false);
        // Reconnecting is left to HcReconnectManager (see start, connect and onNetworkChanged)
        // rather than to Smack.
        config.setReconnectionAllowed(false);
        config.setSendPresence(false);
        config.setDebuggerEnabled(false);
        // A process-wide setting: sendRequestEvent and sendPacketForReply wait this long, 20000
        // ms, for a reply through getDefaultPacketReplyTimeout.
        SmackConfiguration.setDefaultPacketReplyTimeout(20000);
        // A global flag set as a side effect of building a configuration.
        XmppConstants.ENABLE_PING = true;
        return config;
    }

    private void startConnection() throws XMPPException.XMPPErrorException {
        PadXmppUtils.logPadEvent("[" + TAG2 + "] startXMPPConnect");
        // The config is built only when no connection exists. A reused connection keeps its old
        // host, port and domain.
        if (connection == null) {
            PadXmppUtils.logPadEvent("[" + TAG2 + "] create a new connection by config");
            ConnectionConfiguration config = createConfiguration();
            connection = new XMPPTCPConnection(config);
        }
        if (connection == null) {
            XMPPError error = new XMPPError(XMPPError.Condition.request_timeout, "connect is null");
            throw new XMPPException.XMPPErrorException(error);
        }

        // Listeners and providers are attached before connect(), so packets that arrive right
        // after the connection opens are dispatched and their extensions parsed.
        registerListeners();

        registerProviders();

        connect();
        // connect() swallows its own exceptions, so success is checked here. A failure becomes an
        // XMPPErrorException with condition request_timeout, which start catches.
        if (!isConnected()) {
            PadXmppUtils.logPadEvent("[" + TAG2 + "] connect failed");
            XMPPError error = new XMPPError(XMPPError.Condition.request_timeout, "connect failed");
            throw new XMPPException.XMPPErrorException(error);
        }

        // Pinging is set up only once a connection is established.
        enablePing();
    }

    public void sendAvailable() {
        PadXmppUtils.logPadEvent("[" + TAG2 + "] xmpp login ok and send available");
        // Same priority 10 available presence that register2 sends after login.
        Presence presence = new Presence(Presence.Type.available);
        presence.setPriority(10);
        sendPacket(presence);
    }

    private void registerListeners() {
        PadXmppUtils.logPadEvent("[" + TAG2 + "] add rev and send packet listener");
        connection.addConnectionListener(this);

        // packet filter to use with listeners
        AndFilter packetFilter = new AndFilter(new PacketTypeFilter(Packet.class));

        connection.createPacketCollector(packetFilter).cancel();
        // remove old packet listener
        if (packetListener != null) {
            connection.removePacketListener(packetListener);
        }
        // add new packet listener rev packet----
        packetListener = new IncomingPacketListener(connection);
        connection.addPacketListener(packetListener, packetFilter);

        // Same replace-before-add step for the listener that sees outgoing packets.
        if (connectionListener != null) {
            connection.removePacketSendingListener(connectionListener);
        }

        // send packet---
        connectionListener = new OutgoingPacketLogger();
        connection.addPacketSendingListener(connectionListener, packetFilter);
    }

    private void enablePing() {
        PadXmppUtils.logPadEvent("[" + TAG2 + "] add ping listener and register ping failed listener");
        // Lets HcReconnectManager hook its listener onto this connection before the ping managers
        // start.
        HcReconnectManager.getInstance(connection).registerListener();

        // The default interval is set to 0 before getInstanceFor, so the Smack PingManager made
        // for this connection schedules no server pings of its own. Periodic pinging is left to
        // ServerPingManager.restartPing.
        org.jivesoftware.smackx.ping.PingManager.setDefaultPingInterval(0);
        org.jivesoftware.smackx.ping.PingManager.getInstanceFor(connection);


        ServerPingManager.getInstance(connection).restartPing();

    }

    /**
     * Providers are loaded and instantiated by class name.
     */
    private void registerProviders() {
        PadXmppUtils.logPadEvent("[" + TAG2 + "] add extension provider");
        try {
            // smspush/smschange
            Class<?> smsPushProviderClazz = Class.forName("com.velrodex.xmpp.extension.sms.HcSmsPush$Provider");
            Class<?> smsChangeProviderClazz = Class.forName("com.velrodex.xmpp.extension.sms.HcSmsChange$Provider");


            // Both providers share the namespace velrodex:iq:push, so the element name, s for push
            // or c for change, picks the parser. ProviderManager is static, so repeated starts
            // register the same keys again.
            ProviderManager.addExtensionProvider("s", "velrodex:iq:push", smsPushProviderClazz.newInstance());
            ProviderManager.addExtensionProvider("c", "velrodex:iq:push", smsChangeProviderClazz.newInstance());


            PadXmppUtils.logPadEvent("[" + TAG2 + "] add smsPushProvider,element name:s,namespace:velrodex:iq:push");
            PadXmppUtils.logPadEvent("[" + TAG2 + "] add smsChangeProvider,element name:c,namespace:velrodex:iq:push");


        } catch (ClassNotFoundException e) {
            e.printStackTrace();

        } catch (InstantiationException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
    }

    private void connect() {
        try {
            PadXmppUtils.logPadEvent("[" + TAG2 + "] connection start connect");
            connection.connect();
            // Status 3 is stored only when connect() returned without throwing.
            ConnectionState.getInstance().setStatus(3);
        } catch (Exception e) {
            e.printStackTrace();
            // connection has problems.
            if (e instanceof SmackException.ConnectionException) {
                HcReconnectManager.getInstance(connection).resetConnect();
            }
        }
    }

    private boolean login() {
        //当连接上服务器开始登录并且发送在线
        PadXmppUtils.logPadEvent("[" + TAG2 + "] xmpp connected will do login");
        boolean loginSuccess = false;
        try {
            // The resource comes from preferences, and the password is passed to login exactly as
            // getEncryptPassword returns it.
            String resource = AppPreferences.getXmppResource();
            connection.login(AppPreferences.getUsername(mContext), AppPreferences.getEncryptPassword(mContext), resource);
            // Status 5 and the true result are set only when login() returned without throwing.
            ConnectionState.getInstance().setStatus(5);
            loginSuccess = true;
        } catch (Exception e) {
            // login failure is checked below
        }
        // This only logs. The result depends on whether login() threw, not on isAuthenticated().
        if (!connection.isAuthenticated()) {
            PadXmppUtils.logPadEvent("[" + TAG2 + "] xmpp connected but login failed");
        }
        return loginSuccess;
    }

    protected synchronized void register2() throws InterruptedException,
            XMPPException.XMPPErrorException {
        PadXmppUtils.logPadEvent("[" + TAG2 + "] register()");

        startConnection();
        // A reused connection that is still authenticated skips login, the presence and the
        // broadcast.
        if (connection.isAuthenticated()) {
            // already logged in
            return;
        }
        // sleep(0) gives an interrupted thread a point to stop with InterruptedException, which
        // goes up to start.
        Thread.sleep(0);

        boolean loginSuccess = login();
        Thread.sleep(0);

        // On success an available presence with priority 10 is sent and login is broadcast. On
        // failure login_failed is broadcast and the connection stays open without being
        // authenticated.
        if (loginSuccess) {
            PadXmppUtils.logPadEvent("[" + TAG2 + "] login ok send xmpp available");
            Presence presence = new Presence(Presence.Type.available);
            presence.setPriority(10);
            sendPacket(presence);
            PadXmppUtils.broadcastLinkStatus("login", null);
        } else {
            PadXmppUtils.broadcastLinkStatus("login_failed", null);
        }
    }

    public boolean isOnline() {
        // True only when the connection exists, is connected, is authenticated, and the device
        // reports a network.
        if (connection != null && connection.isConnected() && connection.isAuthenticated() && AppHelper.isNetworkAvailable(mContext)) {
            return true;
        } else {
            return false;
        }
    }

    private boolean isConnected() {
        if (connection != null && connection.isConnected()) {
            return true;
        } else {
            return false;
        }
    }

    public boolean sendRequestEvent(final String cid, final String to, final String mode, final String id, final String msg) {
        // The push is addressed to the linked client token, and the stored hash goes with it.
        String token = ConnectionState.getInstance().getToken();
        String hash = ConnectionState.getInstance().getHash();
        // Without a linked client, the call returns false before anything is sent, so the error
        // status below is not reported.
        if (token == null) return false;

        final Message message = new Message(token, Message.Type.headline);

        HcSmsPush smsPush = new HcSmsPush();
        smsPush.setHash(hash);

        PushMessage pushMessage = new PushMessage();
        pushMessage.setCid(cid);
        pushMessage.setTo(to);
        pushMessage.setMode(mode);
        // The message text travels in the cc field of the push item, and id identifies the SMS for
        // the status change on failure.
        pushMessage.setCc(msg);
        pushMessage.setId(id);
        smsPush.setItem(pushMessage);

        message.addExtension(smsPush);
        boolean success = true;

        PacketCollector collector = null;
        try {
            // The collector is created before sending so an early reply is not missed. It accepts
            // only a Message carrying this message's packet ID, which makes the cast at nextResult
            // hold.
            collector = connection.createPacketCollector(new PacketFilter() {
                @Override
                public boolean accept(Packet packet) {
                    if (message.getPacketID().equals(packet.getPacketID())
                            && packet instanceof Message) {
                        return true;
                    }
                    return false;
                }
            });
            connection.sendPacket(message);
            PadXmppUtils.logPadEvent("[" + TAG2 + "] sendRequestEvent:1");
            // Blocks up to the reply timeout, 20000 ms once createConfiguration has run. A null
            // result means nothing came back in time.
            Message result = (Message) collector.nextResult(SmackConfiguration.getDefaultPacketReplyTimeout());
            collector.cancel();

            if (result == null) {
                PadXmppUtils.logPadEvent("[" + TAG2 + "] sendRequestEvent:2" + "s");
                success = false;
                PadXmppUtils.logPadEvent("[" + TAG2 + "] sendRequestEvent response null msg:" + msg + ",id:" + id);
            } else if (result.getType() == Message.Type.error) {
                PadXmppUtils.logPadEvent("[" + TAG2 + "] sendRequestEvent:2" + result.toString());
                success = false;
                PadXmppUtils.logPadEvent("[" + TAG2 + "] sendRequestEvent response type error msg:" + msg + ",id:" + id);
            } else {
                PadXmppUtils.logPadEvent("[" + TAG2 + "] sendRequestEvent: sucess");
                PadXmppUtils.logPadEvent("[" + TAG2 + "] sendRequestEvent response success msg:" + msg + ",id:" + id);
            }
        } catch (Exception e) {
            if (collector != null) {
                collector.cancel();
            }
            PadXmppUtils.logPadEvent("[" + TAG2 + "] sendRequestEvent:" + e.getLocalizedMessage());
            e.printStackTrace();
            success = false;
        }
        // Every failure path (timeout, an error-type reply, or an exception) marks the SMS as
        // failed. For example, with no reply in 20 s, result is null, success is false, and an
        // HcSmsChange with this id and mode error goes to MessageStatusHandler.
        if (!success) {
            HcSmsChange change = new HcSmsChange();
            change.setId(id);
            change.setMode(HcSmsChange.SmsChangeState.error);
            MessageStatusHandler.handleStatusChange(change);
        }
        return success;
    }

    public boolean sendLink(final String to, String hash) {
        try {
            PadXmppUtils.logPadEvent("[" + TAG2 + "] send link to " + to);
            // With no connection object, a full connect and login runs first. Its errors are
            // caught below and only printed.
            if (connection == null) {
                disconnect();
                register2();
            }


            String oldToken = ConnectionState.getInstance().getToken();
            PadXmppUtils.logPadEvent("[" + TAG2 + "] last connect is " + oldToken);

            // When linking to a different client than the stored token, that old client is sent an
            // unlink first. Relinking the same token sends only the link.
            if (StringUtils.isNotEmpty(oldToken) && !to.equals(oldToken)) {
                HcPresence unlinkPresence = new HcPresence(Presence.Type.available);
                unlinkPresence.setTo(oldToken);
                unlinkPresence.setHctype("unlink");
                connection.sendPacket(unlinkPresence);
            }
            HcPresence presence = new HcPresence(Presence.Type.available);
            presence.setTo(to);
            // The link presence carries the hash together with the hctype link.
            presence.setHashAndHctype(hash, "link");
            connection.sendPacket(presence);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    public boolean sendUnlink() {
        String oldToken = ConnectionState.getInstance().getToken();
        // A null token means no client is linked. An empty token still gets the presence.
        if (oldToken == null) {
            PadXmppUtils.logPadEvent("[" + TAG2 + "] no need send unlink cause no link client");
            return false;
        }
        HcPresence presence = new HcPresence(Presence.Type.available);
        presence.setTo(oldToken);
        presence.setHctype("unlink");
        try {
            connection.sendPacket(presence);
            // Link state is cleared only after the unlink was sent. If sending throws, the token
            // stays stored.
            ConnectionState.getInstance().clear();
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    public boolean sendRing() {
        // A ring presence goes only to the linked client token.
        String token = ConnectionState.getInstance().getToken();
        if (token == null)
            return false;

        HcPresence presence = new HcPresence(Presence.Type.available);
        presence.setTo(token);
        presence.setHctype("ring");
        try {
            connection.sendPacket(presence);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    public boolean sendOffline(String deviceId) {
        // A null or empty deviceId sends nothing and returns false.
        if (StringUtils.isNotEmpty(deviceId)) {
            AwPresence presence = new AwPresence(Presence.Type.available);
            presence.setTo(deviceId);
            presence.markOffline();
            try {
                connection.sendPacket(presence);
                return true;
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
        }
        PadXmppUtils.logPadEvent("[" + TAG2 + "] not need to send offline cause jid is empty");
        return false;

    }

    public boolean unlinkClient(String jid) {
        // send unlink
        String token = ConnectionState.getInstance().getToken();
        // A successful unlink returns true at once and skips onKicked below. onKicked runs only
        // when no token is stored or the send failed.
        if (token != null) {
            HcPresence presence = new HcPresence(Presence.Type.available);
            presence.setTo(token);
            presence.setHctype("unlink");
            try {
                connection.sendPacket(presence);
                return true;
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            PadXmppUtils.logPadEvent("[" + TAG2 + "] no need send unlink cause no link client");
        }
        // jid is used only here, and ConnectionState is not cleared by this method.
        ConnectionState.getInstance().onKicked(connection, jid);
        return false;
    }


    /**
     * Blocks the caller at least 3 seconds. If a reply came, it keeps blocking in 2-second steps
     * until the sync state reaches the initial or no-sync value, at most RelinkManager.syncWaitTime. It returns true only when sync
     * ends at the initial value.
     */
    public boolean sendP2pPing(String toJid) {
        // An empty or null jid is reported with a rurf notice that has no packet ID.
        if (!StringUtils.isNotEmpty(toJid)) {
            PadXmppUtils.logPadEvent("[" + TAG2 + "] there is no resource to send p2p ping.");
            PadXmppUtils.broadcastNotice("rurf", null);
            return false;
        }
        // Replies are recorded by P2pPingManager from the receive side, so success is judged by
        // the last reply time moving past the value read before sending.
        long oldReplyTime = P2pPingManager.getInstance(connection).getLastReplyTime();
        PadXmppUtils.logPadEvent("[" + TAG2 + "] send p2p ping to phone");
        Presence pingReq = PadXmppUtils.createP2pPingPresence(toJid);
        try {
            connection.sendPacket(pingReq);

            PadXmppUtils.logPadEvent("[" + TAG2 + "] sleep 3ms to wait rev the rep ping");
            //这里等待rev线程处理p2p ping rep
            Thread.sleep(3 * 1000);
            //如果rev 到rep ping则发送rur
            if (P2pPingManager.getInstance(connection).getLastReplyTime() > oldReplyTime) {
                PadXmppUtils.logPadEvent("[" + TAG2 + "] rev the rep ping then send rur");
                AwPresence presence = new AwPresence(Presence.Type.available);
                presence.setTo(toJid);
                presence.markRead();
                // The sync value is reset to defaultSyncState before the read presence goes out.
                // The loop below then waits for it to change to the initial or no-sync value.
                AppPreferences.setAwSync(HcSmsPadApp.getContext(), AppPreferences.defaultSyncState);
                connection.sendPacket(presence);
                // The packet ID of the read presence is passed to DevicesDialogFragment as its
                // pending upload tag.
                DevicesDialogFragment.setPendingUploadTag(presence.getPacketID());
                int sync = AppPreferences.getAwSync(HcSmsPadApp.getContext());
                boolean syncFinished = false;
                long giveUp = System.currentTimeMillis() + RelinkManager.syncWaitTime;
                // Polls every 2 s until the deadline. For example, if sync becomes
                // initialSyncValue on the third poll, about 4 s after the 3 s wait, the method
                // returns true. If it becomes noSyncValue, it returns false.
                while (!syncFinished) {
                    sync = AppPreferences.getAwSync(HcSmsPadApp.getContext());
                    PadXmppUtils.logPadEvent("[" + TAG2 + "] aw sync=" + sync);
                    if (sync == AppPreferences.initialSyncValue || sync == AppPreferences.noSyncValue) {
                        syncFinished = true;
                    } else if (System.currentTimeMillis() > giveUp) {
                        PadXmppUtils.logPadEvent("[" + TAG2 + "] no rurs from the phone, aw sync wait ends");
                        syncFinished = true;
                    } else {
                        try {
                            Thread.sleep(2000);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                            // An interrupt during a poll ends the loop, and the result comes from
                            // the value read just before the sleep.
                            syncFinished = true;
                        }
                    }
                }
                PadXmppUtils.logPadEvent("[" + TAG2 + "] aw sync finished");
                return sync == AppPreferences.initialSyncValue;
            } else {
                PadXmppUtils.logPadEvent("[" + TAG2 + "] not rev the rep ping then will do next p2p ping at 30s");
                // A missing reply is reported with a rurf notice carrying the ping's packet ID.
                PadXmppUtils.broadcastNotice("rurf", pingReq.getPacketID());
                return false;
            }
        } catch (SmackException.NotConnectedException e) {
            PadXmppUtils.logPadEvent("[" + TAG2 + "] NotConnectedException will do next relink task");
            e.printStackTrace();
        } catch (InterruptedException e) {
            PadXmppUtils.logPadEvent("[" + TAG2 + "] InterruptedException will do next relink task");
            e.printStackTrace();
        }
        return false;
    }


    /**
     * Sends an uhm request presence to the given jid.
     *
     * @param jid  phone jid
     * @param type sync type
     * @return success or not
     */
    public boolean sendUhmRequest(String jid, int type, long lastSyncTime, int ids) {
        String token = ConnectionState.getInstance().getToken();
        // The token only shows that a client is linked. The request itself goes to jid.
        if (token == null) return false;

        AwPresence request = new AwPresence(Presence.Type.available);
        request.setTo(jid);
        request.updateCount(type, lastSyncTime, ids);

        try {
            Logger2.logMessage("", "request uhm pid=" + request.getPacketID());
            connection.sendPacket(request);
            // After the send, the request is reported with lastSyncTime and type as strings and
            // its packet ID.
            SmsEventReporter.reportPresence(AwPresence.PresenceAction.uhm, "" + lastSyncTime, "" + type, null, request.getPacketID());
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    public String sendReadyChange(String to, String msg) {
        String token = ConnectionState.getInstance().getToken();
        // Returns null when no client is linked or the send throws. Otherwise it returns the
        // packet ID of the sent ready message.
        if (token == null) return null;

        // Change messages are headline messages addressed to the linked client token.
        Message message = new Message(token, Message.Type.headline);
        HcSmsChange smsChange = new HcSmsChange(HcSmsChange.SmsChangeState.ready);
        smsChange.setId(msg);
        message.addExtension(smsChange);

        try {
            connection.sendPacket(message);
            return message.getPacketID();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public boolean sendDmChange(String to, String msg, String type, String id) {
        String token = ConnectionState.getInstance().getToken();
        if (token == null) return false;

        Message message = new Message(token, Message.Type.headline);
        HcSmsChange smsChange = new HcSmsChange(HcSmsChange.SmsChangeState.dm);
        // msg travels as the change id, and the id parameter as cid.
        smsChange.setId(msg);
        smsChange.setType(type);
        smsChange.setCid(id);

        message.addExtension(smsChange);

        try {
            connection.sendPacket(message);
            // Only a successful send is reported, keyed by the message packet ID.
            SmsEventReporter.reportChange(HcSmsChange.SmsChangeState.dm, null, null, msg, message.getPacketID());
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    public boolean sendDateChange(String to, String msg, String date) {
        String token = ConnectionState.getInstance().getToken();
        if (token == null) return false;

        Message message = new Message(token, Message.Type.headline);
        HcSmsChange smsChange = new HcSmsChange(HcSmsChange.SmsChangeState.dc);
        smsChange.setId(msg);
        smsChange.setDate(date);
        message.addExtension(smsChange);

        try {
            connection.sendPacket(message);
            // The date-change report carries the date and msg along with the packet ID.
            SmsEventReporter.reportChange(HcSmsChange.SmsChangeState.dc, date, msg, null, message.getPacketID());
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    public boolean sendRemoveChange(String to, String msg, String type, String id) {
        String token = ConnectionState.getInstance().getToken();
        // Same pattern as sendDmChange, with mode rm and no event report.
        if (token == null) return false;

        Message message = new Message(token, Message.Type.headline);
        HcSmsChange smsChange = new HcSmsChange(HcSmsChange.SmsChangeState.rm);
        smsChange.setId(msg);
        smsChange.setType(type);
        smsChange.setCid(id);
        message.addExtension(smsChange);

        try {
            connection.sendPacket(message);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    public boolean sendRecoverChange(String to, String msg, String date) {
        String token = ConnectionState.getInstance().getToken();
        // Same shape as sendDateChange, with mode rc and no event report.
        if (token == null) return false;

        Message message = new Message(token, Message.Type.headline);
        HcSmsChange smsChange = new HcSmsChange(HcSmsChange.SmsChangeState.rc);
        smsChange.setId(msg);
        smsChange.setDate(date);
        message.addExtension(smsChange);

        try {
            connection.sendPacket(message);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    public boolean sendUpdateChange(String to, String msg) {
        String token = ConnectionState.getInstance().getToken();
        // An up change carries only the id. No report is made.
        if (token == null) return false;

        Message message = new Message(token, Message.Type.headline);
        HcSmsChange smsChange = new HcSmsChange(HcSmsChange.SmsChangeState.up);
        smsChange.setId(msg);
        message.addExtension(smsChange);

        try {
            connection.sendPacket(message);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    private void sendPacket(Packet packet) {
        try {
            // A null connection makes this a silent no-op, and NotConnectedException is only
            // logged. Callers cannot tell whether anything was sent.
            if (connection != null) {
                connection.sendPacket(packet);
            }
        } catch (SmackException.NotConnectedException e) {
            PadXmppUtils.logPadEvent("[" + TAG2 + "] send packet error cause NotConnectedException!");
        }
    }

    /**
     * Waits for any packet with the same ID for the default reply timeout, and throws when none
     * arrives. A reply of type ERROR returns null. A reply that is not an IQ fails the cast.
     */
    public IQ sendPacketForReply(final Packet packet) throws XMPPException.XMPPErrorException {
        // Needs a non-null connection. The collector is created before sending so a fast reply is
        // queued.
        PacketCollector collector = connection.createPacketCollector(new PacketIDFilter(packet.getPacketID()));
        sendPacket(packet);

        IQ resultIQ = (IQ) collector.nextResult(SmackConfiguration.getDefaultPacketReplyTimeout());

        // Cancelled on both the timeout and the reply path, before the result is checked.
        collector.cancel(); // Stop queuing results

        if (resultIQ == null) {
            XMPPError error = new XMPPError(XMPPError.Condition.request_timeout, "No response from the server.");
            throw new XMPPException.XMPPErrorException(error);
        }

        if (resultIQ.getType() == IQ.Type.ERROR) {
            return null;
        }
        return resultIQ;
    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
        // Detaches the incoming listener and drops the connection reference without disconnecting.
        if (connection != null) {
            if (packetListener != null) {
                connection.removePacketListener(packetListener);
                packetListener = null;
            }
            connection = null;
        }
    }

    public void sendSmsBroadcast(String id, String to, String mode) {
        // Broadcasts the SMS id, recipient and mode through the application context under the
        // action com.velrodex.smsevent.
        Intent intent = new Intent("com.velrodex.smsevent");
        intent.putExtra("smsid", id);
        intent.putExtra("smsto", to);
        intent.putExtra("smsmode", mode);
        mContext.sendBroadcast(intent);
    }
}
