/*
 * Runs the main screen: a rail of icons switches a content frame between a devices dialog, a
 * conversation fragment and a contacts fragment, and a bar at the top reports network and
 * connection state. switchTab and showFragment keep currentTab, currentFragment and the rail
 * icons' selected state in step, and key presses, drawer closes and broadcasts are then forwarded
 * to that fragment. Connectivity, status and contact broadcast receivers and a content observer on
 * the conversation table feed in state changes, and a contact update can start a background
 * contact sync. Each receiver and the observer is registered in onCreate or onResume and released
 * in onStop or onDestroy.
 */
package com.velrodex.sms;

import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.velrodex.app.hcsmspad.R;
import com.velrodex.hcsmspad.HcSmsPadApp;

@SuppressLint("NewApi")
public class MainActivity extends BaseThemedActivity implements
		LoaderManager.LoaderCallbacks<Boolean>, View.OnClickListener,MainDrawerController, ActionBarHost {

	/**
	 * Must match the setTranslationY property name, since ObjectAnimator finds the setter by this
	 * string.
	 */
	private static final String TRANSLATION_Y = "translationY";
	private static final int REQUEST_CODE = 98;
	private DrawerLayout mDrawerLayout;
	private EmojiPanel tabHost;
	private ImageView devicesIcon;
	private ImageView msgIcon;
	private ImageView msgStatusIcon;
	private ImageView contactIcon;
	private ImageView contactStatusIcon;
	private ImageView settingIcon;
	private View closeView;
	/**
	 * Set only by showFragment for the second and third tabs, so it stays null until the first
	 * switchTab, and opening the devices dialog never changes it.
	 */
	private BaseFragment currentFragment;
	private IntentFilter connectivityFilter;
	private ConnectivityReceiver connectivityReceiver;
	private StatusReceiver statusReceiver;
	private View notifyView;
	private Context mContext;

	/**
	 * Starts at 0 (TAB_FIRST) until initViews switches to TAB_SECOND; the devices icon never
	 * updates it because it bypasses switchTab.
	 */
	private int currentTab;
	/**
	 * Tab 0 shows DevicesDialogFragment, 1 shows ContentFragment and 2 shows
	 * ConversationDrawerFragment, as mapped in showFragment.
	 */
	public final class TabIds {
		public static final int TAB_FIRST = 0;
		public static final int TAB_SECOND = 1;
		public static final int TAB_THIRD = 2;
	}

	private ContentObserver messageObserver;

	@Override
	public Loader<Boolean> onCreateLoader(int i, Bundle bundle) {
		return null;
	}

	@Override
	public void onLoadFinished(Loader<Boolean> booleanLoader, Boolean aBoolean) {
		// Forwards to handleLoadResult, an overridable hook that does nothing here.
		handleLoadResult(booleanLoader, aBoolean);

	}
	
	public void handleLoadResult(Loader<Boolean> booleanLoader, Boolean aBoolean) {
		
	}
	
	public boolean shouldInterceptTab(int tabId){
		return false;
	}

	@Override
	public void onLoaderReset(Loader<Boolean> booleanLoader) {

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Window features must be requested before any content is set, so this runs ahead of both
		// super.onCreate and setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		mContext = this;
		setContentView(R.layout.activity_main);
		// initViews calls switchTab, which uses the icon fields, so those fields are assigned
		// inside initViews before that call.
		initViews();
		// The per-user flag "contact_status_<username>" is true while a contact update has not
		// been seen; the receivers set it and opening the contacts tab clears it.
		if (AppHelper.getBoolPrefDefaultFalse(this, "contact_status_"+AppPreferences.getUsername(this))) {
			contactStatusIcon.setVisibility(View.VISIBLE);
		}else {
			contactStatusIcon.setVisibility(View.GONE);
		}
		// Registers the connectivity receiver once per instance; onDestroy unregisters it.
		if (null == connectivityFilter) {
			connectivityReceiver = new ConnectivityReceiver();
			connectivityFilter = new IntentFilter(
					ConnectivityManager.CONNECTIVITY_ACTION);
			registerReceiver(connectivityReceiver, connectivityFilter);
		}
		
		// notifyView must be found before toggleNotifyBar and applyTheme run, because both use it.
		notifyView = findViewById(R.id.ll_notify_network_connect);
		notifyView.setOnClickListener(this);
		// With false, setDrawerLocked moves the bar above its own height without animation and
		// sets it GONE, so the screen starts with the bar hidden.
		toggleNotifyBar(false);
		applyTheme();

	    // One receiver takes both the contact update action and contact_change_action; onDestroy
	    // unregisters it and nulls the field.
	    contactReceiver = new ContactReceiver();
        IntentFilter intentFilter = new IntentFilter("com.velrodex.contact");
        intentFilter.addAction("contact_change_action");
		registerReceiver(contactReceiver, intentFilter);


		
        Intent intent = getIntent();
        if (intent != null) {
            // A launch intent carrying version_need_check=true starts a version check as soon as
            // the screen is created.
            if (intent.hasExtra("version_need_check") && intent.getBooleanExtra("version_need_check", false)) {
                SettingsFragment.checkVersionUpdate(this);
            }
        }
	}

	@Override
	protected void applyTheme() {
		// Drawables are looked up through a string resource id, so the bar background follows the
		// active theme.
		notifyView.setBackgroundDrawable(getDrawableById(R.string.dr_ic_point_bg));
	}

	private void initViews() {
		initDrawer();
		// Sizes the drawer content for the current orientation; onConfigurationChanged repeats
		// this on rotation.
		applyOrientation(getResources().getConfiguration());
		devicesIcon = (ImageView) findViewById(R.id.main_devices);
		msgIcon = (ImageView) findViewById(R.id.main_msg);
		msgStatusIcon = (ImageView) findViewById(R.id.main_msg_status);
		contactIcon = (ImageView) findViewById(R.id.main_contact);
		contactStatusIcon = (ImageView) findViewById(R.id.contact_status);
		settingIcon = (ImageView) findViewById(R.id.main_setting);
		closeView = findViewById(R.id.v_close);
		// getDrawerPanel finds the panel on first use and caches it in tabHost.
		tabHost = getDrawerPanel();

		closeView.setOnClickListener(this);
		settingIcon.setOnClickListener(this);
		contactIcon.setOnClickListener(this);
		msgIcon.setOnClickListener(this);
		devicesIcon.setOnClickListener(this);

		ContentResolver resolver = getContentResolver();
		// The Handler is created on the UI thread, so onChange is delivered there and may touch
		// views directly.
		messageObserver = new ContentObserver(new Handler()) {

			@Override
			public void onChange(boolean selfChange) {
				super.onChange(selfChange);
				if (hasUnreadMessages()) {
					msgStatusIcon.setVisibility(View.VISIBLE);
				} else {
					msgStatusIcon.setVisibility(View.GONE);
				}
			}
		};
		// Passing true also reports changes to URIs below the conversation table URI.
		resolver.registerContentObserver(ConversationDb.ConversationTable.CONTENT_URI, true,
				messageObserver);

		// The observer fires only on later changes, so the unread badge is set once here for the
		// current data.
		if (hasUnreadMessages()) {
			msgStatusIcon.setVisibility(View.VISIBLE);
		} else {
			msgStatusIcon.setVisibility(View.GONE);
		}
		showConnectHint();
		// Opens TAB_SECOND, the conversation fragment, at start page 0.
		switchTab(1, Integer.valueOf(0), null);
	}

	private void showConnectHint() {
		// The guide shows only once: the popup calls disableDeviceGuide as soon as it appears.
		if(AppPreferences.isShowDeviceGuide()) {
			// Waits for the first draw so devicesIcon has a height and screen position; the
			// listener removes itself so the popup is built only once.
			devicesIcon.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
				@Override
				public boolean onPreDraw() {
					devicesIcon.getViewTreeObserver().removeOnPreDrawListener(this);
					final PopupWindow popupWindow = new PopupWindow(mContext);
					LinearLayout linearLayout = new LinearLayout(mContext);
					linearLayout.setOrientation(LinearLayout.HORIZONTAL);
					linearLayout.setGravity(Gravity.CENTER);
					TextView textView = new TextView(mContext);
					textView.setText(getString(R.string.connect_device));
					textView.setTextColor(AppHelper.getColorFromStringRes(R.string.col_conversation_list_contact_text_color));
					textView.setBackgroundDrawable(getDrawableById(R.string.dr_ic_prompt));
					textView.setTextSize(TypedValue.COMPLEX_UNIT_PX,getResources().getDimension(R.dimen.textsize3));
					textView.setCompoundDrawablesWithIntrinsicBounds(null,null,getDrawableById(R.string.dr_xml_btn_prompt_selector),null);
					textView.setCompoundDrawablePadding(AppHelper.dpToPx(mContext,5.0f));
					textView.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							popupWindow.dismiss();
						}
					});
					linearLayout.addView(textView);
					// Measured with no limits to get the popup's natural height, which the
					// vertical centring below needs.
					linearLayout.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
							View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
					popupWindow.setContentView(linearLayout);
					popupWindow.setWindowLayoutMode(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
					popupWindow.setAnimationStyle(R.style.push);
					popupWindow.setFocusable(true);
					popupWindow.setBackgroundDrawable(getDrawableById(R.string.dr_xml_transparent));

					int[] locations = new int[2];
					devicesIcon.getLocationOnScreen(locations);
					// x is the rail width, so the popup sits beside it; y centres it on the icon,
					// e.g. icon top 400, icon height 80, popup height 40 gives 40 + 400 - 20 =
					// 420, putting the popup's middle at 440, the icon's middle.
					popupWindow.showAtLocation(devicesIcon, Gravity.LEFT | Gravity.TOP,
							(int) getResources().getDimension(R.dimen.main_button_width), devicesIcon.getHeight() / 2 + locations[1] - linearLayout.getMeasuredHeight() / 2);
					AppPreferences.disableDeviceGuide();

					// Returning true lets this draw pass go ahead.
					return true;
				}
			});
		}
	}

	/**
	 * Holds the last dialog so showDialog can dismiss it, keeping at most one of these dialogs on
	 * screen.
	 */
	private Dialog dialog;

	protected void showDialog(CharSequence title, CharSequence msg,
			DialogInterface.OnClickListener onClickListener) {
		if (dialog != null) {
			dialog.dismiss();
		}
		dialog = new ThemedAlertDialog.ThemedAlertBuilder(mContext).setTitle(title)
				.setMessage(msg)
				.setPositiveButton(getString(R.string.yes), onClickListener)
				.create();
		dialog.show();
	}

	private void initDrawer() {
		mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);

		// No scrim and no shadow, so the content beside the drawer is not dimmed.
		mDrawerLayout.setScrimColor(Color.TRANSPARENT);
		mDrawerLayout.setDrawerShadow(null, GravityCompat.END);
		// The right drawer is locked closed so it cannot be swiped open; onDrawerOpened unlocks it
		// so it can be swiped shut, and onDrawerClosed locks it again.
		mDrawerLayout.setDrawerLockMode(
				DrawerLayout.LOCK_MODE_LOCKED_CLOSED, Gravity.RIGHT);
		mDrawerLayout.setDrawerListener(new DrawerLayout.DrawerListener() {
			@Override
			public void onDrawerSlide(View drawerView, float slideOffset) {

			}

			@Override
			public void onDrawerOpened(View drawerView) {
				mDrawerLayout.setDrawerLockMode(
						DrawerLayout.LOCK_MODE_UNLOCKED, Gravity.RIGHT);
			}

			@Override
			public void onDrawerClosed(View drawerView) {
				mDrawerLayout.setDrawerLockMode(
						DrawerLayout.LOCK_MODE_LOCKED_CLOSED, Gravity.RIGHT);
				// The close is forwarded only while the fragment is attached and not being
				// removed.
				if(currentFragment.isAdded() && !currentFragment.isRemoving()) {
					currentFragment.onDrawerClosed(drawerView);
				}

                // Each close of the right drawer also hides the soft keyboard and the panel.
                hideInputAndTabs();
			}

			@Override
			public void onDrawerStateChanged(int newState) {

			}
		});

	}

    private void hideInputAndTabs() {
        final InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);

        // Hide the input method only when overall drawer layout is being closed.
        View focusedView = getCurrentFocus();
        // getCurrentFocus returns null when no view has focus, and then there is no window token
        // to hide the keyboard from.
        if (null != focusedView) {
            imm.hideSoftInputFromWindow(focusedView.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
        // Goes through getDrawerPanel rather than the field, so the panel is found even if it was
        // not yet cached.
        getDrawerPanel().setVisibility(View.GONE);
    }

    @Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);

		// Finishes whatever activity the application object reports as current before the new
		// intent is handled.
		if (HcSmsPadApp.getInstance().getCurrentActivity() != null) {
			HcSmsPadApp.getInstance().getCurrentActivity().finish();
		}
		if (intent == null) {
			return;
		}
		// A missing key_notify_id gives 0 and falls into the default branch, which does nothing;
		// 1001, 1002 and 1003 are the same ids cancelNotifications clears.
		int notifyId = intent.getIntExtra("key_notify_id", 0);
		switch (notifyId) {
		case 1001:
			// msgid is -1 when absent; it reaches ContentFragment in a bundle, either as new
			// arguments or through showContentFragment.
			long msgId = intent.getLongExtra("msgid", -1);
			Bundle bundle = new Bundle();
			bundle.putLong("msgid", msgId);
			switchTab(TabIds.TAB_SECOND, 0, bundle);
			// Closes the end drawer so the opened conversation is not covered.
			getDrawerLayout().closeDrawer(GravityCompat.END);
			break;
		case 1002:
			showDialog(intent.getStringExtra("key_msg_title"),
					intent.getStringExtra("key_msg"),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog,
								int which) {
							// Confirming this dialog opens the devices dialog through switchTab.
							switchTab(TabIds.TAB_FIRST, null, null);
						}
					});
			break;
		case 1003:
			showDialog(intent.getStringExtra("key_msg_title"),
					intent.getStringExtra("key_msg"), null);
			break;
		default:
			break;
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
        // Clears all three notification ids each time the screen comes to the foreground.
        cancelNotifications();
		// onStop unregisters and nulls statusReceiver, so it is registered again on the next
		// resume; the null check stops a second registration when onResume follows only onPause.
		if (statusReceiver == null) {
			statusReceiver = new StatusReceiver();
			IntentFilter intentFilter = new IntentFilter(
					"com.awpad.connectstatus");
			intentFilter.addAction("com.velrodex.smsevent");
			// Only senders holding STATUS_PERMISSION can deliver to this receiver.
			registerReceiver(statusReceiver, intentFilter, PadXmppUtils.STATUS_PERMISSION, null);
			// Broadcasts sent while the screen was stopped were not received, so the bar is
			// refreshed from current state once on registration.
			refreshNetworkStatus();
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		if (statusReceiver != null) {
			unregisterReceiver(statusReceiver);
			statusReceiver = null;
		}
	}

	private void cancelNotifications() {
		NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		notificationManager.cancel(1001);
		notificationManager.cancel(1002);
		notificationManager.cancel(1003);
	}

	/**
	 * Returns true when the query yields at least one row with read=0; a null cursor or any
	 * exception while counting gives false.
	 */
	private boolean hasUnreadMessages() {
		boolean hasUnreadMessages = false;
		String[] projection = { "unread_count" };
		String selection = "read=0";
		Cursor cursor = getContentResolver().query(
				ConversationDb.ConversationTable.CONTENT_URI, projection, selection, null,
				null);
		try {
			if (cursor != null) {
				int count = cursor.getCount();
				if (count > 0) {
					hasUnreadMessages = true;
				}
			}
		} catch (Exception e) {
		} finally {
			// Closing in finally releases the cursor even when counting throws.
			if (cursor != null) {
				cursor.close();
			}
		}
		return hasUnreadMessages;
	}

	@Override
	protected void onDestroy() {
		// Releases the observer and every receiver registered in onCreate, and cancels a running
		// contact sync with interruption.
		if (messageObserver != null) {
			getContentResolver().unregisterContentObserver(messageObserver);
		}
		if (null != connectivityReceiver)
			unregisterReceiver(connectivityReceiver);
		if(null != contactReceiver) {
            unregisterReceiver(contactReceiver);
            contactReceiver = null;
        }
		if (null != syncTask){
			syncTask.cancel(true);
			syncTask = null;
		}
		FileUtil.noop();
		super.onDestroy();
	}

	@Override
	public void openDrawer(int gravity) {
		mDrawerLayout.openDrawer(gravity);
	}

	/**
	 * Always returns false. Tab 0 shows the devices dialog, reusing a shown instance found by tag;
	 * tab 1 creates ContentFragment once and later only re-targets it; tab 2 replaces the frame
	 * with a new ConversationDrawerFragment each time and clears the contact update flag and icon.
	 */
	public boolean showFragment(int tabId, Integer startPage, Bundle parameter) {
		switch (tabId) {
		case TabIds.TAB_FIRST:
			String devicesFragmentTag = getFragmentTag(DevicesDialogFragment.class);
			Fragment devicesFragment = getSupportFragmentManager().findFragmentByTag(devicesFragmentTag);
			if (devicesFragment == null) {
				DevicesDialogFragment fragment = new DevicesDialogFragment();
				fragment.setStyle(R.style.dialogFragment);
				fragment.show(getSupportFragmentManager(), devicesFragmentTag);
			} else {
				if (devicesFragment.isAdded()) {
					// commitAllowingStateLoss does not throw when called after the activity state
					// has been saved, e.g. from a broadcast or notification.
					getSupportFragmentManager().beginTransaction().show(devicesFragment).commitAllowingStateLoss();
				}
			}
			break;
		case TabIds.TAB_SECOND:
			String contentFragmentTag = getFragmentTag(ContentFragment.class);
			FragmentManager fm = getSupportFragmentManager();
			ContentFragment fragment = (ContentFragment) fm.findFragmentByTag(contentFragmentTag);
			FragmentTransaction transaction = fm.beginTransaction();
			if (fragment == null) {
				// startPage and parameter take effect this way only when the fragment is first
				// created; an existing one receives them through showContentFragment.
				fragment = new ContentFragment(startPage);
				fragment.setArguments(parameter);
				transaction.replace(R.id.conversion_content_frame, fragment, contentFragmentTag);
				transaction.commitAllowingStateLoss();
			}else {
				fragment.showContentFragment(startPage, parameter, contentFragmentTag);
			}
			currentFragment = fragment;

			break;
		case TabIds.TAB_THIRD:
			String contactFragmentTag = getFragmentTag(ContactSelectFragment.class);
			ConversationDrawerFragment contactFragment = new ConversationDrawerFragment();
			FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
			fragmentTransaction.replace(R.id.conversion_content_frame, contactFragment,contactFragmentTag);
			fragmentTransaction.commitAllowingStateLoss();
			currentFragment = (BaseFragment) contactFragment;
			contactStatusIcon.setVisibility(View.GONE);
			AppHelper.putBooleanPref(this, "contact_status_"+AppPreferences.getUsername(this), false);
			break;
		}
		return false;
	}

	/**
	 * Tags are fully qualified class names; getTagOf builds the same string for the
	 * ComposeFragment lookups.
	 */
	public String getFragmentTag(Class<?> aClass) {
		return aClass.getName();
	}

	@Override
	public boolean onKeyDown(int key, KeyEvent event) {
		// The current fragment gets the key first; default handling runs when there is no
		// fragment, it is detached, or its onKeyDown returns false.
		if (currentFragment == null
				|| !currentFragment.isAdded()
				|| !currentFragment.onKeyDown(key, event)) {
			return super.onKeyDown(key, event);
		}
		return true;
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		applyOrientation(newConfig);

	}

	/**
	 * Portrait width is the long edge minus the rail plus 10 px, e.g. 1280 - 96 + 10 = 1194;
	 * landscape width is 3/5 of the long edge in integer math, e.g. 1280 * 3 / 5 = 768. Other
	 * orientation values leave the layout unchanged.
	 */
	void applyOrientation(Configuration newConfig) {
		if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
			findViewById(R.id.fl_empty_weight).setVisibility(View.GONE);
			View drawerContent = findViewById(R.id.ll_drawer);
			drawerContent.getLayoutParams().width = (int) (AppHelper.getLongEdge(this) - getResources().getDimension(R.dimen.main_button_width));
            drawerContent.getLayoutParams().width += 10;
			getWindow().setBackgroundDrawable(getDrawableById(R.string.dr_app_bg));
		} else if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
			findViewById(R.id.fl_empty_weight).setVisibility(View.VISIBLE);
			View drawerContent = findViewById(R.id.ll_drawer);
			drawerContent.getLayoutParams().width = AppHelper.getLongEdge(this) * 3 / 5;
			getWindow().setBackgroundDrawable(getDrawableById(R.string.dr_app_land_bg));
		}
	}

	@Override
	public DrawerLayout getDrawerLayout() {
		return mDrawerLayout;
	}

	public String getTagOf(Class<?> aClass) {
		return aClass.getName();
	}

	@Override
	public EmojiPanel getDrawerPanel() {
		// Looked up lazily so callers that run before initViews caches tabHost still get the
		// panel.
		if (null == tabHost)
			tabHost = (EmojiPanel) findViewById(R.id.stab_host);
		return tabHost;
	}

	@Override
	public boolean isDrawerOpen() {
		// Reports the panel's visibility, not the DrawerLayout's open state.
		return tabHost.getVisibility() == View.VISIBLE;
	}

    @Override
    public void toggleDrawer() {
        // Hides the panel on every call; it does not switch back and forth.
        tabHost.setVisibility(View.GONE);

        // The face icon is reset only when the conversation fragment is current and the right
        // drawer is open.
        if(currentFragment instanceof ContentFragment && mDrawerLayout.isDrawerOpen(Gravity.RIGHT)) {
            ComposeFragment fragment = (ComposeFragment) getSupportFragmentManager().findFragmentByTag(getTagOf(ComposeFragment.class));
            if(fragment != null) {
                fragment.resetFaceIcon();
            }
        }
    }

	@Override
	public void showDrawer() {
		tabHost.setVisibility(View.VISIBLE);
	}

	@Override
	public void onClick(View view) {
		// Clicks are matched by identity against the views cached in initViews.
		if (view == closeView) {
			mDrawerLayout.closeDrawers();
		} else if (view == settingIcon) {
			// A new settings dialog is created and shown for each click.
			SettingsFragment fragment = new SettingsFragment();
			fragment.setStyle(DialogFragment.STYLE_NORMAL);
			fragment.show(getSupportFragmentManager(), "setting_dialog");
		} else if (view == contactIcon) {
			// Clicking the icon of the tab already shown does nothing, so the fragment is not
			// rebuilt or re-targeted.
			if (currentTab != TabIds.TAB_THIRD) {
				switchTab(TabIds.TAB_THIRD,Integer.valueOf(0), null);
			}
		} else if (view == msgIcon) {
			if (currentTab != TabIds.TAB_SECOND) {
				switchTab(TabIds.TAB_SECOND, Integer.valueOf(0), null);
			}
		} else if (view == devicesIcon) {
			showTabWithBundle(TabIds.TAB_FIRST,null);
		}
		else if (view == notifyView) {
			// Tapping the bar opens the devices dialog only when the connection is neither online
			// nor connecting.
			if (!ConnectionState.getInstance().isConnecting()
					&& !ConnectionState.getInstance().isOnline())
				showTabWithBundle(TabIds.TAB_FIRST, null);
		}

	}

	private void showTabWithBundle(int tabId, Bundle params) {
		// Calls showFragment directly with no start page, so currentTab and the icon selection
		// stay as they were.
		showFragment(tabId, null, params);
	}

	/**
	 * No network shows the warning text; with a network, online hides the bar, connecting shows
	 * the connecting text, and any other state shows the not-connected text.
	 */
	private void refreshNetworkStatus() {
		if (AppHelper.isNetworkAvailable(mContext)) {
			if (ConnectionState.getInstance().isOnline()) {
				toggleNotifyBar(true);
			} else if (ConnectionState.getInstance().isConnecting()) {
				showNotifyMessage(getString(R.string.connecting));
			} else {
				showNotifyMessage(getString(R.string.no_connect));
			}
		} else {
			showNoNetwork();
		}
	}

	private void showNotifyMessage(String msg) {
		TextView notifyMsgView = (TextView) notifyView.findViewById(R.id.tv_notify_msg);
		// Clears the warning icon that showNoNetwork may have left on this text view.
		notifyMsgView.setCompoundDrawablesWithIntrinsicBounds(null,null,null,null);
		notifyMsgView.setText(msg);
		refreshDrawer();
	}

	/**
	 * true animates the bar away when it is in place; false snaps it away.
	 */
	private void toggleNotifyBar(boolean showReconnectButton) {
		setDrawerLocked(showReconnectButton);
	}

	private void showNoNetwork() {
		TextView reconnectLayout = (TextView) notifyView.findViewById(R.id.tv_notify_msg);
		reconnectLayout.setText(R.string.no_network);
		// Padding is in pixels, not dp.
		reconnectLayout.setCompoundDrawablePadding(30);
		reconnectLayout.setCompoundDrawablesWithIntrinsicBounds(null, null, getDrawableById(R.string.dr_ic_warning), null);
		refreshDrawer();
	}

	// Puts the notification bar back above the content and slides it into view if it is hidden.
	@Override
	public void refreshDrawer() {
		notifyView.setVisibility(View.VISIBLE);
		// The bar may have been GONE with a height of 0, so the larger of the last measured height
		// and the laid-out height is used as the slide distance.
		int heightBefore = notifyView.getMeasuredHeight();
		notifyView.measure(
				View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
				View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
		int heightAfterMeasure = heightBefore > notifyView.getHeight() ? heightBefore
				: notifyView.getHeight();
		// Only a bar that was pushed above its place slides back; one already at 0 is just made
		// visible.
		if (notifyView.getTranslationY() < 0.0f) {
			ObjectAnimator
					.ofFloat(notifyView, TRANSLATION_Y, -heightAfterMeasure,
							0).start();
		}

	}

	// Hides the notification bar above the top and takes it out of the layout.
	@Override
	public void setDrawerLocked(boolean showWifiSettings) {
		// Same height choice as refreshDrawer, e.g. measured 0 and laid-out 48 gives 48 and an end
		// position of -48.
		int heightBefore = notifyView.getMeasuredHeight();
		notifyView.measure(
				View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
				View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
		int heightAfterMeasure = heightBefore > notifyView.getHeight() ? heightBefore
				: notifyView.getHeight();
		int endHeight = -heightAfterMeasure;
		if (showWifiSettings) {
			// A bar already moved up is not animated again.
			if (notifyView.getTranslationY() >= 0.0f) {
				ObjectAnimator
						.ofFloat(notifyView, TRANSLATION_Y, 0, endHeight)
						.start();

			}
		} else {
			// Without animation the bar jumps straight to its hidden position.
			notifyView.setTranslationY(endHeight);
		}
		// out of the layout too, so the content below it moves up
		notifyView.setVisibility(View.GONE);
	}

	/**
	 * Ids outside 0 to 2 are ignored; after showFragment, currentTab is updated and the rail icons
	 * marked, and TAB_FIRST deselects only the message icon.
	 */
	@Override
	public void switchTab(int tabId, Integer startPage, Bundle params) {
		switch (tabId) {
		case TabIds.TAB_FIRST:
		case TabIds.TAB_SECOND:
		case TabIds.TAB_THIRD:
			showFragment(tabId, startPage, params);
			currentTab = tabId;
			switch (tabId) {
			case TabIds.TAB_FIRST:
				msgIcon.setSelected(false);
				break;
			case TabIds.TAB_SECOND:
				msgIcon.setSelected(true);
				contactIcon.setSelected(false);
				break;
			case TabIds.TAB_THIRD:
				contactIcon.setSelected(true);
				msgIcon.setSelected(false);
				break;
			}
			break;
		}
	}

	/**
	 * Registered in onCreate and unregistered and nulled in onDestroy.
	 */
	private ContactReceiver contactReceiver;

	/**
	 * Registered in onResume for the connect-status and SMS event actions. A connect-status
	 * broadcast shows the offline dialog when the intent reports offline, then refreshes the bar;
	 * afterwards every broadcast is passed to the current fragment and to an attached compose
	 * fragment.
	 */
	class StatusReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if("com.awpad.connectstatus".equals(action)){
				if (LinkStatusReceiver.isOfflineIntent(intent)){
					showDialog(getString(R.string.connect_offline_msg_title), getString(R.string.connect_broken_link), null);
				}
				refreshNetworkStatus();
			}else if("com.velrodex.contact".equals(action)){
				if(intent.getBooleanExtra("cs",false)){
					if(currentFragment instanceof  ConversationDrawerFragment){
						ContactSelectFragment fragment = (ContactSelectFragment) ((ConversationDrawerFragment)currentFragment).getContactFragment();
						AppHelper.putBooleanPref(MainActivity.this, "contact_status_"+AppPreferences.getUsername(MainActivity.this), false);
						if (fragment!= null){
							fragment.onRefresh();
							Toast.makeText(MainActivity.this,getString(R.string.contact_update_ok),Toast.LENGTH_LONG).show();
						}
					}else{
						contactStatusIcon.setVisibility(View.VISIBLE);
						AppHelper.putBooleanPref(MainActivity.this, "contact_status_"+AppPreferences.getUsername(MainActivity.this), true);
						Toast.makeText(MainActivity.this,getString(R.string.contact_update_ok),Toast.LENGTH_SHORT).show();
						if (null != syncTask){
							syncTask.cancel(true);
							syncTask = null;
						}
						syncTask = new DeviceSyncTask();
						syncTask.execute();
					}
				}
			}

			// Forwarded only while the current fragment is attached and not being removed, so it
			// is not notified during teardown.
			if(currentFragment != null && currentFragment.isAdded() && !currentFragment.isRemoving()) {
				currentFragment.dispatchReceive(context, intent);
			}
			BaseFragment composeFragment = (BaseFragment) getSupportFragmentManager().findFragmentByTag(getTagOf(ComposeFragment.class));
			if(composeFragment != null && composeFragment.isAdded()) {
				composeFragment.dispatchReceive(context, intent);
			}
		}
	}

	/**
	 * Every connectivity change refreshes the bar and then is passed to the compose fragment if
	 * one is found by tag, and to the current fragment if attached.
	 */
	class ConnectivityReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			refreshNetworkStatus();

			BaseFragment composeFragment = (BaseFragment) getSupportFragmentManager().findFragmentByTag(getTagOf(ComposeFragment.class));
			if(composeFragment != null) {
				composeFragment.dispatchConnect(context, intent);
			}
			if(currentFragment != null && currentFragment.isAdded() && !currentFragment.isRemoving()) {
				currentFragment.dispatchConnect(context,intent);
			}
		}
	}

	/**
	 * A contact update with cs=true goes straight to the contact list when the contacts screen is
	 * current; otherwise it raises the per-user flag and icon, shows a toast and restarts the
	 * contact sync. contact_change_action only forwards to the contact list while that screen is
	 * current.
	 */
	class ContactReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.velrodex.contact".equals(action)) {
				if(intent.getBooleanExtra("cs", false)){
					if(currentFragment instanceof ConversationDrawerFragment){
						if(currentFragment != null && currentFragment.isAdded() && !currentFragment.isRemoving()) {
							ContactSelectFragment fragment = (ContactSelectFragment) ((ConversationDrawerFragment)currentFragment).getContactFragment();
							fragment.onReceiveBroadcast(context, intent);
						}
					}else{
						contactStatusIcon.setVisibility(View.VISIBLE);
						AppHelper.putBooleanPref(MainActivity.this, "contact_status_"+AppPreferences.getUsername(MainActivity.this), true);
						Toast.makeText(MainActivity.this,getString(R.string.contact_update_ok),Toast.LENGTH_SHORT).show();
						// Cancels any sync in flight with interruption so only the newest sync
						// task is held.
						if (null != syncTask){
							syncTask.cancel(true);
							syncTask = null;
						}
						syncTask = new DeviceSyncTask();
						syncTask.execute();
					}

				}
			}else if(action.endsWith("contact_change_action")){
				Logger2.logNotice("dev","contact need refresh view");
				if(currentFragment instanceof ConversationDrawerFragment){
					if(currentFragment != null && currentFragment.isAdded() && !currentFragment.isRemoving()) {
						ContactSelectFragment fragment = (ContactSelectFragment) ((ConversationDrawerFragment)currentFragment).getContactFragment();
						fragment.onReceiveBroadcast(context, intent);
					}
				}
			}

		}
	}

	/**
	 * For a contact update with cs=true, refreshes the contact list and clears the flag when the
	 * contacts screen is current, otherwise raises the flag and restarts the sync; every broadcast
	 * is then passed to the current fragment if attached.
	 */
	class ContactUpdateReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if(!"com.awpad.connectstatus".equals(action) && "com.velrodex.contact".equals(action)){
				if(intent.getBooleanExtra("cs",false)){
					if(currentFragment instanceof  ConversationDrawerFragment){
						ContactSelectFragment fragment = (ContactSelectFragment) ((ConversationDrawerFragment)currentFragment).getContactFragment();
						AppHelper.putBooleanPref(MainActivity.this, "contact_status_"+AppPreferences.getUsername(MainActivity.this), false);
						if (fragment!= null){
							fragment.onRefresh();
							Toast.makeText(MainActivity.this,getString(R.string.contact_update_ok),Toast.LENGTH_LONG).show();
						}
					}else{
						contactStatusIcon.setVisibility(View.VISIBLE);
						AppHelper.putBooleanPref(MainActivity.this, "contact_status_"+AppPreferences.getUsername(MainActivity.this), true);
						Toast.makeText(MainActivity.this,getString(R.string.contact_update_ok),Toast.LENGTH_SHORT).show();
						if (null != syncTask){
							syncTask.cancel(true);
							syncTask = null;
						}
						syncTask = new DeviceSyncTask();
						syncTask.execute();
					}
				}
			}


			if(currentFragment != null && currentFragment.isAdded() && !currentFragment.isRemoving()) {
				currentFragment.dispatchReceive(context,intent);
			}
		}
	}

	/**
	 * syncDevice runs off the UI thread; onSyncResult, empty here, receives its result on the UI
	 * thread.
	 */
	public class DeviceSyncTask extends AsyncTask<Void, Void, Integer> {

		@Override
		protected Integer doInBackground(Void... p) {
			return syncDevice(p);
		}

		@Override
		protected void onPostExecute(Integer i) {
			onSyncResult(i);
		}

		protected Integer syncDevice(Void... p) {
			// Looks up the client info for the current resource to get the device id and uuid,
			// then syncs contacts for that device; it returns null, so onSyncResult always gets
			// null.
			String res = ConnectionState.getInstance().getResource();
			int dev_id = ConnectionState.getInstance().getClientInfoForRes(res)
					.getDeviceId();
			String device_uuid = ConnectionState.getInstance().getClientInfoForRes(res).getDeviceUuid();
			WebSmsClient.syncContacts(HcSmsPadApp.getContext(), dev_id, device_uuid,0L,false);
			return null;
		}

		protected void onSyncResult(Integer results) {

		}

	}
	/**
	 * Holds at most one sync task; the receivers replace it and onDestroy cancels it.
	 */
	private DeviceSyncTask syncTask;
}
