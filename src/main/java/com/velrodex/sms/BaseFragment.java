package com.velrodex.sms;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;

/**
 * Base of the pages shown in MainActivity. The host activity must implement MainDrawerController,
 * because onAttach casts to it. Pages nested in a parent page pass drawer requests up to it.
 */
public class BaseFragment extends Fragment {

	protected final String TAG = getClass().getSimpleName();

	protected Activity hostActivity;

	protected Context hostContext;

	protected MainDrawerController drawerController;

	/** The page currently shown as content, for pages that hold child pages. */
	protected BaseFragment activeFragment;

	protected BaseFragment mContentFragment;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		hostActivity = activity;
		hostContext = activity;
		drawerController = (MainDrawerController) activity;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		applyTheme();
	}

	protected void applyTheme() {
	}

	protected void setupTopBar() {
	}

	/** The argument is a string resource holding the skin drawable's name. */
	public Drawable getDrawable(int id) {
		return AppHelper.getDrawableById(id);
	}

	/** The argument is a string resource holding the skin colour's name. */
	public int getColor(int id) {
		return AppHelper.getColorFromStringRes(id);
	}

	/** Tags are the fully qualified class names, so they also serve for Fragment.instantiate. */
	public String getFragmentTag(Class<?> aClass) {
		return aClass.getName();
	}

	/** Shows a page as this page's content. */
	public void showContentFragment(int mode, Bundle bundle, String tag) {
	}

	/** Shows a page in the host's right drawer; a nested page asks its parent page. */
	public void showDrawerFragment(int mode, Bundle bundle, String tag) {
		Fragment parent = getParentFragment();
		if (parent instanceof BaseFragment) {
			((BaseFragment) parent).showDrawerFragment(mode, bundle, tag);
		}
	}

	public int getMode() {
		return 0;
	}

	public int getDrawerMode() {
		return 0;
	}

	public int updatePageType() {
		return 0;
	}

	public boolean isEditMode() {
		return false;
	}

	public void exitEditMode() {
	}

	/** Back in normal mode: closes the right drawer when it is open. Returns true when consumed. */
	protected boolean handleBack() {
		DrawerLayout drawerLayout = drawerController.getDrawerLayout();
		if (drawerLayout.isDrawerOpen(Gravity.RIGHT)) {
			drawerLayout.closeDrawers();
			return true;
		}
		return false;
	}

	public boolean onBackKey() {
		return handleBack();
	}

	public boolean shouldInterceptBack() {
		return false;
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return false;
	}

	public void onDrawerClosed(View drawerView) {
	}

	public void onDataChanged() {
	}

	public void onHostResume() {
	}

	/** Called by the host activity with the broadcasts it receives. */
	public void dispatchReceive(Context context, Intent intent) {
		onConnectStatusReceived(context, intent);
	}

	/** Called by the host activity when the connectivity changes. */
	public void dispatchConnect(Context context, Intent intent) {
		onConnectStatusReceived(context, intent);
	}

	public void onConnectStatusReceived(Context context, Intent intent) {
	}

	public void onReceive(Context context, Intent intent) {
	}

	public void onActionReceived(Context context, Intent intent) {
	}

	public void onNoticeReceived(Context context, Intent intent) {
	}
}
