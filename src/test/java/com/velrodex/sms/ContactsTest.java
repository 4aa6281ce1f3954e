/*
 * Drives the contacts tab end to end under Robolectric. Most tests seed people and phone rows
 * through ContactDb's provider URIs and load them with WebSmsClient.loadLocalContacts. They then
 * open MainActivity with MainScreenTest.startMain and the contact tab button, and read the
 * ListView through its adapter. Helpers borrowed from MainScreenTest (idle, waitFor, fragment,
 * texts, layout) run the looper, find fragments and collect visible text. The refresh test instead
 * registers an account on TestBackend and puts contacts on a phone record there. setUp gives every
 * test a new user and empties ConnectionState and ContactCache, since these and the per-user DB
 * helpers live for the whole JVM.
 */
package com.velrodex.sms;

import static com.velrodex.sms.MainScreenTest.fragment;
import static com.velrodex.sms.MainScreenTest.idle;
import static com.velrodex.sms.MainScreenTest.layout;
import static com.velrodex.sms.MainScreenTest.texts;
import static com.velrodex.sms.MainScreenTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.velrodex.app.hcsmspad.R;
import com.velrodex.nextsms.views.hcautz;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;

import stubs.HttpBackend;

/**
 * Contacts tab (ContactSelectFragment in ConversationDrawerFragment), begun behind the licence gate: MainActivity
 * started directly; contacts written through the app's ContactProvider into the per-user contact DB and loaded by
 * WebSmsClient.loadLocalContacts, as after a first sync.
 */
@RunWith(RobolectricTestRunner.class)
public class ContactsTest {

    /**
     * Static so the count survives across test instances; each setUp increments it, giving every
     * test a user name no earlier test in the JVM has used.
     */
    private static int users;
    private Context ctx;
    private String user;

    @Before
    public void setUp() {
        ctx = RuntimeEnvironment.getApplication();
        // Points the app's HTTP calls at TestBackend before any test registers an account or
        // downloads contacts.
        TestBackend.pointAppAt(ctx);
        // a new user per test: the DB helpers are static singletons that open the file named after the user
        user = "carol" + (++users);
        AppPreferences.setUsername(ctx, user);
        // ConnectionState is a process-wide singleton; clearing it drops any phone resource or
        // status a previous test left.
        ConnectionState.getInstance().clear();
        // ContactCache is static (kept across tests in one JVM): empty it as a new login does
        ContactCache.clearAll();
    }

    @Test
    public void browseGroupsContactsWithAvatarsAndTheMobileOnlyFilter() {
        seed();
        MainActivity main = openContacts();
        ListView list = main.findViewById(R.id.list);
        // The first contact has two numbers and its row shows 5551002, the one seeded with type 1,
        // not 5551001 with type 2.
        assertEquals("Anna 5551002|Bob 5552001|Carl 5553001", rows(list));
        View anna = list.getAdapter().getView(0, null, list);
        // The group header is visible on the first row of a letter group and shows the namebook
        // letter seeded for that contact.
        assertEquals(View.VISIBLE, anna.findViewById(R.id.group_tv).getVisibility());
        assertEquals("A", ((TextView) anna.findViewById(R.id.group_tv)).getText().toString());
        Bitmap photo = ((BitmapDrawable) ((ImageView) anna.findViewById(R.id.img)).getDrawable()).getBitmap();
        // The seeded photo is a 6x6 PNG, so a width of 6 shows the avatar was decoded from the
        // stored photo bytes rather than a default drawable.
        assertEquals(6, photo.getWidth());
        View bob = list.getAdapter().getView(1, null, list);
        // no photo: the default avatar for his pid
        assertTrue(((ImageView) bob.findViewById(R.id.img)).getDrawable() != null);

        // mobile only (the settings box, stored per user): Bob has no mobile number, Anna shows hers
        AppHelper.putBooleanPref(ctx, "show_mobile" + user, true);
        // A fresh MainActivity and contact tab rebuild the list, so the stored preference is
        // applied.
        main = openContacts();
        // With the filter on, the first contact's row switches to its type 2 number, and the
        // second contact, whose only number is type 1, drops out of the list.
        assertEquals("Anna 5551001|Carl 5553001", rows((ListView) main.findViewById(R.id.list)));
    }

    @Test
    public void searchByNameByDigitsAndEmpty() {
        seed();
        MainActivity main = openContacts();
        ListView list = main.findViewById(R.id.list);
        // search_bar is a container, so findEdit walks it to reach the EditText inside.
        EditText search = findEdit(main.findViewById(R.id.search_bar));
        // "ca" matches only the third contact's name, so name matching here ignores case.
        search.setText("ca");
        assertEquals("Carl 5553001", rows(list));
        // Digits match inside a number: 2001 is the tail of 5552001.
        search.setText("2001");
        assertEquals("Bob 5552001", rows(list));
        search.setText("zz");
        assertEquals("", rows(list));
        // When the filter leaves no rows, empty_view is shown.
        assertEquals(View.VISIBLE, main.findViewById(R.id.empty_view).getVisibility());
        search.setText("");
        assertEquals("Anna 5551002|Bob 5552001|Carl 5553001", rows(list));
    }

    @Test
    public void jumpByLetterShowsTheLetterBubble() {
        seed();
        MainActivity main = openContacts();
        // A layout pass gives the ruler a measured height, which the touch coordinates below are
        // computed from.
        layout(main);
        SideIndexView ruler = main.findViewById(R.id.ruler);
        ListView list = main.findViewById(R.id.list);
        // The ruler's height less 6 px is split into 27 slots, '#' plus A to Z. With a measured
        // height of 276, row is 10 and y = 3.5 * row = 35 falls in the middle of slot index 3.
        float row = (ruler.getMeasuredHeight() - 6) / 27f;
        long t = SystemClock.uptimeMillis();
        // 'C' is the 4th rule letter (#ABC...)
        ruler.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, ruler.getWidth() - 1, 3.5f * row, 0));
        // Position 2 is the third row, the contact filed under C.
        assertEquals(2, list.getSelectedItemPosition());
        ViewGroup decor = (ViewGroup) main.getWindow().getDecorView();
        assertTrue(texts(decor).contains("C"));
        assertTrue(bubbleShown(decor, "C"));
        // a letter no contact has does not move the list
        ruler.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, ruler.getWidth() - 1, 20.5f * row, 0));
        assertEquals(2, list.getSelectedItemPosition());
        // Running the pending looper tasks lets the letter bubble's timed hide happen.
        idle();
        assertFalse(bubbleShown(decor, "C"));
    }

    @Test
    public void pullToRefreshDownloadsTheContactsFromTheServer() throws Exception {
        HttpBackend backend = TestBackend.get();
        // registerAccount returns 0 on success. The account is new because the user name is new
        // for every test.
        assertEquals(0, WebSmsClient.registerAccount(ctx, user, "pw1234", user + "@example.org"));
        // Logs in with the new account and this device's ids, so the later backend calls act for
        // this user.
        hcautz.getInstance().getUserLoginInfo(user, "pw1234", AppHelper.getDeviceId(ctx), AppHelper.getSubscriberId2(ctx));
        HttpBackend.Phone phone = backend.addPhone(user, "u-" + user, "Pixel", "hash1");
        phone.contacts.add(new String[] {"Dora", "5554001"});
        phone.contacts.add(new String[] {"Emil", "5555001"});
        // Makes the backend phone record the current link's resource, so the refresh reads the
        // contacts added to it above.
        ConnectionState.getInstance().setResource(phone.res());
        MainActivity main = openContacts();
        // No contacts are stored yet for this user, so the tab shows upload_view instead of the
        // list.
        assertEquals(View.VISIBLE, main.findViewById(R.id.upload_view).getVisibility());
        ContactSelectFragment contacts = contacts(main);
        // onRefresh is what a pull-to-refresh gesture ends in; calling it directly skips the
        // swipe.
        contacts.onRefresh();
        ListView list = main.findViewById(R.id.list);
        // The download runs off the main thread, so waitFor polls until the adapter holds both
        // downloaded contacts.
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 2);
        assertEquals("Dora 5554001|Emil 5555001", rows(list));
        assertEquals(View.VISIBLE, main.findViewById(R.id.content_containt).getVisibility());
        // the phone's contacts changed (cud): the broadcast the pad gets refreshes the open list the same way
        phone.contacts.add(new String[] {"Finn", "5556001"});
        // The "com.velrodex.contact" broadcast with "cs" set to true triggers the same reload as
        // the pull, now picking up the third contact.
        main.sendBroadcast(new android.content.Intent("com.velrodex.contact").putExtra("cs", true));
        waitFor(() -> list.getAdapter().getCount() == 3);
        assertEquals("Dora 5554001|Emil 5555001|Finn 5556001", rows(list));
    }

    @Test
    public void tappingAContactOpensItsConversationOrANewOne() {
        seed();
        // A saved message to the third contact's number gives that contact an existing
        // conversation.
        MainScreenTest.save(MainScreenTest.msg(801, 81, "5553001", "hi carl", 1000L, 1));
        MainActivity main = openContacts();
        ListView list = main.findViewById(R.id.list);
        // Carl has a conversation: it opens
        list.getAdapter().getView(2, null, list).performClick();
        idle();
        ComposeFragment compose = (ComposeFragment) fragment(main, ComposeFragment.class);
        // The conversation opens in the fragment_drawer container beside the contact list instead
        // of replacing it.
        assertEquals(R.id.fragment_drawer, compose.getId());
        ListView bubbles = compose.getView().findViewById(android.R.id.list);
        waitFor(() -> bubbles.getAdapter() != null && bubbles.getAdapter().getCount() == 1);
        // Bob has none: a new message to his number
        list.getAdapter().getView(1, null, list).performClick();
        idle();
        compose = (ComposeFragment) fragment(main, ComposeFragment.class);
        assertTrue(texts(compose.getView()).contains("5552001"));
        // Anna has two numbers: a choice first, then the conversation with the chosen one
        list.getAdapter().getView(0, null, list).performClick();
        idle();
        AlertDialogBase choice = (AlertDialogBase) ShadowDialog.getLatestDialog();
        String shown = texts(choice.getWindow().getDecorView());
        // The choice dialog labels each number with its type name in parentheses.
        assertTrue(shown, shown.contains("5551001(Mobile)") && shown.contains("5551002(Home)"));
        ListView numbers = choice.getListView();
        // Item 1 is the second entry in the dialog; the positive button then confirms that choice.
        numbers.performItemClick(numbers.getAdapter().getView(1, null, numbers), 1, 1);
        choice.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        compose = (ComposeFragment) fragment(main, ComposeFragment.class);
        String to = texts(compose.getView());
        // rows are ordered by type (Home 1 before Mobile 2): the second is the mobile number
        assertTrue(to, to.contains("Anna") && to.contains("5551001") && !to.contains("5551002"));
    }

    @Test
    public void pickRecipientsWithSeveralNumbersPerContact() {
        seed();
        MainActivity main = MainScreenTest.startMain();
        android.os.Bundle b = new android.os.Bundle();
        // Switches to the second tab with an empty bundle and TYPE_DETAIL, which opens
        // ComposeFragment with no recipient.
        main.switchTab(MainActivity.TabIds.TAB_SECOND, ContentFragment.DrawerId.TYPE_DETAIL, b);
        idle();
        ComposeFragment compose = (ComposeFragment) fragment(main, ComposeFragment.class);
        // iv_addphone is looked up from the root view, so it is found wherever it sits in the
        // window.
        compose.getView().getRootView().findViewById(R.id.iv_addphone).performClick();
        idle();
        ContactSelectFragment picker = (ContactSelectFragment) fragment(main, ContactSelectFragment.class);
        // In MODE_PICK a tap on a row ticks numbers instead of opening a conversation.
        assertEquals(ContactSelectFragment.MODE_PICK, picker.mode);
        ListView list = picker.getView().findViewById(R.id.list);
        // Anna: two numbers, tick both in the dialog
        View anna = list.getAdapter().getView(0, null, list);
        anna.performClick();
        idle();
        AlertDialogBase choice = (AlertDialogBase) ShadowDialog.getLatestDialog();
        ListView numbers = choice.getListView();
        // Both entries are ticked before confirming, so the two numbers of the first contact are
        // picked.
        numbers.performItemClick(numbers.getAdapter().getView(0, null, numbers), 0, 0);
        numbers.performItemClick(numbers.getAdapter().getView(1, null, numbers), 1, 1);
        choice.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // Carl: one number, ticked at once
        list.getAdapter().getView(2, null, list).performClick();
        TextView count = picker.getView().findViewById(R.id.select_count_tv);
        // Three numbers are picked: two from the first contact and one from the third.
        assertTrue(count.getText().toString(), count.getText().toString().contains("3"));
        // complete returns the picked numbers to the compose screen's recipient field.
        picker.getView().findViewById(R.id.complete).performClick();
        idle();
        String to = texts(compose.getView());
        assertTrue(to, to.contains("5551001") && to.contains("5551002") && to.contains("5553001"));
    }

    // ---- helpers ----

    /** Three contacts as the phone's contact DB holds them: peoples (pid) and phones (person = pid). */
    private void seed() {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // A 6x6 PNG at quality 100 serves as the first contact's photo; the browse test checks
        // that width.
        Bitmap.createBitmap(6, 6, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        // Each phone entry is {number, type}; the choice dialog shows type 2 as Mobile and type 1
        // as Home.
        person(11, "Anna", "A", png.toByteArray(), new Object[][] {{"5551001", 2}, {"5551002", 1}});
        person(12, "Bob", "B", null, new Object[][] {{"5552001", 1}});
        person(13, "Carl", "C", null, new Object[][] {{"5553001", 2}});
        // Reads the provider rows into the in-memory contacts the list shows; without it the
        // seeded rows do not appear.
        WebSmsClient.loadLocalContacts(ctx);
    }

    private void person(int pid, String name, String book, byte[] photo, Object[][] phones) {
        ContentValues p = new ContentValues();
        // _id is pid + 100 so row ids differ from pids; phone rows point at the person through
        // pid, not _id.
        p.put("_id", pid + 100);
        p.put("pid", pid);
        p.put("name", name);
        p.put("nickname", name);
        p.put("sortkey", name);
        p.put("namebook", book);
        p.put("namehash", name);
        p.put("photo", photo);
        ctx.getContentResolver().insert(ContactDb.PeoplesTable.CONTENT_URI, p);
        // Phone row ids start at pid * 10, so pid 11's two numbers get ids 110 and 111. The ids
        // stay distinct as long as a contact has fewer than 10 numbers.
        int id = pid * 10;
        for (Object[] ph : phones) {
            ContentValues v = new ContentValues();
            v.put("_id", id++);
            v.put("person", pid);
            v.put("number", (String) ph[0]);
            v.put("unumber", (String) ph[0]);
            v.put("type", (Integer) ph[1]);
            v.put("label", "");
            ctx.getContentResolver().insert(ContactDb.PhonesTable.CONTENT_URI, v);
        }
    }

    private MainActivity openContacts() {
        MainActivity main = MainScreenTest.startMain();
        // The main_contact button switches to the contacts tab; idle lets the fragment transaction
        // and list load finish.
        main.findViewById(R.id.main_contact).performClick();
        idle();
        return main;
    }

    private static ContactSelectFragment contacts(MainActivity main) {
        // the contacts tab is tagged with ContactSelectFragment's name (MainActivity.showFragment); the page inside
        return (ContactSelectFragment) ((ConversationDrawerFragment) fragment(main, ContactSelectFragment.class))
                .getContactFragment();
    }

    /** "name number" of each row, joined by '|'. */
    private static String rows(ListView list) {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View v = list.getAdapter().getView(i, null, list);
            // Rows are built through the adapter, so no layout pass is needed. '|' goes only
            // between rows, and an empty list gives "".
            b.append(b.length() == 0 ? "" : "|").append(((TextView) v.findViewById(R.id.contact_name)).getText())
                    .append(' ').append(((TextView) v.findViewById(R.id.contact_numbers)).getText());
        }
        return b.toString();
    }

    private static EditText findEdit(View v) {
        // Depth-first search that returns the first EditText found, or null if there is none.
        if (v instanceof EditText) {
            return (EditText) v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                EditText e = findEdit(((ViewGroup) v).getChildAt(i));
                if (e != null) {
                    return e;
                }
            }
        }
        return null;
    }

    /** The letter bubble (TransientTextPopup's text view) is a direct child of the window's decor view. */
    private static boolean bubbleShown(ViewGroup decor, String letter) {
        // Only direct children of the decor view are checked, because the bubble is attached
        // there.
        for (int i = 0; i < decor.getChildCount(); i++) {
            View c = decor.getChildAt(i);
            if (c instanceof TextView && letter.equals(((TextView) c).getText().toString())) {
                return true;
            }
        }
        return false;
    }
}
