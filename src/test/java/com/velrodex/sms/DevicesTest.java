/*
 * Tests listing, linking, heartbeat, relink and unlink between the pad app and a scripted
 * PhoneStub on a real XMPP server started by XmppLinkTest.Prosody. setUp registers and logs in the
 * account on TestBackend and uploads the pad's info. It replaces the account's phones with one
 * record holding a contact and a message, then starts the server, registers the user, starts the
 * phone and starts XmppManager. Link status broadcasts ("com.awpad.connectstatus") are collected
 * in statuses and read newest first by last and linkStatus. nextService and alarm pick up the
 * service intents and alarms the app issued, so tests can run those steps by hand. Smack and the
 * phone work on other threads, so checks poll with waitFor, and tearDown clears the process-wide
 * state.
 */
package com.velrodex.sms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.velrodex.app.hcsmspad.R;
import com.velrodex.nextsms.views.hcautz;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Callable;

import stubs.HttpBackend;
import stubs.PhoneStub;

/**
 * Devices and pairing: the account's phones from the backend stand-in (p1/devr), the phone
 * stand-in (stubs.PhoneStub) on the prosody of the test run (XmppLinkTest.Prosody), the first sync from
 * p1/contact2 and p1/awsync. Each test begins behind the licence gate: the devices list is shown in Home as
 * after a log-in, and what XmppService's worker would run (its checkPadAuthorized refuses) is called on
 * XmppManager directly, with the intent the app built.
 */
@RunWith(RobolectricTestRunner.class)
public class DevicesTest {

    /**
     * One account, password and phone hash are shared by the backend record, the server
     * registration, the phone and the link request; sendLink is given HASH, the hash the phone was
     * started with.
     */
    private static final String USER = "devuser1";
    private static final String PASS = "devpass1";
    private static final String HASH = "phonehash1";

    private Context ctx;
    private HttpBackend backend;
    private HttpBackend.Phone phoneRecord;
    private PhoneStub phone;
    private XmppManager xmpp;
    /**
     * Synchronized because status broadcasts can be added while a test thread scans the list;
     * last() iterates under the same lock.
     */
    private final List<Intent> statuses = Collections.synchronizedList(new ArrayList<Intent>());

    @Before
    public void setUp() throws Exception {
        ctx = RuntimeEnvironment.getApplication();
        backend = TestBackend.pointAppAt(ctx);
        // the account and the log-in as LoginFragment leaves them (its own licence check refuses after that)
        if (backend.getAccount(USER) == null) {
            WebSmsClient.registerAccount(ctx, USER, PASS, "dev@example.com");
        }
        AppPreferences.setUsername(ctx, USER);
        hcautz.getInstance().getUserLoginInfo(USER, PASS, AppHelper.getDeviceId(ctx), AppHelper.getSubscriberId2(ctx));
        RemoteMmsHelper.uploadPadDeviceInfo(ctx);
        // Clearing the phones leaves exactly one record per test, "Phone A" with a fresh random
        // UUID, so list counts and indexes are predictable.
        backend.getAccount(USER).phones.clear();
        phoneRecord = backend.addPhone(USER, UUID.randomUUID().toString(), "Phone A", HASH);
        phoneRecord.contacts.add(new String[] {"Alice", "5550101"});
        phoneRecord.messages.add(new Object[] {"5550101", "see you at noon", 1700000000000L, 1});

        int port = XmppLinkTest.Prosody.start(AppPreferences.getXmppDomain(ctx));
        AppPreferences.setServiceHostAndPort(ctx, "127.0.0.1", port);
        // The user is registered on the server with the pad's encrypted password, the same
        // credentials the phone logs in with below.
        XmppLinkTest.Prosody.register(USER, AppPreferences.getEncryptPassword(ctx));
        ConnectionState.getInstance().clear();
        PadXmppUtils.clearAllCaches();
        // The receiver collects every link status broadcast for the rest of the test; linkStatus
        // and last read from this list.
        ctx.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                statuses.add(intent);
            }
        }, new IntentFilter("com.awpad.connectstatus"));
        // The phone logs in with the record's uuid and HASH, so its jid is the one the pad finds
        // through the backend's device list.
        phone = new PhoneStub("127.0.0.1", port, AppPreferences.getXmppDomain(ctx), USER,
                AppPreferences.getEncryptPassword(ctx), phoneRecord.uuid, HASH).start();
        xmpp = XmppManager.getInstance();
        // XmppManager starts after the phone is online, so the phone can be reached from the
        // start.
        xmpp.start();
    }

    @After
    public void tearDown() throws Exception {
        phone.stop();
        // The connection can be null if start never connected; disconnect is called only when one
        // exists.
        if (xmpp.getConnection() != null) {
            xmpp.getConnection().disconnect();
        }
        PadXmppUtils.clearAllCaches();
        // process-wide state a later test class must not inherit: the link and the phone's contacts loaded by a sync
        ConnectionState.getInstance().clear();
        // Drops the device list that tests load into ConnectionState so a later test class starts
        // without it.
        ConnectionState.getInstance().setClientInfos(null);
        ContactCache.clearAll();
    }

    @Test
    public void listsMyPhonesAndRefreshesOnPull() throws Exception {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, new Intent(ctx, HomeActivity.class))
                .setup().get();
        DevicesDialogFragment devices = new DevicesDialogFragment();
        home.switchFragment(devices);
        // The devices list is filled asynchronously from the backend; waitFor polls until one
        // visible row is shown.
        assertTrue(waitFor(count(home, 1)));
        ListView list = (ListView) home.findViewById(R.id.list);
        assertEquals("Phone A", ((TextView) list.getAdapter().getView(0, null, list)
                .findViewById(R.id.item_txt_devices)).getText().toString());
        // The same list also fills ConnectionState's client infos, whose first entry carries the
        // phone record's resource.
        assertEquals(phoneRecord.res(), ConnectionState.getInstance().getClientInfos().get(0).getRes());

        // A second phone is added, marked offline on the backend; the refresh reloads the list and
        // shows it as the second entry.
        backend.addPhone(USER, UUID.randomUUID().toString(), "Phone B", "h2").online = false;
        devices.onRefresh();
        assertTrue(waitFor(count(home, 2)));
        assertFalse(ConnectionState.getInstance().getClientInfos().get(1).isOnline());
    }

    @Test
    public void connectingToAPhoneSyncsItsDataLinksAndOpensMain() throws Exception {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, new Intent(ctx, HomeActivity.class))
                .setup().get();
        home.switchFragment(new DevicesDialogFragment());
        assertTrue(waitFor(count(home, 1)));
        ListView list = (ListView) home.findViewById(R.id.list);

        // A click on a row begins the connect. XmppService's worker does not carry it out here, so
        // the test takes the intents it started and runs each step on XmppManager.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        // control check (p1/devr rt=5), then the worker's case 41: p2p ping, rur, the phone's rurs, the first sync
        final Intent sync = nextService(41);
        // A one-element array lets the worker thread hand its result back to the test thread.
        final boolean[] synced = new boolean[1];
        // sendP2pPing blocks through the whole exchange, and the link request intent is started
        // while it is still running. It therefore runs on its own thread while this one waits for
        // that intent.
        Thread worker = new Thread() {
            public void run() {
                synced[0] = xmpp.sendP2pPing(sync.getStringExtra("com.velrodex.jid"));
            }
        };
        worker.start();
        // the rurs notice makes the list send the link request: the worker's case 34
        Intent link = nextService(34);
        // join makes sure the ping and sync finished before their result is checked.
        worker.join();
        assertTrue(synced[0]);
        assertEquals(phone.getJid(), link.getStringExtra("com.velrodex.jid"));
        xmpp.sendLink(link.getStringExtra("com.velrodex.jid"), link.getStringExtra("smshash"));

        // "connected" is the link status broadcast the pad sends once the phone accepts the link.
        assertTrue(waitFor(linkStatus("connected")));
        assertEquals(ConnectionState.STATUS_ONLINE, ConnectionState.getInstance().getStatus());
        assertEquals(phone.getJid(), ConnectionState.getInstance().getToken());
        // The phone stores the jid of the pad it is linked to.
        assertEquals(AppPreferences.getXmppJid(), phone.linkedPad);
        // peekNextStartedActivity reads without consuming; Home starts MainActivity and finishes
        // once the link and sync are done.
        assertTrue(waitFor(() -> {
            Intent main = shadowOf(home).peekNextStartedActivity();
            return main != null && MainActivity.class.getName().equals(main.getComponent().getClassName());
        }));
        assertTrue(home.isFinishing());
        // the phone's contact and conversation are in the local databases
        assertEquals("Alice", ContactCache.getContactByNumber("5550101").name);
        // try-with-resources closes the cursor even when an assertion inside fails.
        try (Cursor c = ctx.getContentResolver().query(ConversationDb.ConversationTable.CONTENT_URI, null, null, null,
                null)) {
            assertTrue(c.moveToFirst());
            assertEquals("5550101", c.getString(c.getColumnIndex("phonenumber")));
            assertEquals("see you at noon", c.getString(c.getColumnIndex("data")));
        }
    }

    @Test
    public void anOfflinePhoneOrAnotherControllingPadStopsTheConnect() throws Exception {
        backend.addPhone(USER, UUID.randomUUID().toString(), "Phone B", "h2").online = false;
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, new Intent(ctx, HomeActivity.class))
                .setup().get();
        home.switchFragment(new DevicesDialogFragment());
        assertTrue(waitFor(count(home, 2)));
        ListView list = (ListView) home.findViewById(R.id.list);

        list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
        // An offline phone is refused at once with the client_deny toast, and nothing is sent to
        // it.
        assertEquals(home.getString(R.string.client_deny), ShadowToast.getTextOfLatestToast());

        // another pad logged in since: the control check (p1/devr rt=5) says no, the pad is offered to log in again
        backend.getAccount(USER).controlUuid = "another-pad";
        Thread.sleep(700);
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        assertTrue(waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && texts(ShadowDialog.getLatestDialog().getWindow().getDecorView())
                        .contains(home.getString(R.string.connect_check_fail))));
        // Neither refused attempt reached the phone, so it received nothing.
        assertTrue(phone.received.isEmpty());
    }

    @Test
    public void aFailedUploadOrASilentPhoneEndsTheConnectWithoutLink() throws Exception {
        long wait = RelinkManager.syncWaitTime;
        // syncWaitTime is static and shared, so it is shortened to 3 s for this test and restored
        // in finally.
        RelinkManager.syncWaitTime = 3000;
        try {
            // the phone answers rur with rurf: no sync state is set, the wait ends after syncWaitTime
            phone.uploadOk = false;
            long start = System.currentTimeMillis();
            // With uploadOk false the phone answers rur with rurf, so the call returns false after
            // the shortened wait, well inside 15 s.
            assertFalse(xmpp.sendP2pPing(phone.getJid()));
            assertTrue(System.currentTimeMillis() - start < 15000);
            assertTrue(phone.received.contains("rur " + AppPreferences.getXmppJid()));
            // a phone that does not answer the p2p ping gets no rur
            phone.answering = false;
            phone.received.clear();
            assertFalse(xmpp.sendP2pPing(phone.getJid()));
            assertFalse(phone.received.contains("rur " + AppPreferences.getXmppJid()));
        } finally {
            RelinkManager.syncWaitTime = wait;
        }
        // Neither failure sent a link presence to the phone or left the pad online.
        assertFalse(phone.received.contains("link " + AppPreferences.getXmppJid()));
        assertFalse(ConnectionState.getInstance().isOnline());
    }

    @Test
    public void theHeartbeatPingsTheLinkedPhoneAndAnswersItsPing() throws Exception {
        link();
        ShadowAlarmManager.ScheduledAlarm alarm = alarm("com.velrodex.xmpp.manager.p2pPingAlarm");
        // The heartbeat alarm is due between 90 s and 100 s after the link.
        long in = alarm.getTriggerAtMs() - System.currentTimeMillis();
        assertTrue("in " + in, in > 90000 && in <= 100000);
        final long before = P2pPingManager.peekInstance().getLastReplyTime();
        // The 5 ms pause makes sure a reply recorded after the alarm has a strictly larger time
        // than before.
        Thread.sleep(5);

        // Sending the alarm's PendingIntent by hand runs the heartbeat without waiting for the
        // real trigger time.
        alarm.operation.send();
        assertTrue(waitFor(() -> P2pPingManager.peekInstance().getLastReplyTime() > before));
        assertTrue(phone.received.contains("p2p_ping " + AppPreferences.getXmppJid()));

        // The phone pings the pad, and the pad answers with rep_ping.
        phone.p2pPing(AppPreferences.getXmppJid());
        assertTrue(waitFor(() -> phone.received.contains("rep_ping " + AppPreferences.getXmppJid())));
    }

    @Test
    public void aSilentPhoneStartsTheRelinkWhichLinksAgainWhenItAnswers() throws Exception {
        link();
        phone.answering = false;
        ShadowAlarmManager.ScheduledAlarm ping = alarm("com.velrodex.xmpp.manager.p2pPingAlarm");
        // Backdating the last reply by 111 s makes this heartbeat treat the phone as silent, which
        // this test expects to start the relink.
        P2pPingManager.peekInstance().setLastReplyTime(System.currentTimeMillis() - 111000);

        ping.operation.send();
        // "connectting" is spelled as the app broadcasts it.
        assertTrue(waitFor(linkStatus("connectting")));
        assertTrue(ConnectionState.getInstance().isConnecting());
        ShadowAlarmManager.ScheduledAlarm relink = alarm("com.velrodex.xmpp.manager.relinkAlarm");
        long in = relink.getTriggerAtMs() - System.currentTimeMillis();
        // the first relink run comes at once (1 s), the next ones every 30 s
        assertTrue("in " + in, in > 0 && in <= 1000);

        phone.answering = true;
        relink.operation.send();
        // the relink run goes on: rur, the phone's rurs, the sync, and the link presence again, which the phone,
        // still linked to this pad, answers with link (not deny)
        assertTrue(waitFor(() -> Collections.frequency(phone.received, "link " + AppPreferences.getXmppJid()) == 2,
                20000));
        // Waits 3 s to check that no deny status arrives, because the phone is still linked to
        // this pad.
        assertFalse(waitFor(linkStatus("deny"), 3000));
        assertEquals(ConnectionState.STATUS_ONLINE, ConnectionState.getInstance().getStatus());
        assertEquals(phone.getJid(), ConnectionState.getInstance().getToken());
        assertEquals(AppPreferences.getXmppJid(), phone.linkedPad);
    }

    @Test
    public void theRelinkGivesUpAfterTwoHours() throws Exception {
        link();
        phone.answering = false;
        // Starts the relink directly instead of through a missed heartbeat.
        RelinkManager.getInstance(xmpp.getConnection()).startRelink();
        // the relink began 2 h and 1 s ago (ConnectionState's own start time of the wait)
        ConnectionState.getInstance().setLastTime(System.currentTimeMillis() - (7200 + 1) * 1000L);

        alarm("com.velrodex.xmpp.manager.relinkAlarm").operation.send();
        // On giving up, the pad disconnects, forgets the token, empties the stored last connection
        // and sends no further p2p ping.
        assertTrue(waitFor(() -> !xmpp.getConnection().isConnected() && ConnectionState.getInstance().getToken() == null));
        assertEquals("", AppPreferences.getAnywhereLastConnect(ctx));
        assertFalse(phone.received.contains("p2p_ping " + AppPreferences.getXmppJid()));
    }

    @Test
    public void unlinkTellsThePhoneAndForgetsIt() throws Exception {
        link();

        // sendUnlink returns true once the unlink is sent; the phone then clears its linked pad.
        assertTrue(xmpp.sendUnlink());

        assertTrue(waitFor(() -> phone.linkedPad == null));
        assertTrue(phone.received.contains("unlink " + AppPreferences.getXmppJid()));
        assertNull(ConnectionState.getInstance().getToken());
        assertEquals("", AppPreferences.getAnywhereLastConnect(ctx));
    }

    @Test
    public void thePhonesUnlinkCudDenyAndKick() throws Exception {
        // A separate receiver counts contact change broadcasts, which the phone's cud causes.
        final List<Intent> contacts = Collections.synchronizedList(new ArrayList<Intent>());
        ctx.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                contacts.add(intent);
            }
        }, new IntentFilter("com.velrodex.contact"));
        String pad = AppPreferences.getXmppJid();
        link();

        // A cud message from the phone yields one "com.velrodex.contact" broadcast.
        phone.cud(pad);
        assertTrue(waitFor(() -> contacts.size() == 1));

        // An unlink from the phone yields an "offline" status and STATUS_LOGOUT, and clears the
        // token.
        phone.unlink(pad);
        assertTrue(waitFor(linkStatus("offline")));
        assertEquals(ConnectionState.STATUS_LOGOUT, ConnectionState.getInstance().getStatus());
        assertNull(ConnectionState.getInstance().getToken());

        phone.deny(pad);
        assertTrue(waitFor(linkStatus("deny")));

        // A kick names the resource of the pad that took over; the "kick" status carries it as
        // linkres, and the connection is closed.
        phone.kick(pad, USER + "@" + AppPreferences.getXmppDomain(ctx) + "/1_AndroidPad_other");
        assertTrue(waitFor(linkStatus("kick")));
        assertEquals(USER + "@" + AppPreferences.getXmppDomain(ctx) + "/1_AndroidPad_other",
                last("kick").getStringExtra("linkres"));
        assertTrue(waitFor(() -> !xmpp.getConnection().isConnected()));
    }

    @Test
    public void thePhoneGoingOfflineAndOnlineIsTracked() throws Exception {
        // Loads the device list so ConnectionState has the phone's client info for the presence
        // changes to update.
        ConnectionState.getInstance().setClientInfos(WebSmsClient.getDeviceList(ctx));

        phone.offline();
        assertTrue(waitFor(linkStatus("offline")));
        // The "offline" status carries the phone's resource as linkres.
        assertEquals(phoneRecord.res(), last("offline").getStringExtra("linkres"));
        assertFalse(ConnectionState.getInstance().getClientInfoForRes(phoneRecord.res()).isOnline());

        phone.online();
        assertTrue(waitFor(linkStatus("online")));
        assertTrue(ConnectionState.getInstance().getClientInfoForRes(phoneRecord.res()).isOnline());
    }

    // ---- helpers

    /** The pad links to the phone as the worker's case 34 does (sendLink), and the phone answers. */
    private void link() throws Exception {
        // Issues the link request as the app does, then performs the worker's sendLink step
        // directly.
        ChatServiceLauncher.sendLinkRequest(ctx, phone.getJid(), HASH);
        xmpp.sendLink(phone.getJid(), HASH);
        // Waits until both sides agree: the pad is online and the phone has a linked pad.
        assertTrue(waitFor(() -> ConnectionState.getInstance().isOnline()));
        assertTrue(waitFor(() -> phone.linkedPad != null));
    }

    /** The next XmppService intent of that type the app started (ChatServiceLauncher). */
    private Intent nextService(int type) throws Exception {
        final Intent[] found = new Intent[1];
        assertTrue("no service intent of type " + type, waitFor(() -> {
            Intent i;
            // Drains the started-service queue, dropping intents of other types, until one of the
            // wanted type turns up; an intent without a type reads as -100 and is skipped. The
            // wait can take up to 20 s.
            while ((i = shadowOf((android.app.Application) ctx).getNextStartedService()) != null) {
                if (i.getIntExtra("com.velrodex.type", -100) == type) {
                    found[0] = i;
                    return true;
                }
            }
            return false;
        }, 20000));
        return found[0];
    }

    /** The alarm scheduled with an intent of that action (waits for it: managers schedule on Smack's threads). */
    private ShadowAlarmManager.ScheduledAlarm alarm(final String action) throws Exception {
        final ShadowAlarmManager.ScheduledAlarm[] found = new ShadowAlarmManager.ScheduledAlarm[1];
        // The assignment inside the condition keeps the alarm that was found, so it can be
        // returned after waitFor succeeds.
        assertTrue("no alarm " + action, waitFor(() -> (found[0] = scheduled(action)) != null));
        return found[0];
    }

    private ShadowAlarmManager.ScheduledAlarm scheduled(String action) {
        AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
        for (ShadowAlarmManager.ScheduledAlarm a : shadowOf(am).getScheduledAlarms()) {
            // Alarms without a PendingIntent are skipped; the shadow gives back the intent saved
            // in the PendingIntent.
            Intent intent = a.operation == null ? null : shadowOf(a.operation).getSavedIntent();
            if (intent != null && action.equals(intent.getAction())) {
                return a;
            }
        }
        return null;
    }

    private static String texts(View v) {
        // A TextView gives its own text; a group gives its children's texts, each followed by a
        // newline, collected recursively.
        if (v instanceof TextView) {
            return String.valueOf(((TextView) v).getText());
        }
        StringBuilder b = new StringBuilder();
        if (v instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
                b.append(texts(((android.view.ViewGroup) v).getChildAt(i))).append('\n');
            }
        }
        return b.toString();
    }

    /** The devices list of that Home shows n phones. */
    private static Callable<Boolean> count(final HomeActivity home, final int n) {
        return () -> {
            ListView list = (ListView) home.findViewById(R.id.list);
            // The list must also be visible, so a filled list that is still hidden does not count.
            return list != null && list.getAdapter() != null && list.getAdapter().getCount() == n
                    && list.getVisibility() == View.VISIBLE;
        };
    }

    private Callable<Boolean> linkStatus(final String status) {
        return () -> last(status) != null;
    }

    private Intent last(String status) {
        synchronized (statuses) {
            // Scans newest first, so the latest status with that linkstatus value is returned, or
            // null if none arrived yet.
            for (int i = statuses.size() - 1; i >= 0; i--) {
                if (status.equals(statuses.get(i).getStringExtra("linkstatus"))) {
                    return statuses.get(i);
                }
            }
        }
        return null;
    }

    private static boolean waitFor(Callable<Boolean> condition) throws Exception {
        // The default timeout is 10 s; the overload below takes a longer one for slow exchanges.
        return XmppLinkTest.waitFor(condition, 10000);
    }

    private static boolean waitFor(Callable<Boolean> condition, long timeoutMs) throws Exception {
        return XmppLinkTest.waitFor(condition, timeoutMs);
    }
}
