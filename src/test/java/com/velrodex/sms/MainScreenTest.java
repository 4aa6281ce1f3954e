package com.velrodex.sms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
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

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

/**
 * Main screen and conversations, begun behind the licence gate: MainActivity started directly (as Android starts
 * it after a login), data written through the app's own provider (SmsMmsProvider on ConversationDb's tables).
 */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    private Context ctx;

    @Before
    public void setUp() {
        ctx = RuntimeEnvironment.getApplication();
        TestBackend.pointAppAt(ctx);
        AppPreferences.setUsername(ctx, "alice");
        ConnectionState.getInstance().clear();
    }

    @Test
    public void tabsShowMessagesContactsDevicesAndSettings() {
        MainActivity main = startMain();
        assertTrue(fragment(main, ContentFragment.class) instanceof ContentFragment);
        assertTrue(main.findViewById(R.id.main_msg).isSelected());

        main.findViewById(R.id.main_contact).performClick();
        idle();
        assertTrue(fragment(main, ContactSelectFragment.class) instanceof ConversationDrawerFragment);
        assertTrue(main.findViewById(R.id.main_contact).isSelected());
        assertFalse(main.findViewById(R.id.main_msg).isSelected());

        main.findViewById(R.id.main_msg).performClick();
        idle();
        assertTrue(fragment(main, ContentFragment.class).isAdded());
        assertTrue(main.findViewById(R.id.main_msg).isSelected());

        main.findViewById(R.id.main_devices).performClick();
        idle();
        assertTrue(((DialogFragment) fragment(main, DevicesDialogFragment.class)).getDialog().isShowing());

        main.findViewById(R.id.main_setting).performClick();
        idle();
        assertTrue(main.getSupportFragmentManager().findFragmentByTag("setting_dialog") instanceof SettingsFragment);
    }

    @Test
    public void unreadBadgeFollowsConversationsAndContactDotFollowsContactUpdates() {
        MainActivity main = startMain();
        View badge = main.findViewById(R.id.main_msg_status);
        assertEquals(View.GONE, badge.getVisibility());
        long id = insertConversation(1, "5550001", "hello", 1000L, 0);
        idle();
        assertEquals(View.VISIBLE, badge.getVisibility());
        ContentValues read = new ContentValues();
        read.put("read", 1);
        ctx.getContentResolver().update(ConversationDb.ConversationTable.CONTENT_URI, read, "local_id=" + id, null);
        idle();
        assertEquals(View.GONE, badge.getVisibility());

        View dot = main.findViewById(R.id.contact_status);
        assertEquals(View.GONE, dot.getVisibility());
        main.sendBroadcast(new Intent("com.velrodex.contact").putExtra("cs", true));
        idle();
        assertEquals(View.VISIBLE, dot.getVisibility());
        // kept for the next start, cleared by opening the contacts tab
        assertEquals(View.VISIBLE, startMain().findViewById(R.id.contact_status).getVisibility());
        main.findViewById(R.id.main_contact).performClick();
        idle();
        assertEquals(View.GONE, dot.getVisibility());
        assertEquals(View.GONE, startMain().findViewById(R.id.contact_status).getVisibility());
    }

    @Test
    public void linkBarFollowsConnectStatusAndConnectivity() {
        MainActivity main = startMain();
        TextView msg = main.findViewById(R.id.tv_notify_msg);
        assertEquals(main.getString(R.string.no_connect), msg.getText().toString());

        ConnectionState.getInstance().markConnecting();
        main.sendBroadcast(new Intent("com.awpad.connectstatus"));
        idle();
        assertEquals(main.getString(R.string.connecting), msg.getText().toString());

        shadowOf((ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        main.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        idle();
        assertEquals(main.getString(R.string.no_network), msg.getText().toString());

        // not connected: a tap on the bar opens the devices dialog; an offline link shows the broken-link notice
        ConnectionState.getInstance().clear();
        main.findViewById(R.id.ll_notify_network_connect).performClick();
        idle();
        assertNotNull(fragment(main, DevicesDialogFragment.class));
        main.sendBroadcast(new Intent("com.awpad.connectstatus").putExtra("linkstatus", "offline"));
        idle();
        assertTrue(texts(ShadowDialog.getLatestDialog().getWindow().getDecorView())
                .contains(main.getString(R.string.connect_broken_link)));
    }

    @Test
    public void firstRunShowsTheConnectHintOnce() {
        MainActivity main = startMain();
        assertTrue(AppPreferences.isShowDeviceGuide());
        main.findViewById(R.id.main_devices).getViewTreeObserver().dispatchOnPreDraw();
        idle();
        assertNotNull(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow());
        assertFalse(AppPreferences.isShowDeviceGuide());
    }

    @Test
    public void notificationsOpenTheirTarget() {
        long id = insertConversation(7, "5550007", "from the phone", 1000L, 0);
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = c.get();
        c.newIntent(new Intent(ctx, MainActivity.class).putExtra("key_notify_id", 1001).putExtra("msgid", id));
        idle();
        assertNotNull(findCompose(main));

        c.newIntent(new Intent(ctx, MainActivity.class).putExtra("key_notify_id", 1003)
                .putExtra("key_msg_title", "T3").putExtra("key_msg", "notice three"));
        idle();
        assertTrue(texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("notice three"));

        c.newIntent(new Intent(ctx, MainActivity.class).putExtra("key_notify_id", 1002)
                .putExtra("key_msg_title", "T2").putExtra("key_msg", "notice two"));
        idle();
        android.app.AlertDialog d = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(texts(d.getWindow().getDecorView()).contains("notice two"));
        d.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertNotNull(fragment(main, DevicesDialogFragment.class));
    }

    @Test
    public void conversationListShowsNamesSnippetsUnreadPagesBy13AndFollowsTheProvider() {
        for (int i = 1; i <= 15; i++) {
            insertConversation(i, "55500" + (10 + i), "text " + i, 1000L * i, i == 15 ? 0 : 1);
        }
        MainActivity main = startMain();
        ListView list = main.findViewById(android.R.id.list);
        ConversationAdapter adapter = (ConversationAdapter) list.getAdapter();
        assertEquals(13, adapter.getCount());
        View first = adapter.getView(0, null, list);
        assertEquals("5550025", ((TextView) first.findViewById(R.id.conversion_user)).getText().toString());
        assertEquals("text 15", ((TextView) first.findViewById(R.id.conversion_content)).getText().toString());
        assertEquals(View.VISIBLE, first.findViewById(R.id.conversion_unread).getVisibility());
        assertEquals(AppHelper.formatTimestamp(main, 15000L, "default"),
                ((TextView) first.findViewById(R.id.conversion_time)).getText().toString());
        assertEquals(View.GONE, adapter.getView(1, null, list).findViewById(R.id.conversion_unread).getVisibility());

        insertConversation(16, "5550026", "newest", 16000L, 0);
        idle();
        assertEquals("newest", ((TextView) adapter.getView(0, null, list).findViewById(R.id.conversion_content))
                .getText().toString());
        ConversationFragment cf = (ConversationFragment) fragment(main, ConversationFragment.class);
        cf.reloadData();
        idle();
        assertEquals(16, adapter.getCount());
    }

    // ---- helpers ----

    private long insertConversation(int cid, String number, String data, long date, int read) {
        ContentValues v = new ContentValues();
        v.put("_id", cid);
        v.put("phonenumber", number);
        v.put("data", data);
        v.put("date", date);
        v.put("count", 1);
        v.put("read", read);
        v.put("unread_count", read == 0 ? 1 : 0);
        v.put("type", 2);
        return Long.parseLong(ctx.getContentResolver()
                .insert(ConversationDb.ConversationTable.CONTENT_URI, v).getLastPathSegment());
    }

    private static Fragment findCompose(MainActivity main) {
        return fragment(main, ComposeFragment.class);
    }

    /** The fragment the app tags with the class name (MainActivity.getFragmentTag), searched in nested managers. */
    static Fragment fragment(MainActivity main, Class<?> tagClass) {
        return find(main.getSupportFragmentManager(), tagClass.getName());
    }

    private static Fragment find(android.support.v4.app.FragmentManager fm, String tag) {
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
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
    }

    static String texts(View v) {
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
