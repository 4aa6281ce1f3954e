/*
 * Hosts the login, registration and device-list fragments in one container. The first fragment is
 * chosen from the `"mode"` extra, the stored XMPP state and the authorization check. Fragments
 * swap later through `switchFragment`, and `currentFragment` tracks whichever is shown so
 * configuration changes can ask it to redo its layout. A version check runs when `FlashActivity`
 * asks for it, and a touch that reaches the activity hides the soft keyboard.
 */
package com.velrodex.sms;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.velrodex.app.hcsmspad.R;

public class HomeActivity extends BaseThemedActivity implements FragmentSwitcher {
    private TextView helpTextView;

    private FrameLayout fragmentContainer;

    /**
     * Updated on every replace, so `onConfigurationChanged` knows which fragment to relayout.
     */
    private Fragment currentFragment;

    public static final int MODE_DEFAULT = 0;
    public static final int MODE_DETAIL = 1;
    /**
     * Any `"mode"` value other than `MODE_DEFAULT` opens registration, not only `MODE_DETAIL`.
     */
    private int mode = MODE_DEFAULT;

    @Override
    protected void onCreate(Bundle arg0) {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(arg0);
        Intent intent = getIntent();
        if (intent != null && intent.hasExtra("mode")) {
            mode = intent.getIntExtra("mode", MODE_DEFAULT);
        }
        setContentView(R.layout.framelayout);

        // The shared `framelayout` contains user-name and logout views that this screen always
        // hides.
        TextView txt = (TextView) findViewById(R.id.user_name);
        txt.setVisibility(View.GONE);
        txt = (TextView) findViewById(R.id.logout_tv);
        txt.setVisibility(View.GONE);

        fragmentContainer = (FrameLayout) findViewById(R.id.fragment_container);
        FragmentTransaction fT = getSupportFragmentManager().beginTransaction();
        // The first pair animates entering and exiting on a replace; the second pair is used when
        // the back stack pops.
        fT.setCustomAnimations(R.anim.fragment_slide_left_enter, R.anim.fragment_slide_left_exit,
                               R.anim.fragment_slide_right_enter, R.anim.fragment_slide_right_exit);
        if (mode == MODE_DEFAULT) {
            // The device list appears only when XMPP succeeded and the app is authorized; any
            // other combination shows login.
            if (AppPreferences.isXmppSuccess(this) && isPadAppAuthorized()) {
                currentFragment = Fragment.instantiate(this, DevicesDialogFragment.class.getName());
                fT.replace(R.id.fragment_container, currentFragment, getFragmentTag(FragmentTags.TAG_THREE));
                // `commitAllowingStateLoss` does not throw if state has already been saved, but
                // that fragment change may then be lost.
                fT.commitAllowingStateLoss();
            } else {
                currentFragment = Fragment.instantiate(this, LoginFragment.class.getName());
                fT.replace(R.id.fragment_container, currentFragment, getFragmentTag(FragmentTags.TAG_ONE));
                fT.commitAllowingStateLoss();
            }

        } else {
            currentFragment = Fragment.instantiate(this, RegisterFragment.class.getName());
            fT.replace(R.id.fragment_container, currentFragment, getFragmentTag(FragmentTags.TAG_TWO));
            fT.commitAllowingStateLoss();
        }

        helpTextView = (TextView) findViewById(R.id.fragment_howuse);
        helpTextView.setVisibility(View.VISIBLE);

        helpTextView.setText(AppHelper.getStringByName("howtouse"));
        // Ends hidden even though the text and click listener are set, so the help dialog opens
        // only if something later makes this view visible.
        helpTextView.setVisibility(View.GONE);
        helpTextView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                UseHelpDialog dialog = new UseHelpDialog();
                dialog.setStyle(0);
                dialog.show(HomeActivity.this.getSupportFragmentManager(),"use_help_dialog");
            }
        });
        applyTheme();
        // Runs only when the extra is present and true; a false or absent value skips the check.
        if(intent !=null && intent.hasExtra(FlashActivity.EXTRA_VERSION_NEED_CHECK) && intent.getBooleanExtra(FlashActivity.EXTRA_VERSION_NEED_CHECK, false))
        SettingsFragment.checkVersionUpdate(this);
    }

    public String getFragmentTag(int tagNum) {
        // Tags are the decimal text of the number, so `TAG_THREE` becomes `"3"`.
        return tagNum + "";
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void applyTheme() {
        super.applyTheme();

        // Needs `helpTextView` to be assigned first, which is why `applyTheme` runs after the view
        // lookup in `onCreate`.
        helpTextView.setBackgroundDrawable(AppHelper.getDrawableByName("btn_help"));
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Calls the base `applyTheme`, so a configuration change refreshes only the window
        // background and leaves the help button background unchanged.
        super.applyTheme();
        super.onConfigurationChanged(newConfig);
        // Each fragment type exposes its own relayout method; a current fragment of any other type
        // is left alone.
        if (currentFragment instanceof LoginFragment) {
            ((LoginFragment) currentFragment).adjustLayout();
        } else if (currentFragment instanceof RegisterFragment) {
            ((RegisterFragment) currentFragment).adjustLayoutSizes();
        } else if (currentFragment instanceof DevicesDialogFragment) {
            ((DevicesDialogFragment) currentFragment).resizeDialog();
        }

    }

    @Override
    public void switchFragment(Fragment newFragment) {
        FragmentTransaction fT = this.getSupportFragmentManager().beginTransaction();
        // Animations are skipped only when the new fragment is a `DevicesDialogFragment` and
        // `fragmentContainer` is null; every other case slides.
        if (!(newFragment instanceof DevicesDialogFragment) || fragmentContainer != null) {
            fT.setCustomAnimations(R.anim.fragment_slide_left_enter, R.anim.fragment_slide_left_exit,
                                   R.anim.fragment_slide_right_enter, R.anim.fragment_slide_right_exit);
        }
        currentFragment = newFragment;
        // Replaced without a tag, so fragments swapped in here cannot be found by the numeric tags
        // used in `onCreate`.
        fT.replace(R.id.fragment_container, currentFragment);
        fT.commitAllowingStateLoss();
    }

    public final class FragmentTags {
        public static final int TAG_ONE = 1;
        public static final int TAG_TWO = 2;
        public static final int TAG_THREE = 3;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Only `ACTION_DOWN` events that no view consumed reach this method; they hide the
        // keyboard for whichever view has focus.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            if (getCurrentFocus() != null) {
                imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            }
        }
        return super.onTouchEvent(event);
    }
}
