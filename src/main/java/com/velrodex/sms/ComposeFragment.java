/*
 * Shows one text or multimedia conversation: a message list paged from the local message table
 * through a cursor loader, a text box with an emoji panel, an optional image attachment, and a
 * send button that queues requests on MessageSender. The constructor used and the saved id set the
 * mode. A positive id opens an existing thread. No id and no address opens a multi-recipient new
 * conversation with a chip editor. An address alone opens a single-recipient new conversation.
 * onCreate fixes the mode flags, onCreateView builds views and registers a broadcast receiver that
 * onDestroyView unregisters, and onActivityCreated resolves the address and requests the first
 * page. Pulling down loads more local pages or fetches older messages from the server, and a long
 * press enters an edit mode with resend, forward, copy, detail and delete actions.
 */
package com.velrodex.sms;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ClipboardManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.v4.app.LoaderManager.LoaderCallbacks;
import android.support.v4.content.Loader;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v4.widget.SwipeRefreshLayout.OnRefreshListener;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.TextView;
import android.widget.Toast;

import com.velrodex.app.hcsmspad.R;
import com.velrodex.hcsmspad.HcSmsPadApp;
import com.velrodex.nextsms.views.hcautz;
import com.velrodex.sms.ListScrollListener.OnListEdgeListener;
import com.velrodex.sms.MessageListAdapter.ItemClickListener;
import com.velrodex.sms.MessageSender.SendEventListener;
import com.velrodex.sms.MessageSender.SendRequest;
import com.velrodex.sms.MessageSender.SendResultListener;
import com.velrodex.sms.RecipientList.RecipientUtils;
import com.velrodex.sms.ConversationDb.ConversationTable;
import com.velrodex.sms.ConversationDb.MsgTable;
import com.velrodex.sms.ThemedAlertDialog.ThemedAlertBuilder;

import java.io.File;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Acts as its own loader, refresh, click, touch and list-item listener, so most events land on
 * methods of this class and branch on which view sent them.
 */
@SuppressLint("ValidFragment")
public class ComposeFragment extends TitleDrawableActivity implements
		LoaderCallbacks, OnRefreshListener, OnClickListener,
		OnTouchListener, OnItemClickListener, OnItemLongClickListener,
		ItemClickListener {

	/**
	 * Id and list position of the delete item in the edit bar; it follows TOOLBAR_ITEM_3, so
	 * editItems.get(DELETE) reaches the fifth view built in createEditRightItems.
	 */
	private static final int DELETE = 4;
	public static final int REQUEST_PICK_IMAGE = 12347;
	public static final int REQUEST_CAPTURE_IMAGE = 12346;
	private static final int LOADER_ID_MESSAGES = 10012;
	private static final String KEY_LIMIT_COUNT = "limitCount";
	/**
	 * Each page request widens the query limit by this many rows rather than fetching a separate
	 * page.
	 */
	private static final int PAGE_SIZE = 20;
	/**
	 * Starting drop-down width for the recipient editor; the pre-draw listener in
	 * setupRecipientsEditor replaces it once with the anchor row's measured width.
	 */
	private static final int DROP_DOWN_WIDTH = 200;
	private static final String SEPARATOR_SEMICOLON = ";";
	private static final String SEPARATOR_COMMA = ",";
	/**
	 * Key for the conversation id, both in saved state and in the arguments passed to drawer page
	 * 1 after a multi-recipient send.
	 */
	private static final String KEY_MSG_ID = "msgid";
	/**
	 * Recipient numbers, several joined by ';' (see normalizeAddress and getAddressList). Stays
	 * empty when the fragment is opened by id until onActivityCreated looks it up, and is
	 * overwritten with the full recipient list on each send.
	 */
	private String address;
	/**
	 * Local conversation id. -1 means there is no conversation yet; onCreate compares it against 0
	 * to choose the mode, and a send result can fill it in later.
	 */
	private long messageId = -1;
	/**
	 * Guards the one-time drop-down width update, since the pre-draw listener fires on every
	 * frame.
	 */
	protected boolean widthMeasured = false;
	private boolean multiRecipient = false;
	private static final int TOOLBAR_ITEM_0 = 0;
	private static final int TOOLBAR_ITEM_1 = 1;
	private static final int TOOLBAR_ITEM_2 = 2;
	private static final int TOOLBAR_ITEM_3 = 3;
	/**
	 * Argument keys read by readArguments to prefill the draft; forwardMessages writes
	 * KEY_FORWARD_TXT into the bundle it passes on.
	 */
	private static final String KEY_FORWARD_MSG_LOCAL_ID = "FORWARD_MSG_LOCAL_ID";
	private static final String KEY_FORWARD_TXT = "KEY_FORWARD_TXT";
	/**
	 * True until the first send result creates the conversation; it selects newSendRequest over
	 * addSendRequest in sendMessage.
	 */
	private boolean newConversation;
	protected static final long KEYBOARD_DELAY_MS = 150;
	protected static final long UI_DELAY_MS = 1000;
	private SwipeRefreshLayout refreshLayout;
	private ScrollListView messageList;
	private MessageListAdapter adapter;
	private View networkNoticeView;
	private CharSequence draftText;
	protected ThemedAlertDialog dialogHelper;
	private BroadcastReceiver actionReceiver;
	private View titleView2;
	private TextView telView;
	private TextView nameView;
	private RecipientsEditor recipientsEditor;
	private RecipientList recipientList;

	private ImageView addPhoneButton;
	private ImageView closeButton;
	/**
	 * Conversation row id filled by queryAddress. It is matched against the close broadcast, used
	 * for addSendRequest and passed to download tasks; it stays 0 if no row was found.
	 */
	private long threadId;

	/**
	 * Used by the invalid-recipient dialog in onClick so the user can send anyway when at least
	 * one recipient is valid.
	 */
	private DialogInterface.OnClickListener sendAnywayListener = new DialogInterface.OnClickListener() {

		@Override
		public void onClick(DialogInterface dialog, int which) {
			sendMessage();
		}
	};

	// Re-reads the recipient list from the editor whenever its text changes.
	private final TextWatcher recipientWatcher = new TextWatcher() {

		@Override
		public void afterTextChanged(Editable s) {
			// Edits that arrive before onActivityCreated has built the recipient list are ignored.
			if (recipientList == null) {
				return;
			}
			recipientList.size();
			recipientList.checkRecipients();
			// The watcher is only attached to the chip editor in multi-recipient mode, where that
			// editor is shown, so an edit while it is hidden is logged and thrown as an illegal
			// state.
			if (recipientsEditor.getVisibility() != View.VISIBLE) {
				IllegalStateException e = new IllegalStateException(
						"afterTextChanged called with invisible mRecipientsEditor");
				Logger2.logError(TAG, "RecipientsWatcher called incorrectly", e);
				throw e;
			}
			// Takes a fresh list from the editor so that canSend judges the recipients as
			// currently typed.
			recipientList = recipientsEditor.getRecipientList();
			updateSendButton();
			recipientList.size();
			recipientList.checkRecipients();
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
		}
	};

	@Override
	public void onLoaderReset(Loader loader) {

	}

	@Override
	public void onLoadFinished(Loader loader, Object data) {
		// The fragment implements the raw LoaderCallbacks, so the result arrives as Object and is
		// cast back to the Cursor produced by QueryCursorLoader.
		onMessagesLoaded(loader, (Cursor) data);
	}

	@SuppressLint("ValidFragment")
	public ComposeFragment() {
		super();

	}

	/**
	 * A positive id makes onCreate open the existing thread; the id is used as the local
	 * conversation id in every query and send request.
	 */
	public ComposeFragment(long id) {
		messageId = id;
	}

	/**
	 * Commas are turned into semicolons, so "111,222" is stored as "111;222". messageId stays -1,
	 * so onCreate treats this as a single-recipient new conversation.
	 */
	public ComposeFragment(String address) {
		this.address = address;
		// normalizeAddress reads the field, so the raw value must be stored first; a null address
		// would throw inside split.
		this.address = normalizeAddress();
	}

	private boolean forwardFlag;

	public void setForwardFlag(boolean fg) {
		this.forwardFlag = fg;
	}

	@Override
	public void onSaveInstanceState(Bundle outstate) {
		super.onSaveInstanceState(outstate);
		// Only the id survives recreation. A fragment rebuilt through the no-argument constructor
		// gets back its thread here, but not an address passed to the constructor.
		outstate.putLong(KEY_MSG_ID, messageId);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (savedInstanceState != null) {
			messageId = savedInstanceState.getLong(KEY_MSG_ID);
		}

		// Three cases. An id above 0 opens an existing thread. An id below 0 with no address
		// starts a multi-recipient conversation. An id below 0 with an address starts a
		// single-recipient one. An id of exactly 0 matches none and leaves both flags false.
		if (messageId > 0) {
			multiRecipient = false;
			newConversation = false;
		} else if (TextUtils.isEmpty(address) && messageId < 0) {
			newConversation = true;
			multiRecipient = true;
		} else if (!TextUtils.isEmpty(address) && messageId < 0) {
			multiRecipient = false;
			newConversation = true;
		}
		// Reads the forward arguments into draftText, which onCreateView copies into the text box,
		// so this must run before the view is built.
		readArguments();

	}

	private ImageView sendButton;
	private ImageView faceButton;

	private ImageView picButton;
	private ImageView cameraButton;
	private EditText messageEditText;
	private EmojiPanel faceInputHelper;
	private FrameLayout attachmentContainer;
	private ImageAttachmentView attachmentView;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The superclass supplies the root with its title area; the compose layout is placed into
		// its body.
		rootView = super.onCreateView(inflater, container, savedInstanceState);

		View view = inflater.inflate(R.layout.activity_compose, container,
				false);
		addBodyContentView(view);
		adapter = new MessageListAdapter(getActivity(), null);
		adapter.setItemClickListener(this);
		refreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipel);

		messageList = (ScrollListView) view.findViewById(android.R.id.list);

		// A multi-recipient screen has no thread yet, so it shows the chip editor, disables
		// pull-to-refresh and leaves the list without an adapter; every other mode wires the list
		// for paging, selection and touch.
		if (isMultiRecipient()) {
			showTitleBar(rootView);
			refreshLayout.setEnabled(false);
		} else {
			setupTopBar(rootView);
			messageList.setAdapter(adapter);
			messageList.setCacheColorHint(0);
			messageList.setGoBottom(true);
			messageList.setOnItemLongClickListener(this);
			if (refreshLayout != null) {
				refreshLayout.setOnRefreshListener(this);
			}
			messageList.setOnItemClickListener(this);
			messageList.setOnTouchListener(this);
			messageList
					.setOnListEdgeListener(new OnListEdgeListener() {

						@Override
						public void onReachBottom() {
							Logger2.logMessage(TAG,
									"scroll is onLastListItem");
						}

						@Override
						public void onReachTop() {
							Logger2.logMessage(TAG,
									"scroll is onFirstListItem");
							// Paging from the top starts only after onActivityCreated has
							// requested the first page and onCreateLoader has created the loader.
							if (messageLoader != null) {
								loadMoreMessages();
							}
						}
					});

			messageList.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
		}

		sendButton = (ImageView) view.findViewById(R.id.compose_img_send);

		messageEditText = (EditText) view.findViewById(R.id.compose_edt_msg);
		if (isNewConversation()) {
			messageEditText.requestFocus();
		}
		// The drawer's emoji panel; onActivityCreated binds it to the text box once the activity
		// exists.
		faceInputHelper = drawerController.getDrawerPanel();

		faceButton = (ImageView) view.findViewById(R.id.compose_face);
		attachmentContainer = (FrameLayout) view
				.findViewById(R.id.compose_attachments_editor);
		picButton = (ImageView) view.findViewById(R.id.compose_pic);
		cameraButton = (ImageView) view.findViewById(R.id.compose_camera);
		// draftText is null unless readArguments found forwarded content, which leaves the box
		// empty.
		messageEditText.setText(draftText);
		messageEditText.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				// Every edit re-checks canSend, so the send button follows the text length.
				updateSendButton();
			}
		});

		messageEditText.setOnTouchListener(this);
		picButton.setOnClickListener(this);
		cameraButton.setOnClickListener(this);
		sendButton.setOnClickListener(this);
		faceButton.setOnClickListener(this);
		applyTheme();
		// Starts the screen outside edit mode.
		onNormalMode(hostActivity);

		// Registered once per view; onDestroyView unregisters it and clears the field, so a
		// recreated view registers a new one.
		if (actionReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"action_actionLoader_notice");
			filter.addAction("action_actionLoader_dms_dc");
			actionReceiver = new BroadcastReceiver() {
				private AsyncTask<String, String, Boolean> noticeTask;

				@Override
				public void onReceive(Context context, Intent intent) {
					String action = intent.getAction();
					Bundle bundle = intent.getExtras();
					if (bundle == null)
						return;
					if (TextUtils.equals(action, "action_actionLoader_notice")) {
						String command = bundle.getString("action_actionLoader_notice");
						// Only the "ups" command is handled; the notice id must parse as a long,
						// as the existing comment notes.
						if (TextUtils.equals(command, "ups")) {
							// A notice id that does not parse as a long is ignored.
							final long localId;
							try {
								localId = Long.parseLong(bundle.getString("key_actionLoader_notice_id"));
							} catch (NumberFormatException e) {
								return;
							}
							// The adapter lookup runs off the main thread, and the list is redrawn
							// on the main thread only when the updated message is one this adapter
							// holds.
							noticeTask = new AsyncTask<String, String, Boolean>() {

								@Override
								protected Boolean doInBackground(
										String... params) {

									// Once detached the task answers false, so onPostExecute does
									// not touch the adapter.
									if (getActivity() == null) {
										return false;
									}
									return adapter.hasMessage(localId);
								}

								@Override
								protected void onPostExecute(Boolean result) {
									if (result)
										adapter.notifyDataSetChanged();
								}

							}.execute();

						}
					} else if (TextUtils.equals(action, "action_actionLoader_dms_dc")) {

						Object scid = bundle.get("key_actionLoader_dc_scid");
						// Closes this compose view when the broadcast names the thread it shows. A
						// missing or non-integer extra is ignored.
						if (scid instanceof Integer && threadId == ((Integer) scid).intValue()) {
							closeAfterAction();
						}
					}
				}

			};
			// Registered on the activity, so onDestroyView must unregister from the same activity
			// before the view goes away.
			getActivity().registerReceiver(actionReceiver, filter);
		}

		return rootView;
	}

	private boolean isMultiRecipient() {
		return multiRecipient;
	}

	@Override
	public void onResume() {
		super.onResume();
		updateSendButton();
	}
	
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Stops pending image loads and any server history fetch so that they do not report into a
		// destroyed view.
		BitmapLoader.getInstance().cancelAllTasks();
		if (historyTask != null) {
			historyTask.cancelHistoryLoad(true);
		}
		getActivity().unregisterReceiver(actionReceiver);
		actionReceiver = null;
	}

	private void setupTopBar(View rootView) {

		// Title for an existing or single-recipient thread: a name line, a number line, a back
		// button that closes the drawers, and a tap area for group numbers.
		ViewGroup v = (ViewGroup) rootView.findViewById(R.id.ll_title);

		titleView2 = LayoutInflater.from(getActivity()).inflate(
				R.layout.title_add_compose, (ViewGroup) rootView, false);
		v.addView(titleView2);

		v.setBackgroundDrawable(getDrawable(R.string.dr_conversation_top_bg));
		telView = (TextView) rootView.findViewById(R.id.compose_tel);
		nameView = (TextView) rootView.findViewById(R.id.compose_name);
		closeButton = (ImageView) rootView.findViewById(R.id.iv_close);
		closeButton
				.setImageDrawable(getDrawable(R.string.dr_xml_ic_back));
		closeButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				((MainDrawerController)getActivity()).getDrawerLayout().closeDrawers();
			}
		});
		rootView.findViewById(R.id.ll).setOnClickListener(
				new OnClickListener() {

					@Override
					public void onClick(View v) {
						// Only an address holding several numbers, joined by ',' or ';', opens the
						// list dialog; a single number ignores the tap.
						String toNumber = getAddressList();
						if (toNumber.contains(SEPARATOR_COMMA)
								|| toNumber.contains(SEPARATOR_SEMICOLON)) {
							new ThemedAlertBuilder(hostActivity)
									.setAdapter(new RecipientAdapter(hostActivity, toNumber),
											null)
									.setTitleId(R.string.look_group_tel)
									.setPositiveButtonId(R.string.yes, null)
									.create().show();
						}
					}
				});
	}

	/**
	 * Title for a multi-recipient conversation: the chip editor plus an add-contact button that
	 * opens drawer page 0.
	 */
	private void showTitleBar(View rootView) {
		ViewGroup v = (ViewGroup) rootView.findViewById(R.id.ll_title);

		titleView2 = LayoutInflater.from(getActivity()).inflate(
				R.layout.title_new_compose, (ViewGroup) rootView, false);
		setupRecipientsEditor(titleView2);
		v.addView(titleView2);
		addPhoneButton = (ImageView) titleView2.findViewById(R.id.iv_addphone);
		addPhoneButton.setImageDrawable(getDrawable(R.string.dr_xml_ic_contact_add));
		addPhoneButton.setScaleType(ScaleType.CENTER_INSIDE);
		addPhoneButton.setOnTouchListener(this);
		addPhoneButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				showDrawerFragment(0, null, null);
			}
		});

	}

	private void setupRecipientsEditor(View rootView) {
		ViewStub stub = (ViewStub) rootView
				.findViewById(R.id.recipients_editor_stub);
		final View recipient = rootView.findViewById(R.id.ll_recipients);
		// Sets the drop-down width on the first draw, when the recipient row has been measured;
		// returning true lets every draw continue.
		recipient.getViewTreeObserver().addOnPreDrawListener(
				new ViewTreeObserver.OnPreDrawListener() {
					@Override
					public boolean onPreDraw() {
						if (!widthMeasured) {
							widthMeasured = true;
							recipientsEditor.setDropDownWidth(recipient
									.getMeasuredWidth());
						}
						return true;
					}
				});
		// Inflating replaces the stub in the hierarchy, so this can only happen once for each
		// inflated title view.
		recipientsEditor = (RecipientsEditor) stub.inflate();
		recipientsEditor
				.setOnFocusChangeListener(new OnFocusChangeListener() {
					@Override
					public void onFocusChange(View v, boolean hasFocus) {
						// Focusing the recipient editor toggles the drawer and marks the face
						// button as being in "face" state.
						if (hasFocus) {

							drawerController.toggleDrawer();
							faceButton.setTag("face");
						}
					}
				});
		recipientsEditor.setDropDownAnchor(recipient.getId());
		recipientsEditor.setDropDownWidth(DROP_DOWN_WIDTH);
		Logger2.logMessage(" ", "laycontactID=" + recipient.getId() + ","
				+ recipientsEditor.getDropDownAnchor());
		// Sets a vertical drop-down offset of 2 through reflection. getMethod finds only public
		// methods, and any exception is swallowed, which leaves the default offset.
		try {
			Method method = recipientsEditor.getClass().getMethod(
					"setDropDownVerticalOffset", new Class[] { int.class });
			method.setAccessible(true);
			method.invoke(recipientsEditor, 2);
		} catch (Exception e) {
		}
		recipientsEditor.setAdapter(new ContactSuggestAdapter(getActivity()));

		recipientsEditor.setTextColor(AppHelper
				.getColorByName("activity_edittext_text_color"));
		recipientsEditor.setBackgroundDrawable(AppHelper
				.getDrawableById(R.string.dr_xml_edittext_bg));
		recipientsEditor.setHint(getString(R.string.to_hint));
		Resources res = getResources();
		Drawable background = res
				.getDrawable(R.drawable.chip_background);
		Drawable backgroundPressed = res
				.getDrawable(R.drawable.chip_background_selected);
		Drawable backgroundInvalid = res
				.getDrawable(R.drawable.chip_background_invalid);
		Drawable delete = res.getDrawable(R.drawable.chip_delete);
		// The head drawable must be a BitmapDrawable; its bitmap is the default avatar shown on
		// chips.
		BitmapDrawable drawable = (BitmapDrawable) AppHelper
				.getDrawableById(R.string.dr_ic_head);
		Bitmap defaultAvatar = drawable.getBitmap();
		recipientsEditor.setChipResources(background,
				backgroundPressed, backgroundInvalid, delete, defaultAvatar,
				R.layout.chips_more_item, R.layout.chips_alternate_item,
				res.getDimension(R.dimen.chip_height),
				res.getDimension(R.dimen.chip_padding),
				res.getDimension(R.dimen.chip_text_size),
				R.layout.copy_chip_dialog_layout);
		// On first creation recipientList is still null, because onActivityCreated runs after
		// onCreateView; the watcher's null check skips edits until it is set.
		recipientsEditor.setRecipientList(recipientList);
		recipientsEditor.addTextChangedListener(recipientWatcher);
		recipientsEditor.setOnTouchListener(new OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Returns false so the editor still receives the touch after face mode is cleared.
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					clearFaceMode();
				}
				return false;
			}
		});
		ImageView iv = (ImageView) rootView.findViewById(R.id.compose_img_back);
		iv.setImageDrawable(getDrawable(R.string.dr_xml_ic_return_1_selector));
		iv.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				onBackKey();
			}
		});
	}

	/**
	 * The button tag, "face" or "keyboard", is what the face button's click handler reads to
	 * decide which input to show next.
	 */
	protected void clearFaceMode() {
		drawerController.toggleDrawer();
		faceButton
				.setImageDrawable(getDrawable(R.string.dr_xml_ic_stab_face));
		faceButton.setTag("face");
	}

	@Override
	protected void applyTheme() {
		if (messageList != null) {
			messageList.setSelector(getDrawable(R.string.dr_xml_ic_pitch_bg));
		}

		// Paints the whole root with the conversation top-bar background from the theme.
		rootView.setBackgroundDrawable(getDrawable(R.string.dr_conversation_top_bg));

	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {

		super.onActivityCreated(savedInstanceState);
		{

			// A new multi-recipient conversation builds its list from whatever address is present.
			// Otherwise an empty address is looked up by conversation id, which also fills
			// threadId, before the first page is requested.
			if (isMultiRecipient()) {
				recipientList = RecipientList.from(address, getActivity());
			} else {
				if (TextUtils.isEmpty(address)) {
					address = queryAddress(messageId);
				}
				recipientList = RecipientList.from(address, getActivity());
				// Concatenating with "" turns a null name into "null". When the display name
				// equals the number, no contact name is known, so only one line is shown and the
				// number line is hidden.
				String name = "" + ContactCache.getDisplayNames(address);
				if (TextUtils.equals(address, name)) {
					nameView.setText(name);
					nameView.setPadding(0, 0, 0, 0);
					telView.setVisibility(View.GONE);
				} else {
					telView.setText(address);
					nameView.setText(name);

				}
				loadMoreMessages();

			}
			// Keeps the keyboard hidden on entry and resizes the layout when it opens.
			getActivity().getWindow().setSoftInputMode(
					WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN
							| WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
			if (faceInputHelper != null)
				faceInputHelper.setBindED(messageEditText);
		}
	}


	/**
	 * Set by sendMessage so that the next loader result scrolls to the newest row instead of
	 * stopping the refresh spinner.
	 */
	private boolean pendingSelectLast;

	/**
	 * Sends the current draft. A new conversation gets its request from newSendRequest with a
	 * result listener that records the created conversation; an existing one uses addSendRequest
	 * with threadId. The request carries text, optional parts, recipients and the local id, and
	 * goes to the queue type that matches isGroupMessage.
	 */
	private void sendMessage() {
		final String draft = messageEditText.getText().toString();
		pendingSelectLast = true;
		SendRequest request;
		if (isNewConversation()) {
			request = MessageSender.getInstance().newSendRequest(
					new SendResultListener() {

						@Override
						public void onSendResult(SendRequest mRequest,
								int result) {
							switch (result) {
							// The only result code acted on. Its local cid becomes the
							// conversation id. A multi-recipient screen hands that id to drawer
							// page 1 and goes back, while a single-recipient screen reloads in
							// place and scrolls to the end. Both flags then drop, so later sends
							// use addSendRequest.
							case -2014:
								if (isMultiRecipient()) {

									Bundle args = new Bundle();
									args.putLong(
											KEY_MSG_ID,
											Long.parseLong(mRequest
													.getLocalCidValue()));
									showDrawerFragment(1, args, null);
									onBackKey();
								} else {

									messageId = Long.parseLong(mRequest
											.getLocalCidValue());
									reloadMessages();
									messageList.setSelection(messageList
											.getCount() - 1);
								}

								multiRecipient = false;
								newConversation = false;
								break;
							}
						}
					});
		} else {
			request = MessageSender.getInstance().addSendRequest(threadId);
		}

		MessagePart mmsData = null;
		if (attachmentView != null) {
			mmsData = attachmentView.getMmsData();
		}
		// The field is overwritten with the joined recipient list before isGroupMessage reads it,
		// so several chips count as a group send.
		address = getAddressList();

		List<MessagePart> parts = null;
		// A group send builds explicit parts: the text first, then the image if one is attached.
		// Other sends pass null parts and carry the draft only through setThreadKey.
		if (isGroupMessage()) {
			parts = new ArrayList<MessagePart>();
			MessagePart part = new MessagePart();
			part.setText(draft, 0);
			parts.add(part);
			if (mmsData != null)
				parts.add(mmsData);
		}
		request.setThreadKey(draft).setParts(parts)
		.setRecipient(getAddressList())
				.setLocalCid("" + messageId)
				.setCallback(new SendEventListener() {

					@Override
					public void onStart(SendRequest request) {
						// Copies the picked image to the part's save path before removing the
						// tile. A failed copy is only printed and the send continues; the text box
						// is cleared in every case.
						if (hasImageAttachment()) {
							try {
								AppHelper.copyFileTo(
										attachmentView.getUriImage().getPath(),
										attachmentView.getMmsData().getRealSavedPath());
							} catch (Exception e) {
								e.printStackTrace();
							}
							attachmentContainer.removeAllViews();
							attachmentView = null;
						}
						messageEditText.setText("");
					}

					@Override
					public void onFinished(Object data, SendRequest request) {
						Logger2.logMessage(TAG, "loadFinish");

					}

					@Override
					public void onProgress(int progress, SendRequest mRequest) {

						if (getActivity() == null)
							return;

						// For queue type 1 the visible rows are scanned for the one whose localId
						// matches the request's local mid. Rows visited before it are set to 100
						// and the match gets the live value. Example: rows 7, 8, 9 and request 9
						// set rows 7 and 8 to 100 and row 9 to progress.
						if (1 == mRequest.getType()) {
							int firstPosition = messageList
									.getFirstVisiblePosition();
							int lastPosition = messageList
									.getLastVisiblePosition();
							for (int i = firstPosition; i <= lastPosition; i++) {
								View view = messageList.getChildAt(i
										- firstPosition);

								if (view != null) {
									MessageListAdapter.ViewHolder holder = (MessageListAdapter.ViewHolder) view
											.getTag();
									final String mmidp = "" + mRequest.getLocalMid();
									// Integer.parseInt normalises the id text, but throws
									// NumberFormatException for a local mid outside the int range.
									final String localMidp = "" + Integer.parseInt(mmidp);
									final String mmhp = "" + holder.localId;
									final String localMidh = mmhp ;

									if (localMidp.equals(localMidh)) {
										holder.mmsView.setProgress(progress);
										break;
									} else {
										holder.mmsView.setProgress(100);
									}

								} 
							}
						}
					}
				});

		// Type 1 is used exactly when parts were built above, so the queue type and the payload
		// stay consistent.
		if (isGroupMessage()) {
			MessageSender.getInstance().queueSendWithType(
					1, request);
		} else {
			MessageSender.getInstance().queueSendWithType(
					0, request);
		}
	}

	/**
	 * Restarts the loader with only the first page, PAGE_SIZE rows; loadingMore tells
	 * onMessagesLoaded that this result was requested.
	 */
	private void reloadMessages() {
		loadingMore = true;
		Bundle args = new Bundle();
		args.putInt(KEY_LIMIT_COUNT, PAGE_SIZE);
		getLoaderManager().restartLoader(LOADER_ID_MESSAGES, args, this);
	}

	/**
	 * Multi-recipient screens join the chip numbers with ';', so ["111","222"] gives "111;222" and
	 * an empty list gives "". Other screens return address unchanged, which may still be null.
	 */
	protected String getAddressList() {
		String addresses;
		if (isMultiRecipient()) {
			StringBuilder builder = new StringBuilder();
			final int size = recipientList.getNumbers().length;
			for (int i = 0; i < size; i++) {
				if (i == size - 1)
					builder.append(recipientList.getNumbers()[i]);
				else {
					builder.append(recipientList.getNumbers()[i]);
					builder.append(SEPARATOR_SEMICOLON);
				}
			}
			addresses = builder.toString();
		} else {
			addresses = address;
		}
		return addresses;
	}

	/**
	 * True while a requested page is pending; onMessagesLoaded uses it to tell paging from newly
	 * arrived messages.
	 */
	protected boolean loadingMore;
	/**
	 * Null until onCreateLoader runs; its presence tells loadMoreMessages whether the first page
	 * was ever requested.
	 */
	private QueryCursorLoader messageLoader;
	private HistoryLoadTask historyTask;

	/**
	 * The new limit is the shown count plus PAGE_SIZE. The first call always loads; later calls
	 * load only while fewer rows are shown than the loader's last total. Example: 20 shown of 45
	 * gives limit 40, then 60, and at 45 of 45 it stops.
	 */
	private void loadMoreMessages() {

		int count = 0;
		int total = 0;
		if (adapter != null) {
			count = adapter.getCount();
		}

		if (messageLoader != null) {
			total = messageLoader.getLastCount();
		}

		if (messageLoader == null) {
			loadingMore = true;
			Bundle args = new Bundle();
			args.putInt(KEY_LIMIT_COUNT, count + PAGE_SIZE);
			getLoaderManager().restartLoader(LOADER_ID_MESSAGES, args, this);
		} else if (count < total) {
			// The spinner is turned on only for later pages; the first request loads without it.
			if (refreshLayout != null) {
				refreshLayout.setRefreshing(true);
			}
			loadingMore = true;
			Bundle args = new Bundle();
			args.putInt(KEY_LIMIT_COUNT, count + PAGE_SIZE);
			getLoaderManager().restartLoader(LOADER_ID_MESSAGES, args, this);
		}
	}

	@SuppressWarnings("unused")
	private boolean markAsRead(String threadId) {
		ContentValues values = new ContentValues();
		values.put("read", 1);
		int ret = getActivity().getContentResolver().update(
				ConversationTable.CONTENT_URI, values,
				"_id = " + threadId, null);
		return ret > 0;
	}

	/**
	 * Queries only when no address is known. The first matching conversation row supplies the
	 * number and threadId. No row returns null and leaves threadId unchanged, and the cursor is
	 * closed in every case.
	 */
	private String queryAddress(long mLocalId) {
		if (TextUtils.isEmpty(address)) {
			String ret = null;
			Cursor c = null;
			try {
				c = getActivity()
						.getContentResolver()
						.query(ConversationTable.CONTENT_URI,
								new String[] {
										"phonenumber",
										"_id" },
								"local_id = "
										+ mLocalId, null, null);

				if (c != null && c.moveToFirst()) {
					ret = c.getString(0);
					threadId = c.getLong(c
							.getColumnIndex("_id"));
				}
			} finally {
				if (c != null)
					c.close();
			}
			return ret;
		} else {
			return address;
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		// Lets the emoji panel re-layout for the new configuration and marks the list's bottom as
		// done.
		faceInputHelper.onConfigChanged(newConfig);
		messageList.markBottomDone();
		Logger2.logNotice(TAG, "onConfigurationChanged");
	}

	/**
	 * Returns true only when the emoji panel was open and has been toggled closed, so a caller can
	 * tell whether the event was consumed.
	 */
	public boolean closeEmojiPanel() {
		if (drawerController.isDrawerOpen()) {
			drawerController.toggleDrawer();
			return true;
		}
		return false;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Results other than RESULT_OK are ignored; both image requests close the emoji panel
		// before attaching.
		if (resultCode == Activity.RESULT_OK) {
			switch (requestCode) {
			case REQUEST_CAPTURE_IMAGE:
				closeEmojiPanel();
				handleCameraResult(data);
				break;
			case REQUEST_PICK_IMAGE:
				closeEmojiPanel();
				attachUri(data.getData());
				break;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Tries three sources in order: the temp file the camera wrote through the "output" extra, a
	 * returned data Uri, then a bitmap in the "data" extra. If none is available it shows a
	 * failure toast.
	 */
	private void handleCameraResult(Intent data) {

		File file = new File(AppHelper.getTempPicturePath());
		if (file.exists()) {
			attachUri(Uri.fromFile(file));
		} else {
			Uri uri = data.getData();
			if (uri != null) {
				attachUri(uri);
			} else {
				Bitmap bitmap = data.getParcelableExtra("data");
				if (bitmap == null) {
					Toast.makeText(
							getActivity(),
							AppHelper.getFormattedString("failed_to_add_media",
									new Object[] { getImageTypeLabel() }),
							Toast.LENGTH_SHORT).show();
					return;
				} else {
					// The bitmap is saved to a file by attachBitmap, so it can be recycled here.
					attachBitmap(bitmap);
					if (bitmap != null && !bitmap.isRecycled())
						bitmap.recycle();
				}
			}
		}
	}

	/**
	 * Any previous attachment is removed first, so at most one image is attached. Non-image files
	 * only produce a toast. The tile is a square 30% of the fragment width, so 720 px gives 216.
	 */
	private void attachUri(Uri uri) {
		attachmentContainer.removeAllViews();
		ImageResizer img =new ImageResizer(hostActivity,uri);
		if(img.isImageFile()){
			attachmentView = new ImageAttachmentView(getActivity());
			attachmentView.setUriImg(img);
			attachmentContainer.addView(attachmentView);
			int size = getView().getMeasuredWidth() * 3 / 10;
			attachmentView.getLayoutParams().height = size;
			attachmentView.getLayoutParams().width = size;
			attachmentView.setOnDeleteClick(new OnClickListener() {
	
				@Override
				public void onClick(View v) {
					attachmentContainer.removeAllViews();
					attachmentView = null;
					updateSendButton();
				}
			});
			updateSendButton();
		}else{
			Toast.makeText(
					hostActivity,
					getString( R.string.no_imgtype),
					Toast.LENGTH_SHORT).show();
		}
		

	}

	/**
	 * Saves the bitmap as a JPEG at a time-based path and then attaches that file like any picked
	 * image.
	 */
	private void attachBitmap(Bitmap bitmap) {
		attachUri(AppHelper.saveBitmapAsJpeg(bitmap, MessagePart.getTimeSavePath()));
	}

	private String getImageTypeLabel() {

		return AppHelper.getStringByName("type_picture");
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		// The display query aliases local_id to _id and takes the newest rows up to the limit. A
		// second query with only local_id and no limit is also set on the loader, and its last
		// count serves as the total that loadMoreMessages and onRefresh compare with the adapter.
		int limit = args.getInt(KEY_LIMIT_COUNT);
		messageLoader = new QueryCursorLoader(getActivity(), MsgTable.CONTENT_URI, new String[] {
				"local_id as '_id'",
				"*" }, "local_conversation_id = ?", new String[] { "" + messageId }, "date DESC limit " + limit);
		messageLoader.setQuery(MsgTable.CONTENT_URI,
				new String[] { "local_id" }, "local_conversation_id = ?", new String[] { "" + messageId }, null);
		return messageLoader;

	}
	

	public void onMessagesLoaded(
			Loader<Cursor> loader, Cursor data) {
		// Swaps in the sorted cursor and picks a scroll target. A first load jumps to the last row
		// and queues downloads, or falls through to onRefresh when empty. A requested page keeps
		// the view near the old top. An unrequested growth means new messages, so it queues
		// downloads and jumps to the end.
		Cursor newCursor = new ThreadMsgSortCursor(data);
		int newCount = newCursor.getCount();
		int oldCount = adapter.getCount();
		adapter.swapCursor(newCursor);
		if (oldCount == 0) {
			loadingMore = false;

			if (newCount > 0) {
				messageList.setSelection(newCount - 1);
				Message2.enqueueDownloadTask("" + messageId,""+threadId,
						getActivity());
				
			} else {
				onRefresh();
				return;
			}

		} else {
			if (loadingMore) {

				// The old rows move down by the number added, so the target is the row just above
				// them. Example: 20 rows growing to 40 selects row 19. The jump is skipped when no
				// more than PAGE_SIZE rows exist.
				if (newCount != oldCount) {
					loadingMore = false;
					if (newCount - PAGE_SIZE > 0)
						messageList.setSelection(newCount - oldCount - 1);

				}

			} else if (newCount > oldCount) {
				Message2.enqueueDownloadTask("" + messageId,""+threadId,
						getActivity());
				messageList.setSelection(newCount - 1);
			}
		}

		// After a send the list jumps to the newest row and the spinner is left as it is;
		// otherwise the spinner is stopped.
		if (pendingSelectLast) {
			pendingSelectLast = false;
			if (newCount > 0) {
				messageList.setSelection(newCount - 1);
			}
		} else if (refreshLayout != null) {
			refreshLayout.setRefreshing(false);
		}
	}

	@Override
	public void exitEditMode() {
		onNormalMode(hostContext);
	}

	/**
	 * Only messages with status 128 are queued again; any other status does nothing and still
	 * returns true. When offline it switches to tab 0 instead. Parts are resent only for type 1,
	 * and an empty server cid is only logged.
	 */
	private boolean resendMessage(Message2 msg) {
		List parts = msg.getParts();
		long msgLocalId = msg.getLocalId().intValue();
		int status = msg.getStatus();
		int type = msg.getMessageType();
		String threadKey = msg.getData();
		Logger2.logMessage(TAG, "before resend msg LoadStart, msgLocalId is:"
				+ msgLocalId);
		if (status == 128) {
			if (!ConnectionState.getInstance().isOnline()) {
				drawerController.switchTab(0, null, null);
				return true;
			}
			long cid = SubjectParser.getServerCid("" + messageId);
			if (MessageSender.isEmptyCid(cid)) {
				Logger2.logMessage(TAG, TAG + "resendMsg(): is create a new conversation and msg instead of resend msg");
			}
			SendRequest request = MessageSender
					.getInstance()
					.resendRequest(msgLocalId, cid)
					.setParts(type == 1 ? 
							parts : null)
							.setThreadKey(threadKey)
					.setRecipient(address)
					.setLocalCid("" + messageId)
					.setCallback(new SendEventListener() {

						@Override
						public void onStart(SendRequest request) {
							Logger2.logMessage(TAG, "loadStart localMid:"
									+ request.getLocalMid());

						}

						@Override
						public void onFinished(Object data, SendRequest request) {
							Logger2.logMessage(TAG, "loadFinish");
						}

						@Override
						public void onProgress(int progress, SendRequest mRequest) {
							if (getActivity() == null)
								return;
							// Progress is shown only on selected visible rows whose media view tag
							// equals the first part's local mid id; rows visited before the match
							// are set to 100.
							List<Long> ids = adapter.getSelectedIds();
							int firstPosition = messageList
									.getFirstVisiblePosition()
									- messageList.getHeaderViewsCount();
							int lastPosition = messageList
									.getLastVisiblePosition();
							for (int i = firstPosition; i <= lastPosition; i++) {
								long id = adapter.getItemId(i);
								if (ids.contains(id)) {
									View view = messageList.getChildAt(i
											- firstPosition);
									if (view != null) {
										MessageListAdapter.ViewHolder holder = (MessageListAdapter.ViewHolder) view
												.getTag();
										String tag = null;
										if (holder.mmsView != null) {
											tag = ""
													+ holder.mmsView.getTag();
										}
										String srcPtag = ""
												+ ((MessagePart) mRequest.getParts().get(0))
														.getLocalMidId();
										Logger2.logMessage(TAG,
												"loading msgLocalId:"
														+ ((MessagePart) mRequest.getParts()
																.get(0))
																.getLocalMidId());
										if (TextUtils.equals(srcPtag, tag)) {
											holder.mmsView.setProgress(progress);
											break;
										} else {

											holder.mmsView.setProgress(100);
										}
									}
								}
							}
						}
					});

			if (type == 1) {
				MessageSender.getInstance().queueSendWithType(
						1, request);
			} else {
				MessageSender.getInstance().queueSendWithType(
						0, request);
			}
		}
		return true;
	}

	

	/**
	 * Enabled and focusable change together, so a disabled button also cannot take focus.
	 */
	protected void updateSendButton() {
		boolean enable = canSend();
		sendButton.setEnabled(enable);
		sendButton.setFocusable(enable);
	}

	/**
	 * Text or an image is always required. Multi-recipient screens also need hasRecipients to
	 * hold.
	 */
	private boolean canSend() {
		if (isMultiRecipient()) {
			return hasRecipients()
					&& (hasImageAttachment() || hasText());

		} else {
			return hasImageAttachment() || hasText();
		}
	}

	/**
	 * An attachment counts only once its bitmap has been loaded.
	 */
	private boolean hasImageAttachment() {
		if (attachmentView == null) {
			return false;
		} else {
			return attachmentView.getBitmap() != null;
		}
	}

	/**
	 * True when the list holds any recipient flagged valid or invalid. With an editor present, any
	 * non-empty editor text also makes it true, because such text either is or is not a valid
	 * address.
	 */
	private boolean hasRecipients() {
		return hasInvalidRecipient() || hasUnsentRecipient();
	}

	private boolean hasInvalidRecipient() {
		if (recipientList == null)
			return false;
		return recipientList.hasValidRecipient()
				|| (recipientsEditor != null && RecipientUtils
						.isValidAddress(recipientsEditor.getText().toString()));
	}

	private boolean hasUnsentRecipient() {
		return (recipientList != null && recipientList.hasInvalidRecipient())
				|| (recipientsEditor != null
						&& !TextUtils.isEmpty(recipientsEditor.getText()
								.toString()) && !RecipientUtils
							.isValidAddress(recipientsEditor.getText()
									.toString()));

	}

	private boolean hasText() {
		// Counts characters only, so whitespace alone enables sending.
		return messageEditText.length() > 0;
	}

	private boolean isNewConversation() {
		return newConversation;
	}

	/**
	 * Stores the address and, when non-empty, adds it to the recipient editor; before the editor
	 * exists only the field changes.
	 */
	public void setRecipientAddress(final String address) {
		this.address = address;
		if (!TextUtils.isEmpty(address)) {
			appendRecipient(address, recipientsEditor);
		}
	}

	private void appendRecipient(final String address, EditText editText) {
		if (editText != null) {
			editText.requestFocus();
			String s = editText.getText().toString();

			if (editText instanceof RecipientsEditor) {
				((RecipientsEditor) editText).addRecipient(address, getActivity());
			} else {
				// For a plain EditText the address is appended with a comma. "a" becomes "a,b",
				// and "a, " becomes "a, b" because the trimmed text already ends with a comma. The
				// caret then moves to the end.
				if (!(s == null || s.length() == 0)) {
					if (s.trim().endsWith(",")) {
						s = s + address;
					} else {
						s = s + "," + address;
					}
				} else {
					s = address;
				}
				editText.setText(s);
			}
			editText.setSelection(editText.getText().length());
		}
	}

	public void hideKeyboard(View view) {
		InputMethodManager imm = (InputMethodManager) getActivity()
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
	}

	private void updateNetworkNotice() {
		if (getNetworkNoticeView() == null)
			return;
		if (!isMultiRecipient()) {
			if (AppHelper.isNetworkAvailable(getActivity())) {
				int status = ConnectionState.getInstance().getStatus();
				if (status == 8) {
					hideNetworkNotice();
					updateSelectionMenu();
				} else if ((status == 1 || status == 7)) {
					showNetworkNotice(getString(R.string.connecting));
				} else if ((status == 6 || status == -2 || status == -3)) {
					showNetworkNotice(getString(R.string.no_connect));
				} else if (status == 0) {
					showNetworkNotice(getString(R.string.no_connect));
				}
			} else {
				showNoNetworkNotice();
			}
		}
	}

	private void hideNetworkNotice() {
		getNetworkNoticeView().setVisibility(View.GONE);
	}

	private void showNetworkNotice(String text) {
		if (getView() == null)
			return;
		TextView textView = (TextView) getNetworkNoticeView().findViewById(
				R.id.tv_notify_msg);
		textView.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
		textView.setText(text);
		networkNoticeView.setVisibility(View.VISIBLE);
	}

	private void showNoNetworkNotice() {
		if (getView() == null)
			return;
		TextView textView = (TextView) getNetworkNoticeView().findViewById(
				R.id.tv_notify_msg);
		textView.setText(R.string.no_network);
		textView.setCompoundDrawablesWithIntrinsicBounds(null, null,
				getDrawable(R.string.dr_ic_warning), null);
		networkNoticeView.setVisibility(View.VISIBLE);
	}

	/**
	 * Finds the notice view lazily and caches it; it returns null while the fragment has no view.
	 */
	View getNetworkNoticeView() {
		if (networkNoticeView == null && getView() != null) {
			networkNoticeView = getView().findViewById(
					R.id.ll_notify_network_connect);
		}
		return networkNoticeView;
	}

	/**
	 * A tap on the add button or the list closes the keyboard and panel, and a tap on the text box
	 * toggles the drawer back to face state. Returning false lets each view handle the touch as
	 * usual.
	 */
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			if (v == addPhoneButton) {
				resetInputPanel();
			} else if (v == messageList) {
				resetInputPanel();
			} else if (v == messageEditText) {
				drawerController.toggleDrawer();
				faceButton
						.setImageDrawable(getDrawable(R.string.dr_xml_ic_stab_face));
				faceButton.setTag("face");
			}

		}
		return false;
	}

	/**
	 * Hides the keyboard, toggles the drawer and puts the face button back into its "face" state.
	 */
	public void resetInputPanel() {
		hideKeyboard(messageEditText);
		drawerController.toggleDrawer();
		faceButton
				.setImageDrawable(getDrawable(R.string.dr_xml_ic_stab_face));
		faceButton.setTag("face");
	}

	public void resetFaceIcon() {
		faceButton
				.setImageDrawable(getDrawable(R.string.dr_xml_ic_stab_face));
		faceButton.setTag("face");
	}

	@Override
	public boolean onBackKey() {
		if (!drawerController.getDrawerLayout().isDrawerVisible(Gravity.RIGHT)) {
			if (drawerController.isDrawerOpen()) {
				resetInputPanel();
				return true;
			} else {
				drawerController.switchTab(1, 0, null);
				return true;
			}
		} else {
			return handleBack();
		}
	}

	@Override
	protected boolean handleBack() {
		if (drawerController.isDrawerOpen()) {
			resetInputPanel();
			return true;
		}
		return super.handleBack();
	}

	/**
	 * Joins comma-separated numbers with ';', so "111,222,333" becomes "111;222;333". A single
	 * number is returned as it is, and a null address throws in split.
	 */
	private String normalizeAddress() {
		String[] recipients = address.split(",");
		if (recipients != null && recipients.length > 1) {
			StringBuilder builder = new StringBuilder();
			for (int i = 0; i < recipients.length; i++) {
				if (i == recipients.length - 1)
					builder.append(recipients[i]);
				else {
					builder.append(recipients[i]);
					builder.append(";");
				}
			}
			return builder.toString();
		} else {
			return address;
		}
	}

	@Override
	public void onModeChanged() {
		adapter.setEditMode(isEditMode());
		if (!isEditMode()) {
			if(mmsSelected==null){
				mmsSelected =new HashMap<Long,Boolean>();
				
			}
			mmsSelected.clear();
			if(smsSelected==null){
				smsSelected =new HashMap<Long,Boolean>();
				
			}
			smsSelected.clear();
			if(failedSelected==null){
				failedSelected =new HashMap<Long,Boolean>();
				
			}
			failedSelected.clear();
			adapter.clearSelection();
			adapter.notifyDataSetChanged();
			titleView2.setVisibility(View.VISIBLE);
			topBar.setVisibility(View.GONE);
		} else {
			titleView2.setVisibility(View.GONE);
			topBar.setVisibility(View.VISIBLE);
			returnIcon.setImageDrawable(getDrawable(R.string.dr_xml_ic_conversation_close));
		}
		updateSelectionMenu();
	}

	@Override
	public List<View> createEditRightItems(ViewGroup parent, Context context) {
		List<View> ret = new ArrayList<View>();
		final BottomBarBuilder builder = new BottomBarBuilder(context, parent);
		// Item ids 0 to 4 equal their positions in the returned list, which is how
		// editItems.get(id) finds each view.
		ret.add(builder.createItemView(new BottomBarItem(TOOLBAR_ITEM_0,
				R.string.dr_xml_ic_repeat, getString(R.string.resend))));
		ret.add(builder.createItemView(new BottomBarItem(TOOLBAR_ITEM_1,
				R.string.dr_xml_ic_relay, getString(R.string.forward))));
		ret.add(builder.createItemView(new BottomBarItem(TOOLBAR_ITEM_2,
				R.string.dr_xml_ic_duplicate, getString(R.string.copy))));
		ret.add(builder.createItemView(new BottomBarItem(TOOLBAR_ITEM_3,
				R.string.dr_xml_ic_content,
				getString(R.string.info_detail))));
		ret.add(builder.createItemView(new BottomBarItem(DELETE,
				R.string.dr_xml_ic_conversation_delete,
				getString(R.string.delete))));
		builder.setListener(new BottomBarBuilder.OnItemClickListener() {
			@Override
			public void onItemClick(int position) {
				// The position received is the item id given to BottomBarItem. Resend walks every
				// selected message, while detail uses only the first selected id.
				switch (position) {
				case TOOLBAR_ITEM_0:
					for (long selectedId : adapter.getSelectedIds()) {
						Message2 msg = adapter.getMessage(selectedId);
						resendMessage(msg);
					}

					break;
				case TOOLBAR_ITEM_1:
					forwardMessages();
					break;
				case TOOLBAR_ITEM_2:
					copyMessage();
					break;
				case DELETE:
					// Deleting needs a connection. Online it asks for confirmation showing the
					// selected count; offline it only shows a notice.
					if (ConnectionState.getInstance().isOnline()) {
						ThemedAlertBuilder dialogBuilder = new ThemedAlertBuilder(getActivity());
						dialogBuilder.setTitleId(R.string.deleteitems_title);
						dialogBuilder.setMessage(getString(R.string.deleteitems_message,
								Integer.valueOf(adapter.getSelectedCount())));
						dialogBuilder.setPositiveButtonId(R.string.confirm, new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
								new DeleteTask(0, adapter.getSelectedIds(), messageId, new ExecuteCallback() {
									private LoadingDialog progressDialog;

									@Override
									public void onPreExecute() {
										progressDialog = AppHelper.showProgressDialog(hostContext, null,
												getString(R.string.deleting));
									}

									@Override
									public void onProgressUpdate(Integer result) {
										// Any result dismisses the dialog. Result 1 clears the
										// selection, and refreshSelectionToolbar then leaves edit
										// mode because nothing is selected.
										progressDialog.dismiss();
										if (result.intValue() == 1) {
											adapter.clearSelection();
											refreshSelectionToolbar();
										}
									}
								}).execute(new String[0]);
							}
						});
						dialogBuilder.setNegativeButtonId(R.string.cancel, null);
						dialogBuilder.create().show();
						break;
					}
					new ThemedAlertBuilder(getActivity()).setMessage(getString(R.string.lost_no_delete))
							.setPositiveButton(getString(R.string.yes), null).show();
					break;
				case TOOLBAR_ITEM_3:
					if(!adapter.getSelectedIds().isEmpty()){
						long id = adapter.getSelectedIds().get(0);
						Message2 message = adapter.getMessage((int)id);
						showMessageDetail(message);
					}
					break;
				default:
					break;
				}
			}
		});
		return ret;
	}

	/**
	 * Fills a detail dialog with the message type, the current address list, the send status and
	 * the formatted send time, all using the dialog text colour.
	 */
	private void showMessageDetail(Message2 message) {
		View view = LayoutInflater.from(hostContext).inflate(R.layout.msg_detail, null);
		TextView finalMsgTypeView = (TextView) view
				.findViewById(R.id.tv_final_msgtype);
		TextView finalReceiverView = (TextView) view
				.findViewById(R.id.tv_final_receiver);
		TextView finalSendStatusView = (TextView) view
				.findViewById(R.id.tv_final_sendstatus);
		TextView finalSendTimeView = (TextView) view
				.findViewById(R.id.tv_final_sendtime);
		finalMsgTypeView.setTextColor(getColor(R.string.col_dialog_color_text));
		finalReceiverView.setTextColor(getColor(R.string.col_dialog_color_text));
		finalSendStatusView.setTextColor(getColor(R.string.col_dialog_color_text));
		finalSendTimeView.setTextColor(getColor(R.string.col_dialog_color_text));
		finalMsgTypeView.setText(getString(R.string.msg_type));
		finalReceiverView.setText(getString(R.string.receiver));
		finalSendStatusView.setText(getString(R.string.send_status));
		finalSendTimeView.setText(getString(R.string.send_time));
		TextView msgTypeView = (TextView) view
				.findViewById(R.id.tv_msgtype);
		TextView receiverView = (TextView) view
				.findViewById(R.id.tv_receiver);
		TextView sendStatusView = (TextView) view
				.findViewById(R.id.tv_sendstatus);
		TextView sendTimeView = (TextView) view
				.findViewById(R.id.tv_sendtime);
		msgTypeView.setTextColor(getColor(R.string.col_dialog_color_text));
		receiverView.setTextColor(getColor(R.string.col_dialog_color_text));
		sendStatusView.setTextColor(getColor(R.string.col_dialog_color_text));
		sendTimeView.setTextColor(getColor(R.string.col_dialog_color_text));
		
		msgTypeView.setText(getMessageTypeText(message.getMessageType()));
		receiverView.setText(getAddressList());
		sendStatusView.setText(getStatusText(message.getStatus()));
		// Example for the rule below: 123456789 has 9 digits, so it becomes 123456789000 ms;
		// 13-digit values are used unchanged.
		long timestamp = message.getTimestamp();
		// Timestamps shorter than 13 digits are in seconds
		if (String.valueOf(timestamp).length() < 13) {
			timestamp = timestamp * 1000;
		}
		// Uses the default locale and time zone of the device.
		SimpleDateFormat time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		sendTimeView.setText(time.format(new Date(timestamp)));
		new ThemedAlertBuilder(hostContext)
				.setTitle(getString(R.string.msg_detail))
				.setView(view)
				.setPositiveButton(getString(R.string.yes), null).show();
	}

	/**
	 * Type 1 is labelled MMS and every other value SMS; a null type would throw when unboxed.
	 */
	private String getMessageTypeText(Integer mms_type) {
		if(mms_type.intValue() == 1){
			return getString(R.string.mms);
		}else{
			return getString(R.string.sms);
		}
	}

	/**
	 * Anything neither completed nor sending is reported as a failed send.
	 */
	private String getStatusText(Integer status) {
		if(Message2.isCompleted(status)){
			return getString(R.string.sendcomplete);
		}else if(Message2.isSending(status)){
			return getString(R.string.sending);
		}else{
			return getString(R.string.sendfail);
		}
		
	}

	/**
	 * Enters edit mode and counts the pressed row as the first selection, titling the bar with the
	 * count. Always returns true so no click follows the long press.
	 */
	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View v, int position,
			long id) {
		if (!isEditMode()) {
			onEditMode(hostContext);
			if (isEditMode()) {
				onItemClick(parent, v, position, id);
				setTitleText(adapter.getSelectedCount() > 0 ? "" + adapter
						.getSelectedCount() : null);
			}
		}
		return true;
	}

	/**
	 * Leaves edit mode as soon as the selection is empty; otherwise shows the count in the title.
	 */
	private void refreshSelectionToolbar() {
		if(adapter ==null)
			return;
		if (adapter.getSelectedCount() == 0 && isEditMode()) {
			onNormalMode(hostContext);
		}
		if (isEditMode()) {
			setTitleText("" + adapter.getSelectedCount());
		}

	}

	@Override
	public void onRefresh() {
		int uiCount = adapter != null ? adapter.getCount() : 0;
		int total = messageLoader != null ? messageLoader.getLastCount()
				: 0;
		if (total != 0 && total != uiCount) {
			loadMoreMessages();
		}  else if (historyCount > 0 || firstHistoryLoad) {
            firstHistoryLoad = false;
            historyTask = new HistoryLoadTask(messageId, SmsConfigHolder
                    .getConfig().getChmot());
            historyTask.execute();
        }
		
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
		if (isEditMode()) {
			if (adapter.isSelected(id)) {
				adapter.deselectItem(id);
				mmsSelected.remove(Long.valueOf(id));
				smsSelected.remove(Long.valueOf(id));
				failedSelected.remove(Long.valueOf(id));
				adapter.clearHighlight(v);
				if (adapter.getSelectedIds().isEmpty()) {
					exitEditMode();
				}
			} else {
				adapter.selectItem(id);
				Message2 message = adapter.getMessage(id);
				if (message.getMessageType().intValue() == 1) {
					mmsSelected.put(id, !TextUtils.isEmpty(getMessageSummary(message)));
				}
				if (message.getMessageType().intValue() == 0) {
					smsSelected.put(id, true);
				}
				if (!Message2.isError(message.getStatus())) {
					failedSelected.put(id, true);
				}
				adapter.highlightSelected(v);
			}
			if (ConnectionState.getInstance().isOnline()) {
				editItems.get(TOOLBAR_ITEM_3).setVisibility(adapter.getSelectedCount() > 1 ? View.GONE : View.VISIBLE);
				if (mmsSelected.isEmpty()) {
					editItems.get(TOOLBAR_ITEM_1).setVisibility(View.VISIBLE);
				} else {
					editItems.get(TOOLBAR_ITEM_1).setVisibility(View.GONE);
				}
				if (failedSelected.isEmpty()) {
					editItems.get(TOOLBAR_ITEM_0).setVisibility(View.VISIBLE);
				} else {
					editItems.get(TOOLBAR_ITEM_0).setVisibility(View.GONE);
				}
			} else if (adapter.isSelected(id)) {
				// Offline only a single selection is kept
				adapter.getSelectedIds().clear();
				adapter.selectItem(id);
				adapter.notifyDataSetChanged();
			}
			if (adapter.getSelectedCount() <= 1) {
				if (mmsSelected.containsValue(true)) {
					editItems.get(TOOLBAR_ITEM_2).setVisibility(View.VISIBLE);
				} else if (!smsSelected.isEmpty()) {
					editItems.get(TOOLBAR_ITEM_2).setVisibility(View.VISIBLE);
				} else {
					editItems.get(TOOLBAR_ITEM_2).setVisibility(View.GONE);
				}
			} else {
				editItems.get(TOOLBAR_ITEM_2).setVisibility(View.GONE);
			}
			if (adapter.getSelectedCount() > 1) {
				editItems.get(TOOLBAR_ITEM_3).setVisibility(View.GONE);
			} else {
				editItems.get(TOOLBAR_ITEM_3).setVisibility(View.VISIBLE);
			}
			refreshSelectionToolbar();
		}
	}

	@Override
	public void onClick(View v) {
		if (v == picButton) {
			Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
			intent.setType("image/*");
			startActivityForResult(Intent.createChooser(intent, null), REQUEST_PICK_IMAGE);
		} else if (v == cameraButton) {
			Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			if (AppHelper.isExternalStorageAvailable()) {
				intent.putExtra("output", AppHelper.getTempPictureUri());
			}
			startActivityForResult(intent, REQUEST_CAPTURE_IMAGE);
		} else if (v == sendButton) {
			if (isEditMode()) {
				onNormalMode(hostActivity);
			}
			if (!ConnectionState.getInstance().isOnline()) {
				drawerController.switchTab(0, null, null);
				return;
			}
			if (recipientsEditor != null) {
				recipientsEditor.commitPendingChips();
			}
			// With some valid and some invalid recipients the user may send anyway through
			// sendAnywayListener; with no valid recipient the send is refused.
			if (recipientList.hasInvalidRecipient()) {
				if (recipientList.hasValidRecipient()) {
					String message = getString(R.string.has_invalid_recipient,
							recipientList.getInvalidRecipientString());
					new ThemedAlertBuilder(getActivity()).setIconId(android.R.drawable.ic_dialog_alert)
							.setMessage(message + "." + getString(R.string.invalid_recipient_message))
							.setPositiveButtonId(R.string.try_to_send, sendAnywayListener)
							.setNegativeButtonId(R.string.no, null).show();
				} else {
					new ThemedAlertBuilder(getActivity()).setIconId(android.R.drawable.ic_dialog_alert)
							.setMessageId(R.string.cannot_send_message_reason)
							.setPositiveButtonId(R.string.yes, null).show();
				}
			} else {
				sendMessage();
			}
		} else if (v == faceButton) {
			InputMethodManager imm = (InputMethodManager) getActivity()
					.getSystemService(Context.INPUT_METHOD_SERVICE);
			messageEditText.requestFocus();
			// The tag records what the button will show next. The keyboard is toggled after
			// KEYBOARD_DELAY_MS so the panel closes first; when the panel is closed the keyboard
			// is hidden before the panel is shown.
			if (drawerController.isDrawerOpen()) {
				if (TextUtils.equals("keyboard", faceButton.getTag().toString())) {
					faceButton.setImageDrawable(getDrawable(R.string.dr_xml_ic_stab_face));
					faceButton.setTag("face");
				} else {
					faceButton.setImageDrawable(getDrawable(R.string.dr_xml_ic_stab_keyboard));
					faceButton.setTag("keyboard");
				}
				drawerController.toggleDrawer();
				handler.postDelayed(new InputSwitchRunnable(InputSwitchRunnable.KEY_TOGGLE_KEYBOARD),
						KEYBOARD_DELAY_MS);
			} else {
				faceButton.setImageDrawable(getDrawable(R.string.dr_xml_ic_stab_keyboard));
				faceButton.setTag("keyboard");
				imm.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), 0);
				handler.postDelayed(new InputSwitchRunnable(InputSwitchRunnable.KEY_SHOW_PANEL),
						KEYBOARD_DELAY_MS);
			}
		}
	}

	public final class ModeConstants {
		public static final int MODE_NORMAL = 0;
		public static final int MODE_SELECT = 1;
	}
	/**
	 * Written on the history task's background thread and read on the main thread by onRefresh and
	 * onPostExecute.
	 */
	private int historyCount = 0;
	/**
	 * True until the first history fetch starts, and set again when a fetch ran without network so
	 * the next pull retries.
	 */
	private boolean firstHistoryLoad = true;
	/**
	 * Created with the fragment and used to post delayed input switches.
	 */
	private Handler handler = new Handler();
	/**
	 * Selection bookkeeping by row id for edit mode; onItemClick reads these maps to decide which
	 * bar items to show.
	 */
	private Map<Long, Boolean> smsSelected;
	private Map<Long, Boolean> mmsSelected;
	private Map<Long, Boolean> failedSelected;

	/**
	 * Fetches one page of older messages from the server. It returns STATUS_NO_NETWORK when
	 * offline and STATUS_DONE otherwise. A read lock on the local id brackets the work and is
	 * released on every path after it is taken. A full page is saved locally; a short page asks
	 * the chat service for the rest and enters a timeout state.
	 */
	class HistoryLoadTask extends AsyncTask<String, String, Integer> {
		private final int STATUS_DONE = 0;
		private final int STATUS_PENDING = 1;
		private final int STATUS_NO_NETWORK = 2;
		private int pageSize;
		/**
		 * Shadows the fragment's field, so the task keeps the conversation id it was created with.
		 */
		private long messageId;
		private long lastThreadId;

		public HistoryLoadTask(long local_conversation_id, int pageSize) {
			messageId = local_conversation_id;
			this.pageSize = pageSize;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			refreshLayout.setRefreshing(true);
		}

		@Override
		protected Integer doInBackground(String... params) {

			if (!ConnectionState.getInstance().isOnline())
				return STATUS_NO_NETWORK;
			TaskLockManager.getInstance().lockActionRead(""+messageId, "loadHistoryMsg");
			lastThreadId = SubjectParser.getServerCid(""+messageId); 
			// Older messages are requested before the earliest date stored for this server thread.
			long before = Message2.getMinDateValue("" + lastThreadId);
			if(MessageSender.isEmptyCid(lastThreadId) || isCancelled()){
				TaskLockManager.getInstance().unlockActionRead(""+messageId, "loadHistoryMsg");
				return STATUS_DONE;
			}
			List<Message2> list = Message2.fetchMessages(pageSize, before,lastThreadId);
			historyCount = list != null ? list.size() : 0;

			// A short page means the server still has to deliver older messages
			if (historyCount != pageSize) {
				ChatServiceLauncher.sendSmsCountUpdate(HcSmsPadApp.getContext(),
						ConnectionState.getInstance().getToken(), (int)lastThreadId, before,
						pageSize);
				TaskLockManager.getInstance().enterTimeOutLoadHistoryMsg(""+lastThreadId);
			} else if (list != null) {
				Message2.saveMessages(list);
			}
			TaskLockManager.getInstance().unlockActionRead(""+messageId, "loadHistoryMsg");
			return STATUS_DONE;
		}

		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);
			if (getActivity() == null)
				return;
			refreshLayout.setRefreshing(false);
			if (result == STATUS_NO_NETWORK) {
				firstHistoryLoad = true;
			} else if (historyCount == 0) {
				refreshLayout.setEnabled(false);
			}
			switch (result) {
			case 0:

				break;
			default:
				break;
			}
		}

		/**
		 * Leaves the timeout state for the last server thread before cancelling; if the background
		 * step has not run yet, lastThreadId is still 0.
		 */
		public void cancelHistoryLoad(boolean mayInterruptIfRunning) {

			TaskLockManager.getInstance().exitTimeOutLoadHistoryMsg(""+lastThreadId);

			cancel(mayInterruptIfRunning);
		}

	}

	// Switches between the emoji panel and the soft keyboard after a short delay
	class InputSwitchRunnable implements Runnable {
		/**
		 * KEY_SHOW_PANEL opens the emoji drawer and KEY_TOGGLE_KEYBOARD toggles the soft keyboard
		 * with SHOW_IMPLICIT and HIDE_NOT_ALWAYS; any other key does nothing.
		 */
		private static final int KEY_SHOW_PANEL = 0;
		private static final int KEY_TOGGLE_KEYBOARD = 1;
		private static final int KEY_NONE = 2;
		private int key;

		public InputSwitchRunnable(int key) {
			this.key = key;
		}

		@Override
		public void run() {
			switch (key) {
			case KEY_SHOW_PANEL:
				drawerController.showDrawer();
				break;
			case KEY_TOGGLE_KEYBOARD:
				((InputMethodManager) getActivity().getSystemService(
						Context.INPUT_METHOD_SERVICE)).toggleSoftInput(1, 2);
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Several numbers or an attached image make the send a group message. "111;222" is a group,
	 * and one number without an image is not. The address must not be null.
	 */
	private boolean isGroupMessage() {
		return address.contains(SEPARATOR_SEMICOLON)
				|| address.contains(SEPARATOR_COMMA) || hasImageAttachment();
	}

	@Override
	public void onDrawerClosed(View drawerView) {
	}

	/**
	 * Copies only the first selected message, as its summary text followed by its data.
	 */
	private void copyMessage() {
		Message2 message = null;
		for (Iterator<Long> it = adapter.getSelectedIds().iterator(); it
				.hasNext();) {
			long selectedId = it.next();
			message = adapter.getMessage(selectedId);
			break;
		}
		ClipboardManager clip = (ClipboardManager) hostContext
				.getSystemService(Context.CLIPBOARD_SERVICE);
		clip.setText(getMessageSummary(message) + message.getData());
	}

	/**
	 * Sorts the selected ids ascending and joins their data with no separator, so ids 9 and 3 give
	 * message 3's text and then message 9's. The text goes to tab 1, page 1 under KEY_FORWARD_TXT,
	 * which readArguments turns back into a draft, and this view then closes.
	 */
	private void forwardMessages() {

		StringBuilder sb = new StringBuilder();

		Bundle args = new Bundle();
		Object[] scidarray = adapter.getSelectedIds().toArray();
		Arrays.sort(scidarray);
		int l = scidarray.length;
		for (int i = 0; i < l; i++) {
			String msgLocalIdp = "" + scidarray[i];
			long msgLocalIdp0 = Long.parseLong(msgLocalIdp);
			sb.append(adapter.getMessage(msgLocalIdp0).getData());
		}
		args.putString(KEY_FORWARD_TXT, sb.toString());
		if (!forwardFlag) {
			drawerController.switchTab(1, 1, args);
		} else {
			drawerController.switchTab(1, 1, args);
		}
		closeAfterAction();
	}

	/**
	 * Closes the keyboard and panel before running the back handling.
	 */
	private void closeAfterAction() {
		resetInputPanel();
		handleBack();
	}

	/**
	 * Offline, the bar hides delete, forward and resend; online it shows them again. It does
	 * nothing outside edit mode.
	 */
	private void updateSelectionMenu() {
		if (isEditMode()) {
			if (!ConnectionState.getInstance().isOnline()) {
				editItems.get(DELETE).setVisibility(
						View.GONE);
				editItems.get(TOOLBAR_ITEM_1).setVisibility(
						View.GONE);
				editItems.get(TOOLBAR_ITEM_0).setVisibility(
						View.GONE);
			} else {
				editItems.get(DELETE).setVisibility(
						View.VISIBLE);
				editItems.get(TOOLBAR_ITEM_1).setVisibility(
						View.VISIBLE);
				editItems.get(TOOLBAR_ITEM_0).setVisibility(
						View.VISIBLE);
			}
		}
	}

	/**
	 * A forwarded message id takes precedence over forwarded text; the stored message's text
	 * becomes the draft only when its row is found.
	 */
	private void readArguments() {
		Bundle args = getArguments();
		if (args != null) {
			if (args.containsKey(KEY_FORWARD_MSG_LOCAL_ID)) {
				String msgLocalId = args.getString(KEY_FORWARD_MSG_LOCAL_ID);
				Cursor c = getActivity().getContentResolver().query(
						MsgTable.CONTENT_URI, null, "local_id = ?",
						new String[] { "" + msgLocalId }, null);
				if (c != null && c.moveToFirst()) {
					draftText = Message2.getDataText(c,hostActivity);
				}
				if (c != null)
					c.close();
			} else if (args.containsKey(KEY_FORWARD_TXT)) {
				draftText = args.getString(KEY_FORWARD_TXT);
			}
		}
	}

	/**
	 * A null message yields an empty summary instead of throwing.
	 */
	private String getMessageSummary(Message2 message) {
		return message != null ? Message2.getTextContent(message) : "";
	}

	@Override
	public boolean onItemLongClick2(MessageListAdapter.ViewHolder holder, int position, long id) {
		return onItemLongClick(null, holder.itemView, position, id);
	}

	@Override
	public void onItemClick2(View view, int position, long id) {
		// In edit mode a tap toggles the selection; otherwise it opens the message.
		if (isEditMode()) {
			onItemClick(null,view,position,id);
		} else {
			Message2 messge = adapter.getMessage(id);
			openMessage(messge);
		}

	}

	/**
	 * For type 1 each part is checked in order. A PPT message opens the media list at once. An
	 * image opens the pager, or records a missing-file error that is shown once as a toast. Video
	 * and audio open an external viewer when their file exists. A vCard comes from the cache. The
	 * loop stops after an image or video part. Other messages are parsed for a vCard. The context
	 * must be an Activity for the transition call.
	 */
	private void openMessage(Message2 messge) {

		int msgType = messge.getMessageType();
	

		List<MessagePart> parts = messge.getParts();

		int mms_type = messge.getMms_type();
		long msgLocalId = messge.getLocalId().intValue();
		Context context = hostContext;
		

		if (msgType == 1) {
			if(parts == null)
				return;
			
			
				int myct = 0;
				String errorInfo = null;
				for (MessagePart mp : parts) {
					myct = MessagePart.getPartType(mp.getCt());
					if (mms_type == Message2.MMS_TYPE_PPT) {
						Intent i = new Intent(context, MediaListActivity.class);
						i.putExtra("MSGLOCAL_ID", msgLocalId);
						context.startActivity(i);
						((Activity) context).overridePendingTransition(
								android.R.anim.fade_in, android.R.anim.fade_out);
						break;
					}
					if (MessagePart.isImage(mp.getCt()))
					{

						if (!AppHelper.fileExists(mp.getRealSavedPath())) {
							errorInfo = context.getString(R.string.no_img);
							Logger2.logMessage(TAG, "fail loadImg msglocalId:"
									+ msgLocalId);
						} else {
							Intent i = new Intent(context, ImagePagerActivity.class);
							i.putExtra("MSGLOCAL_ID", msgLocalId);
							i.putExtra("mode", 0);
							context.startActivity(i);
							((Activity) context).overridePendingTransition(
									android.R.anim.fade_in,
									android.R.anim.fade_out);
						}
						break;
					} else if (myct == MessagePart.TYPE_VIDEO)
					{
						try {
							if (AppHelper.fileExists(mp
									.getRealSavedPath())) {
								Intent intent = new Intent(
										Intent.ACTION_VIEW);
								intent.setDataAndType(
										Uri.fromFile(new File(mp
												.getRealSavedPath())),
										"video/*");

								context.startActivity(intent);
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
						break;
					} else if (myct == MessagePart.TYPE_AUDIO)
					{
						try {
							if (AppHelper.fileExists(mp
									.getRealSavedPath())) {
								Intent intent = new Intent(
										Intent.ACTION_VIEW);
								intent.setDataAndType(
										Uri.fromFile(new File(mp
												.getRealSavedPath())),
										"audio/*");
								context.startActivity(intent);
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					} else if (myct == MessagePart.TYPE_VCARD) {
						MessageContent re = VCardCache.getInstance().getCached("" + msgLocalId);
						if (re != null)
							showVCard(re);
					}
				}
				if (!TextUtils.isEmpty(errorInfo))
					Toast.makeText(context, errorInfo, Toast.LENGTH_SHORT).show();
		} else {
			MessageContent re = new MessageContent(context, messge.getData());
			re.parse();
			if (re != null && re.isVCard()) {
				showVCard(re);
			}
		}

	}

	/**
	 * Shows the vCard text in a right-side dialog fragment; the bundle is filled after
	 * setArguments through the same Bundle reference.
	 */
	private void showVCard(MessageContent re) {
		Bundle args = new Bundle();
		VCardManagerFragment fragment = new VCardManagerFragment();
		fragment.setArguments(args);
		args.putInt(hcautz.getInstance().a1("AE5F06F75705008C"), 4);
		args.putString("data", re.getVCardData());
		fragment.setStyle(R.style.rightDialogFragment);
		fragment.show(getActivity().getSupportFragmentManager(), VCardManagerFragment.class.getName());
	}

	@Override
	public List<View> getItemViews(Context context, View parent) {
		return null;
	}

	@Override
	public List<View> createNormalLeftItems(ViewGroup parent, Context context) {
		return null;
	}

	@Override
	public List<View> createNormalRightItems(ViewGroup parent, Context context) {
		return null;
	}

	@Override
	public List<View> createEditLeftItems(ViewGroup parent, Context context) {
		return null;
	}

	@Override
	public int getDrawerMode() {
		return 0;
	}

	@Override
	public void onActionReceived(Context context, Intent intent) {
		
	}

	@Override
	public void onNoticeReceived(Context context, Intent intent) {
		
	}

}
