/*
 * Checks the app's start path under Robolectric. launch() grants the permissions FlashActivity
 * asks for, sets it up, advances the main looper past its splash delay and returns the intent it
 * started. The test then builds that target activity itself. Both launches run in one test against
 * the same application, so the second launch sees whatever state the first run and its guide
 * screen left behind.
 */
package com.velrodex.sms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;

import com.velrodex.app.hcsmspad.R;
import com.velrodex.hcsmspad.HcSmsPadApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

/** The start: HcSmsPadApp, then FlashActivity, which routes past the refusing licence check. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    /** Starts the launcher as Android would, lets its 1 s splash run out and returns what it started. */
    static Intent launch() {
        // Granting FlashActivity.PERMISSIONS first keeps the launcher from stopping at a
        // permission request, so the timed splash path is the one that runs.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(FlashActivity.PERMISSIONS);
        ActivityController<FlashActivity> flash = Robolectric.buildActivity(FlashActivity.class).setup();
        // Idling the main looper for 1 s runs the delayed splash task; without it nothing is
        // started, getNextStartedActivity returns null and isFinishing is false.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(flash.get().isFinishing());
        return shadowOf(flash.get()).getNextStartedActivity();
    }

    @Test
    public void firstRunShowsTheLoginGuideAndALaterRunTheLoginScreen() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof HcSmsPadApp);

        Intent first = launch();
        assertEquals(SimpleContainerActivity.class.getName(), first.getComponent().getClassName());
        SimpleContainerActivity guide = Robolectric.buildActivity(SimpleContainerActivity.class, first).setup().get();
        ViewGroup container = (ViewGroup) guide.findViewById(R.id.fragment_container);
        assertTrue(container.getChildAt(0) instanceof LoginGuideView);

        // Same application as the first launch: this time FlashActivity is expected to route to
        // HomeActivity, whose fragment container holds LoginFragment.
        Intent later = launch();
        assertEquals(HomeActivity.class.getName(), later.getComponent().getClassName());
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, later).setup().get();
        assertTrue(home.getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof LoginFragment);
    }
}
