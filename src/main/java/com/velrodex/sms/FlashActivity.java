/*
 * Splash screen that shows an image matching the screen orientation. It makes sure the runtime
 * permissions are granted, then routes to the next screen after one second. The route depends on
 * the authorization check, on stored preferences and on XMPP state. The target is
 * `SimpleContainerActivity`, `HomeActivity` or `MainActivity`. One branch instead resets service
 * alarms and stays open, waiting for a connect-status broadcast that `ConnectStatusReceiver` turns
 * into the final route. The `navigated` flag makes sure the delayed routing is scheduled once,
 * even though `onCreate`, `onResume` and the permission listener can all trigger it. `onDestroy`
 * removes the pending routing task and unregisters the receiver.
 */
package com.velrodex.sms;

import android.Manifest;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;

import com.velrodex.app.hcsmspad.R;
import com.velrodex.hcsmspad.HcSmsPadApp;
import com.velrodex.nextsms.views.hcautz;

public class FlashActivity extends BaseActivity {

    /**
     * Intent extra key that asks the next screen to check for a version update; `HomeActivity`
     * reads it.
     */
    public static final String EXTRA_VERSION_NEED_CHECK = "version_need_check";
    /**
     * The app is entered only once all three permissions are granted.
     */
    public static String[] PERMISSIONS = { Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_EXTERNAL_STORAGE,
                                     Manifest.permission.WRITE_EXTERNAL_STORAGE };
    /**
     * Request code given to `PermissionHelper`; Android returns it in
     * `onRequestPermissionsResult`.
     */
    private static final int REQUEST_PERMISSIONS = 22;

    private ImageView splashImage;
    private ConnectStatusReceiver connectStatusReceiver;
    private PermissionHelper permissionHelper;
    private boolean navigated;
    private Handler mHandler;

    @Override
    protected void onCreate(Bundle arg0) {
        // `requestWindowFeature` must come before `setContentView`, which here also runs before
        // `super.onCreate`.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_flash);
        super.onCreate(arg0);

        splashImage = (ImageView) findViewById(R.id.flash_img);
        // Hidden at first and shown only after a denial. Tapping it opens this app's system
        // details page so the user can grant the permissions by hand.
        final View permissionSetting = findViewById(R.id.permission_setting);
        permissionSetting.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                           Uri.parse("package:" + getPackageName()));
                startActivity(intent);
            }
        });
        permissionSetting.setVisibility(View.GONE);
        updateSplashImage();
        cancelNotifications();
        permissionHelper = new PermissionHelper(this);
        permissionHelper.setListener(new PermissionHelper.PermissionListener() {

            @Override
            public void onPermissionsGranted() {
                enterApp();
            }

            @Override
            public void onPermissionsDenied() {
                permissionSetting.setVisibility(View.VISIBLE);
            };

            @Override
            public void onPermissionsDeniedPermanently() {
                permissionSetting.setVisibility(View.VISIBLE);
            };
        });
        // Only the missing permissions are requested. The answer comes back through
        // `onRequestPermissionsResult` to the helper, which then calls `enterApp` or reveals the
        // settings button.
        if (!permissionHelper.hasPermissions(PERMISSIONS)) {
            String[] permissionsToRequest = permissionHelper.getMissingPermissions(PERMISSIONS);
            permissionHelper.requestPermissions(this, permissionsToRequest, REQUEST_PERMISSIONS);
        } else {
            enterApp();
        }
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.awpad.connectstatus");
        connectStatusReceiver = new ConnectStatusReceiver();
        // Registered with `PadXmppUtils.STATUS_PERMISSION`, so only senders holding that
        // permission can deliver this broadcast.
        registerReceiver(connectStatusReceiver, intentFilter, PadXmppUtils.STATUS_PERMISSION, null);
        setupContent();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Covers returning from the settings page after granting by hand. If routing is already
        // scheduled, the `navigated` guard in `enterApp` makes this a no-op.
        if (permissionHelper.hasPermissions(PERMISSIONS)) {
            enterApp();
        }
    }

    private void enterApp() {
        // Every call after the first returns here, so the delayed task and the daily scheduler
        // start at most once per activity instance.
        if (navigated) {
            return;
        }
        navigated = true;
        mHandler = new Handler();
        // The one-second delay keeps the splash image visible before any navigation.
        mHandler.postDelayed(new Runnable() {

            @Override
            public void run() {
                // Unauthorized path: a positive login-guide count opens `SimpleContainerActivity`;
                // otherwise `HomeActivity` opens with the version-check flag.
                if (!hcautz.getInstance().checkAppAUTZ(FlashActivity.this, "pad_app")) {
                    if (AppPreferences.getShowLoginGuide(FlashActivity.this) > 0) {
                        startActivity(new Intent(FlashActivity.this, SimpleContainerActivity.class));
                    } else {
                        startActivity(new Intent(FlashActivity.this, HomeActivity.class)
                                              .putExtra(EXTRA_VERSION_NEED_CHECK, true));
                    }
                } else {
                        // The preference key joins the stored username to a prefix. For example,
                        // username `u1` gives the key `"has_connect_u1"`, and a missing key reads
                        // as false.
                        boolean connected = AppHelper.getBoolPrefDefaultFalse(FlashActivity.this, "has_connect_" +
                                                                                AppPreferences.getUsername(FlashActivity.this));
                    if (connected) {
                        startActivity(new Intent(FlashActivity.this, MainActivity.class)
                                              .putExtra(EXTRA_VERSION_NEED_CHECK, true));
                    } else if (AppPreferences.isXmppSuccess(HcSmsPadApp.getContext())) {
                        if (AppHelper.isNetworkAvailable(HcSmsPadApp.getContext())) {
                            // When this is false, the XMPP alarms are reset and `return` skips
                            // `finish()`. The splash then stays open until `ConnectStatusReceiver`
                            // gets a `"login"` or `"login_failed"` status.
                            if (HcSmsPadApp.getInstance().isPendingFlagC()) {
                                Logger2.logNotice("huang", "flash activity xmpp  is ok");
                                if (connected) {
                                    startActivity(new Intent(FlashActivity.this, MainActivity.class)
                                                          .putExtra(EXTRA_VERSION_NEED_CHECK, true));
                                } else {
                                    startActivity(new Intent(FlashActivity.this, HomeActivity.class)
                                                          .putExtra(EXTRA_VERSION_NEED_CHECK, true));
                                }
                            } else {
                                Logger2.logNotice("huang", "flash activity xmpp try  restart");
                                XmppService.resetAlarms(0);
                                return;
                            }
                        } else {
                            startActivity(new Intent(FlashActivity.this, HomeActivity.class)
                                                  .putExtra(EXTRA_VERSION_NEED_CHECK, true));
                        }
                    } else {
                        startActivity(new Intent(FlashActivity.this, HomeActivity.class).putExtra(EXTRA_VERSION_NEED_CHECK, true));
                    }

                }
                // Removes the splash from the back stack once a target activity has been started.
                finish();
            }
        }, 1000);
        // Started right away when routing is first scheduled, not inside the one-second delay.
        DayTaskScheduler.start24HoursTask(HcSmsPadApp.getContext());
    }

    private void cancelNotifications() {
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Clears ids 1001 to 1003 once, at creation. The base class clears 1004 on every start.
        notificationManager.cancel(1001);
        notificationManager.cancel(1002);
        notificationManager.cancel(1003);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    private void updateSplashImage() {
        WindowManager.LayoutParams attrs = getWindow().getAttributes();
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        // A display wider than it is tall gets the `"splash_screen_cross"` image. For example,
        // 1280x800 picks cross and 800x1280 picks vertical. A square display also gets vertical.
        if (wm.getDefaultDisplay().getWidth() > wm.getDefaultDisplay().getHeight()) {
            splashImage.setBackgroundDrawable(getDrawable("splash_screen_cross"));
        } else {
            splashImage.setBackgroundDrawable(getDrawable("splash_screen_vertical"));
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Picks the image again after a configuration change delivered here, so it follows
        // rotation.
        updateSplashImage();
    }

    @Override
    protected void onDestroy() {
        if (mHandler != null) {
            // Removes the pending routing task so it cannot start activities or call `finish()`
            // after the splash is gone.
            mHandler.removeCallbacksAndMessages(null);
        }
        if (connectStatusReceiver != null) {
            unregisterReceiver(connectStatusReceiver);
        }
        super.onDestroy();
    }

    class ConnectStatusReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            Logger2.logNotice("huang", "flash receive broadcast action=" + intent.getAction());
            // While the app is unauthorized, status broadcasts are ignored and the splash stays
            // open.
            if (!hcautz.getInstance().checkAppAUTZ(FlashActivity.this, "pad_app")) {
                return;
            }
            String action = intent.getAction();
            if ("com.awpad.connectstatus".equals(action)) {
                // `"login"` routes by the same `has_connect_` preference as `enterApp`.
                // `"login_failed"` shuts the engine down with argument 2, clears the stored MAC
                // and opens `HomeActivity`.
                String cmd = intent.getStringExtra("linkstatus");
                if (cmd.equals("login")) {
                    Logger2.logNotice("huang", " flash activity xmpp restart ok");
                    boolean connected = AppHelper.getBoolPrefDefaultFalse(FlashActivity.this, "has_connect_" +
                                                                            AppPreferences.getUsername(FlashActivity.this));
                    if (connected) {
                        startActivity(new Intent(FlashActivity.this, MainActivity.class));
                    } else {
                        startActivity(new Intent(FlashActivity.this, HomeActivity.class));
                    }
                } else if (cmd.equals("login_failed")) {
                    Logger2.logNotice("huang", "flash activity xmpp restart fail");
                    XmppService.shutdownEngine(2);
                    AppPreferences.setMac(FlashActivity.this, "");
                    startActivity(new Intent(FlashActivity.this, HomeActivity.class));
                }
                // Any broadcast with this action closes the splash, whatever its `linkstatus`
                // value.
                finish();
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Forwarded so the helper can call the listener set up in `onCreate`.
        permissionHelper.onRequestPermissionsResult(this, requestCode, permissions, grantResults);
    }
}
