/*
 * Shows incoming messages in a floating popup window, one ViewPager page per message, with a reply
 * box, emoji panel and quick-text picker. Each delivered intent carries a serialized Message2
 * under key_object; handleIntent appends it to messages and a built page view to pageViews, and
 * both lists share indices with currentPosition, which onPageSelected keeps in step.
 * createMessageView fills a page from the message text or its MMS parts and starts asynchronous
 * bitmap and vCard loads that fill the page later. Sending a reply queues it through
 * MessageSender, marks the message read and drops its page; when no pages remain the adapter
 * finishes the activity, as onStop also does.
 */
package com.velrodex.sms;

import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.media.ThumbnailUtils;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velrodex.app.hcsmspad.R;
import com.velrodex.hcsmspad.HcSmsPadApp;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class PopupMessageActivity extends BaseThemedActivity implements
		ViewPager.OnPageChangeListener, View.OnClickListener, View.OnTouchListener {

	private static final String TAG = "com.velrodex.sms.hv";

	/**
	 * Self reference used as the Context inside listeners and anonymous callbacks; set in onCreate
	 * before any view lookup.
	 */
	private PopupMessageActivity activity;
	private ViewPager viewPager;
	/**
	 * Parallel to pageViews: the message at index i is shown by the page at index i, so both must
	 * be added to and removed from together.
	 */
	private List<Message2> messages;
	private List<View> pageViews;
	/**
	 * Index of the selected page in both messages and pageViews; written only by onPageSelected,
	 * and read by the reply path and by the adapter refresh.
	 */
	private int currentPosition;
	private MessagePagerAdapter pagerAdapter;
	private TextView closeText;
	private TextView openText;
	private TextView moreView;
	private ImageButton replyButton;
	/**
	 * Milliseconds between the smiley-button toggle and the DelayedKeyboardTask that completes it.
	 */
	protected static final int DELAY_MILLIS = 150;

	@Override
	public void onPageScrollStateChanged(int state) {

	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

	}

	@Override
	public void onPageSelected(int position) {
		// Each page carries its own counter views; numbering starts at 1, so position 0 of 4 pages
		// reads 1 and 4.
		PageViewHolder holder = (PageViewHolder) pageViews.get(position).getTag();
		holder.currentText.setText("" + (position + 1));
		holder.countText.setText("" + pageViews.size());
		this.currentPosition = position;
		updateNavArrows(position);
	}

	private ImageView quickTextButton;
	private ImageView smileyButton;
	private View rootLayout;
	private EmojiPanel emojiPanel;
	private EditText replyEditText;
	private View controlLayout;
	private ArrayList<String> quickTexts;
	/**
	 * Pixel amount the dialog is shifted up while the emoji panel shows: AppHelper.dpToPx of 132
	 * minus 18, so a dpToPx result of 264 gives 246.
	 */
	private int emojiPanelHeight;
	private LinearLayout dialogLayout;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.popmsg_act_layout);
		this.activity = this;

		this.dialogLayout = (LinearLayout) findViewById(R.id.dialog_sms_ly);
		this.rootLayout = findViewById(R.id.rl_mainlayout);
		this.controlLayout = findViewById(R.id.ll_control);
		this.viewPager = (ViewPager) findViewById(R.id.vp_readmsg);
		this.openText = (TextView) findViewById(R.id.tv_open);
		this.closeText = (TextView) findViewById(R.id.tv_close);

		this.replyButton = (ImageButton) findViewById(R.id.reply_button);
		this.quickTextButton = (ImageView) findViewById(R.id.iv_usedtext);
		this.smileyButton = (ImageView) findViewById(R.id.smileyButton);
		this.replyEditText = (EditText) findViewById(R.id.super_text_editor);
		this.emojiPanel = (EmojiPanel) findViewById(R.id.emojitab_host);
		emojiPanel.setBindED(replyEditText);
		this.emojiPanelHeight = AppHelper.dpToPx(this, 132.0F) - 18;

		// Sized before the pager is filled, and sized again on every configuration change.
		applyLayoutSize(rootLayout);

		this.pagerAdapter = new MessagePagerAdapter();
		// messages must exist before handleIntent runs below; pageViews is created lazily inside
		// handleIntent.
		this.messages = new ArrayList<Message2>();

		viewPager.setAdapter(pagerAdapter);

		// The launching intent supplies the first message; later ones arrive through onNewIntent
		// and are appended as further pages.
		handleIntent(getIntent());

		bindListeners();
		// Starts with the keyboard hidden, the control row visible and the emoji panel gone.
		resetInputState();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Re-checks the reply text each time the activity returns to the foreground.
		updateReplyButtonState();
	}

	private void bindListeners() {
		viewPager.setOnPageChangeListener(this);
		this.closeText.setOnClickListener(this);
		this.openText.setOnClickListener(this);
		this.replyButton.setOnClickListener(this);
		this.quickTextButton.setOnClickListener(this);

		// Only afterTextChanged does work: every edit re-enables or disables the reply button.
		this.replyEditText.addTextChangedListener(new TextWatcher() {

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
				updateReplyButtonState();
			}
		});

		// Touching the editor closes the emoji panel; onTouch returns false, so the editor still
		// handles the touch for focus and cursor placement.
		replyEditText.setOnTouchListener(this);
		smileyButton.setOnClickListener(this);
	}

	private String getCurrentPhoneNumber() {
		return messages.get(this.currentPosition).getPhoneNumber();
	}

	private Context getContext() {
		return this.activity;
	}

	private void updateReplyButtonState() {
		// Enabled exactly when the reply box holds non-empty text, since canSend only delegates to
		// hasText; focusability follows the same flag.
		boolean enabled = canSend();
		replyButton.setEnabled(enabled);
		replyButton.setFocusable(enabled);

	}

	private boolean canSend() {
		return hasText();
	}

	private boolean hasText() {
		String textString = replyEditText.getText().toString();
		return !TextUtils.isEmpty(textString);
	}

	/**
	 * Sizes the popup from the screen edges; integer division truncates. For an 800x1280 screen,
	 * landscape gives 640 high by 640 wide, and portrait gives 400 high by 600 wide. Any other
	 * orientation value leaves the size untouched.
	 */
	private void applyLayoutSize(View view) {
		int shortEdge = AppHelper.getShortEdge(activity);
		int longEdge = AppHelper.getLongEdge(activity);
		int orientation = AppHelper.getOrientation(activity);

		if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
			view.getLayoutParams().height = shortEdge * 4 / 5;
			view.getLayoutParams().width = longEdge / 2;
			// An open emoji panel keeps its upward shift in landscape, the same offset
			// showEmojiPanel applies.
			if (isEmojiPanelShowing()) {
				dialogLayout.setPadding(0, -emojiPanelHeight * 3 / 4, 0, 0);

			}
			setKeyboardAdjust(false);
		} else if (orientation == Configuration.ORIENTATION_PORTRAIT) {
			view.getLayoutParams().height = shortEdge / 2;
			view.getLayoutParams().width = shortEdge * 3 / 4;
			if (isEmojiPanelShowing()) {
				// In portrait the shift is removed even though the panel stays open.
				dialogLayout.setPadding(0, 0, 0, 0);
			}
			setKeyboardAdjust(true);
		}

	}

	/**
	 * true selects ADJUST_RESIZE, used in portrait, and false selects ADJUST_PAN, used in
	 * landscape; both are combined with STATE_HIDDEN, so applying the mode does not open the
	 * keyboard.
	 */
	private void setKeyboardAdjust(boolean isAdjust) {
		int mode;
		if (isAdjust) {
			mode = WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE
					| WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN;
		} else {
			mode = WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN
					| WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN;
		}
		getWindow().setSoftInputMode(mode);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Recomputes the popup size and keyboard mode for the new orientation, then lets the emoji
		// panel react to the same configuration.
		applyLayoutSize(rootLayout);
		emojiPanel.onConfigChanged(newConfig);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		Logger2.logMessage(TAG, "onNewIntent");
		super.onNewIntent(intent);
		// From here on getIntent returns the newest intent.
		setIntent(intent);
		handleIntent(intent);
	}

	private void handleIntent(Intent intent) {
		// Registers this popup as the app's current activity on every delivered intent.
		HcSmsPadApp.getInstance().setCurrentActivity(this.activity);
		if (intent != null) {
			Message2 message = (Message2) intent.getExtras().getSerializable(
					"key_object");
			// Only an intent carrying a Message2 under key_object adds a page; otherwise both
			// lists stay unchanged.
			if (message != null) {
				Message2 _message = (Message2) intent.getExtras()
						.getSerializable("key_object");
				// Appended at the end, so a new arrival never shifts the index of the page being
				// shown.
				this.messages.add(_message);
				if (pageViews == null) {
					pageViews = new ArrayList<View>();
				}

				pageViews.add(createMessageView(_message));
				// The adapter keeps this same list object, so later removals from pageViews are
				// seen by it without another setViews call.
				pagerAdapter.setViews(pageViews);
				// Refreshes the current page's counter and arrows, then reloads all pages, since
				// getItemPosition returns POSITION_NONE.
				pagerAdapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * Builds one page. The header gets the contact name, number, time and photo. The body takes
	 * the message data; for a non-zero type it is rebuilt from the MMS parts, and media loads into
	 * the page's image view are started.
	 */
	private View createMessageView(final Message2 message) {
		StringBuilder tempContent = new StringBuilder();
		String phoneNumber = message.getPhoneNumber();
		long localCid = message.getLocalCid().intValue();
		String content = message.getData();
		long received = message.getTimestamp();
		int type = message.getMessageType();
		PageViewHolder holder = new PageViewHolder();

		View messageView = getLayoutInflater().inflate(
				R.layout.popmsg_viewpager_receive, null, false);
		final TextView messageText = (TextView) messageView
				.findViewById(R.id.tv_receivemsg);
		ImageView contactImageView = (ImageView) messageView
				.findViewById(R.id.conversion_head);
		TextView nameText = (TextView) messageView.findViewById(R.id.tv_name);
		TextView phoneText = (TextView) messageView.findViewById(R.id.tv_phone);
		TextView timeText = (TextView) messageView.findViewById(R.id.tv_time);
		holder.currentText = (TextView) messageView
				.findViewById(R.id.tv_current);
		holder.countText = (TextView) messageView
				.findViewById(R.id.tv_msg_count);
		holder.nextArrow = (ImageView) messageView.findViewById(R.id.iv_next);
		holder.prevArrow = (ImageView) messageView.findViewById(R.id.iv_pre);
		// The holder is stored as the view tag so that onPageSelected, notifyDataSetChanged and
		// updateNavArrows can reach this page's counter and arrows.
		messageView.setTag(holder);

		// Type 0 uses getData as the body unchanged; any other type discards it and builds the
		// text from the parts.
		if (type != 0) {
			LinearLayout.LayoutParams paras = (LinearLayout.LayoutParams) messageText.getLayoutParams();
			paras.gravity = Gravity.CENTER_HORIZONTAL
					| Gravity.CENTER_VERTICAL;
			messageText.requestLayout();

			boolean noImage = true;
			ImageView imageView = (ImageView) messageView
					.findViewById(R.id.iv_receivemms);
			// The image view is shown for every non-zero type, even when no part loads into it.
			imageView.setVisibility(View.VISIBLE);
			final Iterator<MessagePart> itor = message.getParts().iterator();
			while (itor.hasNext()) {
				final MessagePart part = itor.next();
				// Parts with seq -1 are skipped entirely.
				if (part.getSeq() == -1) {
					continue;
				}
				// For MMS_TYPE_PPT, text parts are collected and only the first image is loaded;
				// once an image is loaded, the next text part is appended and the loop stops.
				if (message.getMms_type() == Message2.MMS_TYPE_PPT) {
					if (MessagePart.getPartType(part.getCt()) == MessagePart.TYPE_TEXT) {
						tempContent.append(part.getText());
						if (!noImage) {
							break;
						}
						continue;
					}
					if (MessagePart.isImage(part.getCt())) {
						if (noImage) {
							BitmapRequest request = (BitmapRequest) BitmapLoader
									.getInstance().createRequest(true)
									.setImageView(imageView)
									.setErrorDrawable(
											AppHelper
													.getDrawableById(R.string.dr_ic_pic_failure))
									.setKey("" + message.getId())
									.setCacheEnabled(true)
									.setTag(part.getRealSavedPath());
							request.setFailureDrawable(AppHelper
									.getDrawableById(R.string.dr_ic_play));
							BitmapLoader loader = BitmapLoader.getInstance();

							// Size the preview after the cached bitmap, if there is one
							Bitmap bitmap = loader.getBitmap(request.getKey());
							// With a cached bitmap the view takes that bitmap's pixel size before
							// loading; otherwise its layout size is left as it is.
							if (bitmap != null) {
								imageView.getLayoutParams().height = bitmap
										.getHeight();
								imageView.getLayoutParams().width = bitmap.getWidth();
							}
							loader.loadImage(request);
							// Later image parts of this message are ignored.
							noImage = false;
						}
					}
				} else if (message.getMms_type() == Message2.MMS_TYPE_TEXT) {
					if (MessagePart.getPartType(part.getCt()) == MessagePart.TYPE_TEXT) {
						tempContent.append(part.getText());
					}
				} else {
					// Any other MMS type starts a load for each image, video and audio part, all
					// aimed at the same image view under the same key, the message id.
					if (MessagePart.getPartType(part.getCt()) == MessagePart.TYPE_TEXT) {
						tempContent.append(part.getText());
					} else if (MessagePart.isImage(part.getCt())) {
						BitmapRequest request = (BitmapRequest) BitmapLoader
								.getInstance()
								.createRequest(true)
								.setImageView(imageView)
								.setErrorDrawable(
										AppHelper
												.getDrawableById(R.string.dr_ic_pic_failure))
								.setKey("" + message.getId())
								.setCacheEnabled(true)
								.setTag(part.getRealSavedPath());

						BitmapLoader.getInstance().loadImage(request);
					} else if (MessagePart.getPartType(part.getCt()) == MessagePart.TYPE_VIDEO) {
						final String savedPath = part.getRealSavedPath();
						BitmapRequest request = (BitmapRequest) BitmapLoader
								.getInstance().createRequest(false)
								.setImageView(imageView)
								.setErrorDrawable(
										AppHelper
												.getDrawableById(R.string.dr_ic_pic_failure))
								.setFailureDrawable(
										AppHelper
												.getDrawableById(R.string.dr_ic_play))
								.setKey("" + message.getId())
								.setCacheEnabled(true).setTag(savedPath);
						// When the loader reports a saved file, the part rows whose local_mid
						// matches the key passed in get the saved path as datapath; the number of
						// updated rows is logged.
						request.setTarget(new SaveCallback() {

							@Override
							public void onSaved(String s, String key) {
								ContentValues values = new ContentValues(1);
								values.put("datapath", s);
								int rs = activity.getContentResolver().update(
										ConversationDb.PartTable.CONTENT_URI, values,
										"local_mid=" + key, null);
								Logger2.logMessage(TAG,
										"downloadFinish update rows:" + rs
												+ ";savedAbsolutePath:" + s
												+ "\nkey:" + key);

							}
						});
						// transform replaces the loaded bitmap with a frame grabbed from the saved
						// video file, shrunk to the mms_ivmaxwidth by mms_ivmaxheight box when
						// either side is larger, and returns null when no file exists at
						// savedPath.
						request.setBitmapCallback(new BitmapCallback() {

							@Override
							public Bitmap transform(Bitmap bitmap) {
								Bitmap result = bitmap;
								if (AppHelper.fileExists(savedPath)) {
									MediaMetadataRetriever retriever = new MediaMetadataRetriever();
									try {
										retriever.setDataSource(savedPath);
										result = AppHelper
												.grabVideoFrame(retriever);
									} finally {
										try {
											retriever.release();
										} catch (Exception e) {
										}
									}
									int iw = (int) activity.getResources()
											.getDimension(
													R.dimen.mms_ivmaxwidth);
									int ih = (int) activity.getResources()
											.getDimension(
													R.dimen.mms_ivmaxheight);
									// Example: a 1280x720 frame against a 400x300 box exceeds it,
									// so extractThumbnail scales and centre-crops it to exactly
									// 400x300.
									if (result.getWidth() > iw
											|| result.getHeight() > ih) {
										result = ThumbnailUtils
												.extractThumbnail(result, iw,
														ih);
									}
								} else {
									result = null;
								}
								return result;
							}

							@Override
							public void onBitmapLoaded(ImageView imageView,
									Bitmap bitmap) {

							}

							@Override
							public void load(String url, String key,
									ImageView imageView) {

							}

							@Override
							public void onError(String key) {
								// A failed load sends a delete request for the part's mid to the
								// chat service, using the current connection token.
								ChatServiceLauncher.sendSmsDeleteRequest(
										activity,
										ConnectionState.getInstance()
												.getToken(), ""
												+ part.getMid());

							}
						});
						BitmapLoader.getInstance().loadImage(request);
					} else if (MessagePart.getPartType(part.getCt()) == MessagePart.TYPE_AUDIO) {
						String path = part.getRealSavedPath();
						// Audio parts use an uncached request and show the audio selector drawable
						// as the failure image.
						BitmapRequest request = (BitmapRequest) BitmapLoader
								.getInstance().createRequest(false)
								.setImageView(imageView)
								.setFailureDrawable(
										AppHelper
												.getDrawableById(R.string.dr_xml_audio_left_selector))
								.setKey("" + message.getId()).setTag(path);
						BitmapLoader.getInstance().loadImage(request);
					} else if (MessagePart.getPartType(part.getCt()) == MessagePart.TYPE_VCARD) {
						String path = part.getRealSavedPath();
						// vCard parts are parsed through VCardCache. The callback writes to
						// messageText only when the result's key matches this request's key, then
						// shows the display text on the vCard bubble background.
						final ProcessRequest request = VCardCache.getInstance()
								.newRequest(false);

						request.setCallback(new RequestCallback() {

							@Override
							public void onResult(MessageContent result,
									ProcessRequest req) {
								if (req.getKey().equals(request.getKey())) {
									if (messageText != null) {
										messageText.setVisibility(View.VISIBLE);
										messageText.setText(result.getDisplayText());
										messageText
												.setBackgroundDrawable(AppHelper
														.getDrawableById(R.string.dr_bubble_btn_vcard));
									}

								}
							}

							@Override
							public void onError(String tag) {

							}

							@Override
							public String resolveKey(String url,
									ProcessRequest req) {
								// The URL is used unchanged as the lookup key.
								return url;
							}

						}).setKey("" + message.getId()).setTag(path);
						VCardCache.getInstance().loadVCard(request);

					}
				}

			}

			// Replaces the original data with the collected part text, which is empty when no text
			// part qualified.
			content = tempContent.toString();
		}

		// Empty content leaves the message text view as inflated.
		if (!TextUtils.isEmpty(content)) {
			MessageContent messageContent = new MessageContent(
					this.activity, content);

			messageContent.parse();

			// A body that parses as a vCard is shown as its display text, centred on the vCard
			// bubble background.
			if (messageContent.isVCard()) {
				content = messageContent.getDisplayText();
				LinearLayout.LayoutParams paras = (LinearLayout.LayoutParams) messageText
						.getLayoutParams();
				paras.gravity = Gravity.CENTER_HORIZONTAL
						| Gravity.CENTER_VERTICAL;
				messageText
						.setBackgroundDrawable(AppHelper
								.getDrawableById(R.string.dr_bubble_btn_vcard));
			}
			// A non-empty subject is prefixed using the mms_subject format string; both branches
			// then apply emoji to the whole string.
			if (!TextUtils.isEmpty(message.getSubject())) {
				content = getString(
						R.string.mms_subject,
						Message2.getSubjectDisplay(this.activity,
								message)) + content;
				messageText.setText(EmojiPluginLoader.applyEmoji(content,
						this.activity));
			} else {
				messageText.setText(EmojiPluginLoader.applyEmoji(content,
						this.activity));
			}

		}

		CharSequence name = ContactCache.getDisplayNames(phoneNumber);
		// When the cache returns the number itself as the name, the separate number line is hidden
		// so the number is not shown twice.
		if (TextUtils.equals(name, phoneNumber)) {
			phoneText.setVisibility(View.GONE);
		} else {
			phoneText.setText(phoneNumber);
		}
		nameText.setText(name);
		timeText.setText(formatTime(received));
		contactImageView.setImageBitmap(ContactCache.getContactBitmap(phoneNumber,
				localCid));

		return messageView;
	}

	private String formatTime(long timeStamp) {
		return AppHelper.formatTimestamp(this, timeStamp,
				"default");
	}

	@Override
	protected void onStop() {
		super.onStop();
		// The popup does not outlive leaving the foreground: once stopped it finishes, and every
		// queued page is dropped with it.
		finish();
	}

	/**
	 * Per-page views reached through the page view's tag.
	 */
	class PageViewHolder {
		public TextView currentText;
		public TextView countText;
		ImageView nextArrow;
		ImageView prevArrow;
	}

	/**
	 * Serves the list given to setViews directly; pages are added to and removed from the
	 * container by view instance.
	 */
	class MessagePagerAdapter extends PagerAdapter {

		@Override
		public int getCount() {
			return views != null ? views.size() : 0;
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view.equals(object);
		}

		@Override
		public int getItemPosition(Object object) {
			// POSITION_NONE makes the pager destroy and re-create every page on each refresh, so a
			// removed page disappears at once.
			return POSITION_NONE;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			container.addView(views.get(position));
			return views.get(position);
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View) object);
		}

		@Override
		public void notifyDataSetChanged() {
			// Before the base refresh, updates the counter and arrows of the page at
			// currentPosition if that page still exists, and finishes the activity when the list
			// is empty. Example: after removing the last of 3 pages at position 2 the count is 2,
			// so the counter update is skipped and updateNavArrows(2) also does nothing.
			if (getCount() > 0) {
				if (this.getCount() > currentPosition) {
					PageViewHolder holder = (PageViewHolder) pageViews.get(
							currentPosition).getTag();
					holder.currentText.setText("" + (currentPosition + 1));
					holder.countText.setText("" + this.getCount());
				}
				updateNavArrows(currentPosition);
			} else {
				PopupMessageActivity.this.finish();
			}

			super.notifyDataSetChanged();
		}

		List<View> views = null;

		public void setViews(List<View> views) {
			this.views = views;
		}
	}

	@Override
	public void onClick(View v) {

		// Toggles between emoji panel and keyboard. With the panel open, the controls return and
		// the keyboard opens after DELAY_MILLIS; otherwise the keyboard is hidden first and the
		// panel opens after the delay.
		if (smileyButton == v) {
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			replyEditText.requestFocus();
			if (isEmojiPanelShowing()) {
				showControls();
				handler.postDelayed(new DelayedKeyboardTask(
						DelayedKeyboardTask.ACTION_SHOW_KEYBOARD), DELAY_MILLIS);
			} else {
				imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),
						0);// 强制隐 藏键盘

				handler.postDelayed(new DelayedKeyboardTask(
						DelayedKeyboardTask.ACTION_SHOW_PANEL), DELAY_MILLIS);
			}

		} else if (v == closeText) {
			finish();
		} else if (v == openText) {
			// Opens MainActivity with key_notify_id 1001 and closes the popup.
			Intent intent = new Intent(activity, MainActivity.class);
			intent.putExtra("key_notify_id", 1001);
			startActivity(intent);
			finish();
		} else if (v == moreView) {
			/* Do nothing */
		} else if (v == replyButton) {
			// The reply goes to the selected message's conversation, number and local contact id;
			// the typed text is passed through setThreadKey and queued with type 0.
			Message2 message = messages.get(this.currentPosition);
			MessageSender.SendRequest request = MessageSender.getInstance()
					.addSendRequest(message.getConversationid().intValue())
					.setRecipient(message.getPhoneNumber())
					.setLocalCid("" + message.getLocalCid())
					.setThreadKey(replyEditText.getText().toString());
			MessageSender.getInstance().queueSendWithType(0,
					request);
			// The answered page is removed before the message is marked read; the adapter refresh
			// finishes the popup if it was the last page.
			removeMessage(this.currentPosition);
			Message2.markAsRead(message.getId(), this.activity);
			replyEditText.setText("");
			// While unread messages remain the notification is refreshed; otherwise notification
			// 1001, the id also passed to MainActivity above, is cancelled.
			int c = Message2.getUnreadCount(this.activity);
			if (c > 0)
				NotificationHelper.refreshNotification(this.activity);
			else
				((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE))
						.cancel(1001);
		} else if (quickTextButton == v) {
			// Quick texts are read from the quick_text_list array once, on first use, and reused
			// afterwards.
			if (quickTexts == null) {
				quickTexts = new ArrayList<String>();
				String[] strings = getResources().getStringArray(
						R.array.quick_text_list);
				for (int i = 0; i < strings.length; i++) {
					quickTexts.add(strings[i]);
				}
			}

			ThemedAlertDialog.ThemedAlertBuilder builder = new ThemedAlertDialog.ThemedAlertBuilder(
					activity);
			builder.setAdapter(new QuickTextAdapter(getContext(), quickTexts),
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							// The picked phrase is appended to the text already typed rather than
							// replacing it.
							replyEditText.setText(replyEditText.getText()
									.toString() + quickTexts.get(which));

						}
					});
			AlertDialogBase alertDialog = builder.create();
			alertDialog.show();
		}

	}

	private void removeMessage(int position) {
		messages.remove(this.currentPosition);
		pageViews.remove(this.currentPosition);
		pagerAdapter.notifyDataSetChanged();
	}

	/**
	 * Second half of the smiley toggle, run later on the handler: either shows the emoji panel or
	 * toggles the soft keyboard.
	 */
	class DelayedKeyboardTask implements Runnable {
		private static final int ACTION_SHOW_PANEL = 0;
		private static final int ACTION_SHOW_KEYBOARD = 1;

		private int key;

		public DelayedKeyboardTask(int key) {
			super();
			this.key = key;
		}

		@Override
		public void run() {
			switch (key) {
			case ACTION_SHOW_PANEL:
				showEmojiPanel();
				break;
			case ACTION_SHOW_KEYBOARD:
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				// toggleSoftInput flips the keyboard's current state rather than forcing it open.
				imm.toggleSoftInput(1, InputMethodManager.HIDE_NOT_ALWAYS);
				break;

			default:
				break;
			}
		}
	}

	/**
	 * Created during construction on the main thread, so the posted tasks run on that thread's
	 * looper.
	 */
	private Handler handler = new Handler();

	void resetInputState() {
		hideKeyboard(replyEditText);
		showControls();
	}

	public boolean isEmojiPanelShowing() {
		return emojiPanel.getVisibility() == View.VISIBLE;
	}

	/**
	 * Restores the control row, the face icon and zero padding. showControls and showEmojiPanel
	 * each show one of the emoji panel and the control row and hide the other.
	 */
	public void showControls() {
		emojiPanel.setVisibility(View.GONE);
		controlLayout.setVisibility(View.VISIBLE);
		smileyButton.setImageDrawable(getDrawableById(R.string.dr_xml_ic_stab_face));
		dialogLayout.setPadding(0, 0, 0, 0);
	}

	public void showEmojiPanel() {
		controlLayout.setVisibility(View.GONE);
		emojiPanel.setVisibility(View.VISIBLE);
		smileyButton.setImageDrawable(getDrawableById(R.string.dr_xml_ic_stab_keyboard));
		// Negative top padding pulls the content up by three quarters of emojiPanelHeight; for 246
		// that is -184, because -738 / 4 truncates toward zero.
		dialogLayout.setPadding(0, -emojiPanelHeight * 3 / 4, 0, 0);
	}

	public void hideKeyboard(View v) {
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(v.getWindowToken(), 0);// 强制隐 藏键盘
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {

		// Only a press on the reply editor closes the panel.
		if (event.getAction() == MotionEvent.ACTION_DOWN && v == replyEditText) {
			showControls();
		}

		return false;
	}

	/**
	 * Updates the previous and next arrows of the page at the given position.
	 * 
	 * @param position
	 *            current position; the left arrow is shown for index > 0, the
	 *            right arrow while a later page exists
	 */
	private void updateNavArrows(int position) {

		int itemCount = pagerAdapter.getCount();
		// Positions at or past the end, as after removing the last page, are ignored. With 3
		// pages, position 0 shows only the next arrow, 1 shows both and 2 shows only the previous
		// arrow.
		if (position < itemCount) {
			PageViewHolder holder = (PageViewHolder) pageViews.get(position)
					.getTag();
			// Right arrow
			if ((position + 1) < itemCount) {
				holder.nextArrow.setVisibility(View.VISIBLE);
				holder.nextArrow.setImageDrawable(getDrawableById(R.string.dr_pop_right));
			} else {
				holder.nextArrow.setVisibility(View.GONE);
			}
			// Left arrow
			if (position - 1 < 0) {
				holder.prevArrow.setVisibility(View.GONE);
			} else {
				holder.prevArrow.setImageDrawable(getDrawableById(R.string.dr_pop_left));
				holder.prevArrow.setVisibility(View.VISIBLE);
			}
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Back first closes an open emoji panel and is consumed; a second Back goes to the
			// default handling.
			if (isEmojiPanelShowing()) {
				showControls();
				return true;
			}
			return super.onKeyDown(keyCode, event);
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}
}
