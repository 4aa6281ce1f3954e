/*
 * Lists the user's devices and walks a tapped online device through a connect sequence, closing
 * the screen once the local database is ready. LoadDevicesTask fetches the list into
 * ConnectionState and the adapter. A tap runs ConnectCheckTask, which either asks right away for a
 * device upload or first restarts XMPP and waits for a "login" status broadcast. A "rurs" notice
 * then sends the link request, and the "db_data_init_ok" action ends the flow. Each step is
 * guarded by the static loadingDialog and by a 10-second or 60-second timer. Task fields that are
 * non-null act as "running" flags, and getDialog() tells dialog mode from embedded mode.
 */
package com.velrodex.sms;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.Html;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.velrodex.app.hcsmspad.R;
import com.velrodex.hcsmspad.HcSmsPadApp;

import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.jivesoftware.smack.util.StringUtils;

@SuppressLint("ResourceAsColor")
public class DevicesDialogFragment extends TopBarFragment implements
		SwipeRefreshLayout.OnRefreshListener, AdapterView.OnItemClickListener {

	private SwipeRefreshLayout swipeLayout;
	private SwipeRefreshLayout emptySwipeLayout;
	/**
	 * Static, so it is shared by every instance of this fragment. The cancel listener,
	 * dismissLoadingDialog and onDestroyView each reset it to null, and the next showLoadingDialog
	 * then builds a new one.
	 */
	private static LoadingDialog loadingDialog;
	private BroadcastReceiver statusReceiver;
	private LoadDevicesTask loadTask;
	private ConnectCheckTask connectCheckTask;
	private DataLoadTask dataLoadTask;
	private ClientInfo selectedClient;
	private UploadTask uploadTask;
	private Timer uploadTimer;
	private Timer restartTimer;
	/**
	 * Set through setPendingUploadTag. The receiver acts on a "rurs" notice only while this is
	 * non-empty. onDestroyView and cancelling the loading dialog reset it to "".
	 */
	private static String pendingUploadTag = "";
	private ListView mListView;
	private int displayStyle;
	private View emptyView, view;
	/**
	 * Deadline between sending a link request and receiving the "connected" status, enforced by
	 * startUploadTimeout.
	 */
	private static final long LINK_TIMEOUT_MS = 60 * 1000;
	/**
	 * Deadline for an XMPP restart to report "login" or "login_failed", enforced by
	 * startRestartTimer.
	 */
	private static final long RESTART_TIMEOUT_MS = 10 * 1000;
	private static final long LARGE_INTERVAL = 1000 * 1000;
	private DeviceListAdapter adapter;
	/**
	 * Tap debounce flag: onItemClick clears it and a helper thread sets it back after 600 ms.
	 */
	private boolean clickEnabled = true;

	/**
	 * Synchronized because the tag is static and may be set from outside this fragment's
	 * lifecycle.
	 */
	public static synchronized void setPendingUploadTag(String tag) {
		pendingUploadTag = tag;
	}

	public int getDisplayStyle() {
		return displayStyle;
	}

	public void setDisplayStyle(int displayStyle) {
		this.displayStyle = displayStyle;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, final ViewGroup container,
			Bundle savedInstanceState) {
		// There is only a dialog when the fragment is shown as one; in that case its title bar is
		// removed.
		if (getDialog() != null)
			getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
		// When embedded in HomeActivity, fills that activity's user name and logout link, and
		// shrinks its container to wrap content so resizeDialog can set the fragment's own size.
		if (getActivity() instanceof HomeActivity) {
			TextView userName = (TextView) getActivity().findViewById(
					R.id.user_name);
			if (userName != null) {
				userName.setVisibility(View.VISIBLE);
				userName.setText(getString(R.string.username_prompt)
						+ AppPreferences
								.getUsername(HcSmsPadApp.getContext()));
			}

			TextView logout = (TextView) getActivity().findViewById(
					R.id.logout_tv);
			if (logout != null) {
				logout.setVisibility(View.VISIBLE);
				logout.setText(Html.fromHtml("<u>"
						+ getString(R.string.log_out_prompt) + "</u>"));
				logout.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						showLogoutDialog();
					}
				});
			}
			FrameLayout root = (FrameLayout) getActivity().findViewById(
					R.id.fragment_container);
			// The cast assumes the container sits inside a RelativeLayout in HomeActivity's
			// layout.
			RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) root
					.getLayoutParams();
			lp.width = ViewGroup.LayoutParams.WRAP_CONTENT;
			lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
			root.setLayoutParams(lp);

		}

		view = inflater.inflate(R.layout.connect_devices, container, false);

		swipeLayout = (SwipeRefreshLayout) view.findViewById(R.id.swpielayout);

		emptySwipeLayout = (SwipeRefreshLayout) view
				.findViewById(R.id.empty_swpielayout);
		// Both layouts share one listener, so pulling either the list or the empty view triggers
		// the same onRefresh.
		swipeLayout.setOnRefreshListener(this);
		emptySwipeLayout.setOnRefreshListener(this);
		swipeLayout.setColorScheme(R.color.swipeprogress_color1,
				R.color.swipeprogress_color2, R.color.swipeprogress_color3,
				R.color.swipeprogress_color4);
		emptySwipeLayout.setColorScheme(R.color.swipeprogress_color1,
				R.color.swipeprogress_color2, R.color.swipeprogress_color3,
				R.color.swipeprogress_color4);

		emptyView = view.findViewById(android.R.id.empty);
		mListView = (ListView) view.findViewById(R.id.list);
		mListView.setSelector(getDrawable(R.string.dr_xml_contact_listitem_bg));
		mListView.setDivider(getDrawable("dialog_bottom_line"));
		TextView zeroContent = (TextView) view
				.findViewById(R.id.connect_txt_no_devices);
		zeroContent.setMovementMethod(LinkMovementMethod.getInstance());
		mListView.setOnItemClickListener(this);
		// A style of -1 skips styling; any other value applies the fixed frameless dialog style,
		// because setStyle ignores its argument.
		if (displayStyle != -1) {
			setStyle(displayStyle);
		}
		// The adapter outlives view recreation; it starts with a null list, so getCount returns 0
		// until populateDeviceList fills it.
		if (adapter == null) {
			adapter = new DeviceListAdapter(null);
		}
		view.setBackgroundDrawable(AppHelper.getDrawableByName("conversation_bg"));
		return view;
	}

	/**
	 * The argument is ignored: STYLE_NO_FRAME with the dialogFragment theme is always applied.
	 */
	public void setStyle(int style) {
		super.setStyle(STYLE_NO_FRAME, R.style.dialogFragment);
	};

	private void showLogoutDialog() {
		ThemedAlertDialog.ThemedAlertBuilder builder = new ThemedAlertDialog.ThemedAlertBuilder(getActivity());
		builder.setTitle(getString(R.string.exit_title));
		builder.setMessage(getString(R.string.exit_content));

		builder.setPositiveButton(getString(R.string.confirm),
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(final DialogInterface dialog, int which) {
						// Logging out drops the stored connection, then restarts HomeActivity and
						// closes the current activity.
						AppPreferences.resetConnection();
						final Intent i = new Intent();
						i.setClass(getActivity(), HomeActivity.class);

						startActivity(i);
						getActivity().finish();
						dialog.dismiss();

					}
				});
		builder.setNegativeButton(getString(R.string.cancel),
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
		builder.setCancelable(false);
		builder.create().show();
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Dialog dialog = super.onCreateDialog(savedInstanceState);
		// Touching outside the window closes the fragment when it is shown as a dialog.
		dialog.setCanceledOnTouchOutside(true);
		return dialog;
	}

	@Override
	public void setupTopBar() {
		super.setupTopBar();
		View title = getView().findViewById(R.id.topbar_title);
		if (title != null) {
			((TextView) title).setTextColor(getActivity().getResources()
					.getColor(R.color.config_title_text));
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		TextView useHelp = (TextView) getActivity().findViewById(
				R.id.fragment_howuse);
		// The help link appears only in embedded mode. On first use it is clicked automatically
		// and the preference is cleared, so it opens by itself once.
		if (getDialog() == null) {
			if (useHelp != null) {
				useHelp.setVisibility(View.VISIBLE);
				if (AppPreferences.isShowUseHelp(HcSmsPadApp.getContext())) {
					useHelp.performClick();
					AppPreferences.setShowUseHelp(HcSmsPadApp.getContext(), false);
				}

			}
		}
		setTitle(R.string.device_connect_title);
		mListView.setMinimumHeight(40);
		mListView.setCacheColorHint(0);
		mListView.setScrollBarStyle(ListView.SCROLLBARS_OUTSIDE_OVERLAY);
		// Drives the connect sequence from broadcasts: connect status, XMPP notices, and the end
		// of database initialisation.
		statusReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				String action = intent.getAction();
				if ("com.awpad.connectstatus".equals(action)) {
					String status = intent.getStringExtra("linkstatus");
					String res = intent.getStringExtra("linkres");

					// Result of the XMPP restart started by handleLoginStatus. The restart timer
					// is cancelled, and the flow goes on only while the loading dialog still
					// shows, meaning the user did not cancel and the timer did not fire.
					if (status.equals("login")) {
						Logger2.logNotice("jdoe", "xmpp retry start ok");
						cancelRestartTimer();
						if (loadingDialog != null && loadingDialog.isShowing())
							sendUploadLink();
						return;
					} else if (status.equals("login_failed")) {
						Logger2.logNotice("jdoe",
								"xmpp retry start fail,dialog dismiss");
						cancelRestartTimer();
						showAlert(R.string.xmpp_check_fail_msg);
						if (loadingDialog != null && loadingDialog.isShowing())
							dismissLoadingDialog();
						return;
					}
					// Link established: the 60-second link timer is cancelled, and when online a
					// per-user "has_connect_" + username preference is set to true.
					if ("connected".equals(status)) {
						cancelUploadTimeout();
						if (ConnectionState.getInstance().isOnline()) {
							Logger2.logNotice("jdoe", "link ok");
							AppHelper
									.putBooleanPref(
											HcSmsPadApp.getContext(),
											"has_connect_"
													+ AppPreferences
															.getUsername(HcSmsPadApp
																	.getContext()),
											true);
						}

						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
					// Any status other than login or login_failed also redraws rows, so the status
					// icons follow ConnectionState.
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else if ("aw.velrodex.xmpp.notice".equals(action)) {
					String notice = intent.getStringExtra("notice");
					String id = intent.getStringExtra("id");
					// Upload reported as succeeded. The link request goes to the JID built from
					// the selected client's resource and hash, and the 60-second link deadline
					// starts. Any exception ends the flow with a failure alert.
					if ("rurs".equals(notice)) {
						if (!TextUtils.isEmpty(pendingUploadTag)) {

							try {
								Logger2.logNotice("jdoe",
										"phone upload ok");
								ChatServiceLauncher.sendLinkRequest(
										getActivity(),
										FileUtil.buildJid(getActivity(),
												selectedClient.getRes()),
										selectedClient.getHash());
								startUploadTimeout();
							} catch (final Exception e) {
								e.printStackTrace();
								Logger2.logNotice("jdoe",
										"phone upload ok，sendSmsConnect catch exception");
								showAlert(R.string.link_fail);
								dismissLoadingDialog();
							}
						}
					} else if ("rurf".equals(notice)) {
						Logger2.logNotice("jdoe", "phone upload fail");
						showAlert(R.string.phone_uoload_fail);
						dismissLoadingDialog();
					}
				} else if ("db_data_init_ok".equals(action)) {
					Logger2.logNotice("jdoe", "ACTION_DB_DATA_INIT_OK ");
					if (getDialog() != null) {
						getDialog().dismiss();
					} else {
						Intent i = new Intent(getActivity(), MainActivity.class);
						startActivity(i);
						getActivity().finish();
					}
					dismissLoadingDialog();
				}

			}

		};
		IntentFilter intentFilter = new IntentFilter(
				"com.awpad.connectstatus");
		intentFilter.addAction("aw.velrodex.xmpp.notice");
		intentFilter.addAction("db_data_init_ok");

		// Only broadcasts from senders holding STATUS_PERMISSION reach this receiver.
		getActivity().registerReceiver(statusReceiver, intentFilter, PadXmppUtils.STATUS_PERMISSION, null);
		setupTopBar();
		super.onActivityCreated(savedInstanceState);
		// Shows the cached list at once, before the network fetch below replaces it.
		if (ConnectionState.getInstance().getClientInfos() != null
				&& ConnectionState.getInstance().getClientInfos().size() > 0)
			populateDeviceList(ConnectionState.getInstance().getClientInfos());
		// While loadTask is non-null, onRefresh will not start a second load.
		loadTask = new LoadDevicesTask();
		loadTask.execute();
		resizeDialog();
	}

	public void applyWindowBackground(View root) {
		View window = root.findViewById(R.id.fragment_window);
		if (window != null) {
			window.setBackgroundDrawable(AppHelper
					.getDrawableById(R.string.dr_conversation_bg));
		}
	}

	@Override
	public void onDestroyView() {
		Log.i("jdoe", "destroy");
		// Unregistering and cancelling every task and timer here stops late broadcasts and timer
		// callbacks from touching this destroyed view.
		if (statusReceiver != null) {
			getActivity().unregisterReceiver(statusReceiver);
			statusReceiver = null;
		}
		if (uploadTask != null) {
			uploadTask.cancel(true);
			uploadTask = null;
		}
		if (loadTask != null) {
			loadTask.cancel(true);
		}
		if (connectCheckTask != null) {
			connectCheckTask.cancel(true);
			connectCheckTask = null;
		}
		if (dataLoadTask != null) {
			dataLoadTask.cancel(true);
			dataLoadTask = null;
		}
		if (loadingDialog != null) {
			loadingDialog.dismiss();
			loadingDialog = null;
		}
		cancelUploadTimeout();
		cancelRestartTimer();
		setPendingUploadTag("");
		super.onDestroyView();

	}

	/**
	 * Swaps between the list and the empty view, each with its own swipe layout, so
	 * pull-to-refresh works in both states.
	 */
	public void showEmptyState(boolean empty) {
		if (empty) {
			mListView.setVisibility(View.GONE);
			swipeLayout.setVisibility(View.GONE);
			emptyView.setVisibility(View.VISIBLE);
			emptySwipeLayout.setVisibility(View.VISIBLE);
		} else {
			emptyView.setVisibility(View.GONE);
			emptySwipeLayout.setVisibility(View.GONE);
			mListView.setVisibility(View.VISIBLE);
			swipeLayout.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Without network, a list that already has rows is kept unchanged and only a toast is shown.
	 * Otherwise the cache and the adapter both take the new list. For example: offline with 3 rows
	 * shown, nothing changes; offline with none, the new and possibly null list is applied and the
	 * empty view appears.
	 */
	private void populateDeviceList(final List<ClientInfo> clients) {
		boolean empty = clients == null || clients.size() < 1;
		Logger2.logNotice("jdoe", "do connect fragment createList");
		if (clients != null && clients.size() > 0)
			Logger2.logNotice("jdoe", "resClientInfos: res="
					+ clients.get(0).getRes() + " ,name:"
					+ clients.get(0).getName() + ",info:"
					+ clients.get(0).getInfo());

		if (!AppHelper.isNetworkAvailable(getActivity())) {
			Toast.makeText(getActivity(), getString(R.string.no_network),
					Toast.LENGTH_LONG).show();
			if (mListView.getAdapter() != null
					&& mListView.getAdapter().getCount() > 0) {
				Logger2.logNotice("jdoe", "createList,do null");
			} else {
				Logger2.logNotice("jdoe", "createList,has not internet");
				showEmptyState(empty);
				// The cache and the adapter must hold the same list, because onItemClick reads the
				// tapped entry from the cache by its position.
				ConnectionState.getInstance().setClientInfos(clients);
				adapter.clients = clients;
				mListView.setAdapter(adapter);
			}
		} else {
			Logger2.logNotice("jdoe", "createList,has internet");
			showEmptyState(empty);
			ConnectionState.getInstance().setClientInfos(clients);
			adapter.clients = clients;
			mListView.setAdapter(adapter);
		}

	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {

		// Taps during a refresh are ignored, since the list may be replaced under the tapped
		// position.
		if (swipeLayout.isRefreshing())
			return;
		selectedClient = ConnectionState.getInstance().getClientInfos()
				.get(position);
		if (clickEnabled) {
			clickEnabled = false;
			// Ignore further taps until a short delay has passed.
			new Thread(new Runnable() {

				@Override
				public void run() {
					try {
						// Runs off the main thread and only resets the flag, so taps in the next
						// 600 ms are dropped.
						Thread.sleep(600);
						clickEnabled = true;
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}).start();

			if (!AppHelper.isNetworkAvailable(getActivity())) {
				Toast.makeText(getActivity(), getString(R.string.no_network),
						Toast.LENGTH_LONG).show();
			} else {
				// With status 8: tapping the device that is already the current resource does
				// nothing in dialog mode. Tapping any other online device first sends a refresh
				// request and clears the device database.
				if (ConnectionState.getInstance().getStatus() == 8) {
					String clientRes = ConnectionState.getInstance()
							.getResource();
					if (StringUtils.isNotEmpty(clientRes)
							&& TextUtils.equals(clientRes,
									selectedClient.getRes())) {
						if (getDialog() != null)
							return;
					} else if (selectedClient.isOnline()) {
						ChatServiceLauncher.sendRefreshRequest(HcSmsPadApp
								.getContext());
						MessageStore.clearDeviceDb();

					}
				}

				// A non-null connectCheckTask means a check is already running, so a second one is
				// not started.
				if (selectedClient.isOnline()) {
					if (connectCheckTask != null)
						return;
					connectCheckTask = new ConnectCheckTask();
					connectCheckTask.execute(new Integer[] {});
				} else {
					Toast.makeText(getActivity(),
							getString(R.string.client_deny), Toast.LENGTH_LONG)
							.show();
				}

			}

		}
	}

	/**
	 * Nulls the shared field even if the dialog was already hidden, so the next showLoadingDialog
	 * builds a new one.
	 */
	private void dismissLoadingDialog() {
		if (loadingDialog != null) {
			if (loadingDialog.isShowing())
				loadingDialog.dismiss();
			loadingDialog = null;
		}
	}

	@Override
	public void onRefresh() {
		// Ignored while a load is running; onClientsLoaded clears the field and stops both
		// spinners.
		if (loadTask == null) {
			loadTask = new LoadDevicesTask();
			loadTask.execute();
		}
	}

	/**
	 * Asks the server, off the main thread, whether the device accepts control, and picks the next
	 * connect step from the answer.
	 */
	class ConnectCheckTask extends AsyncTask<Integer, Integer, Integer> {

		@Override
		protected Integer doInBackground(Integer... params) {
			return queryLoginStatus(params);
		}

		@Override
		protected void onPostExecute(Integer result) {
			handleLoginStatus(result);
		}

		@Override
		protected void onPreExecute() {
			showLoadingDialog(getString(R.string.load_prompt));
			super.onPreExecute();
		}

		protected Integer queryLoginStatus(Integer... params) {
			return WebSmsClient.getDeviceControlState(HcSmsPadApp.getContext());
		}

		/**
		 * Three results are handled; any other value only clears the task and leaves the loading
		 * dialog showing.
		 */
		protected void handleLoginStatus(Integer retried) {

			if (retried.intValue() == WebSmsClient.resultSuccess) {
				Logger2.logNotice("jdoe", "device is login");
				// When isPendingFlagC() is true, the upload request is sent right away. Otherwise
				// XMPP alarms are reset and the 10-second restart deadline starts, which the
				// "login" or "login_failed" broadcast then cancels.
				if (HcSmsPadApp.getInstance().isPendingFlagC()) {
					Logger2.logNotice("jdoe", "xmpp is ok");
					sendUploadLink();
				} else {
					Logger2.logNotice("jdoe", "xmpp retry start");
					XmppService.resetAlarms(0);
					startRestartTimer();
				}

			} else if (retried.intValue() == WebSmsClient.resultFailed) {
				Logger2.logNotice("jdoe", "device in no login,dismiss dialog");
				dismissLoadingDialog();
				showOfflineDialog();
			} else if (retried.intValue() == WebSmsClient.resultUnknown) {
				dismissLoadingDialog();
				showAlert(R.string.check_log_fail);
			}
			// Clearing the field lets the next tap start a new check.
			connectCheckTask.cancel(true);
			connectCheckTask = null;

			super.onPostExecute(retried);
		}

	}

	/**
	 * Reuses a dialog that is already showing, so nested steps never stack loading dialogs.
	 */
	private void showLoadingDialog(String message) {
		if (loadingDialog == null) {
			loadingDialog = new LoadingDialog(getActivity());
			loadingDialog.setMessage(message);
			loadingDialog.setCanceledOnTouchOutside(false);
			// Backing out of the loading dialog stops the check, both timers and the pending tag,
			// so no later step of the sequence goes on.
			loadingDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					loadingDialog = null;
					if (connectCheckTask != null) {
						connectCheckTask.cancel(true);
						connectCheckTask = null;
					}
					cancelUploadTimeout();
					cancelRestartTimer();
					setPendingUploadTag("");
				}
			});
			loadingDialog.show();
		}
	}

	/**
	 * Fetches the device list off the main thread and shows a spinner on whichever view is
	 * currently visible.
	 */
	class LoadDevicesTask extends AsyncTask<String, Integer, List<ClientInfo>> {

		@Override
		protected List<ClientInfo> doInBackground(String... params) {
			return loadClientsInBackground(params);
		}

		@Override
		protected void onPostExecute(List<ClientInfo> result) {
			onClientsLoaded(result);
		}

		@Override
		protected void onPreExecute() {
			if (emptyView.getVisibility() == View.VISIBLE)
				emptySwipeLayout.setRefreshing(true);
			else
				swipeLayout.setRefreshing(true);
			setTitle(R.string.loading);

			super.onPreExecute();
		}

		protected List<ClientInfo> loadClientsInBackground(String... params) {
			return WebSmsClient.getDeviceList(HcSmsPadApp.getContext());
		}

		protected void onClientsLoaded(List<ClientInfo> result) {
			populateDeviceList(result);
			if (swipeLayout.isRefreshing()) {
				swipeLayout.setRefreshing(false);
			}
			if (emptySwipeLayout.isRefreshing())
				emptySwipeLayout.setRefreshing(false);
			setTitle(R.string.device_connect_title);
			// Nulling the field lets onRefresh and the next pull start a new load.
			loadTask.cancel(true);
			loadTask = null;

			super.onPostExecute(result);

		}
	}

	/**
	 * Syncs contacts, then messages, for the selected device; on success it starts database init
	 * and sends the link request.
	 */
	class DataLoadTask extends AsyncTask<Long, Integer, Boolean> {

		@Override
		protected Boolean doInBackground(Long... params) {
			return loadDeviceData(params);
		}

		@Override
		protected void onPostExecute(Boolean result) {
			onDataLoaded(result);
		}

		@Override
		protected void onPreExecute() {

			super.onPreExecute();
		}

		/**
		 * Messages sync only if the contact sync succeeded, so the result is true only when both
		 * succeed.
		 */
		protected Boolean loadDeviceData(Long... params) {
			boolean resultFlag = false;
			int deviceId = selectedClient.getDeviceId();
			String uuid = selectedClient.getDeviceUuid();
			long synch = AppPreferences
					.getSyncTime(HcSmsPadApp.getContext());
			long maxdata = ContactDb.getMaxDate();
			boolean contactFlag = WebSmsClient.syncContacts(
					HcSmsPadApp.getContext(), deviceId, uuid, maxdata, false);
			if (contactFlag) {
				// Mdl is a day count turned into milliseconds: for example 30 days gives 30 *
				// 86,400,000 = 2,592,000,000. morediaload is true when the last sync is older than
				// that window.
				long maxDay = SmsConfigHolder.getConfig().getMdl()
						* 24 * 60 * 60 * 1000L;
				Logger2.logNotice("jdoe",
						" day =" + SmsConfigHolder.getConfig().getMdl());
				boolean morediaload = synch < new Date().getTime()
						- (maxDay);
				boolean smsFlag = WebSmsClient.syncMessages(
						HcSmsPadApp.getContext(), 0, uuid, synch,
						AppPreferences.getAccountName(HcSmsPadApp
								.getContext()), AppPreferences
								.getUsername(HcSmsPadApp.getContext()),
						morediaload);
				resultFlag = smsFlag;
			}
			return resultFlag;
		}

		/**
		 * On success the 60-second link deadline starts; on failure the flow ends with an alert.
		 */
		protected void onDataLoaded(Boolean result) {
			if (result.booleanValue()) {
				DbInitializer.startDbInit();
				ChatServiceLauncher
						.sendLinkRequest(
								getActivity(),
								FileUtil.buildJid(getActivity(),
										selectedClient.getRes()),
								selectedClient.getHash());
				startUploadTimeout();
				super.onPostExecute(result);
			} else {
				showAlert(R.string.data_load_fail);
				dismissLoadingDialog();
			}
			dataLoadTask.cancel(true);
			dataLoadTask = null;
		}
	}

	/**
	 * Runs a full resync from time 0 for the selected device, then sends the link request and
	 * starts database init.
	 */
	class UploadTask extends AsyncTask {

		@Override
		protected Object doInBackground(Object[] params) {
			return uploadInBackground(params);
		}

		@Override
		protected void onPostExecute(Object result) {
			onUploadResult((Boolean) result);
		}

		@Override
		protected void onPreExecute() {

			super.onPreExecute();
		}

		protected Boolean uploadInBackground(Object... params) {
			boolean resultFlag = false;
			try {

				// params[0] is read as text, and only "true" in any letter case enables deletion.
				// Any exception, a missing argument included, makes the result false.
				boolean deleteSms = Boolean.parseBoolean(params[0].toString());
				int deviceId = selectedClient.getDeviceId();
				String uuid = selectedClient.getDeviceUuid();
				boolean contactFlag = WebSmsClient.syncContacts(
						HcSmsPadApp.getContext(), deviceId, uuid, 1, deleteSms);
				if (contactFlag) {
					boolean smsFlag = WebSmsClient.syncMessages(
							HcSmsPadApp.getContext(), 0, uuid, 0, AppPreferences
									.getAccountName(HcSmsPadApp
											.getContext()),
							AppPreferences.getUsername(HcSmsPadApp
									.getContext()), false);
					resultFlag = smsFlag;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return resultFlag;
		}

		/**
		 * On success the first-load flag is cleared, so this first load is marked done.
		 */
		protected void onUploadResult(Boolean result) {
			if (result.booleanValue()) {
				ChatServiceLauncher.sendLinkRequest(HcSmsPadApp.getContext(),
						FileUtil.buildJid(HcSmsPadApp.getContext(),
								selectedClient.getRes()),
						selectedClient.getHash());
				AppPreferences.setFirstLoadDb(HcSmsPadApp.getContext(), false);
				DbInitializer.startDbInit();
			} else {
				Logger2.logNotice("jdoe",
						" msg  or contact load  fail,dialog dismiss");
				dismissLoadingDialog();
				showAlert(R.string.data_load_fail);
			}
			uploadTask.cancel(true);
			uploadTask = null;

			super.onPostExecute(result);
		}
	}

	/**
	 * A one-button alert; confirming only closes it.
	 */
	private void showAlert(int labelId) {
		ThemedAlertDialog.ThemedAlertBuilder b = new ThemedAlertDialog.ThemedAlertBuilder(getActivity());
		b.setMessageId(labelId);
		b.setNegativeButtonId(R.string.confirm, null);
		Dialog progressDialog = b.create();

		progressDialog.show();
		return;
	}

	/**
	 * Replaces any earlier timer, so only the newest 60-second deadline can fire.
	 */
	public void startUploadTimeout() {

		if (uploadTimer == null) {
			uploadTimer = new Timer();
		} else {
			uploadTimer.cancel();
			uploadTimer = null;
			uploadTimer = new Timer();
		}

		TimerTask task = new TimerTask() {

			@Override
			public void run() {
				// Timer callbacks run on a background thread, so the UI work is posted to the main
				// thread.
				getActivity().runOnUiThread(new Runnable() {

					@Override
					public void run() {
						Logger2.logNotice("jdoe",
								" link  time over,dialog dismiss");
						showAlert(R.string.link_fail);
						dismissLoadingDialog();

					}

				});

			}

		};
		uploadTimer.schedule(task, LINK_TIMEOUT_MS);

	}

	public void cancelUploadTimeout() {
		if (uploadTimer != null) {
			uploadTimer.cancel();
			uploadTimer = null;
		}
	}

	/**
	 * Safe to call when no timer exists; it does nothing then.
	 */
	public void cancelRestartTimer() {
		if (restartTimer != null) {
			restartTimer.cancel();
			restartTimer = null;
		}
	}

	/**
	 * Restarts the 10-second deadline, cancelling any earlier one so only one can fire.
	 */
	public void startRestartTimer() {

		if (restartTimer == null) {
			restartTimer = new Timer();
		} else {
			restartTimer.cancel();
			restartTimer = null;
			restartTimer = new Timer();
		}

		TimerTask task = new TimerTask() {

			@Override
			public void run() {
				getActivity().runOnUiThread(new Runnable() {

					@Override
					public void run() {
						Logger2.logNotice("jdoe",
								" xmpp restart  time over,dialog dismiss");
						showAlert(R.string.xmpp_check_fail_msg);
						dismissLoadingDialog();

					}

				});

			}

		};
		restartTimer.schedule(task, RESTART_TIMEOUT_MS);

	}

	/**
	 * Asks the chat service to sync the selected device at its full JID with resource. Its reply
	 * arrives as the "rurs" or "rurf" notice handled by the receiver.
	 */
	private void sendUploadLink() {

		if (selectedClient != null) {
			Logger2.logNotice("jdoe", "send upload link");
			ChatServiceLauncher.requestDeviceSync(
					HcSmsPadApp.getContext(),
					AppPreferences.getXmppJidWithResource(selectedClient
							.getRes()));

			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
		}

	}

	/**
	 * Renders each device with its online state and, for the device of the current connection, its
	 * link status icon.
	 */
	class DeviceListAdapter extends BaseAdapter {
		private List<ClientInfo> clients;

		public DeviceListAdapter(List<ClientInfo> clients) {
			this.clients = clients;
		}

		@Override
		public int getCount() {
			return clients == null ? 0 : clients.size();
		}

		@Override
		public Object getItem(int position) {
			return clients.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder mViewHolder = null;
			// Inflates once per row and caches the child views in a tag, so recycled rows skip the
			// lookups.
			if (convertView == null) {
				convertView = LayoutInflater.from(getActivity()).inflate(
						R.layout.item_devices, null);
				mViewHolder = new ViewHolder();
				mViewHolder.iconView = (ImageView) convertView
						.findViewById(R.id.item_img_devices);
				mViewHolder.statusView = (RotatingImageView) convertView
						.findViewById(R.id.item_img_devices_status);

				mViewHolder.nameView = (TextView) convertView
						.findViewById(R.id.item_txt_devices);
				// Size is set in pixels from the dimension resource, so it is not scaled again.
				mViewHolder.nameView.setTextSize(TypedValue.COMPLEX_UNIT_PX,
						getResources().getDimension(R.dimen.textsize3));
				convertView.setTag(mViewHolder);
			} else {
				mViewHolder = (ViewHolder) convertView.getTag();
			}
			ClientInfo mClientInfo = clients.get(position);
			if (mClientInfo != null)
				Logger2.logNotice("jdoe", "list item position:" + position
						+ ",mClientInfo,resource=" + mClientInfo.getRes()
						+ ",name" + mClientInfo.getName() + ",info"
						+ mClientInfo.getInfo() + ",type="
						+ mClientInfo.getType() + ",deviceId="
						+ mClientInfo.getDeviceId() + ",deviceUuid"
						+ mClientInfo.getDeviceUuid() + ",hash"
						+ mClientInfo.getHash() + ",online="
						+ mClientInfo.getDeviceId());
			mViewHolder.nameView.setText(mClientInfo.getName());
			// Online rows use the online color and link icon; offline rows use the offline ones.
			if (mClientInfo.isOnline()) {
				mViewHolder.nameView.setTextColor(getActivity().getResources()
						.getColor(R.color.connect_online_tv_color));
				mViewHolder.iconView.setImageDrawable(AppHelper
						.getDrawableById(R.string.dr_ic_htcone_link));
			} else {
				mViewHolder.nameView.setTextColor(getActivity().getResources()
						.getColor(R.color.connect_off_tv_color));
				mViewHolder.iconView.setImageDrawable(AppHelper
						.getDrawableById(R.string.dr_ic_htcone_unlink));
			}
			// Only the row whose resource matches the current connection shows live status. Status
			// 8 shows the connected icon, status 7 shows a rotating progress icon, and any other
			// status shows not-connected. The animation is cleared in those cases because a
			// recycled view may still be rotating.
			if (mClientInfo.getRes().equals(ConnectionState.getInstance()
					.getResource())) {
				if (ConnectionState.getInstance().getStatus() == 8) {
					mViewHolder.statusView.setImageDrawable(AppHelper
							.getDrawableById(R.string.dr_ic_connected));
					mViewHolder.statusView.clearAnimation();
				} else if (ConnectionState.getInstance().getStatus() == 7) {
					mViewHolder.statusView.setImageDrawable(AppHelper
							.getDrawableById(R.string.dr_ic_progress));
					mViewHolder.statusView.startRotation();
				} else if (ConnectionState.getInstance().getStatus() == 6
						|| ConnectionState.getInstance().getStatus() == -3) {
					mViewHolder.statusView.setImageDrawable(AppHelper
							.getDrawableById(R.string.dr_ic_not_connected));
					mViewHolder.statusView.clearAnimation();
				} else {
					mViewHolder.statusView.setImageDrawable(AppHelper
							.getDrawableById(R.string.dr_ic_not_connected));
					mViewHolder.statusView.clearAnimation();
				}
			} else {
				mViewHolder.statusView.setImageDrawable(AppHelper
						.getDrawableById(R.string.dr_ic_not_connected));
				mViewHolder.statusView.clearAnimation();
			}

			return convertView;
		}

		class ViewHolder {
			ImageView iconView;
			RotatingImageView statusView;
			TextView nameView;
			TextView infoView;

		}

	}

	/**
	 * Each exit, whether either button or cancel, resets the connection and restarts HomeActivity
	 * in a new, cleared task.
	 */
	private void showOfflineDialog() {
		final ThemedAlertDialog markConfirm = (ThemedAlertDialog) new ThemedAlertDialog.ThemedAlertBuilder(
				getActivity())
				.setTitle(getString(R.string.connect_offline_msg_title))
				.setMessage(getString(R.string.connect_check_fail))
				.setPositiveButton(getString(R.string.login_again),
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								AppPreferences.resetConnection();
								Intent i = new Intent(getActivity(),
										HomeActivity.class);
								i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
										| Intent.FLAG_ACTIVITY_CLEAR_TASK);
								startActivity(i);
								getActivity().finish();
							}
						})
				.setNegativeButton(getString(R.string.yes),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
								AppPreferences.resetConnection();
								Intent i = new Intent(getActivity(),
										HomeActivity.class);
								i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
										| Intent.FLAG_ACTIVITY_CLEAR_TASK);
								startActivity(i);
								getActivity().finish();

							}
						})
				.setOnCancelListener(new DialogInterface.OnCancelListener() {

					@Override
					public void onCancel(DialogInterface dialog) {
						dialog.dismiss();
						AppPreferences.resetConnection();
						Intent i = new Intent(getActivity(),
								HomeActivity.class);
						i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
								| Intent.FLAG_ACTIVITY_CLEAR_TASK);
						startActivity(i);
						getActivity().finish();

					}
				}).create();
		markConfirm.show();
	}

	/**
	 * Always allows Back to close this fragment.
	 */
	public boolean canDismissOnBack() {
		return true;
	}

	/**
	 * The fragment is sized from the shorter screen side. For example, in portrait 800x1280 the
	 * embedded view becomes 712 wide by 800 high (800 * 0.89 = 712), and a dialog becomes 712 x
	 * 712. In landscape 1280x800 the embedded view becomes 800 wide by 712 high.
	 */
	public void resizeDialog() {
		int height = AppHelper.getScreenHeight(HcSmsPadApp.getContext());
		int width = AppHelper.getScreenWidth(HcSmsPadApp.getContext());
		if (height > width) {

			if (getDialog() == null) {
				view.getLayoutParams().height = width;
				view.getLayoutParams().width = (int) (width * 0.89);
			} else {
				getView().getLayoutParams().height = ((int) (width * 0.89));
				getView().getLayoutParams().width = ((int) (width * 0.89));
			}
		} else {
			if (getDialog() == null) {
				view.getLayoutParams().height = (int) (height * 0.89);
				view.getLayoutParams().width = height;

			} else {
				getView().getLayoutParams().height = ((int) (height * 0.89));
				getView().getLayoutParams().width = ((int) (height * 0.89));
			}

		}

	}

	/**
	 * Resizes again after rotation, because the shorter screen side may now be a different axis.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		this.resizeDialog();
	}
}
