/*
 * Base activity that routes every resource lookup through a compatibility `Resources` wrapper and
 * keeps that wrapper in step with configuration changes. It also logs lifecycle events and cancels
 * one notification whenever the activity starts. Name-based lookups of strings, drawables and
 * colours are passed on to `AppHelper`. A set of navigation helpers starts other activities with
 * fixed slide transitions. `applyTheme` is the hook subclasses extend to restyle their views.
 */
package com.velrodex.sms;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.velrodex.app.hcsmspad.R;
import com.velrodex.nextsms.views.hcautz;

public class BaseThemedActivity extends FragmentActivity {

    /**
     * Subclasses assign this. A configuration change dismisses it and sets it to null, so a
     * subclass must build it again before showing it.
     */
    protected ActionPopupWindow loadingDialog;
    /**
     * Created lazily by whichever of `getResources` or `onConfigurationChanged` runs first. It is
     * cleared in `onDestroy`.
     */
    private LocaleResources customResources = null;
    protected final String TAG = this.getClass().getSimpleName();

    @Override
    public Resources getResources() {
        // The wrapper is built from `super.getResources()`, so building it never calls back into
        // this override. Every later call returns the same cached instance.
        if(customResources == null) {
            customResources = AppHelper.createCompatResources(super.getResources());
        }

        return  customResources;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // A configuration change can arrive before anything has called `getResources`, so the
        // wrapper may need to be built here first.
        if(customResources == null) {
            customResources = AppHelper.createCompatResources(super.getResources());
        }
        // Copies the framework's new configuration and display metrics into the cached wrapper, so
        // lookups made after a rotation or locale change use the new values.
        customResources.updateConfiguration(super.getResources().getConfiguration(), super.getResources().getDisplayMetrics());

        if(loadingDialog != null) {
            if(loadingDialog.isShowing())
                loadingDialog.dismiss();

            loadingDialog = null;
        }
    }

    @Override
    protected void onCreate(Bundle arg0) {
        super.onCreate(arg0);
        Logger2.logMessage("test","on create:"+this);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onStart() {
        super.onStart();
        Logger2.logMessage("test","on start:"+this);
        /*启动activity时候取消桌面托盘内的消息记录内容*/
        NotificationManager nr = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Runs on every start, not only on the first one. `FlashActivity` separately cancels ids
        // 1001 to 1003.
        nr.cancel(1004);
    }

    @Override
    protected void onStop() {
        super.onStop();
        Logger2.logMessage("test","on stop:"+this);
    }

    @Override protected void onNewIntent(Intent newIntent) {
        super.onNewIntent(newIntent);
        Logger2.logMessage("test","on newintent:"+this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        Logger2.logMessage("test","on pause:"+this);
    }

    @Override
    protected void onDestroy() {
        // Cleared before `super.onDestroy()`. Any `getResources` call after this point builds a
        // fresh wrapper.
        customResources = null;
        super.onDestroy();
        Logger2.logMessage("test","on destory:"+this);
    }

    /**
     * Subclasses override this and call `super` to keep the window background step, as
     * `HomeActivity` does.
     */
    protected void applyTheme(){
        applyWindowBackground();
    }

    protected void applyWindowBackground() {
        getWindow().setBackgroundDrawable(
            SkinBackgroundManager.getInstance().getBackground(this));
    }

    /**
     * These lookups take resource names rather than ids and pass them on to `AppHelper`.
     */
    protected Drawable getDrawable(String dName) {
        return AppHelper.getDrawableByName(dName);

    }

    public int getColorId(String colorName) {
        return AppHelper.getColorByName(colorName);
    }

    public int getLinkColor() {
        return AppHelper.getLinkColor();
    }

    public String getFormattedString(String name, Object... args) {
        return AppHelper.getFormattedString(name,args);
    }

    /**
     * An overload of `Context.getString(int)` that resolves by name; the int version is still
     * inherited unchanged.
     */
    public String getString(String name) {
        return AppHelper.getStringByName(name);
    }

    public ColorStateList getColorStateList(String state, String color) {
        return AppHelper.buildColorStateListByName(state, color);
    }

    protected void finishActivity() {
        this.finish();
    }

    public void startActivityFinishing(Class<?> cls, Bundle extras) {
        //start new activity
        Intent i = new Intent(getApplicationContext(), cls);
        // Null extras are allowed, and the intent is then sent with no extras.
        if(extras != null)
            i.putExtras(extras);
        startActivity(i);
        finish();
        // Called after `startActivity` and `finish`, so the slide-left animation applies to this
        // switch.
        overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
    }

    public void startActivityFinishing(Class<?> cls) {
        startActivityFinishing(cls, null);
    }

    public void startActivityWithFlags(Class<?> cls, Bundle extras) {
        Intent i = new Intent(getApplicationContext(), cls);
        if(extras != null)
            i.putExtras(extras);
        // `FLAG_ACTIVITY_REORDER_TO_FRONT` brings an existing instance of `cls` to the front
        // instead of stacking a new one; the current activity stays in the back stack.
        i.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        startActivity(i);
        overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
    }

    public void startActivityWithFlagValue(Class<?> cls, Bundle extras, int flags) {
        Intent i = new Intent(getApplicationContext(), cls);
        // `setFlags` replaces all flags with the caller's value, whereas `startActivityWithFlags`
        // always uses reorder-to-front.
        i.setFlags(flags);
        if(extras != null)
            i.putExtras(extras);
        startActivity(i);
        overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
    }

    public void startActivityAnimated(Class<?> cls) {
        startActivityAnimated(cls, null);
    }

    public void startActivityAnimated(Class<?> cls, Bundle extras) {
        //start new activity
        Intent i = new Intent(getApplicationContext(), cls);
        if(extras != null)
            i.putExtras(extras);
        startActivity(i);
        overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
    }

    public void startActivityFinishingReverse(Class<?> cls) {
        startActivityFinishingReverse(cls, null);
    }

    public void startActivityFinishingReverse(Class<?> cls, Bundle extras) {
        //start new activity
        Intent i = new Intent(getApplicationContext(), cls);
        if(extras != null){
            i.putExtras(extras);
        }

        startActivity(i);
        finish();
        // The push-right pair is used for backward navigation, mirroring the push-left pair used
        // when going forward.
        overridePendingTransition(R.anim.push_right_out, R.anim.push_right_in);
    }

    public void finishWithReverseAnimation() {
        finish();
        overridePendingTransition(R.anim.push_right_out, R.anim.push_right_in);
    }

    public Drawable getDrawableById(int id) {
        // Reads the string resource `id` and uses its text as the drawable name.
        return AppHelper.getDrawableByName(getString(id));
    }

    public boolean isPadAppAuthorized() {
        // This is the same authorization check, with the same `"pad_app"` key, that
        // `FlashActivity` uses for routing.
        return hcautz.getInstance().checkAppAUTZ(this, "pad_app");
    }
}
