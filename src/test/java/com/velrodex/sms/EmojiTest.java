/*
 * Drives the app's smiley and emoji features in Robolectric and checks the message field's text,
 * ImageSpans and cursor afterwards. Most tests open compose in MainActivity through openCompose,
 * show the panel with the face button, pick a tab on the EmojiTabBar, and tap cells found by the
 * find and tagged view-tree walks. The first test starts a PopupMessageActivity with a Message2
 * extra instead, and the theme test calls SmileyManager.configure directly. Clicks post work to
 * the main looper instead of running it inline, so time is advanced explicitly with idle or with
 * tap, which holds a key down until a condition holds. The recent-emoji test shares the EmojiData
 * singleton's state across keyboards.
 */
package com.velrodex.sms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.velrodex.app.hcsmspad.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * Smileys shown as images, the emoji panel of compose (its tabs: classic smileys, emoticons, emoji),
 * recent emoji, the plugin install link and the smiley theme. All begin behind the licence gate: MainActivity with
 * compose open, or the popup started with its message, as the app starts them.
 */
@RunWith(RobolectricTestRunner.class)
public class EmojiTest {

    /**
     * The Robolectric application, set before each test and used for preferences, intents and
     * SmileyManager.configure.
     */
    private Context ctx;

    @Before
    public void setUp() {
        ctx = RuntimeEnvironment.getApplication();
        // Stores the same username before each test, so every test starts with a user in the
        // preferences.
        AppPreferences.setUsername(ctx, "alice");
    }

    @Test
    public void smileyTextsInThePopupAreImages() {
        Message2 m = new Message2();
        m.setId(1);
        m.setLocalCid(1);
        m.setMessageType(0);
        m.setPhoneNumber("5551234");
        m.setTimestamp(System.currentTimeMillis());
        // Two smiley texts: ":-)" starts at index 3 and "B-)" at index 11 of this body.
        m.setData("hi :-) and B-)");
        Intent intent = new Intent(ctx, PopupMessageActivity.class).putExtra("key_object", m);
        // setup() runs create, start, resume and visible, so the popup's views exist; the message
        // goes in as the "key_object" extra.
        PopupMessageActivity popup = Robolectric.buildActivity(PopupMessageActivity.class, intent).setup().get();
        idle();
        TextView text = popup.findViewById(R.id.tv_receivemsg);
        // The characters are unchanged; smileys are drawn by spans laid over the text, not by
        // replacing it.
        assertEquals("hi :-) and B-)", text.getText().toString());
        ImageSpan[] spans = ((Spanned) text.getText()).getSpans(0, text.length(), ImageSpan.class);
        assertTrue(spans.length >= 2);
        // The first span returned is expected to cover ":-)", which begins at index 3.
        assertEquals(3, ((Spanned) text.getText()).getSpanStart(spans[0]));
    }

    @Test
    public void faceButtonTogglesThePanelWhoseSmileysInsertAtTheCursorAndDelete() throws Exception {
        Compose c = openCompose();
        c.edit.setText("ab");
        // The cursor sits between "a" and "b", so an insertion shows whether the smiley goes at
        // the cursor and not at the end.
        c.edit.setSelection(1);
        c.face.performClick();
        idle();
        assertEquals(View.VISIBLE, c.panel.getVisibility());
        // The tab bar is the panel's first child, and the pads are searched for beneath it.
        EmojiTabBar tabs = (EmojiTabBar) c.panel.getChildAt(0);
        tabs.getItemAt(EmojiTabBar.POS_FACE).performClick();
        EmojiKeyboardView2 pad = (EmojiKeyboardView2) find(tabs, EmojiKeyboardView2.class);
        assertNotNull(pad);
        EmojiPagerView pages = (EmojiPagerView) find(pad, EmojiPagerView.class);
        // The face smileys fill more than one page, so the pager holds at least two page views.
        assertTrue(pages.getChildCount() >= 2);
        // The first cell inserts ":-)" at index 1: "a" + ":-)" + "b" = "a:-)b", with one image
        // span and the cursor after it at 1 + 3 = 4.
        tagged(pad).get(0).performClick();
        assertEquals("a:-)b", c.edit.getText().toString());
        assertEquals(1, c.edit.getText().getSpans(0, 5, ImageSpan.class).length);
        assertEquals(4, c.edit.getSelectionStart());
        // Holds the delete key down until the field reads "ab" again, with the smiley gone and
        // both letters kept, then releases it; tap explains why the press must be held.
        tap(pad.findViewById(R.id.btnBack), () -> "ab".equals(c.edit.getText().toString()));
        assertEquals("ab", c.edit.getText().toString());
        c.face.performClick();
        idle();
        // A second click on the face button hides the panel.
        assertEquals(View.GONE, c.panel.getVisibility());
    }

    @Test
    public void emoticonPadInsertsTheEmoticon() {
        Compose c = openCompose();
        EmojiTabBar tabs = showPanel(c);
        tabs.getItemAt(EmojiTabBar.POS_T).performClick();
        EmojiKeyboardView2 pad = (EmojiKeyboardView2) find(tabs, EmojiKeyboardView2.class);
        // The first cell of the POS_T pad inserts the emoticon text into the empty field.
        tagged(pad).get(0).performClick();
        assertEquals("(n_n)", c.edit.getText().toString());
    }

    @Test
    public void recentEmojiAreKeptAndShownFirst() throws Exception {
        Compose c = openCompose();
        EmojiTabBar tabs = showPanel(c);
        // the face tab comes first (its pad keeps its page in the store the emoji keyboard reads)
        tabs.getItemAt(EmojiTabBar.POS_FACE).performClick();
        tabs.getItemAt(EmojiTabBar.POS_HISTORY).performClick();
        // The history tab holds an EmojiKeyboardView, a different class from the face tab's
        // EmojiKeyboardView2.
        EmojiKeyboardView keyboard = (EmojiKeyboardView) find(tabs, EmojiKeyboardView.class);
        // The condition is already true, so tap only presses, idles and releases to switch the
        // keyboard to its btnSmile page.
        tap(keyboard.findViewById(R.id.btnSmile), () -> true);
        List<View> smiles = tagged(keyboard);
        // The third and sixth cells are tapped in that order, each adding one image span; the
        // sixth becomes the newer recent entry.
        smiles.get(2).performClick();
        smiles.get(5).performClick();
        assertEquals(2, c.edit.getText().getSpans(0, c.edit.length(), ImageSpan.class).length);
        // a new keyboard reads the recent list back from the preferences: newest first
        EmojiData.getInstance().setRecentIds(new ArrayList<Integer>());
        tabs.getItemAt(EmojiTabBar.POS_HISTORY).performClick();
        List<View> recent = tagged(find(tabs, EmojiKeyboardView.class));
        // Newest first: the sixth cell, tapped last, is at index 0 and the third is at index 1;
        // the tags identify the items and are compared as strings.
        assertEquals(smiles.get(5).getTag().toString(), recent.get(0).getTag().toString());
        assertEquals(smiles.get(2).getTag().toString(), recent.get(1).getTag().toString());
    }

    @Test
    public void emojiPagesInsertOnTapAndOfferSkinTonesOnLongPress() {
        Compose c = openCompose();
        EmojiTabBar tabs = showPanel(c);
        tabs.getItemAt(EmojiTabBar.POS_SMILE).performClick();
        idle();
        // the people group spans two pages: the group name heads only its first
        PagerEvents pages = (PagerEvents) find(tabs, PagerEvents.class);
        assertEquals(2, pages.getChildCount());
        assertEquals(View.VISIBLE, ((ViewGroup) pages.getChildAt(0)).getChildAt(0).getVisibility());
        assertEquals(View.INVISIBLE, ((ViewGroup) pages.getChildAt(1)).getChildAt(0).getVisibility());
        // Searches the second page's grid for the item whose name is the thumb drawable's resource
        // id written as a decimal string.
        GridView grid = (GridView) find(pages.getChildAt(1), GridView.class);
        View thumb = null;
        for (int i = 0; i < grid.getChildCount(); i++) {
            if (((EmojiItem) grid.getItemAtPosition(i)).getName().equals("" + R.drawable.emoji_1f44d)) {
                thumb = grid.getChildAt(i).findViewById(R.id.item_iv_face);
            }
        }
        long t = SystemClock.uptimeMillis();
        // A down and an up 50 ms apart make a short tap, so the thumb is inserted without a tone.
        thumb.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
        thumb.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 5, 5, 0));
        assertEquals("\uD83D\uDC4D", c.edit.getText().toString());
        // a long press shows the thumb and its five skin tones; releasing over the third tone inserts it
        t = SystemClock.uptimeMillis();
        thumb.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
        // No up event follows; idle advances the looper 600 ms, which lets the long press fire and
        // show the tone popup.
        idle();
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        // Six children sit side by side across popup.getWidth(): the base thumb and its five
        // tones.
        assertEquals(6, ((ViewGroup) popup.getContentView()).getChildCount());
        int[] row = new int[2];
        popup.getContentView().getLocationOnScreen(row);
        // Moving 3.5 sixths of the width from the popup's left edge lands in the middle of the
        // fourth cell, index 3, which is the third tone after the base; for a 600 px popup, x =
        // left + 100 * 3.5 = left + 350.
        float x = row[0] + popup.getWidth() / 6f * 3.5f;
        // The move and release go to the panel, which is expected to follow the gesture that began
        // on the thumb.
        c.panel.dispatchTouchEvent(MotionEvent.obtain(t, t + 700, MotionEvent.ACTION_MOVE, x, 5, 0));
        c.panel.dispatchTouchEvent(MotionEvent.obtain(t, t + 800, MotionEvent.ACTION_UP, x, 5, 0));
        // The field holds the first plain thumb followed by the thumb with its tone appended.
        assertEquals("\uD83D\uDC4D\uD83D\uDC4D\uD83C\uDFFD", c.edit.getText().toString());
        assertFalse(popup.isShowing());
    }

    @Test
    public void emojiTabWithoutThePluginOffersItsInstall() {
        Compose c = openCompose();
        EmojiTabBar tabs = showPanel(c);
        // With no emoji plugin installed, the POS_FLOWER tab shows btn_install in place of emoji.
        tabs.getItemAt(EmojiTabBar.POS_FLOWER).performClick();
        View install = tabs.findViewById(R.id.btn_install);
        assertNotNull(install);
        install.performClick();
        // Robolectric records the started activity instead of launching it: a VIEW intent on the
        // plugin's market page.
        Intent market = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, market.getAction());
        assertEquals("market://details?id=com.velrodex.plugin.emoji", market.getDataString());
    }

    @Test
    public void smileyThemeFromThePreferences() {
        // no theme stored: the app's own yo_* set
        SmileyManager sm = SmileyManager.configure(ctx, null);
        // With no theme stored, the first resource id is the first of SmileyResources.faceIds.
        assertEquals(SmileyResources.faceIds[0], sm.getResourceIds()[0]);
        assertEquals(1, spans(sm.replaceSmileys(":-)")));
        // "custom" with its package absent: the system set, still drawn
        AppHelper.getPrefs(ctx).edit().putString(AppPreferences.smileyPrefKey, "custom")
                .putString(AppPreferences.smileysKey, "com.example.absent.smileys").commit();
        sm = SmileyManager.configure(ctx, null);
        assertEquals(1, spans(sm.replaceSmileys(":-)")));
        // EmojiPluginLoader.applyEmoji also turns "B-)" into at least one span under this theme.
        assertTrue(spans(EmojiPluginLoader.applyEmoji("B-)", ctx)) >= 1);
        assertNotNull(sm.getResourceIds());
    }

    // ---- helpers ----

    static final class Compose {
        MainActivity main;
        EditText edit;
        View face;
        /**
         * Found by R.id.stab_host; its first child is the EmojiTabBar.
         */
        EmojiPanel panel;
    }

    /** MainActivity with a new message to 5551234 open in compose, as the conversation list opens it. */
    static Compose openCompose() {
        Compose c = new Compose();
        c.main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Bundle b = new Bundle();
        b.putString("address", "5551234");
        // Only the "address" extra is passed; idle then lets the fragment switch and its views
        // settle before the lookups below.
        c.main.switchTab(MainActivity.TabIds.TAB_SECOND, ContentFragment.DrawerId.TYPE_DETAIL, b);
        idle();
        c.edit = c.main.findViewById(R.id.compose_edt_msg);
        c.face = c.main.findViewById(R.id.compose_face);
        c.panel = c.main.findViewById(R.id.stab_host);
        // the user is typing in the message field (Robolectric keeps no focus of its own)
        c.edit.requestFocus();
        shadowOf(c.main).setCurrentFocus(c.edit);
        return c;
    }

    static EmojiTabBar showPanel(Compose c) {
        // The same face button click as in the toggle test; it returns the tab bar so each test
        // can pick its tab.
        c.face.performClick();
        idle();
        return (EmojiTabBar) c.panel.getChildAt(0);
    }

    static void idle() {
        // Gives 600 ms of looper time, which is enough for the long-press popup in the skin-tone
        // test; tasks run as their times come due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
    }

    /**
     * A tap on a key, held until done holds (at most 5 s): the delete key's repeat task deletes once, 250 ms after
     * the press, when it has its turn on AsyncTask's serial executor.
     */
    static void tap(View key, java.util.function.BooleanSupplier done) {
        long t = SystemClock.uptimeMillis();
        key.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
        // MainScreenTest.waitFor advances the looper in 20 ms steps and sleeps between them, so
        // background tasks can post back while the key stays down; it fails after 5 s.
        MainScreenTest.waitFor(done, 5000);
        key.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 1, 1, 0));
        // After the release, idle() runs only the tasks already due, without moving the clock.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static int spans(CharSequence s) {
        // Counts ImageSpans over the whole text; the cast throws ClassCastException if the text is
        // a plain String with no Spanned form.
        return ((Spanned) s).getSpans(0, s.length(), ImageSpan.class).length;
    }

    /**
     * Depth-first pre-order walk: the view itself is checked first, then each child in index
     * order; the first match wins, and null means none was found in the subtree.
     */
    static View find(View v, Class<?> type) {
        if (type.isInstance(v)) return v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View f = find(((ViewGroup) v).getChildAt(i), type);
                if (f != null) return f;
            }
        }
        return null;
    }

    /** The clickable cells of a pad (the views carrying an item tag), in page order. */
    static List<View> tagged(View v) {
        List<View> out = new ArrayList<View>();
        collect(v, out);
        return out;
    }

    private static void collect(View v, List<View> out) {
        // A cell needs both a tag and a click listener; views tagged with an int[] are skipped
        // even when clickable, and the pre-order walk keeps cells in layout order across pages.
        if (v.getTag() != null && v.hasOnClickListeners() && !(v.getTag() instanceof int[])) out.add(v);
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), out);
        }
    }

    @Test
    public void faceTabOffersEverySmileyIncludingTheLast() {
        Compose c = openCompose();
        EmojiTabBar tabs = showPanel(c);
        tabs.getItemAt(EmojiTabBar.POS_FACE).performClick();
        idle();
        EmojiKeyboardView2 pad = (EmojiKeyboardView2) find(tabs, EmojiKeyboardView2.class);
        List<View> cells = tagged(pad);
        // There is one cell per smiley item of the default set, so the count catches a dropped
        // last item; tapping that last cell inserts one span.
        assertEquals(SmileyManager.configure(ctx, null).getSmileyItems().size(), cells.size());
        cells.get(cells.size() - 1).performClick();
        assertEquals(1, spans(c.edit.getText()));
    }
}
