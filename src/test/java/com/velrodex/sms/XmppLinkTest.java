/*
 * Runs the pad's XMPP link end to end against a real prosody child process on loopback. setUp
 * starts the server or reuses it, and writes its host, port and user into the app's prefs. It then
 * registers the account with the app's encrypted password, clears ConnectionState and the cached
 * managers, and records every connectstatus broadcast. Each test drives XmppManager and checks the
 * result three ways: linkstatus extras in the recorded intents, presences caught by a second Smack
 * connection on the same account, and alarms in Robolectric's AlarmManager shadow. waitFor pumps
 * the main looper between polls because the broadcasts are delivered there.
 */
package com.velrodex.sms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.velrodex.hcsmspad.HcSmsPadApp;
import com.velrodex.xmpp.packet.HcPresence;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.PacketTypeFilter;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smackx.xdata.Form;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * The XMPP link against a real prosody that the test run starts on loopback
 * ({@link Prosody}). Each test begins behind XmppService's licence check: it calls XmppManager and the
 * managers as the service's worker would. A second Smack connection on the same account plays the
 * other side (another pad, or the phone).
 */
@RunWith(RobolectricTestRunner.class)
public class XmppLinkTest {

    /**
     * One account name is used for the app's prefs, for prosodyctl register and for every otherPad
     * login, so all connections share one bare JID and differ only by resource.
     */
    private static final String USER = "padtest";

    private Context ctx;
    /** Held like XmppService's worker holds it (its xmppManager field), across clear()s of the singleton. */
    private XmppManager xmpp;
    /**
     * Holds every connectstatus intent in arrival order; last() walks it from the end under its
     * lock, so the newest intent with a given linkstatus is the one returned.
     */
    private final List<Intent> statuses = Collections.synchronizedList(new ArrayList<Intent>());
    /**
     * Extra Smack connections opened by otherPad; tearDown is the only place they are
     * disconnected.
     */
    private final List<XMPPConnection> others = new ArrayList<XMPPConnection>();

    @Before
    public void setUp() throws Exception {
        ctx = RuntimeEnvironment.getApplication();
        // Returns the running server's port when its process is alive, so only the first test in
        // the JVM waits for startup; the domain argument is stored only on that first call.
        int port = Prosody.start(AppPreferences.getXmppDomain(ctx));
        AppPreferences.setServiceHostAndPort(ctx, "127.0.0.1", port);
        AppPreferences.setUsername(ctx, USER);
        // register overwrites the password of an existing account, so a test that changed it is
        // undone here before the next test.
        Prosody.register(USER, AppPreferences.getEncryptPassword(ctx));
        ConnectionState.getInstance().clear();
        // a fresh process: no manager left by an earlier test class (XmppManager keeps the context it was made with)
        PadXmppUtils.clearAllCaches();
        xmpp = XmppManager.getInstance();
        // Registered for the action the app broadcasts link status on; tests read the linkstatus
        // extra through linkStatus and last.
        ctx.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                statuses.add(intent);
            }
        }, new IntentFilter("com.awpad.connectstatus"));
    }

    @After
    public void tearDown() throws Exception {
        // A SIGSTOPed process still counts as alive, so without the thaw start would return at
        // once and leave the next test a silent server; after a stop() it relaunches on the same
        // port.
        Prosody.thaw();
        Prosody.start(AppPreferences.getXmppDomain(ctx));
        for (XMPPConnection other : others) {
            other.disconnect();
        }
        // Guarded because the manager may hold no connection.
        if (xmpp.getConnection() != null) {
            xmpp.getConnection().disconnect();
        }
        PadXmppUtils.clearAllCaches();
    }

    @Test
    public void connectsLogsInAndSendsPresenceWithPriority10() throws Exception {
        // The helper logs in before xmpp.start, so its collector is open when the app's first
        // presence reaches all resources of the account.
        XMPPConnection other = otherPad("1_AndroidPad_other");
        PacketCollector seen = other.createPacketCollector(new PacketTypeFilter(Presence.class));

        xmpp.start();

        XMPPConnection conn = xmpp.getConnection();
        assertTrue(conn.isAuthenticated());
        // The app's configured full JID, resource included, must match the one the server bound.
        assertEquals(AppPreferences.getXmppJid(), conn.getUser());
        assertTrue(waitFor(linkStatus("login")));
        assertEquals(ConnectionState.STATUS_LOGIN, ConnectionState.getInstance().getStatus());
        assertTrue(HcSmsPadApp.getInstance().isPendingFlagC());
        Presence presence = nextFrom(seen, AppPreferences.getXmppJid());
        assertEquals(Presence.Type.available, presence.getType());
        assertEquals(10, presence.getPriority());
    }

    @Test
    public void aWrongPasswordBroadcastsLoginFailed() throws Exception {
        // Changes the account's password under the app so its login is refused while the server
        // stays up.
        Prosody.register(USER, "not-" + AppPreferences.getEncryptPassword(ctx));

        xmpp.start();

        assertTrue(waitFor(linkStatus("login_failed")));
        // Checked once without waiting, since login_failed has already arrived and any login
        // status would have been recorded alongside it.
        assertFalse(linkStatus("login").call());
        assertFalse(xmpp.getConnection().isAuthenticated());
        assertFalse(HcSmsPadApp.getInstance().isPendingFlagC());
    }

    @Test
    public void stopUnlinksThePhoneGoesUnavailableAndClearsTheState() throws Exception {
        XMPPConnection phone = otherPad("0_android_phone");
        xmpp.start();
        // The collector opens after start, so it catches the presences sent from stopService
        // onward; nextFormFrom still skips any plain available presence.
        PacketCollector seen = phone.createPacketCollector(new PacketTypeFilter(Presence.class));
        // Records the phone's full JID as the linked peer; the assertions expect stopService(true)
        // to send it an unlink form, then an unavailable presence, in that order.
        ConnectionState.getInstance().setLoginInfo("0_android_phone", "h1", phone.getUser());

        xmpp.stopService(true);

        assertEquals("unlink", hctype(nextFormFrom(seen, AppPreferences.getXmppJid())));
        assertEquals(Presence.Type.unavailable, nextFrom(seen, AppPreferences.getXmppJid()).getType());
        assertFalse(xmpp.getConnection().isConnected());
        assertNull(ConnectionState.getInstance().getToken());
        assertEquals("", AppPreferences.getAnywhereLastConnect(ctx));
        assertFalse(HcSmsPadApp.getInstance().isPendingFlagC());
    }

    @Test
    public void keepaliveIsScheduledEvery310sAndThePingIsAnswered() throws Exception {
        xmpp.start();

        ServerPingManager ping = ServerPingManager.peekInstance();
        assertNotNull(ping);
        ShadowAlarmManager.ScheduledAlarm alarm = alarm("com.velrodex.xmpp.manager.pingAlarm");
        assertNotNull(alarm);
        // Example: an alarm set 310000 ms ahead, read 2000 ms later, leaves 308000, which passes;
        // the window tolerates up to 10 s of test time after scheduling.
        long in = alarm.getTriggerAtMs() - System.currentTimeMillis();
        assertTrue(in > 300000 && in <= 310000);
        // Taken before the ping, so lastReceivedTime at or after it proves the reply came from
        // this ping.
        final long before = System.currentTimeMillis();
        assertTrue(ping.pingServerOrFail());
        final ServerPingManager pinged = ping;
        assertTrue(waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return pinged.getLastReceivedTime() >= before;
            }
        }));
        // An answered ping must not trigger a reconnect status.
        assertFalse(linkStatus("connectting").call());
    }

    @Test
    public void anUnansweredPingGoesToTheReconnectManager() throws Exception {
        xmpp.start();
        // Shortens Smack's reply wait to 2000 ms; the frozen server keeps the socket open, so only
        // this timeout ends the ping.
        xmpp.getConnection().setPacketReplyTimeout(2000);

        Prosody.freeze();
        boolean answered = ServerPingManager.peekInstance().pingServerOrFail();
        // Resumed at once so the reconnect that follows can reach the server.
        Prosody.thaw();

        assertFalse(answered);
        assertTrue(waitFor(linkStatus("connectting")));
        assertTrue(ConnectionState.getInstance().isConnecting());
    }

    @Test
    public void afterNetworkLossTheLinkIsClosedAndTheAlarmStartLogsInAgain() throws Exception {
        xmpp.start();
        XMPPConnection conn = xmpp.getConnection();
        ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo up = cm.getActiveNetworkInfo();

        // The shadow now reports a disconnected Wi-Fi network, which onNetworkChanged reads as the
        // loss of the link.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
        xmpp.onNetworkChanged();
        assertFalse(conn.isConnected());
        assertNull(alarm("com.velrodex.xmpp.manager.pingAlarm"));
        assertFalse(HcSmsPadApp.getInstance().isPendingFlagC());

        // Restores the network info saved before the loss.
        shadowOf(cm).setActiveNetworkInfo(up);
        xmpp.onNetworkChanged();
        assertTrue(waitFor(linkStatus("connectting")));
        // the worker's case 21 (the 10-minute alarm, or a forced reconnect): the same connection object connects
        // again and Smack logs it back in (it was authenticated before), so register2 returns early
        xmpp.start();
        assertTrue(conn.isAuthenticated());
        assertTrue(HcSmsPadApp.getInstance().isPendingFlagC());
    }

    @Test
    public void afterTheServerDropsTheLinkItReconnectsAndLogsInAgain() throws Exception {
        xmpp.start();
        final XMPPConnection conn = xmpp.getConnection();

        // Waits for login first so the server drop hits an established session rather than a login
        // in progress.
        assertTrue(waitFor(linkStatus("login")));

        // Destroys the process; the port is fixed for the JVM, so the later start comes back on
        // the same address the reconnect manager retries.
        Prosody.stop();
        // Smack 4.0's shutdown may wait the 20 s reply timeout for its writer thread, at times twice
        assertTrue(waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return !conn.isConnected();
            }
        }, 45000));
        assertTrue(waitFor(linkStatus("connectting")));
        Prosody.start(AppPreferences.getXmppDomain(ctx));

        assertTrue(waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return conn.isAuthenticated();
            }
        }, 45000));
        assertTrue(waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return HcSmsPadApp.getInstance().isPendingFlagC();
            }
        }));
    }

    @Test
    public void loginSendsOfflineToThePreviousPad() throws Exception {
        XMPPConnection previous = otherPad("1_AndroidPad_previous");
        PacketCollector seen = previous.createPacketCollector(new PacketTypeFilter(Presence.class));
        xmpp.start();

        // what LoginFragment does on `login` once its own licence check passes
        assertTrue(xmpp.sendOffline(previous.getUser()));

        assertEquals("offline", hctype(nextFormFrom(seen, AppPreferences.getXmppJid())));
    }

    @Test
    public void aKickFromAnotherPadShutsTheEngineDown() throws Exception {
        // Creating the service lets resetAlarms schedule the XmppService alarm, which is asserted
        // present here so its absence at the end shows the kick cancelled it.
        Robolectric.buildService(XmppService.class).create();
        XmppService.resetAlarms(0);
        assertNotNull(alarm(XmppService.class.getName()));
        xmpp.start();
        final XMPPConnection conn = xmpp.getConnection();
        XMPPConnection newPad = otherPad("1_AndroidPad_new");

        // An available presence addressed to the app's full JID, sent from another resource on the
        // same account.
        HcPresence kick = new HcPresence(Presence.Type.available);
        kick.setTo(AppPreferences.getXmppJid());
        kick.setHctype("p2p_ping");
        kick.setFields(null, "kick", newPad.getUser()); // replaces the first form
        newPad.sendPacket(kick);

        assertTrue(waitFor(linkStatus("kick")));
        // The kick status carries the kicking pad's full JID in linkres.
        assertEquals(newPad.getUser(), last("kick").getStringExtra("linkres"));
        assertTrue(waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // Polled as one condition so the test passes only once the connection is closed
                // and both singletons are gone.
                return !conn.isConnected() && !XmppManager.hasInstance() && !ServerPingManager.hasInstance();
            }
        }));
        assertNull(ConnectionState.getInstance().getToken());
        assertFalse(HcSmsPadApp.getInstance().isPendingFlagC());
        assertNull(alarm(XmppService.class.getName()));
    }

    // ---- helpers

    /** Another client on the app's account (same domain, host and port as the app's prefs). */
    private XMPPConnection otherPad(String resource) throws Exception {
        // Built from the same prefs setUp wrote, so the helper reaches the same server and domain
        // as the app.
        ConnectionConfiguration config = new ConnectionConfiguration(AppPreferences.getServiceHost(ctx),
                AppPreferences.getServicePort(ctx), AppPreferences.getXmppDomain(ctx));
        // With reconnection off and no roster loading, the helper stays down after tearDown's
        // disconnect and only sends and receives the presences the tests use.
        config.setReconnectionAllowed(false);
        config.setRosterLoadedAtLogin(false);
        XMPPConnection other = new XMPPTCPConnection(config);
        others.add(other);
        other.connect();
        // Distinct resources such as 1_AndroidPad_other or 0_android_phone give each helper its
        // own full JID on the shared account.
        other.login(USER, AppPreferences.getEncryptPassword(ctx), resource);
        return other;
    }

    private static Presence nextFrom(PacketCollector collector, String from) {
        // One 10 s deadline for the whole search; packets from other JIDs are dropped without
        // extending it.
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            Packet p = collector.nextResult(end - System.currentTimeMillis());
            if (p != null && from.equals(p.getFrom())) {
                return (Presence) p;
            }
        }
        throw new AssertionError("no presence from " + from);
    }

    /** The next presence from that JID that carries a data form (skips plain available presences). */
    private static Presence nextFormFrom(PacketCollector collector, String from) {
        Presence p;
        // Each nextFrom call has its own 10 s budget, so skipping several plain presences can take
        // longer in total.
        do {
            p = nextFrom(collector, from);
        } while (Form.getFormFrom(p) == null);
        return p;
    }

    private static String hctype(Presence presence) {
        // A form without an hctype field or value fails the test with an exception rather than an
        // assertion message.
        return (String) Form.getFormFrom(presence).getField("hctype").getValues().get(0);
    }

    /** The scheduled alarm whose intent has that action or that component class. */
    private ShadowAlarmManager.ScheduledAlarm alarm(String action) {
        AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
        for (ShadowAlarmManager.ScheduledAlarm a : shadowOf(am).getScheduledAlarms()) {
            // Alarms without a PendingIntent are skipped.
            Intent intent = a.operation == null ? null : shadowOf(a.operation).getSavedIntent();
            // Matches either the action, as for the ping alarm, or the component class name, as
            // for the XmppService alarm, so one helper serves both.
            if (intent != null && (action.equals(intent.getAction())
                    || intent.getComponent() != null && action.equals(intent.getComponent().getClassName()))) {
                return a;
            }
        }
        return null;
    }

    private Callable<Boolean> linkStatus(final String status) {
        return new Callable<Boolean>() {
            public Boolean call() {
                return last(status) != null;
            }
        };
    }

    private Intent last(String status) {
        synchronized (statuses) {
            // Newest first, so a status broadcast several times yields its latest intent.
            for (int i = statuses.size() - 1; i >= 0; i--) {
                if (status.equals(statuses.get(i).getStringExtra("linkstatus"))) {
                    return statuses.get(i);
                }
            }
        }
        return null;
    }

    static boolean waitFor(Callable<Boolean> condition) throws Exception {
        // Default wait of 10 s.
        return waitFor(condition, 10000);
    }

    /** Runs the main looper (broadcasts are delivered there) until the condition holds. */
    static boolean waitFor(Callable<Boolean> condition, long timeoutMs) throws Exception {
        long end = System.currentTimeMillis() + timeoutMs;
        while (true) {
            // Idles before every check, so even a zero timeout checks once after delivering
            // pending broadcasts; with 10000 ms and 50 ms sleeps this is roughly 200 polls.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return true;
            }
            if (System.currentTimeMillis() > end) {
                return false;
            }
            Thread.sleep(50);
        }
    }

    /**
     * The XMPP server of the test run: prosody (Debian package) with stubs/prosody/prosody.cfg.lua, on a free
     * loopback port, data under the build dir's tmp; started once per JVM, stopped by a shutdown hook. stop()/start()
     * and freeze()/thaw() let a test drop the server or make it silent.
     */
    static final class Prosody {
        /**
         * Resolved against the working directory of the test run.
         */
        private static final File CONFIG = new File("stubs/prosody/prosody.cfg.lua").getAbsoluteFile();
        private static File dir;
        private static int port;
        /**
         * Set from the first start call only and reused by every later launch and by register.
         */
        private static String domain;
        private static Process process;
        /**
         * Tracks a pending SIGSTOP so thaw sends SIGCONT only to a stopped process, and stop
         * resumes it before destroy, since a stopped process does not act on the termination
         * signal until continued.
         */
        private static boolean frozen;

        static synchronized int start(String xmppDomain) throws Exception {
            // A frozen process is alive too, so start does not relaunch it.
            if (process != null && process.isAlive()) {
                return port;
            }
            if (dir == null) {
                // Data directory and logs are kept across restarts within the JVM.
                dir = new File(System.getProperty("java.io.tmpdir"), "prosody");
                dir.mkdirs();
                domain = xmppDomain;
                // Binds port 0 on loopback to get a free port, then closes the socket so prosody
                // can take it; a restart reuses this port.
                try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
                    port = s.getLocalPort();
                }
                // Registered once with the first launch, so the server does not outlive the JVM.
                Runtime.getRuntime().addShutdownHook(new Thread() {
                    public void run() {
                        try {
                            Prosody.stop();
                        } catch (Exception ignored) {
                        }
                    }
                });
            }
            // -F keeps prosody in the foreground, so this Process is the server itself and destroy
            // and pid act on it.
            process = command("prosody", "--config", CONFIG.getPath(), "-F")
                    .redirectOutput(new File(dir, "stdout.log")).redirectErrorStream(true).start();
            // Polls for up to 15 s until the port accepts a connection, giving up early if the
            // process has exited.
            long end = System.currentTimeMillis() + 15000;
            while (true) {
                try (Socket s = new Socket("127.0.0.1", port)) {
                    return port;
                } catch (Exception e) {
                    if (!process.isAlive() || System.currentTimeMillis() > end) {
                        throw new IllegalStateException("prosody did not start, see " + dir, e);
                    }
                    Thread.sleep(100);
                }
            }
        }

        static synchronized void stop() throws Exception {
            if (process != null) {
                thaw();
                process.destroy();
                // Waits for the exit so a following start finds the port free.
                process.waitFor();
                process = null;
            }
        }

        /** SIGSTOP: connections stay open but nothing is answered. */
        static synchronized void freeze() throws Exception {
            signal("-STOP");
            frozen = true;
        }

        static synchronized void thaw() throws Exception {
            if (frozen) {
                signal("-CONT");
                frozen = false;
            }
        }

        /** Creates the account, or sets its password when it exists. */
        static void register(String user, String password) throws Exception {
            // Needs dir and domain set, so it works only after the first start.
            Process p = command("prosodyctl", "--config", CONFIG.getPath(), "register", user, domain, password)
                    .redirectOutput(new File(dir, "prosodyctl.log")).redirectErrorStream(true).start();
            // A nonzero exit from prosodyctl fails setUp or the calling test.
            if (p.waitFor() != 0) {
                throw new IllegalStateException("prosodyctl register failed, see " + dir);
            }
        }

        private static void signal(String sig) throws Exception {
            // Sends the signal with the external kill command and waits for it, so the server is
            // stopped or resumed before the caller goes on.
            new ProcessBuilder("kill", sig, String.valueOf(process.pid())).start().waitFor();
        }

        private static ProcessBuilder command(String... args) {
            ProcessBuilder pb = new ProcessBuilder(args);
            // The same directory, port and domain are passed to each prosody and prosodyctl launch
            // through the environment.
            pb.environment().put("HC_PROSODY_DIR", dir.getPath());
            pb.environment().put("HC_PROSODY_PORT", String.valueOf(port));
            pb.environment().put("HC_XMPP_DOMAIN", domain);
            return pb;
        }
    }
}
