/*
 * Exercises the app's infrastructure in Robolectric. It covers the uncaught-exception handler
 * installed by AppInitializer.init, and bubble styles from BubbleStyleLoader (default skin,
 * bundled index, or a zip package unpacked from AppHelper.getSdCardPath()). It also covers
 * BackgroundKeepServiceManager moving a LooperService in and out of the foreground as activities
 * start and stop, ContentRestriction's MMS size and type checks, LocaleResources with no language
 * pack, and ShapedLinearLayout's tail path. The bubble tests share state through the application's
 * preferences and package files, and each reads the current choice back through loadBubbleStyle.
 */
package com.velrodex.sms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;

import com.velrodex.app.hcsmspad.R;
import com.velrodex.common.service.BackgroundKeepServiceManager;
import com.velrodex.hcsmspad.HcSmsPadApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPowerManager;

import java.io.File;
import java.io.FileOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** The app's infrastructure jobs: crash dump, bubble styles, background keep of services, MMS content limits. */
@RunWith(RobolectricTestRunner.class)
public class InfraTest {

    /** A LooperService as a subclass of the app would be: its foreground notification is a plain one. */
    public static class KeptService extends LooperService {
        @Override
        public Notification buildForegroundNotification(boolean isReconnect) {
            // A minimal notification on channel "service"; the tests only check that one was given
            // to the foreground call.
            return new Notification.Builder(this, "service").setSmallIcon(R.drawable.notification_icon).build();
        }
    }

    @Test
    public void aCrashWritesTheDumpFeedbackAttachesAndReachesThePreviousHandler() throws Exception {
        // An array cell, so the handler lambda can record the throwable passed on to it.
        final Throwable[] passedOn = new Throwable[1];
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        // The capturing handler is installed first, so init puts its own handler over it and the
        // crash must reach this one after the dump is written.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> passedOn[0] = e);
        try {
            // the app's start-up installs the handler over whatever handler was there
            AppInitializer.init((HcSmsPadApp) RuntimeEnvironment.getApplication());
            Thread crashing = new Thread(() -> {
                throw new IllegalStateException("crash-marker");
            });
            crashing.start();
            // join returns once the thread has died, and its uncaught exception goes through the
            // default handler before that, so the dump and passedOn are both set here.
            crashing.join();

            String dump = AppHelper.readFileText(AppHelper.getCrashDumpPath());
            assertNotNull(dump);
            // The dump begins with "ver" and holds the exception as toString prints it, class name
            // and message.
            assertTrue(dump.startsWith("ver"));
            assertTrue(dump.contains("IllegalStateException: crash-marker"));
            assertEquals("crash-marker", passedOn[0].getMessage());
        } finally {
            // Restores the JVM-wide handler so the one installed by init does not affect later
            // tests.
            Thread.setDefaultUncaughtExceptionHandler(before);
        }
    }

    @Test
    public void bubbleStylesComeFromTheSkinABundledStyleOrAnInstalledPackage() throws Exception {
        Application app = RuntimeEnvironment.getApplication();

        // nothing chosen: the default skin's values
        BubbleStyleLoader.BubbleStyle skin = BubbleStyleLoader.loadBubbleStyle(app, "");
        assertEquals("normal", skin.bubbleStyle);
        assertEquals("top", skin.headGravity);
        assertEquals(app.getResources().getColor(R.color.conversation_incoming_text_color), skin.recFontColor);
        // The default skin must also supply a drawable for getDrawable5(4).
        assertNotNull(skin.getDrawable5(4));

        // a bundled style chosen in the settings
        AppPreferences.setColorfulBubbleTypeIndex(app, "", 2);
        // Index 2 selects a gradient style whose send end colour is the app's outgoing gradient
        // end colour resource.
        BubbleStyleLoader.BubbleStyle classic = BubbleStyleLoader.loadBubbleStyle(app, "");
        assertTrue(classic.isGradient());
        assertEquals(app.getResources().getColor(R.color.conversation_outgoing_bubble_grad_end_color), classic.sendEndColor);

        // a downloaded package: unpacked, recorded as the choice, read from its template.json
        File pkg = new File(AppHelper.getSdCardPath() + "/velrodex/.cbt_pkgs/cbt_blue");
        pkg.getParentFile().mkdirs();
        // The zip holds a single entry, a template.json under a directory named like the package,
        // with style "grad" and eight fields.
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(pkg))) {
            zip.putNextEntry(new ZipEntry("cbt_blue/template.json"));
            zip.write(("{\"style\":\"grad\",\"headGravity\":\"bottom\",\"incomingFontColor\":\"#112233\","
                    + "\"outgoingFontColor\":\"#445566\",\"incomingStartColor\":\"#010203\",\"incomingEndColor\":\"#040506\","
                    + "\"outgoingStartColor\":\"#070809\",\"outgoingEndColor\":\"#0a0b0c\"}").getBytes("UTF-8"));
        }
        // true means the package was unpacked and recorded as the chosen bubble type.
        assertTrue(BubbleStyleLoader.installSkinPackage("cbt_blue", ""));
        BubbleStyleLoader.BubbleStyle blue = BubbleStyleLoader.loadBubbleStyle(app, "");
        // SOURCE_SD marks a style read from the package; its colours are the template's hex
        // strings parsed by Color.parseColor.
        assertEquals(BubbleStyleLoader.SOURCE_SD, blue.sourceType);
        assertEquals("bottom", blue.headGravity);
        assertEquals(Color.parseColor("#445566"), blue.sendFontColor);
        assertEquals(Color.parseColor("#0a0b0c"), blue.sendEndColor);

        // a package that is not there keeps the previous choice
        assertFalse(BubbleStyleLoader.installSkinPackage("cbt_missing", ""));
        assertEquals("cbt_blue", AppPreferences.getColorfulBubbleType(app, ""));
    }

    @Test
    public void aServiceRunsInTheForegroundOnlyWhileTheAppIsInTheBackground() {
        Application app = RuntimeEnvironment.getApplication();

        // started from the background: through startForegroundService, asking for foreground mode
        BackgroundKeepServiceManager.startService(app, new Intent(app, KeptService.class));
        Intent started = shadowOf(app).getNextStartedService();
        assertTrue(started.getBooleanExtra(BackgroundKeepServiceManager.IS_FOREGROUND_START, false));

        // Builds the service directly and delivers one start command (flags 0, start id 1), as the
        // system would after the start above.
        ServiceController<KeptService> service = Robolectric.buildService(KeptService.class, new Intent(app, KeptService.class)).create().startCommand(0, 1);
        assertFalse(shadowOf(service.get()).isForegroundStopped());
        assertNotNull(shadowOf(service.get()).getLastForegroundNotification());
        // The running service holds a wake lock.
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());

        // an activity of the app starts: the app is in front, the service leaves the foreground
        ActivityController<ActivityShell> shown = Robolectric.buildActivity(ActivityShell.class).setup();
        assertTrue(BackgroundKeepServiceManager.getInstance().isInForeground());
        assertTrue(shadowOf(service.get()).isForegroundStopped());

        // the last activity stops: back into the foreground
        shown.pause().stop();
        assertFalse(BackgroundKeepServiceManager.getInstance().isInForeground());
        assertFalse(shadowOf(service.get()).isForegroundStopped());

        // the last service ends: the wake lock goes
        service.destroy();
        // Destroying the last service also takes it out of the foreground.
        assertTrue(shadowOf(service.get()).isForegroundStopped());
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
    }

    @Test
    public void mmsContentIsLimitedInSizeAndType() {
        ContentRestriction restriction = ContentRestrictionFactory.getInstance();

        // The total of 307190 + 10 = 307200 passes, but 307200 + 1 = 307201 throws, so 300 * 1024
        // = 307200 bytes is the largest total allowed.
        restriction.checkMessageSize(300 * 1024 - 10, 10);
        assertThrows(FatalHcException.class, () -> restriction.checkMessageSize(300 * 1024, 1));
        // A size of Integer.MAX_VALUE plus one would wrap negative in int arithmetic, yet the
        // check must still throw FatalHcException.
        assertThrows(FatalHcException.class, () -> restriction.checkMessageSize(Integer.MAX_VALUE, 1));
        // A negative size throws an HcRuntimeException; assertThrows accepts any subclass of it.
        assertThrows(HcRuntimeException.class, () -> restriction.checkMessageSize(-1, 1));

        restriction.checkImageContentType("image/png");
        restriction.checkAudioContentType("audio/amr");
        restriction.checkVideoContentType("video/3gpp");
        // Both an unsupported subtype and a type of the wrong media kind abort.
        assertThrows(AbortHcException.class, () -> restriction.checkImageContentType("image/tiff"));
        assertThrows(AbortHcException.class, () -> restriction.checkVideoContentType("audio/amr"));
        HcRuntimeException nullType = assertThrows(HcRuntimeException.class, () -> restriction.checkAudioContentType(null));
        // A null type throws an HcRuntimeException that is not an AbortHcException, so it can be
        // told apart from an unsupported type.
        assertFalse(nullType instanceof AbortHcException);
    }

    @Test
    public void withNoLanguagePackTheScreensShowTheAppsOwnStrings() {
        Application app = RuntimeEnvironment.getApplication();
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // HomeActivity's resources are wrapped in LocaleResources; with no pack, its text, strings
        // and string arrays equal the application's own.
        assertTrue(home.getResources() instanceof LocaleResources);
        assertEquals(app.getString(R.string.yesterday), home.getResources().getText(R.string.yesterday).toString());
        assertEquals(app.getString(R.string.login), home.getString(R.string.login));
        assertEquals(java.util.Arrays.asList(app.getResources().getStringArray(R.array.quick_text_list)),
                java.util.Arrays.asList(home.getResources().getStringArray(R.array.quick_text_list)));
    }

    @Test
    public void aBubblePackageWithABadColourShowsTheSkinsColours() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        File pkg = new File(AppHelper.getSdCardPath() + "/velrodex/.cbt_pkgs/cbt_typo");
        pkg.getParentFile().mkdirs();
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(pkg))) {
            zip.putNextEntry(new ZipEntry("cbt_typo/template.json"));
            // incomingFontColor "#11223" has only five hex digits; the package still installs, but
            // the loaded style uses the skin's font colours for both sides, including the
            // well-formed outgoing one.
            zip.write(("{\"style\":\"normal\",\"headGravity\":\"top\",\"incomingFontColor\":\"#11223\","
                    + "\"outgoingFontColor\":\"#445566\"}").getBytes("UTF-8"));
        }
        assertTrue(BubbleStyleLoader.installSkinPackage("cbt_typo", ""));
        BubbleStyleLoader.BubbleStyle style = BubbleStyleLoader.loadBubbleStyle(app, "");
        assertEquals(app.getResources().getColor(R.color.conversation_incoming_text_color), style.recFontColor);
        assertEquals(app.getResources().getColor(R.color.conversation_outgoing_text_color), style.sendFontColor);
    }

    @Test
    public void aGradientBubbleBelowTheTopOfItsListDrawsItsTailInsideItself() {
        Application app = RuntimeEnvironment.getApplication();
        ShapedLinearLayout bubble = new ShapedLinearLayout(app);
        // Gradient colours are set on both sides, with a custom shape, the left style and the left
        // tail.
        bubble.setShapeColors(app, true, Color.RED, Color.BLUE, true, Color.RED, Color.BLUE);
        bubble.setCustomShape(true, "");
        bubble.setCurrentStyle(ShapedLinearLayout.leftColors);
        bubble.setCurrentShapeAng(ShapedLinearLayout.SHAPE_LEFT);
        // Laid out from 300 to 380, the bubble is 80 px tall and sits below the top of its parent.
        bubble.layout(0, 300, 200, 380);
        RectF tail = new RectF();
        // A Canvas whose drawPath records the bounds of each path drawn, the last one overwriting
        // the rest, so the tail's extent is checked without reading pixels.
        bubble.onDraw(new Canvas(Bitmap.createBitmap(200, 80, Bitmap.Config.ARGB_8888)) {
            @Override
            public void drawPath(Path path, Paint paint) {
                path.computeBounds(tail, true);
            }
        });
        // A top above 40, more than half of the 80 px height, with the bottom inside the bubble
        // puts the tail in the lower half, within the bubble's own bounds.
        assertTrue(tail.top > 40 && tail.bottom <= bubble.getHeight());
    }
}
