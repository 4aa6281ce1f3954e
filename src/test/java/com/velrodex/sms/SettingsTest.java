/*
 * Robolectric tests drive the settings dialog opened from the main screen and the screens it leads
 * to: per-user check boxes, the version row checked against a stubbed HTTP backend, the public
 * address row, log out, feedback with logs and pictures, the debug-log switch, the profile name,
 * and the how-to-use pager on the home screen. Before each test, setUp points the app at a fresh
 * backend, clears the profile singleton and picks the current user. Tests reach each screen by
 * clicking a view and then idling the main looper, because fragment transactions and dialog shows
 * are posted there. Background tasks are awaited by reading the fragment's AsyncTask field by
 * reflection and running the looper until the task reports FINISHED. A small content provider
 * answers gallery queries, so that a picked picture resolves to a file in the cache directory.
 */
package com.velrodex.sms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.NotificationManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.velrodex.app.hcsmspad.R;
import com.velrodex.nextsms.views.hcautz;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.function.BooleanSupplier;

import stubs.HttpBackend;

/** Settings dialog (from MainActivity's settings icon), feedback, debug log, profile, how-to-use pages. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /**
     * Application context shared by every test for preferences, system services and resources.
     */
    private Context ctx;
    /**
     * Stub backend that the app is pointed at in setUp; tests set its reported version and account
     * data through it.
     */
    private HttpBackend backend;

    @Before
    public void setUp() {
        ctx = RuntimeEnvironment.getApplication();
        backend = TestBackend.pointAppAt(ctx);
        // Each test starts from a backend reporting version 0 with empty text; the version test
        // overrides this with the installed code.
        backend.setLatestVersion(0, false, "");
        // The profile singleton keeps its state between tests, so it is reset before userName and
        // avatar are checked.
        ProfileManager.reset();
        // Per-user preferences are keyed by this name, so it decides whose check boxes the
        // settings dialog loads.
        AppPreferences.setUsername(ctx, "alice");
    }

    @Test
    public void theFourCheckBoxesAreStoredPerUserAndReadWhereTheCodeReadsThem() {
        MainActivity main = startMain();
        SettingsFragment settings = openSettings(main);
        View v = settings.getView();
        // Before any click, voice prompt is on and mobile-only is off.
        assertTrue(((CheckBox) v.findViewById(R.id.voice_prompt_box)).isChecked());
        assertFalse(((CheckBox) v.findViewById(R.id.show_mobile)).isChecked());
        // Clicking the row views toggles their boxes: voice goes off, popup goes off and
        // mobile-only goes on.
        v.findViewById(R.id.voice_view).performClick();
        v.findViewById(R.id.open_dialog_view).performClick();
        v.findViewById(R.id.show_mobile_view).performClick();

        // notice on, voice off: the unread notification comes without sound
        NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        // With notices on but voice off, a notification is still posted, but its defaults must
        // lack the sound bit.
        NotificationHelper.notifyNewMessage(ctx);
        assertNotNull(shadowOf(nm).getNotification(NotificationHelper.NOTIFY_NEW_MESSAGE));
        assertEquals(0, shadowOf(nm).getNotification(NotificationHelper.NOTIFY_NEW_MESSAGE).defaults
                & android.app.Notification.DEFAULT_SOUND);
        // popup off: PopupStarterService starts nothing while the app is in the background
        ActivityManager.RunningAppProcessInfo background = new ActivityManager.RunningAppProcessInfo(
                ctx.getPackageName(), android.os.Process.myPid(), null);
        // Cached importance makes the app look backgrounded to the service, which is the case
        // where the popup setting decides whether anything starts.
        background.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
        shadowOf((ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE))
                .setProcesses(java.util.Collections.singletonList(background));
        // startCommand takes flags 0 and start id 1; the service reads the current user's popup
        // switch.
        Robolectric.buildService(PopupStarterService.class, new Intent()).create().startCommand(0, 1);
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        // mobile numbers only, as ContactSelectFragment reads it
        assertTrue(AppHelper.getBoolPrefDefaultFalse(ctx, "show_mobile" + "alice"));

        // another user has his own boxes: defaults, and his notice switch alone
        settings.dismiss();
        // Changing only the user name makes the reopened dialog read the second user's keys, which
        // still hold their defaults.
        AppPreferences.setUsername(ctx, "bob");
        settings = openSettings(main);
        v = settings.getView();
        assertTrue(((CheckBox) v.findViewById(R.id.voice_prompt_box)).isChecked());
        assertFalse(((CheckBox) v.findViewById(R.id.show_mobile)).isChecked());
        // Turns off the second user's notice switch alone. cancelAll clears the first user's
        // notification, so the null check below sees only the new call.
        v.findViewById(R.id.open_notice_view).performClick();
        nm.cancelAll();
        NotificationHelper.notifyNewMessage(ctx);
        assertNull(shadowOf(nm).getNotification(NotificationHelper.NOTIFY_NEW_MESSAGE));
        // The second user's popup switch is still at its default (on), so the backgrounded service
        // starts the popup activity; the first user's "off" did not carry over.
        Robolectric.buildService(PopupStarterService.class, new Intent()).create().startCommand(0, 1);
        assertEquals(PopupMessageActivity.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void theVersionRowShowsTheBackendsNewVersionAndTheUpdatePromptLeadsToTheStore() throws Exception {
        // The backend first reports exactly the installed version, so no update is offered.
        int installed = AppHelper.getVersionCode();
        backend.setLatestVersion(installed, false, "");
        MainActivity main = startMain();
        SettingsFragment settings = openSettings(main);
        // The version check runs in the background; waiting for it ensures the prompt text has
        // been set before it is read.
        awaitTask(settings, "versionCheckTask");
        TextView prompt = settings.getView().findViewById(R.id.update_prompt);
        assertEquals(ctx.getString(R.string.no_new_version), prompt.getText().toString());
        assertEquals(ctx.getString(R.string.version_prompt) + installed,
                ((TextView) settings.getView().findViewById(R.id.version_tv)).getText().toString());
        settings.getView().findViewById(R.id.version_view).performClick();
        // With no newer version, clicking the row opens nothing.
        assertNull(shadowOf(main).getNextStartedActivity());
        settings.dismiss();

        // One above the installed code counts as newer; the text is what the start-up dialog must
        // show.
        backend.setLatestVersion(installed + 1, false, "what is new");
        settings = openSettings(main);
        awaitTask(settings, "versionCheckTask");
        // The fetched version is also stored, where getWebVersion reads it back.
        assertEquals(installed + 1, AppHelper.getWebVersion(ctx));
        prompt = settings.getView().findViewById(R.id.update_prompt);
        assertEquals(ctx.getString(R.string.has_new_version), prompt.getText().toString());
        assertEquals(View.VISIBLE, settings.getView().findViewById(R.id.version_icon).getVisibility());
        settings.getView().findViewById(R.id.version_view).performClick();
        assertStore(shadowOf(main).getNextStartedActivity());

        // the next start with version_need_check offers the update with the backend's text
        MainActivity next = Robolectric.buildActivity(MainActivity.class,
                new Intent(ctx, MainActivity.class).putExtra("version_need_check", true)).setup().get();
        // The version_need_check extra makes start-up show the update dialog; texts() flattens its
        // view tree so the backend's text can be searched.
        ThemedAlertDialog dialog = (ThemedAlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertTrue(texts(dialog.getWindow().getDecorView()).contains("what is new"));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertStore(shadowOf(next).getNextStartedActivity());
    }

    @Test
    public void thePublicAddressRowOpensTheWebPage() {
        MainActivity main = startMain();
        // The row opens the public web page with ACTION_VIEW.
        openSettings(main).getView().findViewById(R.id.public_adr).performClick();
        Intent web = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        assertEquals("http://web.app.example", web.getDataString());
    }

    @Test
    public void logOutFromSettingsGoesBackToTheLoginScreenWithTheLinkStateCleared() {
        // Link state is set first so the test can prove that log out clears it.
        AppPreferences.setXmppSuccess(ctx, true);
        AppPreferences.setMac(ctx, "00:11:22:33:44:55");
        MainActivity main = startMain();
        openSettings(main).getView().findViewById(R.id.log_out).performClick();
        ThemedAlertDialog confirm = (ThemedAlertDialog) ShadowDialog.getLatestDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The confirm button's work is posted, so the looper runs before the started activity is
        // read.
        idle();
        Intent home = shadowOf(main).getNextStartedActivity();
        assertEquals(HomeActivity.class.getName(), home.getComponent().getClassName());
        assertTrue(main.isFinishing());
        assertFalse(AppPreferences.isXmppSuccess(ctx));
        assertEquals("", AppPreferences.getMac(ctx));
        // Starting the recorded intent must land on the login fragment.
        HomeActivity login = Robolectric.buildActivity(HomeActivity.class, home).setup().get();
        assertTrue(login.getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof LoginFragment);
    }

    @Test
    public void feedbackRefusesEmptyTextAndSendsTheLogsAndUpToThreePictures() throws Exception {
        MainActivity main = startMain();
        FeedbackFragment feedback = openFeedback(main, openSettings(main));
        View v = feedback.getView();
        // Committing empty text only shows a toast; no chooser is started.
        v.findViewById(R.id.commit).performClick();
        assertEquals(ctx.getString(R.string.feedback_not_empty), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(main).getNextStartedActivity());

        // Registers the gallery provider under its authority so picked URIs can be turned into
        // file paths through the DATA column.
        Robolectric.setupContentProvider(Gallery.class, Gallery.AUTHORITY);
        for (int i = 0; i < 3; i++) {
            v.findViewById(R.id.picBtn).performClick();
            ShadowActivity.IntentForResult pick = shadowOf(main).getNextStartedActivityForResult();
            assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
            // Each picked file holds a real 4x4 PNG image, and its URI carries the file path for
            // the provider to return.
            File png = new File(ctx.getCacheDir(), "pic" + i + ".png");
            Files.write(png.toPath(), png());
            shadowOf(main).receiveResult(pick.intent, Activity.RESULT_OK,
                    new Intent().setData(Uri.parse("content://" + Gallery.AUTHORITY + "/" + png.getPath())));
        }
        // Three pictures fill the list; a fourth click on the picture button launches no picker.
        assertEquals(3, ((ViewGroup) v.findViewById(R.id.picList)).getChildCount());
        v.findViewById(R.id.picBtn).performClick();
        assertNull(shadowOf(main).getNextStartedActivityForResult());

        ((EditText) v.findViewById(R.id.feedback_et)).setText("it works");
        v.findViewById(R.id.commit).performClick();
        // Sending goes through a chooser; the actual send intent sits in its EXTRA_INTENT.
        Intent chooser = shadowOf(main).getNextStartedActivityForResult().intent;
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
        assertEquals("it works", send.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals(ServiceConstants.SUPPORT_EMAIL, send.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        ArrayList<Uri> files = send.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        // Six streams: the first three are logs, with the debug log at index 1, and the last three
        // are the pictures in any order.
        assertEquals(6, files.size());
        assertEquals(new File(Environment.getExternalStorageDirectory(), "velrodex/hcawlog.txt").getPath(),
                files.get(1).getPath());
        for (int i = 0; i < 3; i++) {
            assertTrue(files.subList(3, 6).contains(Uri.fromFile(new File(ctx.getCacheDir(), "pic" + i + ".png"))));
        }
    }

    @Test
    public void theDebugLogBoxSwitchesFileLoggingOnAndOff() throws Exception {
        MainActivity main = startMain();
        // The box starts off, so the first click turns file logging on.
        View box = openFeedback(main, openSettings(main)).getView().findViewById(R.id.enable_debug_box);
        File log = new File(Environment.getExternalStorageDirectory(), "velrodex/hcawlog.txt");
        box.performClick();
        assertTrue(AppPreferences.isFeatureEnabled(ctx));
        Logger2.logNotice("test", "written while on");
        box.performClick();
        assertFalse(AppPreferences.isFeatureEnabled(ctx));
        Logger2.logNotice("test", "written while off");
        // The log is read after both writes; only the line logged while on must appear, so turning
        // off stops writing but keeps the file.
        String text = new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8);
        assertTrue(text.contains("written while on"));
        assertFalse(text.contains("written while off"));
    }

    @Test
    public void feedbacksBackLabelAndBackKeyReturnToSettings() {
        MainActivity main = startMain();
        FeedbackFragment feedback = openFeedback(main, openSettings(main));
        // The back label removes the feedback fragment and shows the settings dialog again, which
        // openFeedback hid.
        feedback.getView().findViewById(R.id.setting_back).performClick();
        idle();
        assertNull(main.getSupportFragmentManager().findFragmentByTag("feedback"));
        // Here the settings fragment is looked up under the tag "setting_fragment".
        SettingsFragment settings = (SettingsFragment) main.getSupportFragmentManager().findFragmentByTag("setting_fragment");
        assertTrue(settings.getDialog().isShowing());

        feedback = openFeedback(main, settings);
        // The back key is sent to the feedback dialog itself and must have the same effect as the
        // back label.
        feedback.getDialog().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        idle();
        assertNull(main.getSupportFragmentManager().findFragmentByTag("feedback"));
        assertTrue(((DialogFragment) main.getSupportFragmentManager().findFragmentByTag("setting_fragment"))
                .getDialog().isShowing());
    }

    @Test
    public void settingsShowTheUserNameOfTheProfile() throws Exception {
        // Registers and logs in on the backend first, so the account exists before its avatar is
        // set.
        signIn("carol", "secret");
        backend.getAccount("carol").avatar = png();
        MainActivity main = startMain();
        SettingsFragment settings = openSettings(main);
        // The profile is loaded by a background task; no toast afterwards means it reported no
        // error.
        awaitTask(settings, "userInfoTask");
        assertNull(ShadowToast.getTextOfLatestToast());
        assertEquals("carol", ProfileManager.getInstance().userName);
        assertEquals("carol", ((TextView) settings.getView().findViewById(R.id.user_name_tv)).getText().toString());
        assertNotNull(ProfileManager.getInstance().avatar);
    }

    @Test
    public void howToUseShowsFivePagesTurnedBySwipes() {
        // The how-to-use pages are opened from the home screen, not from settings.
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        home.findViewById(R.id.fragment_howuse).performClick();
        idle();
        UseHelpDialog help = (UseHelpDialog) home.getSupportFragmentManager().findFragmentByTag("use_help_dialog");
        View root = help.getView();
        ViewFlipper flipper = root.findViewById(R.id.flipper);
        assertEquals(5, flipper.getChildCount());
        // Each swipe from x=300 to x=100 moves one page forward. Four swipes reach index 4 from 0,
        // so the fifth proves that the last page does not wrap around.
        for (int i = 0; i < 5; i++) {
            swipe(root, 300, 100);
        }
        assertEquals(4, flipper.getDisplayedChild());
        ViewGroup dots = root.findViewById(R.id.circle_line);
        // Each dot is a group whose first child is selected only for the page on screen.
        assertTrue(((ViewGroup) dots.getChildAt(4)).getChildAt(0).isSelected());
        // A left-to-right swipe goes back one page and moves the selection to dot 3.
        swipe(root, 100, 300);
        assertEquals(3, flipper.getDisplayedChild());
        assertTrue(((ViewGroup) dots.getChildAt(3)).getChildAt(0).isSelected());
        assertFalse(((ViewGroup) dots.getChildAt(4)).getChildAt(0).isSelected());
        // The begin button on the last page closes the dialog.
        flipper.getChildAt(4).findViewById(R.id.begin_btn).performClick();
        idle();
        assertFalse(help.getDialog() != null && help.getDialog().isShowing());
    }

    /** Stand-in for the gallery's MediaStore provider: content://<authority>/<file path> has the file path as DATA. */
    public static class Gallery extends ContentProvider {
        /**
         * Authority that setupContentProvider registers and that the picked URIs use.
         */
        static final String AUTHORITY = "com.velrodex.test.gallery";

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            // Any query returns one row with a single DATA column holding the URI's path part,
            // whatever the projection or selection.
            MatrixCursor c = new MatrixCursor(new String[]{MediaStore.Images.ImageColumns.DATA});
            c.addRow(new Object[]{uri.getPath()});
            return c;
        }

        @Override
        public String getType(Uri uri) {
            // Every URI is reported as a PNG image.
            return "image/png";
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // Writes are not supported: insert gives no URI, and delete and update change 0 rows.
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    private void signIn(String user, String password) {
        // registerAccount must return 0; the e-mail is built from the user name. Then comes the
        // hcautz login call with this device's ids, and finally the user name preference.
        assertEquals(0, WebSmsClient.registerAccount(ctx, user, password, user + "@example.org"));
        hcautz.getInstance().getUserLoginInfo(user, password, AppHelper.getDeviceId(ctx), AppHelper.getSubscriberId2(ctx));
        AppPreferences.setUsername(ctx, user);
    }

    private static byte[] png() {
        // Compresses a 4x4 ARGB bitmap to PNG; PNG is lossless, so the quality value of 100 has no
        // effect.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    private MainActivity startMain() {
        // setup takes the activity through create, start, resume and visible, so its views can be
        // clicked at once.
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private SettingsFragment openSettings(MainActivity main) {
        // Clicks the settings icon and idles so the dialog fragment's transaction commits before
        // it is found by the tag "setting_dialog".
        main.findViewById(R.id.main_setting).performClick();
        idle();
        return (SettingsFragment) main.getSupportFragmentManager().findFragmentByTag("setting_dialog");
    }

    private FeedbackFragment openFeedback(FragmentActivity host, SettingsFragment settings) {
        // Opening feedback must hide the settings dialog; the feedback fragment is found by the
        // tag "feedback".
        settings.getView().findViewById(R.id.feedback_view).performClick();
        idle();
        assertFalse(settings.getDialog() != null && settings.getDialog().isShowing());
        return (FeedbackFragment) host.getSupportFragmentManager().findFragmentByTag("feedback");
    }

    private static void assertStore(Intent intent) {
        // Update clicks must open the app's store page with ACTION_VIEW.
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("https://play.google.com/store/apps/details?id=com.velrodex.hcsmspad", intent.getDataString());
    }

    private static void swipe(View v, float fromX, float toX) {
        // Only DOWN and UP are sent, 10 ms apart at the same y, so the swipe is judged from their
        // x values alone.
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, fromX, 100, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, toX, 100, 0));
    }

    private static String texts(View v) {
        // Depth-first walk that appends every TextView's text plus a newline; buttons are
        // TextViews, so their labels are included.
        StringBuilder b = new StringBuilder();
        if (v instanceof TextView) {
            b.append(((TextView) v).getText()).append('\n');
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                b.append(texts(((ViewGroup) v).getChildAt(i)));
            }
        }
        return b.toString();
    }

    /** Waits until the settings dialog's background task (its field) has delivered its result. */
    private static void awaitTask(SettingsFragment settings, String field) throws Exception {
        // The task is read by field name; a wrong name throws NoSuchFieldException, and
        // setAccessible allows reading a private field.
        Field f = SettingsFragment.class.getDeclaredField(field);
        f.setAccessible(true);
        AsyncTask<?, ?, ?> task = (AsyncTask<?, ?, ?>) f.get(settings);
        // The task is read once, then the looper runs until its status is FINISHED, after its
        // result has reached the main thread.
        waitFor(() -> task.getStatus() == AsyncTask.Status.FINISHED);
    }

    private static void idle() {
        // Runs every task that is due on the main looper, such as posted fragment transactions and
        // clicks.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds (background tasks post their results there). */
    private static void waitFor(BooleanSupplier condition) {
        // Uses the polling helper in MainScreenTest, so both test classes wait the same way.
        MainScreenTest.waitFor(condition);
    }
}
