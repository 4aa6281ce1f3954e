/*
 * Shows the login form, checks the typed name and password, and runs the sign-in on a background
 * AsyncTask. LoginTask.authenticate gets sign info from hcautz and posts it in a form. It then
 * verifies the returned grant, and maps the outcome or the thrown exception to a result code that
 * onLoginResult turns into an error dialog. On success the loading dialog stays open until
 * ConnectStatusReceiver gets a connect-status broadcast, which either switches to
 * DevicesDialogFragment or shows an error, and then closes the dialog. The task, dialog and
 * receiver fields are shared by these steps and are torn down in onDestroy.
 */
package com.velrodex.sms;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.velrodex.app.hcsmspad.R;
import com.velrodex.hcsmspad.HcSmsPadApp;
import com.velrodex.nextsms.views.hcautz;

import java.util.HashMap;
import java.util.Map;

import org.apache.harmony.javax.security.sasl.AuthenticationException;
import org.json.JSONObject;

public class LoginFragment extends TopBarFragment {

	// ErrorCode
	private static final int RESULT_SUCCESS = 0;
	/**
	 * Result codes returned by authenticate and switched on in onLoginResult: 0 is success, 1 to 5
	 * are specific failures and 99 covers anything else.
	 */
	private static final int RESULT_WRONG_PASSWORD = 1;
	private static final int RESULT_ALREADY_BOUND = 2;
	private static final int RESULT_TEMP_ERROR = 3;
	private static final int RESULT_NO_PAYMENT = 4;
	private static final int RESULT_NOT_ACTIVATED = 5;
	private static final int RESULT_UNKNOWN_ERROR = 99;

	/**
	 * Argument keys read in onActivityCreated; the name and password are used only when both keys
	 * are present, and EXTRA_DO_LOG then starts a login right away.
	 */
	public static final String EXTRA_PASSWORD = "password";
	public static final String EXTRA_USERNAME = "usename";
	public static final String EXTRA_DO_LOG = "do_log";

	private ClearableEditText2 usernameInput;
	private ClearableEditText2 passwordInput;

	private ImageView headImage;
	private Button loginButton, forgetPasswordButton, goRegisterButton;
	/**
	 * Holds at most one task: doLogin cancels the previous one before starting another, and
	 * cancelling the loading dialog cancels it too.
	 */
	private LoginTask loginTask;
	private ConnectStatusReceiver connectReceiver;
	/**
	 * Non-null only while a login is in progress; ConnectStatusReceiver relies on null to ignore a
	 * failure broadcast that no login from this screen is waiting for.
	 */
	private LoadingDialog loadingDialog;
	private View view;


	/**
	 * Clears the field even when the dialog is no longer showing, so a second call does nothing.
	 */
	private void dismissLoadingDialog() {
		if (loadingDialog != null) {
			if (loadingDialog.isShowing()) {
				loadingDialog.dismiss();
			}
			loadingDialog = null;
		}
	}

	/**
	 * Replaces the field with a new dialog; cancelling it cancels the running task and drops the
	 * reference, so no result dialog follows.
	 */
	private void showLoadingDialog(String message) {
		loadingDialog = new LoadingDialog(getActivity());
		loadingDialog.setMessage(message);
		loadingDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				if (loginTask != null) {
					loginTask.cancel(true);
					loginTask = null;
				}
			}
		});
		loadingDialog.show();
	}

	/**
	 * Ends the login started by LoginTask: a "login" status opens the device list and
	 * "login_failed" shows an error.
	 */
	class ConnectStatusReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			// Only this action is handled; any other action falls through to the dismiss at the
			// end.
			if ("com.awpad.connectstatus".equals(intent.getAction())) {
				String status = intent.getStringExtra("linkstatus");
				if (status.equals("login")) {
					Logger2.logNotice("login", "receive xmpp ok");
					// Even after the connection reports login, this authorization check must pass,
					// or an error is shown and the device list is not opened.
					if (!hcautz.getInstance().checkAppAUTZ(
							HcSmsPadApp.getContext(), "pad_app")) {
						dismissLoadingDialog();
						showErrorDialog(
								R.string.service_update_dialog_error_title,
								R.string.service_update_dialog_message_unknown);
						return;
					}
					Logger2.logNotice("login", "login on receive success");
					// Reads the previous session id that authenticate saved under
					// "<username>_last_jid"; when it is not empty and differs from the current
					// jid, that old session is sent offline.
					String lastJid = AppHelper.getStringPref(
							HcSmsPadApp.getContext(), AppPreferences
									.getUsername(getActivity())
									+ "_last_jid");
					if (!lastJid.equals(AppPreferences.getXmppJid())
							&& !TextUtils.isEmpty(lastJid)) {
						XmppManager.getInstance().sendOffline(lastJid);
					}
					AppPreferences.setXmppSuccess(getActivity(), true);
					// The cast assumes the host activity implements FragmentSwitcher.
					FragmentSwitcher switcher = (FragmentSwitcher) getActivity();

					DevicesDialogFragment df = new DevicesDialogFragment();
					switcher.switchFragment(df);

				} else if (status.equals("login_failed")) {
					// With no loading dialog, no login from this screen is waiting, so the failure
					// is ignored.
					if (loadingDialog == null)
						return;
					AppPreferences.setXmppSuccess(getActivity(), false);
					Logger2.logNotice("login", "login on receive alert error");
					showErrorDialog(
							R.string.service_update_dialog_error_title,
							R.string.service_update_dialog_message_unknown);
				}
			}
			// Together with the dismiss before the early return above, this closes the dialog for
			// every broadcast that reaches the receiver.
			dismissLoadingDialog();
		}

	}

	/**
	 * Combines the chosen variation with TYPE_CLASS_TEXT: 1|128 = 129 for masked and 1|144 = 145
	 * for visible; the toggle in onCreateView compares against 129.
	 */
	private void setPasswordVisible(boolean visible) {
		if (passwordInput == null) {
			return;
		}
		int inputType;
		if (visible) {
			inputType = InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD;
		} else {
			inputType = InputType.TYPE_TEXT_VARIATION_PASSWORD;
		}
		inputType |= InputType.TYPE_CLASS_TEXT;
		passwordInput.setInputType(inputType);
		// Puts the caret back after the last character once the input type has changed.
		int selection = passwordInput.getText().length();
		passwordInput.setSelection(selection);
	}

	/**
	 * Shows a titled message with a single confirm button that has no click listener.
	 */
	private void showErrorDialog(int titleId, int msgId) {
		ThemedAlertDialog.ThemedAlertBuilder b = new ThemedAlertDialog.ThemedAlertBuilder(getActivity());
		b.setTitleId(titleId);
		b.setMessageId(msgId);
		b.setNegativeButtonId(R.string.confirm, null);
		b.create().show();
	}

	/**
	 * Params are the username and then the password. onPreExecute shows the loading dialog,
	 * doInBackground returns a result code, and onPostExecute hands it to onLoginResult on the UI
	 * thread.
	 */
	class LoginTask extends AsyncTask<Object, Void, Integer> {

		@Override
		protected Integer doInBackground(Object... params) {
			return authenticate(params);
		}

		@Override
		protected void onPostExecute(Integer result) {
			onLoginResult(result);
		}

		@Override
		protected void onPreExecute() {
			showLoadingDialog(AppHelper.getStringByName("login_wait"));
			super.onPreExecute();
		}

		public void onLoginResult(Integer result) {
			Logger2.logMessage("", "HcTaskLoader:" + result);
			// A cancelled task shows nothing and leaves the dialog to whoever cancelled it.
			if (isCancelled())
				return;

			switch (result) {
			case RESULT_SUCCESS:
				// the loading dialog stays until the connect status broadcast arrives
				XmppService.resetAlarms(0);
				// Clears the "has_connect_<username>" flag for the normalized name now in the
				// field.
				AppHelper.putBooleanPref(getActivity(),
						"has_connect_" + getUsername(), false);
				return;
			case RESULT_WRONG_PASSWORD:
				showErrorDialog(R.string.service_update_dialog_error_title,
						R.string.service_update_dialog_message_incorrect);
				break;
			case RESULT_ALREADY_BOUND:
				showErrorDialog(R.string.service_update_dialog_error_title,
						R.string.service_update_dialog_message_alreadybind);
				break;
			case RESULT_TEMP_ERROR:
				showErrorDialog(R.string.service_update_dialog_error_title,
						R.string.service_update_dialog_message_temp);
				break;
			case RESULT_NO_PAYMENT:
				showErrorDialog(R.string.service_update_dialog_error_title,
						R.string.service_update_dialog_message_nopay);
				break;
			case RESULT_UNKNOWN_ERROR:
				showErrorDialog(R.string.service_update_dialog_error_title,
						R.string.service_update_dialog_message_unknown);
				break;
			case RESULT_NOT_ACTIVATED:
				showErrorDialog(R.string.service_update_dialog_error_title,
						R.string.service_update_dialog_message_notactived);
				break;
			// Codes outside the listed ones get the same unknown-error message as 99.
			default:
				showErrorDialog(R.string.service_update_dialog_error_title,
						R.string.service_update_dialog_message_unknown);
				break;
			}
			// Each failure path closes the loading dialog here after showing its error dialog.
			dismissLoadingDialog();

		}

		/**
		 * Runs on the background thread: it gets login and sign info from hcautz, posts it,
		 * verifies the returned grant, and returns a result code.
		 */
		public Integer authenticate(Object... p) {
			if (isCancelled())
				return null;
			XmppService.shutdownEngine(1);
			if (p.length != 2)
				return RESULT_SUCCESS;
			String userName = (String) p[0];
			String passWord = (String) p[1];
			// Uses the name, password, device id and subscriber id; the MAC hcautz reports
			// afterwards is saved to preferences before the sign info is requested.
			hcautz.getInstance().getUserLoginInfo(userName,
					passWord, AppHelper.getDeviceId(LoginFragment.this.getActivity()),
					AppHelper.getSubscriberId2(LoginFragment.this.getActivity()));
			String mac = hcautz.getInstance().getMac();

			AppPreferences.setMac(getActivity(), mac);

			String singInfo = hcautz.getInstance().getUserSignInfo(userName,
					AppHelper.getDeviceId(LoginFragment.this.getActivity()),
					AppHelper.getSubscriberId2(LoginFragment.this.getActivity()));
			Logger2.logMessage("", "signinfo:"
					+ (TextUtils.isEmpty(singInfo) ? "empty" : "received"));
			// A null or empty sign info skips the post and falls through to RESULT_WRONG_PASSWORD
			// at the end.
			if (singInfo != null && !"".equals(singInfo)) {

				// Saved before the post so that the digest credentials and the "_last_jid" key
				// below both use this name.
				AppPreferences.setUsername(getActivity(), userName);

				Map params = new HashMap();
				params.put("sign_info", singInfo);
				params.put("uuid", AppHelper.getDeviceUuid(getActivity()));

				try {
					String domain = hcautz.getInstance().a1(
							"201E3E48611493E9");
					String p1 = FileUtil.p1Url;

					// The URL is FileUtil.p1Url followed by the string a1 returns. The reply must
					// be JSON with autzRet and lastJid, because getString throws when a key is
					// missing, which ends in the catch as RESULT_UNKNOWN_ERROR.
					String temp = FileUtil.postFormWithDigest(p1 + domain,
							AppPreferences
									.getAccountName(LoginFragment.this.getActivity()),
							AppPreferences.getUsername(getActivity()), params);

					JSONObject jsonResult = new JSONObject(temp);

					// grantinfo
					String grantinfo = jsonResult.getString("autzRet");
					String lastJid = jsonResult.getString("lastJid");
					// Writes the previous session with its resource, or an empty string, so a
					// value left from an earlier login is not reused by ConnectStatusReceiver.
					if (!TextUtils.isEmpty(lastJid)) {
						AppHelper.putStringPref(
								getActivity(),
								AppPreferences.getUsername(getActivity()) + "_last_jid",
								AppPreferences.getXmppJidWithResource(lastJid));
					} else {
						AppHelper
								.putStringPref(
										getActivity(),
										AppPreferences.getUsername(getActivity()) + "_last_jid",
										"");
					}

					Logger2.logMessage("", "grantinfo:"
							+ (TextUtils.isEmpty(grantinfo) ? "empty" : "received"));
					Logger2.logMessage("", "lastJid:" + lastJid);

					String key = CryptoUtil
							.convert("R10257AD39F19B932F58F8A815B7C69A78E6E4DF1BBE47BD85523B4FC4AB0710EA0C6AC88BACBBB380E1F2C168A34CA627CBCE0AE461B1BE4DEF225C3399B363316FA315D5C87CC60EB3FE0B1504BD26D2E892381696FBF51C565D6F85F3BCAFC830A60DD636CCD73CE2599C163F40CEA2F679F8C892C121AAB0F8B2C75B70A59A2777 R20007010001 ");
					String hcMac = AppPreferences.getMac(getActivity());
					// Spaces in the converted key become NUL characters before it goes to the
					// verification together with the device id, subscriber id, name, grant and
					// saved MAC.
					key = key.replace(' ', '\0');
					// verify autz
					int autzRet = hcautz.getInstance().userAUTZVerify(
							AppHelper.getDeviceId(LoginFragment.this.getActivity()),
							AppHelper.getSubscriberId2(LoginFragment.this.getActivity()), userName, grantinfo,
							key, hcMac);
					Logger2.logNotice("", "hcmac:" + hcMac + " autzret:"
							+ autzRet);

					// Only a result of 0 counts as success; the MAC is then re-read and saved, the
					// profile loaded and device info uploaded, all still on the background thread.
					if (autzRet == 0) {
						String hcMac2 = hcautz.getInstance().getMac();
						AppPreferences.setMac(getActivity(), hcMac2);
						ProfileManager.loadProfile(getActivity());
						Logger2.logNotice("",
								"get device info or upload device info");
						RemoteMmsHelper.uploadPadDeviceInfo(getActivity());
						return RESULT_SUCCESS;
					} else {
						return RESULT_UNKNOWN_ERROR;
					}

				} catch (Exception e) {
					e.printStackTrace();
					// The instanceof checks run in order, and an exception matching none of them,
					// such as a JSON parse error, ends as RESULT_UNKNOWN_ERROR.
					if (e instanceof AuthenticationException) {
						return RESULT_WRONG_PASSWORD;
					}
					if (e instanceof AuthException) {
						return RESULT_NO_PAYMENT;
					}
					if (e instanceof StateException) {
						return RESULT_TEMP_ERROR;
					}
					if (e instanceof SendException) {
						return RESULT_ALREADY_BOUND;
					}
					if (e instanceof EngineException) {
						return RESULT_NOT_ACTIVATED;
					}
					return RESULT_UNKNOWN_ERROR;
				}
			}
			return RESULT_WRONG_PASSWORD;
		}
	}

	/**
	 * Prefills the saved username, then lets the arguments override both fields. The receiver is
	 * registered with PadXmppUtils.STATUS_PERMISSION, so only senders holding it can reach it, and
	 * it is unregistered in onDestroy.
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		String username = AppPreferences.getUsername(getActivity());
		if (!TextUtils.isEmpty(username)) {
			usernameInput.setText(username);
			usernameInput.setSelectAllOnFocus(true);
		}
		Bundle b = getArguments();
		boolean doLog = false;
		if (b != null && b.containsKey(EXTRA_USERNAME)
				&& b.containsKey(EXTRA_PASSWORD)) {
			passwordInput.setText(b.getString(EXTRA_PASSWORD));
			usernameInput.setText(b.getString(EXTRA_USERNAME));
			doLog = b.getBoolean(EXTRA_DO_LOG);
		}
		adjustLayout();
		setupTopBar();

		IntentFilter conFilter = new IntentFilter("com.awpad.connectstatus"); // xmpp状态
		connectReceiver = new ConnectStatusReceiver();
		getActivity().registerReceiver(connectReceiver, conFilter, PadXmppUtils.STATUS_PERMISSION, null);
		// The auto-login starts after the receiver is registered, so the connect broadcast from
		// that login can be received.
		if (doLog)
			loginButton.performClick();
	}

	/**
	 * Does nothing when no view has focus.
	 */
	private void hideKeyboard() {
		InputMethodManager imm = (InputMethodManager) getActivity()
				.getSystemService(Context.INPUT_METHOD_SERVICE);

		if (getActivity()
				.getCurrentFocus() != null)
			imm.hideSoftInputFromWindow(getActivity()
					.getCurrentFocus().getWindowToken(), 2);
	}

	@Override
	public void setupTopBar() {
		// The head image is set only when the profile has an avatar URL: the cached bitmap if it
		// is loaded, otherwise the default head drawable.
		if (!TextUtils.isEmpty(ProfileManager.getInstance().avatarUrl)) {
			Bitmap headBitmap = ProfileManager.getInstance().avatar;
			if (headBitmap != null) {
				headImage.setImageBitmap(headBitmap);
			} else {
				headImage.setBackgroundDrawable(getDrawable("ic_login_default_head"));
			}

		}
		loginButton.setBackgroundDrawable(AppHelper.getDrawableByName("btn_bg"));
		super.setupTopBar();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// inflate
		view = inflater.inflate(R.layout.activity_login,
				container, false);

		usernameInput = (ClearableEditText2) view
				.findViewById(R.id.login_username);
		passwordInput = (ClearableEditText2) view
				.findViewById(R.id.login_pwd);

		headImage = (ImageView) view.findViewById(R.id.head_img);
		passwordInput.setRightClick(new ClearableEditText2.OnRightClickListener() {
			
			@Override
			public void onRightClick() {
				// Masked text has input type 129, so any other type, including the visible 145,
				// switches back to masked.
				if (passwordInput.getInputType()==(InputType.TYPE_TEXT_VARIATION_PASSWORD|InputType.TYPE_CLASS_TEXT)){
					setPasswordVisible(true);
					passwordInput.setRightDrawable(getDrawable("btn_change_abc"));
				}else {
					setPasswordVisible(false);
					passwordInput.setRightDrawable(getDrawable("btn_change_123"));
				}
				
			}
		});
		// Landscape hides both spacers; adjustLayout repeats this and also sizes them.
		if (getActivity().getResources()
				.getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			view.findViewById(R.id.space_view)
					.setVisibility(View.GONE);
			view.findViewById(R.id.space_view2)
					.setVisibility(View.GONE);
		} else {
			view.findViewById(R.id.space_view)
					.setVisibility(View.VISIBLE);
			view.findViewById(R.id.space_view2)
					.setVisibility(View.VISIBLE);
		}
		loginButton = (Button) view.findViewById(R.id.login_button);
		loginButton.setTextSize(0, getActivity().getResources()
				.getDimension(R.dimen.login_btn));
		loginButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				doLogin();
			}
		});
		// forget or register
		forgetPasswordButton = (Button) view.findViewById(R.id.login_forget_btn);
		goRegisterButton = (Button) view.findViewById(R.id.login_go_register_btn);
		forgetPasswordButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Opens the reset page in a browser; a failure to start the activity is swallowed.
				try {
					Uri uri = Uri
							.parse("http://my.account.example/dir/reset/forgetPassword");
					Intent intent = new Intent(Intent.ACTION_VIEW, uri);
					startActivity(intent);
				} catch (Exception e) {
				}
			}
		});
		goRegisterButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				hideKeyboard();
				// Opens the register screen only when the host activity implements
				// FragmentSwitcher.
				if (getActivity() instanceof FragmentSwitcher) {
					FragmentSwitcher switcher = (FragmentSwitcher) getActivity();
					switcher.switchFragment(Fragment.instantiate(getActivity(),
							RegisterFragment.class.getName()));
				}
			}
		});
		// 6 is the same action id that the listener below treats as done.
		passwordInput.setImeOptions(6);
		passwordInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId,
					KeyEvent event) {
				if (actionId == 6) {// IME_ACTION_DONE
					Logger2.logNotice("login", "enter press");

					hideKeyboard();
					doLogin();
				}
				// Returning false leaves the editor's default handling of the action in place.
				return false;
			}
		});
		return view;
	}

	/**
	 * Ignores the requested style and always applies style 2 with the no-transparent theme.
	 */
	public void setStyle(int style) {
		super.setStyle(2, R.style.dialogFragmentNoTransparent);
	}

	/**
	 * Lowercases, trims and strips newlines: "  Alice\n" becomes "alice". Returns null before the
	 * view exists.
	 */
	private String getUsername() {
		return usernameInput != null ? usernameInput.getText().toString()
				.toLowerCase().trim().replaceAll("\n", "") : null;
	}

	private String getPassword() {
		return passwordInput != null ? passwordInput.getText().toString()
				: null;
	}

	/**
	 * login
	 */
	public void doLogin() {
		// The checks use the raw text, so "  Alice\n" passes the 5-character minimum with length
		// 8; the task is then given the normalized "alice".
		String username = usernameInput.getText().toString();
		if (TextUtils.isEmpty(username)) {
			usernameInput.requestFocus();
			usernameInput.setError(getResources().getString(
					R.string.input_null));
			return;
		} else if (username.length() < 5) {
			usernameInput.requestFocus();
			usernameInput.setError(getResources().getString(
					R.string.name_len_limit));
			return;
		}
		String password = passwordInput.getText().toString();
		if (TextUtils.isEmpty(password)) {
			passwordInput.requestFocus();
			passwordInput.setError(getResources().getString(
					R.string.input_null));
			return;
		}
		String username2 = getUsername();
		String password2 = getPassword();

		// The normalized values can still be empty, for example when the name is only spaces, and
		// then nothing happens.
		if (!TextUtils.isEmpty(username2) && !TextUtils.isEmpty(password2)) {
			boolean isConnected = AppHelper.isNetworkAvailable(getActivity());
			if (isConnected) {
				hideKeyboard();
				if (loginTask != null) {
					loginTask.cancel(true);
					loginTask = null;
				}
				loginTask = new LoginTask();
				loginTask.execute(getUsername(), getPassword());
			} else {
				Toast.makeText(getActivity(), getString(R.string.no_network),
						Toast.LENGTH_SHORT).show();
			}
		}

	}

	/**
	 * The dialog, the task and the receiver are released together; the receiver is unregistered
	 * only while the activity is still reachable.
	 */
	@Override
	public void onDestroy() {
		dismissLoadingDialog();
		if (loginTask != null) {
			loginTask.cancel(true);
			loginTask = null;
		}
		if (connectReceiver != null && getActivity() != null) {
			getActivity().unregisterReceiver(connectReceiver);
		}
		super.onDestroy();
	}

	/**
	 * Sizes the spacers and content from the screen: at a height of 800 the spacers are 80, 48 and
	 * 48 px, and at a width of 1280 the content is 934 px wide (1280 × 0.73 truncated).
	 */
	public void adjustLayout() {
		int orientation = AppHelper
				.getOrientation(getActivity());
		View uspace = view.findViewById(R.id.space_view);
		View cspace = view.findViewById(R.id.space_view1);
		View dspace = view.findViewById(R.id.space_view2);
		int width = getActivity().getResources()
				.getDisplayMetrics().widthPixels;
		int height = getActivity().getResources()
				.getDisplayMetrics().heightPixels;
		Log.i("login", "height=" + height + " width=" + width);

		if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
			uspace.setVisibility(View.GONE);
			dspace.setVisibility(View.GONE);
		} else {
			uspace.setVisibility(View.VISIBLE);
			dspace.setVisibility(View.VISIBLE);
		}
		ViewGroup.LayoutParams lp0 = uspace.getLayoutParams();
		lp0.height = (int) (height * 0.1);
		ViewGroup.LayoutParams lp1 = cspace.getLayoutParams();
		lp1.height = (int) (height * 0.06);
		ViewGroup.LayoutParams lp2 = dspace.getLayoutParams();
		lp2.height = (int) (height * 0.06);

		int contentWidth = (int) (width * 0.73);
		usernameInput.setWidth(contentWidth);
		passwordInput.setWidth(contentWidth);
		view.findViewById(R.id.forget_contain).getLayoutParams().width = contentWidth;
		loginButton.setWidth(contentWidth);

	}
}
