/*
 * Activity base that lazily wraps the platform resources in a LocaleResources object from
 * AppHelper and returns that wrapper from getResources. The wrapper is refreshed on every
 * configuration change and dropped on destroy. After a configuration change, setupContent runs
 * again; subclasses override it, and here it only reapplies the window background from
 * SkinBackgroundManager. Each lifecycle callback logs the instance under the "test" tag after
 * calling super, and the remaining helpers pass name-based lookups of drawables, colors and
 * strings to AppHelper.
 */
package com.velrodex.sms;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;

public class BaseActivity extends Activity {

	private LocaleResources wrappedResources = null;
 
	@Override
	public Resources getResources() {

		// Built on the first call and reused afterwards; super.getResources supplies the raw
		// resources being wrapped.
		if (wrappedResources == null) {
			 
				wrappedResources =AppHelper.createCompatResources( super
						.getResources());
			 
		}
		return wrappedResources;
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		if (wrappedResources == null) {
			wrappedResources = AppHelper
					.createCompatResources( super.getResources());
		}
		 
			// Copies the new configuration and display metrics from the unwrapped resources into
			// the cached wrapper, so later lookups through getResources follow the change.
			wrappedResources.updateConfiguration(
					super.getResources().getConfiguration(),
					super.getResources().getDisplayMetrics());
		 
		setupContent();
	}

	public BaseActivity() {
		super();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Logger2.logMessage("test", "on create:" + this);
	}

	@Override
	protected void onStart() {
		super.onStart();
		Logger2.logMessage("test", "on start:" + this);
	}

	@Override
	protected void onStop() {
		super.onStop();
		Logger2.logMessage("test", "on stop:" + this);
	}

	protected void logNewIntent(Intent intent) {

		Logger2.logMessage("test", "on newintent:" + this);
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		Logger2.logMessage("test", "on restart:" + this);
	}

	@Override
	protected void onDestroy() {

		// Cleared before super.onDestroy so any later getResources call builds a fresh wrapper.
		wrappedResources = null;
		super.onDestroy();
		Logger2.logMessage("test", "on destory:" + this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		Logger2.logMessage("test", "on pause:" + this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		Logger2.logMessage("test", "on resume:" + this);
	}

	protected void setupContent() {
		applyWindowBackground();
	}

	protected Drawable getDrawable(String drawableName) {
		return AppHelper.getDrawableByName(drawableName);
	}

	public int getColorByName(String colorName) {
		return AppHelper.getColorByName(colorName);
	}

	public int getScreenDensity() {

		// Goes through getResources, so the density comes from the wrapper's display metrics.
		return getResources().getDisplayMetrics().densityDpi;
	}

	public String formatString(String template, Object... params) {
		return AppHelper.getFormattedString(template, params);
	}
	
	public String getString(String resName) {
		return AppHelper.getStringByName(resName);
	}
	protected void applyWindowBackground() {
		getWindow().setBackgroundDrawable(
				SkinBackgroundManager.getInstance().getBackground(this));
	}
}
