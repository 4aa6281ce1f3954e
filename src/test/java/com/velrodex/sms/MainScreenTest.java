/*
 * Drives MainActivity's tabs, badges, link bar, notification intents and conversation list in
 * Robolectric. Data is written through ConversationDb's content URI or Message2.saveMessages. The
 * history and delete tests run over a real XMPP link: signIn registers an account on TestBackend's
 * HttpBackend, linkPhone starts XmppLinkTest.Prosody and a PhoneStub, and the tests then act on
 * the XmppService intents the app starts (types 42 and 44) by calling XmppManager themselves.
 * Main-looper time moves only through idle (300 ms) or waitFor, which alternates 20 ms of looper
 * time with 20 ms of real sleep so loaders and network threads can post back. setUp gives each
 * test a fresh username, and tearDown undoes a phone link when a test made one.
 */
package com.velrodex.sms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.velrodex.app.hcsmspad.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import com.velrodex.nextsms.views.hcautz;

import java.time.Duration;

import stubs.HttpBackend;
import stubs.PhoneStub;

/**
 * Main screen and conversations, begun behind the licence gate: MainActivity started directly (as Android starts
 * it after a login), data written through the app's own provider (SmsMmsProvider on ConversationDb's tables).
 */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    /**
     * Counts tests run in this JVM; setUp bumps it to build each username, and it also forms ids
     * such as "hist3", "ph3" and "hash3".
     */
    private static int users;
    private Context ctx;
    /**
     * Set only by tests that link a phone; tearDown checks it to decide whether the link must be
     * undone.
     */
    private PhoneStub phone;

    @Before
    public void setUp() {
        ctx = RuntimeEnvironment.getApplication();
        TestBackend.pointAppAt(ctx);
        // a new user per test: MsgDatabaseHelper is a static singleton that opens the file named after the user
        AppPreferences.setUsername(ctx, "alice" + (++users));
        // Clears the connection singleton so an online or connecting state left by an earlier test
        // does not carry over.
        ConnectionState.getInstance().clear();
    }

    @After
    public void tearDown() throws Exception {
        if (phone != null) {
            phone.stop();
            // The pad's connection is closed after the phone stops, and its caches and state are
            // cleared for the next test.
            XmppManager.getInstance().getConnection().disconnect();
            PadXmppUtils.clearAllCaches();
            ConnectionState.getInstance().clear();
        }
    }

    @Test
    public void tabsShowMessagesContactsDevicesAndSettings() {
        MainActivity main = startMain();
        assertTrue(fragment(main, ContentFragment.class) instanceof ContentFragment);
        assertTrue(main.findViewById(R.id.main_msg).isSelected());

        main.findViewById(R.id.main_contact).performClick();
        idle();
        // A lookup by ContactSelectFragment's tag returns a ConversationDrawerFragment, so the tag
        // and the class found under it differ.
        assertTrue(fragment(main, ContactSelectFragment.class) instanceof ConversationDrawerFragment);
        assertTrue(main.findViewById(R.id.main_contact).isSelected());
        assertFalse(main.findViewById(R.id.main_msg).isSelected());

        main.findViewById(R.id.main_msg).performClick();
        idle();
        assertTrue(fragment(main, ContentFragment.class).isAdded());
        assertTrue(main.findViewById(R.id.main_msg).isSelected());

        main.findViewById(R.id.main_devices).performClick();
        idle();
        // The devices tab shows a dialog fragment instead of switching the content.
        assertTrue(((DialogFragment) fragment(main, DevicesDialogFragment.class)).getDialog().isShowing());

        main.findViewById(R.id.main_setting).performClick();
        idle();
        // Settings is found by its own "setting_dialog" tag, not by a class-name tag.
        assertTrue(main.getSupportFragmentManager().findFragmentByTag("setting_dialog") instanceof SettingsFragment);
    }

    @Test
    public void unreadBadgeFollowsConversationsAndContactDotFollowsContactUpdates() {
        MainActivity main = startMain();
        View badge = main.findViewById(R.id.main_msg_status);
        assertEquals(View.GONE, badge.getVisibility());
        // An unread row (read 0, unread_count 1) shows the badge; marking it read through the
        // provider hides it again.
        long id = insertConversation(1, "5550001", "hello", 1000L, 0);
        idle();
        assertEquals(View.VISIBLE, badge.getVisibility());
        ContentValues read = new ContentValues();
        read.put("read", 1);
        // The row is matched by local_id, using the id that insertConversation took from the
        // inserted URI.
        ctx.getContentResolver().update(ConversationDb.ConversationTable.CONTENT_URI, read, "local_id=" + id, null);
        idle();
        assertEquals(View.GONE, badge.getVisibility());

        View dot = main.findViewById(R.id.contact_status);
        assertEquals(View.GONE, dot.getVisibility());
        // A "com.velrodex.contact" broadcast with cs = true shows the contact dot.
        main.sendBroadcast(new Intent("com.velrodex.contact").putExtra("cs", true));
        idle();
        assertEquals(View.VISIBLE, dot.getVisibility());
        // kept for the next start, cleared by opening the contacts tab
        assertEquals(View.VISIBLE, startMain().findViewById(R.id.contact_status).getVisibility());
        main.findViewById(R.id.main_contact).performClick();
        idle();
        assertEquals(View.GONE, dot.getVisibility());
        // A fresh MainActivity also starts with the dot hidden, which shows that the cleared state
        // was stored.
        assertEquals(View.GONE, startMain().findViewById(R.id.contact_status).getVisibility());
    }

    @Test
    public void linkBarFollowsConnectStatusAndConnectivity() {
        MainActivity main = startMain();
        TextView msg = main.findViewById(R.id.tv_notify_msg);
        // With nothing linked at start, the bar reads no_connect.
        assertEquals(main.getString(R.string.no_connect), msg.getText().toString());

        // The state is set first; the connectstatus broadcast then makes the activity read it.
        ConnectionState.getInstance().markConnecting();
        main.sendBroadcast(new Intent("com.awpad.connectstatus"));
        idle();
        assertEquals(main.getString(R.string.connecting), msg.getText().toString());

        // A null active network plus CONNECTIVITY_ACTION makes the bar show no_network, replacing
        // the connecting text.
        shadowOf((ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        main.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        idle();
        assertEquals(main.getString(R.string.no_network), msg.getText().toString());

        // not connected: a tap on the bar opens the devices dialog; an offline link shows the broken-link notice
        ConnectionState.getInstance().clear();
        main.findViewById(R.id.ll_notify_network_connect).performClick();
        idle();
        assertNotNull(fragment(main, DevicesDialogFragment.class));
        // linkstatus "offline" leads to a dialog whose text includes connect_broken_link.
        main.sendBroadcast(new Intent("com.awpad.connectstatus").putExtra("linkstatus", "offline"));
        idle();
        assertTrue(texts(ShadowDialog.getLatestDialog().getWindow().getDecorView())
                .contains(main.getString(R.string.connect_broken_link)));
    }

    @Test
    public void firstRunShowsTheConnectHintOnce() {
        // Fresh preferences have the device guide flag set.
        assertTrue(AppPreferences.isShowDeviceGuide());
        MainActivity main = startMain();
        // Firing pre-draw by hand stands for the first frame, which Robolectric never draws.
        main.findViewById(R.id.main_devices).getViewTreeObserver().dispatchOnPreDraw();
        android.widget.PopupWindow hint = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(texts(hint.getContentView()).contains(main.getString(R.string.connect_device)));
        // Showing the hint clears the flag at once; on the second start no new popup appears, so
        // getLatestPopupWindow still returns the dismissed first hint and isShowing is false.
        assertFalse(AppPreferences.isShowDeviceGuide());
        hint.dismiss();
        MainActivity again = startMain();
        again.findViewById(R.id.main_devices).getViewTreeObserver().dispatchOnPreDraw();
        assertFalse(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().isShowing());
    }

    @Test
    public void notificationsOpenTheirTarget() {
        // The controller is kept so that newIntent can deliver the notification intents to the
        // same activity.
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = c.get();
        // Contacts is opened first, so the 1001 intent has to bring the messages tab back.
        main.findViewById(R.id.main_contact).performClick();
        idle();
        // 1001 (unread messages): back to the conversation list, drawer closed
        c.newIntent(new Intent(ctx, MainActivity.class).putExtra("key_notify_id", 1001));
        idle();
        assertTrue(fragment(main, ConversationFragment.class).isAdded());
        assertTrue(main.findViewById(R.id.main_msg).isSelected());

        // Id 1003 shows a dialog with the key_msg text; 1002 shows an AlertDialogBase whose
        // positive button opens the devices dialog.
        c.newIntent(new Intent(ctx, MainActivity.class).putExtra("key_notify_id", 1003)
                .putExtra("key_msg_title", "T3").putExtra("key_msg", "notice three"));
        idle();
        assertTrue(texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("notice three"));

        c.newIntent(new Intent(ctx, MainActivity.class).putExtra("key_notify_id", 1002)
                .putExtra("key_msg_title", "T2").putExtra("key_msg", "notice two"));
        idle();
        AlertDialogBase d = (AlertDialogBase) ShadowDialog.getLatestDialog();
        assertTrue(texts(d.getWindow().getDecorView()).contains("notice two"));
        d.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertNotNull(fragment(main, DevicesDialogFragment.class));
    }

    @Test
    public void conversationListShowsNamesSnippetsUnreadPagesBy13AndFollowsTheProvider() {
        for (int i = 1; i <= 15; i++) {
            // Fifteen conversations with numbers 5550011 to 5550025 and dates 1000 to 15000; only
            // the newest, 15, is unread.
            insertConversation(i, "55500" + (10 + i), "text " + i, 1000L * i, i == 15 ? 0 : 1);
        }
        MainActivity main = startMain();
        ListView list = main.findViewById(android.R.id.list);
        ConversationAdapter adapter = (ConversationAdapter) list.getAdapter();
        waitFor(() -> adapter.getCount() > 0);
        // The first page holds 13 rows, newest first, so row 0 is conversation 15.
        assertEquals(13, adapter.getCount());
        View first = adapter.getView(0, null, list);
        assertEquals("5550025", ((TextView) first.findViewById(R.id.conversion_user)).getText().toString());
        assertEquals("text 15", ((TextView) first.findViewById(R.id.conversion_content)).getText().toString());
        assertEquals(View.VISIBLE, first.findViewById(R.id.conversion_unread).getVisibility());
        // The time column is AppHelper.formatTimestamp of the row's date in the "default" format.
        assertEquals(AppHelper.formatTimestamp(main, 15000L, "default"),
                ((TextView) first.findViewById(R.id.conversion_time)).getText().toString());
        assertEquals(View.GONE, adapter.getView(1, null, list).findViewById(R.id.conversion_unread).getVisibility());

        // A provider insert with no reload puts the newest row on top, so the list follows the
        // provider.
        insertConversation(16, "5550026", "newest", 16000L, 0);
        waitFor(() -> "newest".equals(((TextView) adapter.getView(0, null, list)
                .findViewById(R.id.conversion_content)).getText().toString()));
        ConversationFragment cf = (ConversationFragment) fragment(main, ConversationFragment.class);
        // reloadData then loads past the first page to all 16 rows, the 15 inserted earlier plus
        // this one.
        cf.reloadData();
        waitFor(() -> adapter.getCount() == 16);
    }


    @Test
    public void openingAConversationShowsItsMessagesAsBubblesInTheDrawer() {
        // Two messages in conversation 31: type 1 received at 1000 and type 2 sent at 2000.
        save(msg(501, 31, "5550031", "hi there", 1000L, 1), msg(502, 31, "5550031", "hello back", 2000L, 2));
        MainActivity main = startMain();
        ListView list = main.findViewById(android.R.id.list);
        waitFor(() -> list.getAdapter().getCount() == 1);
        // Layout gives the list real child views, which performItemClick needs through
        // getChildAt(0).
        layout(main);
        list.performItemClick(list.getChildAt(0), 0, list.getAdapter().getItemId(0));
        idle();
        ComposeFragment compose = (ComposeFragment) fragment(main, ComposeFragment.class);
        // Compose opens in the drawer container, fragment_drawer.
        assertEquals(R.id.fragment_drawer, compose.getId());
        ListView bubbles = compose.getView().findViewById(android.R.id.list);
        waitFor(() -> bubbles.getAdapter() != null && bubbles.getAdapter().getCount() == 2);
        // oldest first, each its own bubble (received on the left, sent on the right)
        String first = texts(bubbles.getAdapter().getView(0, null, bubbles));
        String second = texts(bubbles.getAdapter().getView(1, null, bubbles));
        assertTrue(first, first.contains("hi there"));
        assertTrue(second, second.contains("hello back"));
        assertEquals("5550031", ((TextView) compose.getView().findViewById(R.id.compose_name)).getText().toString());
    }

    @Test
    public void olderHistoryComesFromTheServerAndAShortPageAsksThePhone() throws Exception {
        HttpBackend backend = signIn("hist" + users, "pw1234");
        save(msg(900, 44, "5550044", "latest", 100000L, 1));
        for (int i = 0; i < 10; i++) {
            // Ten older messages dated 1000 to 10000 are held as the account's server history and
            // are not in the pad's store.
            backend.getAccount("hist" + users).history.add(new Object[] {800 + i, 44, "5550044", "old " + i, 1000L * (i + 1), 1});
        }
        phone = linkPhone(ctx, backend, "hist" + users, users);
        // older still: only on the phone, uploaded to the server's history when the pad asks (uhm)
        phone.serverHistory = backend.getAccount("hist" + users).history;
        for (int i = 0; i < 3; i++) {
            // Three messages dated 100, 200 and 300, older than any on the server.
            phone.older.add(new Object[] {700 + i, 44, "5550044", "oldest " + i, 100L * (i + 1), 1});
        }
        MainActivity main = startMain();
        ComposeFragment compose = openFirstConversation(main);
        ListView bubbles = compose.getView().findViewById(android.R.id.list);
        waitFor(() -> bubbles.getAdapter() != null && bubbles.getAdapter().getCount() == 1);
        // The first pull returns all ten server messages, a full page.
        compose.onRefresh();
        // a full page (SmsConfig chmot = 10) is stored and shown
        waitFor(() -> bubbles.getAdapter().getCount() == 11);
        assertTrue(texts(bubbles.getAdapter().getView(0, null, bubbles)).contains("old 0"));
        // the next pull finds less than a page: the pad asks the phone (uhm, XmppService type 42) for the rest
        android.app.Application app = RuntimeEnvironment.getApplication();
        // Drains the services started so far, so the wait below sees only what the next pull
        // starts.
        while (shadowOf(app).getNextStartedService() != null) { }
        compose.onRefresh();
        waitFor(() -> {
            Intent i = shadowOf(app).peekNextStartedService();
            return i != null && i.getIntExtra("com.velrodex.type", 0) == 42;
        });
        Intent uhm = shadowOf(app).getNextStartedService();
        assertEquals(44, uhm.getIntExtra("smsid", 0));
        // The request carries conversation id 44 and date 1000, the oldest shown message ("old
        // 0"), as the point to fetch before.
        assertEquals(1000L, uhm.getLongExtra("smsts", 0));
        // The list stays at 11 until the phone answers.
        assertEquals(11, bubbles.getAdapter().getCount());
        // played as XmppService's worker does (once the task waits): the phone uploads the rest and answers uhms,
        // the pad fetches them
        waitFor(() -> !TaskLockManager.getInstance().isNotLoadingHistory("44"));
        XmppManager.getInstance().sendUhmRequest(uhm.getStringExtra("com.velrodex.jid"), 44, 1000L,
                uhm.getIntExtra("smscount", 0));
        // 11 + 3 = 14: the three oldest messages are added, "oldest 0" heads the list, and the
        // lock is released afterwards.
        waitFor(() -> bubbles.getAdapter().getCount() == 14);
        assertTrue(texts(bubbles.getAdapter().getView(0, null, bubbles)).contains("oldest 0"));
        assertTrue(TaskLockManager.getInstance().isNotLoadingHistory("44"));
    }

    @Test
    public void groupMembersDialogListsEachNumber() {
        // One conversation to two numbers joined by ";".
        save(msg(601, 61, "5550061;5550062", "to both", 1000L, 2));
        MainActivity main = startMain();
        ComposeFragment compose = openFirstConversation(main);
        // R.id.ll is looked up from the root view, outside the fragment's own view.
        compose.getView().getRootView().findViewById(R.id.ll).performClick();
        idle();
        String shown = texts(ShadowDialog.getLatestDialog().getWindow().getDecorView());
        assertTrue(shown, shown.contains(main.getString(R.string.look_group_tel)));
        assertTrue(shown, shown.contains("5550061") && shown.contains("5550062"));
    }

    @Test
    public void deletingConversationsByMultiSelectAndBySwipeAsksThePhone() throws Exception {
        HttpBackend backend = signIn("del" + users, "pw1234");
        save(msg(701, 71, "5550071", "one", 1000L, 1), msg(702, 72, "5550072", "two", 2000L, 1),
                msg(703, 73, "5550073", "three", 3000L, 1));
        MainActivity main = startMain();
        ListView list = main.findViewById(android.R.id.list);
        waitFor(() -> list.getAdapter().getCount() == 3);
        layout(main);
        // offline: only a notice
        list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(0), 0, list.getAdapter().getItemId(0));
        idle();
        clickEditItem(main, 1);
        assertTrue(texts(ShadowDialog.getLatestDialog().getWindow().getDecorView())
                .contains(main.getString(R.string.lost_no_delete)));
        ShadowDialog.getLatestDialog().dismiss();

        phone = linkPhone(ctx, backend, "del" + users, users);
        // With the phone linked, a tap adds row 1 to the selection, so rows 0 and 1, conversations
        // 73 and 72 (newest first), are deleted together.
        list.performItemClick(list.getChildAt(1), 1, list.getAdapter().getItemId(1));
        idle();
        clickEditItem(main, 1);
        ((AlertDialogBase) ShadowDialog.getLatestDialog()).getButton(android.content.DialogInterface.BUTTON_POSITIVE)
                .performClick();
        Intent dc = awaitService(44);
        // The order of ids in smsid is not fixed; sortedDesc turns both "72,73" and "73,72" into
        // "73,72".
        assertEquals("73,72", sortedDesc(dc.getStringExtra("smsid")));
        // played as XmppService's worker does: the phone gets dc and answers dcs, which ends the delete task's wait
        playDc(dc);
        waitFor(() -> TaskLockManager.getInstance().isNotDeletingCons(dc.getStringExtra("smsid")));
        waitFor(() -> !(ShadowDialog.getLatestDialog() instanceof LoadingDialog) || !ShadowDialog.getLatestDialog().isShowing());
        // on dcs the two conversations go from the pad too
        waitFor(() -> list.getAdapter().getCount() == 1);

        // swipe the last row left, tap its delete button, confirm
        idle();
        layout(main);
        View row = list.getChildAt(0);
        // The row's vertical middle; the drag from x 600 to 300 is a 300 px left swipe in three
        // events 10 ms apart, which reveals del_conversion.
        float y = row.getTop() + row.getHeight() / 2f;
        long t = android.os.SystemClock.uptimeMillis();
        list.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, 600, y, 0));
        list.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 10, android.view.MotionEvent.ACTION_MOVE, 300, y, 0));
        list.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 20, android.view.MotionEvent.ACTION_UP, 300, y, 0));
        idle();
        row.findViewById(R.id.del_conversion).performClick();
        idle();
        ((AlertDialogBase) ShadowDialog.getLatestDialog()).getButton(android.content.DialogInterface.BUTTON_POSITIVE)
                .performClick();
        Intent swiped = awaitService(44);
        // Only the remaining row, conversation 71, is asked for.
        assertEquals("71", swiped.getStringExtra("smsid"));
        playDc(swiped);
        waitFor(() -> TaskLockManager.getInstance().isNotDeletingCons("71"));
        waitFor(() -> list.getAdapter().getCount() == 0);
    }

    // ---- helpers ----

    /** The pad on the test run's prosody linked to a phone stand-in of the account, as DevicesTest/MessagingTest do
     *  (XmppService's worker would, after its licence check). */
    static PhoneStub linkPhone(Context ctx, HttpBackend backend, String user, int users) throws Exception {
        // Adds a phone device to the account on the backend; the pad's device list is then fetched
        // from it and stored.
        backend.addPhone(user, "ph" + users, "phone", "hash" + users);
        AppPreferences.setAwDeviceList(ctx, WebSmsClient.getDeviceList(ctx));
        String domain = AppPreferences.getXmppDomain(ctx);
        // Starts the XMPP server for the pad's domain and returns its port, which the pad and the
        // phone both reach on 127.0.0.1.
        int port = XmppLinkTest.Prosody.start(domain);
        AppPreferences.setServiceHostAndPort(ctx, "127.0.0.1", port);
        // Registers the user with the password from getEncryptPassword, which both sides log in
        // with.
        XmppLinkTest.Prosody.register(user, AppPreferences.getEncryptPassword(ctx));
        // Caches are cleared before start so that no earlier test's XMPP data is reused.
        PadXmppUtils.clearAllCaches();
        XmppManager.getInstance().start();
        PhoneStub phone = new PhoneStub("127.0.0.1", port, domain, user, AppPreferences.getEncryptPassword(ctx),
                "ph" + users, "hash" + users).start();
        // The pad sends the link with the phone's hash, and the wait runs until ConnectionState
        // reports online.
        XmppManager.getInstance().sendLink(phone.getJid(), "hash" + users);
        waitFor(() -> ConnectionState.getInstance().isOnline());
        return phone;
    }

    /** XmppService's type 44 (a conversation delete, dc) as its worker plays it. */
    private void playDc(Intent dc) {
        // Waits until the delete task holds its lock for these ids, so the dcs answer finds it
        // waiting.
        waitFor(() -> !TaskLockManager.getInstance().isNotDeletingCons(dc.getStringExtra("smsid")));
        XmppManager.getInstance().sendDateChange(dc.getStringExtra("com.velrodex.jid"), dc.getStringExtra("smsid"),
                dc.getStringExtra("smsts"));
        // The phone records "dc " plus the ids when it receives the request.
        waitFor(() -> phone.changes.contains("dc " + dc.getStringExtra("smsid")));
    }


    private HttpBackend signIn(String user, String password) {
        HttpBackend backend = TestBackend.get();
        // registerAccount must return 0; login info is then fetched through hcautz, and the stored
        // username switches to the new account.
        assertEquals(0, WebSmsClient.registerAccount(ctx, user, password, user + "@example.org"));
        hcautz.getInstance().getUserLoginInfo(user, password, AppHelper.getDeviceId(ctx), AppHelper.getSubscriberId2(ctx));
        AppPreferences.setUsername(ctx, user);
        return backend;
    }

    /** A message as the server sends it (Message2 JSON fields); type 1 received, 2 sent. */
    static Message2 msg(int mid, int cid, String number, String body, long date, int type) {
        Message2 m = new Message2();
        m.setId(mid);
        m.setConversationid(cid);
        m.setPhoneNumber(number);
        m.setData(body);
        m.setTimestamp(date);
        m.setType(type);
        m.setMessageType(Message2.MSG_SMS);
        m.setStatus(0);
        m.setRead(1);
        m.setLocked(0);
        m.setHash("h" + mid);
        return m;
    }

    /** Stored the way the app stores downloaded messages (Message2.saveMessages -> MessageStore). */
    static void save(Message2... messages) {
        Message2.saveMessages(java.util.Arrays.asList(messages));
    }

    private ComposeFragment openFirstConversation(MainActivity main) {
        ListView list = main.findViewById(android.R.id.list);
        waitFor(() -> list.getAdapter().getCount() > 0);
        layout(main);
        list.performItemClick(list.getChildAt(0), 0, list.getAdapter().getItemId(0));
        idle();
        return (ComposeFragment) fragment(main, ComposeFragment.class);
    }

    /** Clicks the conversation list's one edit bar item (delete, id 1). */
    private static void clickEditItem(MainActivity main, int id) {
        ConversationFragment cf = (ConversationFragment) fragment(main, ConversationFragment.class);
        // Multi-select must offer exactly one edit item; its ll_menu_click_item is clicked.
        assertEquals(1, cf.editItems.size());
        cf.editItems.get(0).findViewById(R.id.ll_menu_click_item).performClick();
        idle();
    }

    private static Intent awaitService(int type) {
        android.app.Application app = RuntimeEnvironment.getApplication();
        Intent[] found = new Intent[1];
        waitFor(() -> {
            Intent i;
            // Pops started services until one has com.velrodex.type equal to type; other intents
            // are discarded on the way, and waitFor retries until a match appears.
            while ((i = shadowOf(app).getNextStartedService()) != null) {
                if (i.getIntExtra("com.velrodex.type", 0) == type) {
                    found[0] = i;
                    return true;
                }
            }
            return false;
        });
        return found[0];
    }

    private static String sortedDesc(String csv) {
        // Sorts the ids as strings in reverse, e.g. "72,73" becomes "73,72".
        String[] a = csv.split(",");
        java.util.Arrays.sort(a, java.util.Collections.reverseOrder());
        return String.join(",", a);
    }

    static void layout(android.app.Activity a) {
        View root = a.getWindow().getDecorView();
        // A fixed 1280 x 800 measure and layout gives list rows positions and child views for
        // clicks and swipes.
        root.measure(View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1280, 800);
    }

    private long insertConversation(int cid, String number, String data, long date, int read) {
        ContentValues v = new ContentValues();
        // _id is set to cid so the conversation id is known; read 0 also sets unread_count to 1.
        v.put("_id", cid);
        v.put("phonenumber", number);
        v.put("data", data);
        v.put("date", date);
        v.put("count", 1);
        v.put("read", read);
        v.put("unread_count", read == 0 ? 1 : 0);
        v.put("type", 2);
        // Returns the id from the last path segment of the URI that the provider gives back.
        return Long.parseLong(ctx.getContentResolver()
                .insert(ConversationDb.ConversationTable.CONTENT_URI, v).getLastPathSegment());
    }

    /** The fragment the app tags with the class name (MainActivity.getFragmentTag), searched in nested managers. */
    static Fragment fragment(MainActivity main, Class<?> tagClass) {
        return find(main.getSupportFragmentManager(), tagClass.getName());
    }

    private static Fragment find(android.support.v4.app.FragmentManager fm, String tag) {
        // Looks up the tag in this manager first, then depth-first in each added child's child
        // manager; returns null when it is found nowhere.
        Fragment f = fm.findFragmentByTag(tag);
        if (f != null) {
            return f;
        }
        for (Fragment child : fm.getFragments()) {
            if (child != null && child.isAdded()) {
                Fragment r = find(child.getChildFragmentManager(), tag);
                if (r != null) {
                    return r;
                }
            }
        }
        return null;
    }

    static MainActivity startMain() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        return main;
    }

    static void idle() {
        // 300 ms of looper time; tasks due within it run in time order.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
    }

    /** Runs the main looper until the condition holds (loaders and tasks post their results there). */
    static void waitFor(java.util.function.BooleanSupplier condition) {
        waitFor(condition, 10000);
    }

    static void waitFor(java.util.function.BooleanSupplier condition, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        // Each turn checks the condition and fails with "timed out" once the real-time deadline
        // passes; with 10000 ms and 20 ms sleeps that is at most about 500 turns.
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            // 20 ms of looper time for posted results, then 20 ms of real time for other threads.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // An interrupt ends the wait as a test failure.
                throw new AssertionError(e);
            }
        }
    }

    static String texts(View v) {
        // Collects every TextView's text in pre-order, each followed by a newline, so contains()
        // can search a whole dialog or row.
        StringBuilder b = new StringBuilder();
        if (v instanceof TextView) {
            b.append(((TextView) v).getText()).append('\n');
        }
        if (v instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
                b.append(texts(((android.view.ViewGroup) v).getChildAt(i)));
            }
        }
        return b.toString();
    }
}
