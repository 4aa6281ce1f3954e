/*
 * A fragment that collects a username, password and email, checks them locally and, when the
 * network is available, registers the account on a background task before handing over to the
 * login screen. onCreateView must run before onActivityCreated, because setupTopBar and
 * adjustLayoutSizes use the button, fields and root view that it stores. RegisterTask shows a
 * loading dialog, calls the web client off the main thread, and maps the integer reply to a switch
 * to login or a toast. Cancelling the dialog or destroying the fragment cancels the task and
 * clears the shared registerTask field.
 */
package com.velrodex.sms;

import android.content.Context;
import android.content.DialogInterface;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.velrodex.app.hcsmspad.R;

/**
 * Account registration fragment.
 *
 */

public class RegisterFragment extends TopBarFragment {
	private static final int STATE_IDLE = 0;
	private static final int STATE_LOADING = 1;
	private static final int STATE_SUCCESS = 2;
	private static final int STATE_EXISTS = 3;
	private static final int STATE_FAILED = 4;
	private static final int STATE_CANCELLED = 5;
	private static final int STATE_UNKNOWN = 99;
	/**
	 * These result codes are compared against the integer returned by WebSmsClient.registerAccount
	 * inside handleResult.
	 */
	public static final int RESULT_OK = 0;
	public static final int RESULT_EXISTS = 1;
	public static final int RESULT_FAILED = 2;

	private LoadingDialog progressDialog;
	private RegisterTask registerTask;
	private ClearableEditText2 usernameField;
	private ClearableEditText2 passwordField;
	private ClearableEditText2 emailField;
	private Button registerButton;
	private Button goLoginButton;

	private View view;

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		Bundle bundle = getArguments();
		setTitle(R.string.account_register);
		setupTopBar();
		TextView mtextView = (TextView) getView().findViewById(R.id.topbar_title);
		mtextView.setTextColor(getResources().getColor(R.color.activity_btn2_text_color));
		IntentFilter filter = new IntentFilter("com.awpad.connectstatus");

		adjustLayoutSizes();

	}

	private void hideKeyboard() {
		InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(
				Context.INPUT_METHOD_SERVICE);
		if (getActivity().getCurrentFocus() != null)
			imm.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(),
					InputMethodManager.HIDE_NOT_ALWAYS);// 隐藏输入法
	}

	@Override
	public void setupTopBar() {
		// registerButton is assigned only in onCreateView, so this styling depends on onCreateView
		// having already run.
		registerButton.setBackgroundDrawable(AppHelper.getDrawableByName("btn_bg"));
		super.setupTopBar();
	}

	private void setPasswordVisible(boolean visible) {
		if (passwordField != null) {
			// Combines the variation with TYPE_CLASS_TEXT, producing the exact value that the
			// right-icon handler compares against to tell the two states apart.
			passwordField.setInputType((visible ? InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
					: InputType.TYPE_TEXT_VARIATION_PASSWORD)
					| InputType.TYPE_CLASS_TEXT);
			// Moves the cursor back to the end of the text after the input type changes.
			passwordField.setSelection(passwordField.getText().length());
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.activity_regist, container, false);
		usernameField = (ClearableEditText2) view.findViewById(R.id.register_username);
		passwordField = (ClearableEditText2) view.findViewById(R.id.register_pwd);
		emailField = (ClearableEditText2) view.findViewById(R.id.register_email);
		passwordField.setRightClick(new ClearableEditText2.OnRightClickListener() {

			@Override
			public void onRightClick() {
				// The toggle works on exact equality. Only the plain hidden-password type counts
				// as hidden, so any other type switches to hidden. The right icon is then swapped
				// to match the new state.
				if (passwordField.getInputType() == (InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD)) {
					setPasswordVisible(true);
					passwordField.setRightDrawable(getDrawable("btn_change_abc"));
				} else {
					setPasswordVisible(false);
					passwordField.setRightDrawable(getDrawable("btn_change_123"));
				}

			}
		});
		goLoginButton = (Button) view.findViewById(R.id.go_login_btn);
		registerButton = (Button) view.findViewById(R.id.register_button);
		goLoginButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				hideKeyboard();
				// Switching is left to the host activity. If the host does not implement
				// FragmentSwitcher, the tap only hides the keyboard.
				if (getActivity() instanceof FragmentSwitcher) {

					((FragmentSwitcher) getActivity()).switchFragment(Fragment.instantiate(getActivity(),
							LoginFragment.class.getName()));
				}
			}
		});
		registerButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, getActivity().getResources().getDimension(
				R.dimen.login_btn));
		registerButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				attemptRegister();
			}
		});

		// In landscape the three spacer views are removed to save vertical room. adjustLayoutSizes
		// repeats this and also sets their heights.
		final int orientation = getActivity().getResources().getConfiguration().orientation;
		if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
			view.findViewById(R.id.space_view).setVisibility(View.GONE);
			view.findViewById(R.id.space_view1).setVisibility(View.GONE);
			view.findViewById(R.id.space_view2).setVisibility(View.GONE);
		} else {
			view.findViewById(R.id.space_view).setVisibility(View.VISIBLE);
			view.findViewById(R.id.space_view1).setVisibility(View.VISIBLE);
			view.findViewById(R.id.space_view2).setVisibility(View.VISIBLE);
		}
		passwordField.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_ENTER))
					attemptRegister();
				// Returning false leaves the Enter event unconsumed, so the field's normal key
				// handling still runs after the register attempt.
				return false;
			}
		});
		return view;
	}

	private String getUsername() {
		// Lowercases, trims and strips newlines. This normalised form, not the raw field text that
		// was checked, is what is sent to the server and passed to the login screen.
		return usernameField != null ? usernameField.getText().toString().toLowerCase().toLowerCase().trim().replaceAll(
				"\n", "") : null;
	}

	private String getPassword() {
		return passwordField != null ? passwordField.getText().toString().toLowerCase() : null;
	}

	private String getEmail() {
		return emailField != null ? emailField.getText().toString().toLowerCase() : null;
	}

	/**
	 * The checks run in field order and stop at the first failure, focusing that field and showing
	 * the error on it. The task starts only when every check passes.
	 */
	public void attemptRegister() {
		String name = usernameField.getText().toString();
		if (TextUtils.isEmpty(name)) {
			usernameField.requestFocus();
			usernameField.setError(getResources().getString(R.string.input_null));
			return;
		} else if (name.length() < 5) {
			usernameField.requestFocus();
			usernameField.setError(getString(R.string.user_length_prompt1));
			return;
		}
		if (name.length() > 20) {
			usernameField.requestFocus();
			usernameField.setError(getString(R.string.user_length_prompt2));
			return;
		}
		// The username must start with a letter and end with a letter or digit, with only letters,
		// digits, underscores, dots or hyphens in between. Combined with the 5 to 20 length check,
		// ab_c1 passes, while 1abcd and abcd. fail.
		if (!name.matches("^[a-zA-Z][-\\.\\w]+[a-zA-Z0-9]$")) {
			usernameField.requestFocus();
			usernameField.setError(getString(R.string.invalid_char));
			return;
		}
		String password = passwordField.getText().toString();
		if (TextUtils.isEmpty(password)) {
			passwordField.requestFocus();
			passwordField.setError(getResources().getString(R.string.input_null));
			return;
		} else if (password.length() < 5) {
			passwordField.requestFocus();
			passwordField.setError(getString(R.string.pwd_length_prompt1));
			return;
		}
		if (password.length() > 20) {
			passwordField.requestFocus();
			passwordField.setError(getString(R.string.pwd_length_prompt2));
			return;
		}
		// The password may contain only word characters, dots and hyphens. For example,
		// pass.word-1 passes, but pass word fails on the space.
		if (!password.matches("^[-\\.\\w]+$")) {
			passwordField.requestFocus();
			passwordField.setError(getString(R.string.invalid_char));
			return;
		}
		String email = emailField.getText().toString();
		if (TextUtils.isEmpty(email)) {
			emailField.requestFocus();
			emailField.setError(getString(R.string.input_null));
			return;
		}
		// The email needs alphanumeric parts before the @, which may be separated by dots or
		// hyphens. After the @ come one or more domain labels, each ending in a dot and holding at
		// most one inner hyphen, followed by a final label of at least two letters.
		if (!email.matches("^([a-z0-9A-Z]+[-\\.])*[a-z0-9A-Z]+@([a-z0-9A-Z]+(-[a-z0-9A-Z]+)?\\.)+[a-zA-Z]{2,}$")) {
			emailField.requestFocus();
			emailField.setError(getString(R.string.email_error));
			return;
		}
		String userName = getUsername();
		String pwd = getPassword();
		// When validation has passed, these normalised values are non-empty, since the checks
		// forbid whitespace and require at least five characters.
		if (!TextUtils.isEmpty(userName) && !TextUtils.isEmpty(pwd)) {
			boolean flag = AppHelper.isNetworkAvailable(getActivity());
			if (flag) {
				hideKeyboard();
				// A new task is created for each attempt, because an AsyncTask can be executed
				// only once. The three values reach register as params in this order.
				registerTask = new RegisterTask();
				registerTask.execute(getUsername().toLowerCase(), getPassword().toLowerCase(), getEmail().toLowerCase());
			} else {
				Toast.makeText(getActivity(), getString(R.string.no_network), Toast.LENGTH_SHORT).show();
			}
			hideKeyboard();
			return;
		}
	}

	public void setStyle(int args1) {
		// The argument is ignored, and the frameless style with the dialogFragmentNoTransparent
		// theme is always applied.
		super.setStyle(STYLE_NO_FRAME, R.style.dialogFragmentNoTransparent);
	}

	@Override
	public void onDestroy() {
		// Cancelling the task stops onPostExecute from being delivered to the destroyed fragment.
		// The dialog is then dismissed.
		if (registerTask != null) {
			registerTask.cancel(true);
			registerTask = null;
		}
		dismissProgressDialog();
		super.onDestroy();
	}

	private void showProgressDialog(String msg) {
		progressDialog = new LoadingDialog(getActivity());
		progressDialog.setMessage(msg);
		// Backing out of the dialog cancels the task. handleResult also checks isCancelled, so a
		// late result does nothing.
		progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog) {
				if (registerTask != null) {
					registerTask.cancel(true);
					registerTask = null;
				}
			}
		});
		progressDialog.show();
	}

	private void dismissProgressDialog() {
		// The null checks let every result branch and onDestroy call this even when no dialog
		// exists.
		if (progressDialog != null) {
			if (progressDialog.isShowing())
				progressDialog.dismiss();
			progressDialog = null;
		}
	}

	private void showErrorDialog(int titleId, int msgId) {
		ThemedAlertDialog.ThemedAlertBuilder builder = new ThemedAlertDialog.ThemedAlertBuilder(getActivity());
		builder.setTitleId(titleId);
		builder.setMessageId(msgId);
		builder.setNegativeButtonId(R.string.confirm, null);
		builder.create().show();

	}

	/**
	 * A raw AsyncTask: its params are the three strings, and its result is the Integer code.
	 */
	class RegisterTask extends AsyncTask {
		private RegisterTask() {
		}

		public Integer register(Object... params) {
			if (isCancelled())
				return null;
			XmppService.shutdownEngine(1);
			if (params.length != 3)
				return RESULT_OK;

			String username = (String) params[0];
			String passwd = (String) params[1];
			String emailVal = (String) params[2];
			// Runs on the background thread with getActivity as the context. The returned code is
			// handed to onPostExecute.
			return WebSmsClient.registerAccount(getActivity(), username, passwd, emailVal);

		}

		@Override
		public Object doInBackground(Object[] paramArrayOfParams) {
			Object result = register(paramArrayOfParams);
			return result;
		}

		@Override
		public void onPostExecute(Object result) {
			Integer r = (Integer) result;
			handleResult(r);
		}

		@Override
		protected void onPreExecute() {
			showProgressDialog(getString(R.string.registor_wait));
			super.onPreExecute();
		}

		public void handleResult(Integer integer) {
			Logger2.logMessage("", "HcTaskLoader:" + integer);
			if (isCancelled())
				return;
			// Each known code dismisses the dialog before acting. Unknown codes only dismiss it.
			switch (integer) {
			case RESULT_OK:
				dismissProgressDialog();
				// On success, opens the login screen with the normalised username and password,
				// plus mode 1 and do_log true, passed as its arguments.
				LoginFragment fragment = new LoginFragment();
				Bundle bundle = new Bundle();
				bundle.putInt("mode", 1);
				bundle.putString("usename", getUsername());
				bundle.putString("password", getPassword());
				bundle.putBoolean("do_log", true);
				fragment.setArguments(bundle);
				if (getActivity() instanceof FragmentSwitcher) {
					((FragmentSwitcher) getActivity()).switchFragment(fragment);

				}
				break;
			case RESULT_EXISTS:
				dismissProgressDialog();
				Toast.makeText(getActivity(), getString(R.string.account_has_registor), Toast.LENGTH_LONG).show();
				break;
			case RESULT_FAILED:
				dismissProgressDialog();
				Toast.makeText(getActivity(), getString(R.string.registor_fail), Toast.LENGTH_LONG).show();
				break;
			default:
				dismissProgressDialog();
				break;

			}

		}
	}

	/**
	 * Sets spacer heights and widths from the screen size in pixels. On a 1080 by 1920 portrait
	 * screen, the first two spacers get 192 px, the third gets 288 px, and the three fields and
	 * the button get 788 px (1080 × 0.73 = 788.4, truncated).
	 */
	public void adjustLayoutSizes() {
		int orientation = AppHelper.getOrientation(getActivity());
		View spaceView = view.findViewById(R.id.space_view);
		View spaceView1 = view.findViewById(R.id.space_view1);
		View spaceView2 = view.findViewById(R.id.space_view2);
		ViewGroup.LayoutParams params = null;

		int selfWidth = getActivity().getResources().getDisplayMetrics().widthPixels;
		int selfHeight = getActivity().getResources().getDisplayMetrics().heightPixels;
		Log.i("register_dev", "height=" + selfHeight + " width=" + selfWidth);
		if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
			spaceView.setVisibility(View.GONE);
			spaceView1.setVisibility(View.GONE);
			spaceView2.setVisibility(View.GONE);
		} else {
			spaceView.setVisibility(View.VISIBLE);
			spaceView1.setVisibility(View.VISIBLE);
			spaceView2.setVisibility(View.VISIBLE);
		}
		// Changes the existing layout params in place. This runs from onActivityCreated, before
		// the first layout pass, so no relayout is requested.
		params = spaceView.getLayoutParams();
		params.height = (int) (selfHeight * 0.1);
		params = spaceView1.getLayoutParams();
		params.height = (int) (selfHeight * 0.1);
		params = spaceView2.getLayoutParams();
		params.height = (int) (selfHeight * 0.15);

		int editWidth = (int) (selfWidth * 0.73);
		usernameField.setWidth(editWidth);
		passwordField.setWidth(editWidth);
		emailField.setWidth(editWidth);
		registerButton.setWidth(editWidth);
	}
}
