/*
 * Drives the account screens of HomeActivity under Robolectric: field checks and server answers on
 * log-in and registration, the password eye, switching between the two forms, log-out, kick
 * broadcasts and the daily configuration job. Before each test, TestBackend.pointAppAt aims the
 * app at an HttpBackend whose accounts the tests change and inspect. The app's network work runs
 * on real threads, so await spins the main looper until a condition holds. answerTo, latestAlert
 * and alertMessage read the alert that ends an attempt as one string of its texts.
 */
package com.velrodex.sms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.Process;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.text.InputType;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.velrodex.app.hcsmspad.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Callable;

import stubs.HttpBackend;

/** The account jobs over HTTP (and the daily config check), against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {

    /**
     * Both are replaced before every test by pointAtBackend.
     */
    private Context ctx;
    private HttpBackend backend;

    @Before
    public void pointAtBackend() {
        ctx = RuntimeEnvironment.getApplication();
        // The returned backend keeps a record per account; tests set lastJid and loginStatus on it
        // and read email and the logins count.
        backend = TestBackend.pointAppAt(ctx);
    }

    @Test
    public void logInChecksTheFormThenShowsTheServersAnswer() throws Exception {
        // The account must exist before the form is used; registerAccount is expected to return 0
        // for a new name.
        assertEquals(0, WebSmsClient.registerAccount(ctx, "carol7", "Secret7", "carol@example.com"));
        // The login reply will carry this JID, which the app stores under the user's name, as
        // checked after the first successful reply.
        backend.getAccount("carol7").lastJid = "1_AndroidPad_x";
        HomeActivity home = home(new Intent(ctx, HomeActivity.class));
        View root = home.getWindow().getDecorView();
        TextView user = root.findViewById(R.id.login_username);
        TextView password = root.findViewById(R.id.login_pwd);
        View login = root.findViewById(R.id.login_button);

        // Four characters, one short of the five the message asks for, so the user field gets the
        // error and nothing is sent.
        user.setText("caro");
        login.performClick();
        assertEquals("User name must have at least 5 characters.", String.valueOf(user.getError()));
        // A valid name with an empty password moves the error to the password field.
        user.setText("Carol7");
        login.performClick();
        assertEquals(home.getString(R.string.input_null), String.valueOf(password.getError()));

        password.setText("Secret7");
        ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = cm.getActiveNetworkInfo();
        // With no active network the click only shows the no_network toast; the saved info is put
        // back afterwards so that later clicks reach the backend.
        shadowOf(cm).setActiveNetworkInfo(null);
        login.performClick();
        assertEquals(home.getString(R.string.no_network), ShadowToast.getTextOfLatestToast());
        shadowOf(cm).setActiveNetworkInfo(network);

        // 200: the reply is read (last JID kept), then the licence check refuses
        assertContains(home.getString(R.string.service_update_dialog_message_unknown), answerTo(login));
        // The key uses the name in lower case although it was typed with a capital, and the value
        // joins the name, a host and the JID the backend sent.
        assertEquals("carol7@my.service.example/1_AndroidPad_x", AppHelper.getStringPref(ctx, "carol7_last_jid"));

        password.setText("Wrong7");
        // The backend rejects the changed password, and the alert shows the incorrect-password
        // message.
        assertContains(home.getString(R.string.service_update_dialog_message_incorrect), answerTo(login));

        password.setText("Secret7");
        // Insertion order keeps the statuses in this sequence; each one is put on the account
        // before the next click, and 412 is expected to show the unknown text.
        Map<Integer, Integer> messages = new LinkedHashMap<>();
        messages.put(402, R.string.service_update_dialog_message_nopay);
        messages.put(409, R.string.service_update_dialog_message_alreadybind);
        messages.put(503, R.string.service_update_dialog_message_temp);
        messages.put(406, R.string.service_update_dialog_message_notactived);
        messages.put(412, R.string.service_update_dialog_message_unknown);
        for (Map.Entry<Integer, Integer> e : messages.entrySet()) {
            backend.getAccount("carol7").loginStatus = e.getKey();
            assertContains(home.getString(e.getValue()), answerTo(login));
        }
    }

    @Test
    public void registerChecksTheFormThenLogsInOrSaysTheNameExists() throws Exception {
        // Mode 1 opens the activity on the register form instead of the login form.
        HomeActivity home = home(new Intent(ctx, HomeActivity.class).putExtra("mode", 1));
        View root = home.getWindow().getDecorView();
        TextView user = root.findViewById(R.id.register_username);
        TextView password = root.findViewById(R.id.register_pwd);
        TextView email = root.findViewById(R.id.register_email);
        View register = root.findViewById(R.id.register_button);

        // Each row holds user, password, email, the field that must show the error, and the
        // expected string resource id written as text; a name starting with a digit gets
        // invalid_char, while a four-letter one gets the length prompt.
        String[][] refused = {
                {"dave", "secret", "d@example.com", "user", "" + R.string.user_length_prompt1},
                {"9dave", "secret", "d@example.com", "user", "" + R.string.invalid_char},
                {"Dave.Lee", "sec", "d@example.com", "password", "" + R.string.pwd_length_prompt1},
                {"Dave.Lee", "sec ret", "d@example.com", "password", "" + R.string.invalid_char},
                {"Dave.Lee", "secret", "d@example", "email", "" + R.string.email_error},
        };
        for (String[] r : refused) {
            user.setText(r[0]);
            password.setText(r[1]);
            email.setText(r[2]);
            // Errors are cleared first so that a message left over from the previous row cannot
            // satisfy this row's check.
            user.setError(null);
            password.setError(null);
            email.setError(null);
            register.performClick();
            TextView field = r[3].equals("user") ? user : r[3].equals("password") ? password : email;
            // The three inputs head the failure message, so a failing row is easy to spot.
            assertEquals(r[0] + "/" + r[1] + "/" + r[2], home.getString(Integer.parseInt(r[4])),
                    String.valueOf(field.getError()));
        }
        // None of the refused forms created the account on the backend.
        assertNull(backend.getAccount("dave.lee"));

        // 201, then the login screen opens and logs in with the same name and password (the licence refuses)
        password.setText("Secret");
        // The email is typed with capitals; the backend is then expected to hold it in lower case.
        email.setText("Dave@Example.com");
        register.performClick();
        // Registration runs off the main thread; after the 201 the app swaps in LoginFragment and
        // logs in by itself, ending at the licence alert.
        await(() -> fragment(home) instanceof LoginFragment && latestAlert() != null);
        assertEquals("dave@example.com", backend.getAccount("dave.lee").email);
        // One login so far: the automatic one after registering.
        assertEquals(1, backend.getAccount("dave.lee").logins);
        assertContains(home.getString(R.string.service_update_dialog_message_unknown), alertMessage(latestAlert()));
        // The saved user name is the lower-cased form of the typed name.
        assertEquals("dave.lee", AppPreferences.getUsername(ctx));
        // latestAlert only reports an alert that is still showing, so this alert is closed before
        // the next attempt.
        latestAlert().dismiss();
        // a later log-in with the password typed as registered, capitals and all
        root = home.getWindow().getDecorView();
        ((TextView) root.findViewById(R.id.login_username)).setText("Dave.Lee");
        ((TextView) root.findViewById(R.id.login_pwd)).setText("Secret");
        // A second login on the login form; root is fetched again because the fragment's views
        // were replaced.
        assertContains(home.getString(R.string.service_update_dialog_message_unknown),
                answerTo(root.findViewById(R.id.login_button)));
        // The counter now includes this manual login.
        assertEquals(2, backend.getAccount("dave.lee").logins);

        // 409
        HomeActivity again = home(new Intent(ctx, HomeActivity.class).putExtra("mode", 1));
        // A second activity on the register form tries the same name in lower case with other
        // details.
        root = again.getWindow().getDecorView();
        ((TextView) root.findViewById(R.id.register_username)).setText("dave.lee");
        ((TextView) root.findViewById(R.id.register_pwd)).setText("other1");
        ((TextView) root.findViewById(R.id.register_email)).setText("xy@example.com");
        // Clearing old toasts makes the await below wait for the answer to this click.
        ShadowToast.reset();
        root.findViewById(R.id.register_button).performClick();
        await(() -> ShadowToast.getLatestToast() != null);
        // The backend's 409 becomes a toast, and the register form stays in place.
        assertEquals(again.getString(R.string.account_has_registor), ShadowToast.getTextOfLatestToast());
        assertTrue(fragment(again) instanceof RegisterFragment);
    }

    @Test
    public void theEyeIconShowsAndHidesThePassword() {
        HomeActivity home = home(new Intent(ctx, HomeActivity.class));
        ClearableEditText2 password = home.findViewById(R.id.login_pwd);
        // This is the password input type while the password is hidden; the first tap should
        // switch it to visible and the second tap back.
        int hidden = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD;
        assertEquals(hidden, password.getInputType());
        // tapRightEdge taps at the right end of the field, where the eye icon is expected.
        tapRightEdge(password);
        assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD,
                password.getInputType());
        tapRightEdge(password);
        assertEquals(hidden, password.getInputType());
    }

    @Test
    public void forgotPasswordOpensTheBrowser() {
        HomeActivity home = home(new Intent(ctx, HomeActivity.class));
        home.findViewById(R.id.login_forget_btn).performClick();
        // The forgot-password link starts a VIEW intent; startsWith accepts both http and https.
        Intent browser = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertTrue(browser.getData().getScheme().startsWith("http"));
    }

    @Test
    public void loginAndRegisterSwitch() {
        HomeActivity home = home(new Intent(ctx, HomeActivity.class));
        home.findViewById(R.id.login_go_register_btn).performClick();
        // Idling commits the pending fragment transaction before the container is checked.
        idle();
        assertTrue(fragment(home) instanceof RegisterFragment);
        home.findViewById(R.id.go_login_btn).performClick();
        idle();
        assertTrue(fragment(home) instanceof LoginFragment);
    }

    @Test
    public void logOutFromTheHomeLinkGoesBackToHome() {
        // behind the gate: Home after a log-in shows the devices list and the log-out link
        AppPreferences.setUsername(ctx, "erin01");
        // A saved user name and the XMPP success flag make Home behave as it does after a log-in.
        AppPreferences.setXmppSuccess(ctx, true);
        HomeActivity home = home(new Intent(ctx, HomeActivity.class));
        // The devices list holds the log-out link.
        home.switchFragment(new DevicesDialogFragment());
        idle();
        home.findViewById(R.id.logout_tv).performClick();
        idle();
        // The positive button confirms the log-out.
        latestAlert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // Home restarts itself, finishes the old instance and clears the XMPP flag.
        assertEquals(HomeActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        assertTrue(home.isFinishing());
        assertTrue(!AppPreferences.isXmppSuccess(ctx));
    }

    @Test
    public void aKickShowsTheNoticeOnTopOrANotification() {
        ActivityManager am = (ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE);
        // The app's link-status broadcast, here carrying the value kick.
        Intent kick = new Intent("com.awpad.connectstatus").putExtra("linkstatus", "kick");

        // In the foreground, the kick starts KickNoticeActivity, whose alert text includes the
        // current hour and minute.
        setImportance(am, ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND);
        ctx.sendBroadcast(kick);
        idle();
        Intent notice = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(KickNoticeActivity.class.getName(), notice.getComponent().getClassName());
        KickNoticeActivity activity = Robolectric.buildActivity(KickNoticeActivity.class, notice).setup().get();
        AlertDialogBase dialog = latestAlert();
        String minute = new SimpleDateFormat("HH:mm").format(new Date());
        assertTrue(alertMessage(dialog).contains(activity.getString(R.string.connect_kick_msg, minute)));
        // Confirming the notice opens Home.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals(HomeActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        // In the background, the same broadcast posts notification 1004 and starts no activity.
        setImportance(am, ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED);
        ctx.sendBroadcast(kick);
        idle();
        NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        assertNotNull(shadowOf(nm).getNotification(1004));
        // getNextStartedActivity removes what it returns, so this check sees only starts made
        // after the foreground case.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void aLinkStatusThatAnotherAppSendsIsIgnored() throws Exception {
        HomeActivity home = home(new Intent(ctx, HomeActivity.class));
        assertTrue(fragment(home) instanceof LoginFragment);
        setImportance((ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE),
                ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND);
        // A second installed package provides a context whose broadcasts come from another app.
        PackageInfo other = new PackageInfo();
        other.packageName = "org.example.other";
        other.applicationInfo = new ApplicationInfo();
        other.applicationInfo.packageName = other.packageName;
        shadowOf(ctx.getPackageManager()).installPackage(other);
        Context otherApp = ctx.createPackageContext(other.packageName, 0);

        // Neither a login nor a kick sent by that app may raise an alert or start an activity.
        otherApp.sendBroadcast(new Intent("com.awpad.connectstatus").putExtra("linkstatus", "login"));
        otherApp.sendBroadcast(new Intent("com.awpad.connectstatus").putExtra("linkstatus", "kick"));
        idle();
        assertNull(latestAlert());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void theDailyTaskLoadsTheConfigAndTheVersionAndHomeOffersTheUpdate() throws Exception {
        // The backend offers a version one above the running one, not forced, with these notes.
        backend.setLatestVersion(AppHelper.getVersionCode() + 1, false, "v2: faster sync");
        // A launch through SimpleContainerActivity schedules the app's alarms; the loop picks the
        // one aimed at ConfigUpdateService and checks that it repeats daily.
        Robolectric.buildActivity(SimpleContainerActivity.class, AppStartTest.launch()).setup();
        AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
        Intent service = null;
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(am).getScheduledAlarms()) {
            Intent saved = shadowOf(alarm.operation).getSavedIntent();
            if (ConfigUpdateService.class.getName().equals(saved.getComponent().getClassName())) {
                assertEquals(DayTaskScheduler.DAY_INTERVAL, alarm.getIntervalMs());
                service = saved;
            }
        }
        assertNotNull(service);
        // The service is started by hand, as the alarm would start it.
        Robolectric.buildService(ConfigUpdateService.class, service).create().startCommand(0, 1);
        // Both the version notes and a configuration with a positive server time must arrive.
        await(() -> "v2: faster sync".equals(AppHelper.getWebVersionContent(ctx))
                && SmsConfigHolder.getConfig() != null && SmsConfigHolder.getConfig().getNow() > 0);
        assertEquals(AppHelper.getVersionCode() + 1, AppHelper.getWebVersion(ctx));

        // Afterwards, a launch resolves to Home, which offers the update with its notes.
        Intent later = AppStartTest.launch();
        assertEquals(HomeActivity.class.getName(), later.getComponent().getClassName());
        home(later);
        AlertDialogBase prompt = latestAlert();
        assertNotNull(prompt);
        assertContains("v2: faster sync", alertMessage(prompt));
    }

    /**
     * setup runs create, start and resume; the idle then lets posted work finish.
     */
    private static HomeActivity home(Intent intent) {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, intent).setup().get();
        idle();
        return home;
    }

    private static Fragment fragment(HomeActivity home) {
        return home.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    /** Clicks login and returns the texts of the alert that ends the attempt. */
    private static String answerTo(View login) throws Exception {
        // The dialog showing before the click is kept so that the wait needs a different alert;
        // otherwise a repeated attempt would see the previous alert.
        final Dialog before = ShadowDialog.getLatestDialog();
        login.performClick();
        await(() -> latestAlert() != null && latestAlert() != before);
        AlertDialogBase alert = latestAlert();
        String message = alertMessage(alert);
        // Closing the alert gives the next call a clean start.
        alert.dismiss();
        return message;
    }

    private static AlertDialogBase latestAlert() {
        Dialog d = ShadowDialog.getLatestDialog();
        // Null unless the newest dialog is an AlertDialogBase that is still showing.
        return d instanceof AlertDialogBase && d.isShowing() ? (AlertDialogBase) d : null;
    }

    /** The alert's texts: title, message, buttons. */
    private static String alertMessage(Dialog d) {
        return texts(d.getWindow().getDecorView());
    }

    /**
     * Walks the tree depth-first and joins the texts with no separators, so callers test for
     * containment rather than equality.
     */
    private static String texts(View v) {
        if (v instanceof TextView) {
            return String.valueOf(((TextView) v).getText());
        }
        StringBuilder b = new StringBuilder();
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                b.append(texts(((ViewGroup) v).getChildAt(i)));
            }
        }
        return b.toString();
    }

    private static void assertContains(String expected, String actual) {
        assertTrue("'" + expected + "' not in '" + actual + "'", actual.contains(expected));
    }

    private static void tapRightEdge(View v) {
        long t = SystemClock.uptimeMillis();
        // The touch lands 2 px left of the right padding and 5 px from the top; a down and an up
        // 10 ms later make one tap.
        float x = v.getWidth() - v.getPaddingRight() - 2;
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, 5, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_UP, x, 5, 0));
    }

    private static void setImportance(ActivityManager am, int importance) {
        // A single running-process entry for this package and pid; its importance decides whether
        // the app counts as foreground.
        ActivityManager.RunningAppProcessInfo info = new ActivityManager.RunningAppProcessInfo(
                RuntimeEnvironment.getApplication().getPackageName(), Process.myPid(), null);
        info.importance = importance;
        shadowOf(am).setProcesses(Collections.singletonList(info));
    }

    private static void idle() {
        // Runs every task that is due on the main looper.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds (the app's AsyncTasks and threads run for real). */
    private static void await(Callable<Boolean> condition) throws Exception {
        // The deadline is 15 s; each pass idles the looper and sleeps 20 ms so that background
        // threads can post their results.
        long end = System.currentTimeMillis() + 15000;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            idle();
            Thread.sleep(20);
        }
    }
}
