/*
 * Renders one message row of a conversation list as a LinearLayout that hosts one of three
 * inflated layouts: list, bubble, or bubble in the 40 style. bindMessage inflates the layout and
 * looks up its child views. unbindMessage then reloads the skin from BubbleSettings, decides the
 * sent side and fills the row: colours and backgrounds, RelativeLayout anchoring of avatar, body,
 * status and batch checkbox, date, avatar, styled body text and lock icon. Status icons appear
 * only through showBody2; a failed send offers retry or delete, posted as a Message to the Handler
 * from setMsgItemHandler. Upload progress is kept per message id in a static map shared by every
 * row; the bitmap helpers at the end are independent of the row state.
 */
package com.velrodex.sms;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.telephony.PhoneNumberUtils;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.LineBackgroundSpan;
import android.text.style.StyleSpan;
import android.text.style.URLSpan;
import android.text.util.Linkify;
import android.util.AttributeSet;
import android.util.SparseBooleanArray;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.velrodex.app.hcsmspad.R;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class BaseMsgItem extends LinearLayout implements MessageListItem {
	public static final String EXTRA_URLS = "com.velrodex.sms.ExtraUrls";
	public static final StyleSpan BOLD_SPAN = new StyleSpan(Typeface.BOLD);
	/**
	 * Shared by every row and keyed by message id; setProgress keeps only unfinished values, so an
	 * id is present while its progress is anything other than 100.
	 */
	public static Map<Long, Integer> pendingProgress = new HashMap<Long, Integer>();
	private static final String TAG = "BaseMsgItem";
	public Context mContext;
	/**
	 * Replaced by BubbleSettings.viewStyle in bindMessage and loadSettings; "list" selects the
	 * list layout, list colours and list text handling, and anything else is drawn as a bubble.
	 */
	public String viewStyle = "bubble";
	public boolean hasHeader = false;
	private boolean multiReceipts = false;
	private ImageView typeImage;
	private TextView typeText;
	private TextView dateTimeText;
	private ImageView headImage;
	private View contentView;
	public LinearLayout bodyLayout;// llbody;
	public TextView bodyText;// txtbody;
	private ImageView lockedImage;// imglocked;
	private ImageView networkImage;// imgnetwork;
	private RotatingImageView statusView;// rvstatus;
	private CheckBox batchCheckBox;// cbobatch;
	private LinearLayout splitLineLayout;// llspliteline;
	private Button showEarlierButton;// btnshowearlier
	private ImageView splitLeftImage;// splitleft;
	private ImageView splitRightImage;// splitright;
	private MessageItem msgItem;

	public Typeface mTypeface = null;
	public String fontName = null;
	public int mStyle = Typeface.NORMAL;
	public int sentTextColor;
	public int sentBubbleColor;
	public int sentLinkColor;
	public int receivedTextColor;
	public int receivedBubbleColor;
	public int receivedLinkColor;
	/**
	 * Black until loadSettings copies the skin value (or the list value in list style); it colours
	 * only the type and date texts.
	 */
	private int textColor = android.graphics.Color.rgb(0, 0, 0);

	private boolean batchMode = false;
	private boolean alwaysShowDate=false;
	/**
	 * Skin flag read in loadSettings; when set, unbindMessage inverts isSent so sent and received
	 * messages swap sides and colours.
	 */
	private boolean reverseSides = false;
	public boolean emojiEnabled;
	public String receivedText;
	public String sentText;
	public String dateText;
	
	public BubbleStyleLoader.BubbleStyle bubbleStyle;
	public String suffix;
	public boolean showSender = false;
	/**
	 * True for boxType 1, inverted when reverseSides is set; picks the side, text colours and
	 * bubble drawables.
	 */
	public boolean isSent;
	private LinearLayout statusLayout;
	private FrameLayout splitFrame;
	/**
	 * "large" or "small" (case ignored) shows the avatar at that size; any other value hides it in
	 * the list and classic bubble layouts.
	 */
	private String avatarSize;
	/**
	 * Target for retry and delete requests from the fail dialog; while null those choices post
	 * nothing.
	 */
	private Handler mHandler;
	/**
	 * Copied from the item on every bindMessage; selects msgitem_normal_40, a fixed 64dp avatar
	 * and skips the bubble max width and gradient shape.
	 */
	private boolean android40Style = false;

	public BaseMsgItem(Context context) {
		super(context);
		mContext = context;
	}

	public BaseMsgItem(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
	}

	/**
	 * Binds right away; the other two constructors leave every child view null, so bindMessage
	 * must run before unbindMessage or any accessor that touches a view.
	 */
	public BaseMsgItem(Context context, MessageItem msgItem) {
		super(context);
		mContext = context;
		bindMessage(msgItem);
	}

	/**
	 * Only inflates and looks up views; no message data is shown until unbindMessage runs.
	 */
	@Override
	public void bindMessage(MessageItem item) {
		android40Style = item.android40Style;
		// -1 is MATCH_PARENT for both width and height.
		setLayoutParams(new AbsListView.LayoutParams(-1, -1));
		setOrientation(LinearLayout.VERTICAL);
		Logger2.logDebug(TAG, "create view");
		msgItem = item;
		viewStyle = BubbleSettings.viewStyle;
		if ("list".equalsIgnoreCase(viewStyle)) {
			contentView = LayoutInflater.from(mContext).inflate(
					R.layout.msgitem_list, null);
		} else {
			if (android40Style) {
				contentView = LayoutInflater.from(mContext).inflate(
						R.layout.msgitem_normal_40, null);
			} else {
				contentView = LayoutInflater.from(mContext).inflate(
						R.layout.msgitem_normal, null);
			}
		}
		// Clears the previously inflated content so a re-bind replaces it instead of stacking a
		// second copy.
		removeAllViews();
		addView(contentView);
		// Must follow addView, because findViewById searches this view's current children.
		findViews();
	}

	/**
	 * Fills an already inflated row for the given item; if the style held here is not the same
	 * String as the current global setting, the layout is inflated again first.
	 */
	@Override
	public void unbindMessage(MessageItem mMessageItem) throws IOException {
		Logger2.logDebug(TAG, "bind view");
		if (viewStyle != BubbleSettings.viewStyle) {
			bindMessage(mMessageItem);
		}
		// Runs before every update step, because they read the colours, avatarSize, bubbleStyle
		// and viewStyle that it copies in.
		loadSettings();
		msgItem = mMessageItem;
		// Example: boxType 1 with reverseSides set gives isSent true, then false, so the message
		// is drawn on the received side with received colours.
		isSent = msgItem.boxType == 1;
		// the skin may swap the sides of sent and received messages
		if (reverseSides) {
			isSent = !isSent;
		}
		applyTextColors();
		// Must precede updateHeadImage, since that step acts only when the avatar is not GONE and
		// this call sets the avatar visibility from avatarSize.
		applyLayoutParams();
		updateSplitLine();
		updateDateTime();
		updateHeadImage();
		updateBody();
		updateLockIcon();
		// The status icon stays hidden here; only showBody2, through updateStatus, makes it
		// visible again.
		statusView.setVisibility(View.INVISIBLE);
	}

	/**
	 * A rule subject of -1 means true for the parent-alignment and centring rules. In both bubble
	 * layouts the sent side puts the avatar at the left with the body to its right and the status
	 * right of the body. The received side mirrors this, anchoring the avatar left of the checkbox
	 * when batch mode shows it. The list layout only sizes the avatar.
	 */
	private void applyLayoutParams() {
		if (!"list".equalsIgnoreCase(viewStyle)) {
			if (android40Style) {
				int space = (int) (10 * AppHelper.getDensity());
				RelativeLayout.LayoutParams headParams = new RelativeLayout.LayoutParams(
						(int) (64 * AppHelper.getDensity()),
						(int) (64 * AppHelper.getDensity()));
				RelativeLayout.LayoutParams bodydParams = new RelativeLayout.LayoutParams(
						LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);// llbody
				RelativeLayout.LayoutParams statusParams = new RelativeLayout.LayoutParams(
						LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
				// The avatar is forced visible here, so the visibility checks below always take
				// the branch that anchors the body beside the avatar.
				headImage.setVisibility(View.VISIBLE);
				if (isSent) {
					headParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT, -1);
					if (headImage.getVisibility() == View.VISIBLE) {
						bodydParams.addRule(RelativeLayout.RIGHT_OF,
								R.id.msgitem_imghead);
					} else {
						bodydParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT, -1);
					}
					bodydParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, -1);
					// A negative margin of 12 pixels (not dp) pulls the body over the avatar edge;
					// the received side uses rightMargin the same way.
					bodydParams.leftMargin = -12;
					statusParams.addRule(RelativeLayout.RIGHT_OF,
							R.id.msgitem_llbody);
					statusParams.addRule(RelativeLayout.CENTER_VERTICAL, -1);

					RelativeLayout.LayoutParams paramsCBO = new RelativeLayout.LayoutParams(
							LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
					paramsCBO.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, -1);
					paramsCBO.addRule(RelativeLayout.CENTER_VERTICAL, -1);
					paramsCBO.setMargins(space, 0, 0, 0);
					batchCheckBox.setLayoutParams(paramsCBO);

					statusLayout.setGravity(Gravity.LEFT);
					bodyLayout.setGravity(Gravity.LEFT);
				} else {
					if (batchCheckBox.getVisibility() == View.VISIBLE) {
						RelativeLayout.LayoutParams paramsCBO = new RelativeLayout.LayoutParams(
								LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
						paramsCBO.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, -1);
						paramsCBO.addRule(RelativeLayout.CENTER_VERTICAL, -1);
						paramsCBO.setMargins(space, 0, 0, 0);
						batchCheckBox.setLayoutParams(paramsCBO);
						headParams.addRule(RelativeLayout.LEFT_OF,
								R.id.msgitem_cbobatch);
					} else {
						headParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, -1);
					}

					if (headImage.getVisibility() == View.VISIBLE) {
						bodydParams.addRule(RelativeLayout.LEFT_OF,
								R.id.msgitem_imghead);
					} else {
						if (batchCheckBox.getVisibility() == View.VISIBLE) {
							bodydParams.addRule(RelativeLayout.LEFT_OF,
									R.id.msgitem_cbobatch);
						} else {
							bodydParams
									.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, -1);
						}

					}

					bodydParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT, -1);
					bodydParams.rightMargin = -12;
					statusParams.addRule(RelativeLayout.LEFT_OF,
							R.id.msgitem_llbody);
					statusParams.addRule(RelativeLayout.CENTER_VERTICAL, -1);
					statusLayout.setGravity(Gravity.RIGHT);
					bodyLayout.setGravity(Gravity.RIGHT);
				}
				headImage.setLayoutParams(headParams);
				bodyLayout.setLayoutParams(bodydParams);
				statusLayout.setLayoutParams(statusParams);
				// Keeps the body at least as tall as the 64dp avatar.
				bodyLayout.setMinimumHeight((int) (64 * AppHelper.getDensity()));

			} else {
				int space = (int) (10 * AppHelper.getDensity());
				RelativeLayout.LayoutParams headParams = new RelativeLayout.LayoutParams(
						LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
				RelativeLayout.LayoutParams bodydParams = new RelativeLayout.LayoutParams(
						LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);// llbody
				RelativeLayout.LayoutParams statusParams = new RelativeLayout.LayoutParams(
						LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
				// Vertical alignment of the avatar against the body comes from the skin: "bottom"
				// and "center" as named, anything else aligns the tops.
				if ("bottom".equalsIgnoreCase(bubbleStyle.headGravity)) {
					headParams.addRule(RelativeLayout.ALIGN_BOTTOM, R.id.msgitem_llbody);
				} else if ("center".equalsIgnoreCase(bubbleStyle.headGravity)) {
					headParams.addRule(RelativeLayout.CENTER_VERTICAL, -1);
				} else {
					headParams.addRule(RelativeLayout.ALIGN_TOP, R.id.msgitem_llbody);
				}
				// Example at density 2.0: "large" gives 80x90 px and "small" gives 60x64 px; any
				// other value hides the avatar, so the body anchors to the parent or checkbox
				// instead.
				if ("large".equalsIgnoreCase(avatarSize)) {
					headParams.width = (int) (40 * AppHelper.getDensity());
					headParams.height = (int) (45 * AppHelper.getDensity());
					headImage.setVisibility(View.VISIBLE);
				} else if ("small".equalsIgnoreCase(avatarSize)) {
					headParams.width = (int) (30 * AppHelper.getDensity());
					headParams.height = (int) (32 * AppHelper.getDensity());
					headImage.setVisibility(View.VISIBLE);
				} else {
					headImage.setVisibility(View.GONE);
				}
				// The checkbox is placed at the right on the sent side whether or not it is
				// visible; on the received side it is placed only when visible, because the avatar
				// then anchors to it.
				if (isSent) {
					headParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT, -1);

					if (headImage.getVisibility() == View.VISIBLE) {
						bodydParams.addRule(RelativeLayout.RIGHT_OF,
								R.id.msgitem_imghead);
					} else {
						bodydParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT, -1);
					}
					statusParams.addRule(RelativeLayout.RIGHT_OF,
							R.id.msgitem_llbody);
					statusParams.addRule(RelativeLayout.CENTER_VERTICAL, -1);
					RelativeLayout.LayoutParams paramsCBO = new RelativeLayout.LayoutParams(
							LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
					paramsCBO.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, -1);
					paramsCBO.addRule(RelativeLayout.CENTER_VERTICAL, -1);
					paramsCBO.setMargins(space, 0, 0, 0);
					batchCheckBox.setLayoutParams(paramsCBO);
				} else {
					if (batchCheckBox.getVisibility() == View.VISIBLE) {
						RelativeLayout.LayoutParams paramsCBO = new RelativeLayout.LayoutParams(
								LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
						paramsCBO.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, -1);
						paramsCBO.addRule(RelativeLayout.CENTER_VERTICAL, -1);
						paramsCBO.setMargins(space, 0, 0, 0);
						batchCheckBox.setLayoutParams(paramsCBO);
						headParams.addRule(RelativeLayout.LEFT_OF,
								R.id.msgitem_cbobatch);
					} else {
						headParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, -1);
					}

					if (headImage.getVisibility() == View.VISIBLE) {
						bodydParams.addRule(RelativeLayout.LEFT_OF,
								R.id.msgitem_imghead);
					} else {
						if (batchCheckBox.getVisibility() == View.VISIBLE) {
							bodydParams.addRule(RelativeLayout.LEFT_OF,
									R.id.msgitem_cbobatch);
						} else {
							bodydParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT,
									-1);
						}

					}
					statusParams.addRule(RelativeLayout.LEFT_OF,
							R.id.msgitem_llbody);
					statusParams.addRule(RelativeLayout.CENTER_VERTICAL, -1);
				}
				headImage.setLayoutParams(headParams);
				bodyLayout.setLayoutParams(bodydParams);
				statusLayout.setLayoutParams(statusParams);
			}
		} else {

			// List rows use LinearLayout params: the same sizes as the bubble avatar, aligned to
			// the top, or hidden when no size matches.
			LinearLayout.LayoutParams p = null;
			if ("large".equalsIgnoreCase(avatarSize)) {
				p = new LinearLayout.LayoutParams((int) (40 * AppHelper.getDensity()),
						(int) (45 * AppHelper.getDensity()));
			} else if ("small".equalsIgnoreCase(avatarSize)) {
				p = new LinearLayout.LayoutParams((int) (30 * AppHelper.getDensity()),
						(int) (32 * AppHelper.getDensity()));
			}
			if (p != null) {
				p.gravity = Gravity.TOP;
				headImage.setLayoutParams(p);
				headImage.setVisibility(View.VISIBLE);
			} else {
				headImage.setVisibility(View.GONE);
			}

		}
	}

	/**
	 * The split line shows only for messages that still need downloading, drawn with the
	 * network_typeline drawable on both sides.
	 */
	private void updateSplitLine() {
		if (msgItem.needsDownload()) {
			splitLeftImage.setBackgroundDrawable(AppHelper
					.getDrawableByName("network_typeline"));
			splitRightImage.setBackgroundDrawable(AppHelper
					.getDrawableByName("network_typeline"));
			splitLineLayout.setVisibility(View.VISIBLE);
		} else {
			splitLineLayout.setVisibility(View.GONE);
		}
	}

	/**
	 * The date is hidden unless the message is long delayed, needs downloading, or the skin asks
	 * for it on every row.
	 */
	private void updateDateTime() {
		if (msgItem.isLongDelayed() || msgItem.needsDownload() || alwaysShowDate) {
			dateTimeText.setText(msgItem.dateText);
			dateTimeText.setVisibility(View.VISIBLE);
		} else {
			dateTimeText.setVisibility(View.GONE);
		}
	}

	/**
	 * Acts only on a visible avatar. Items whose box type passes isTypeTwo always get the ic_head
	 * image, whatever their fragment type; other items get it only when isVelrodex is true. Either
	 * way the touch tint and a click listener are attached.
	 */
	private void updateHeadImage() {
		if (headImage != null && headImage.getVisibility() != View.GONE) {
			if (AppHelper.isTypeTwo(msgItem.boxType)) {
				if (msgItem.getFragmentType() == 1) {
					headImage.setImageDrawable(AppHelper
							.getDrawableByName("ic_head"));
				} else {
					headImage.setImageDrawable(AppHelper
							.getDrawableByName("ic_head"));

				}

				headImage.setOnTouchListener(touchForwarder);
				headImage.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
					}
				});
			} else {
				if (msgItem.isVelrodex()) {
					headImage.setImageDrawable(AppHelper
							.getDrawableByName("ic_head"));
					headImage.setOnTouchListener(touchForwarder);
					headImage.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
						}
					});
				}

			}
		}
	}

	/**
	 * One static listener for all rows; it applies a touch tint and returns false so the event
	 * still reaches the click listener.
	 */
	private static View.OnTouchListener touchForwarder = new View.OnTouchListener() {

		@Override
		public boolean onTouch(View v, final MotionEvent event) {
			AppHelper.applyTouchTint(v,event);
			return false;
		}
	};

	/**
	 * The max width is applied only to classic bubbles; list rows and 40-style rows are left
	 * unbounded.
	 */
	private void updateBody() {
		if (!"list".equalsIgnoreCase(viewStyle) && !android40Style) {
			bodyText.setMaxWidth(getBubbleWidth());
		}

		bodyText.setText(buildBodyText(msgItem.address, msgItem.body,
				msgItem.subject, isSent,showSender,bodyText));
		// An empty result (no sender prefix, subject or body) hides the text view instead of
		// leaving an empty bubble line.
		if (bodyText.getText().toString().equals("")) {
			bodyText.setVisibility(View.GONE);
		} else {
			bodyText.setVisibility(View.VISIBLE);
			// Link detection defaults to on when the preference is absent. Links get colour but
			// are not clickable in the text view; the bubble click set in setupBubbleMode opens
			// them through hideProgress.
			if(AppHelper.getPrefs(mContext).getBoolean("pkey_bubble_hyperlink", true))
				Linkify.addLinks(bodyText, 31);
			bodyText.setLinksClickable(false);
		}
	}

	/**
	 * Screen width minus an 80dp margin minus an avatar allowance of 45dp for "large", 13dp for
	 * "small" or 0 otherwise. Example: 1080 px wide at density 3 with a large avatar gives 1080 -
	 * 240 - 135 = 705 px.
	 */
	public int getBubbleWidth() {

		int avatarWidth = 0;
		if ("large".equalsIgnoreCase(avatarSize)) {
			avatarWidth = (int) (45 * AppHelper.getDensity());
		}else if ("small".equalsIgnoreCase(avatarSize)) {
			avatarWidth = (int) (13 * AppHelper.getDensity());
		}
		return (AppHelper.getScreenWidth(getContext()))
				- (int) (80 * AppHelper.getDensity()) - avatarWidth;
	}

	/**
	 * Checks run in a fixed order: selected hides the icon; special shows a fail icon with a
	 * dialog for boxType 3, otherwise a rotating loading icon; a visible item with a delivery or
	 * read report shows a pending, received or information icon; everything else hides it.
	 */
	private void updateStatus() {
		// Stops any rotation left from an earlier binding of this reused row before a new icon is
		// chosen.
		statusView.clearAnimation();
		if (msgItem.isSelected()) {
			statusView.setVisibility(View.GONE);
		} else if (msgItem.isSpecial()) {
			if (isSendFailed(msgItem)) {
				statusView.setImageDrawable(AppHelper
						.getDrawableByName("ic_send_fail"));// set failed
															// picture
				setupFailDialog();
				statusView.setVisibility(View.VISIBLE);
			} else {
				// Style 0 uses the named loading drawable. Other styles take a resource from
				// AppPreferences.
				statusView.setOnClickListener(null);
				// Example: statusIconStyle 2 takes the drawable resource that AppPreferences
				// returns for 2, and it also rotates.
				if (BubbleSettings.statusIconStyle == 0) {
					statusView.setImageDrawable(AppHelper
							.getDrawableByName("ic_send_loading"));
					statusView.setVisibility(View.VISIBLE);
					statusView.startRotation();
				} else {
					statusView
							.setImageDrawable(getResources()
									.getDrawable(
											AppPreferences
													.getProgressIconResource(BubbleSettings.statusIconStyle)));
					statusView.setVisibility(View.VISIBLE);
					statusView.startRotation();
				}

			}

		} else if (msgItem.isVisible() && (msgItem.deliveryReport || msgItem.readReport)) {
			if (msgItem.status == MessageItem.MessageStatus.PENDING) {
				statusView.setImageDrawable(AppHelper
						.getDrawableByName("ic_send_pending"));
			} else if (msgItem.status == MessageItem.MessageStatus.RECEIVED) {
				statusView.setImageDrawable(AppHelper
						.getDrawableByName("ic_send_success"));
			} else {
				statusView.setImageDrawable(AppHelper
						.getDrawableByName("ic_send_information"));
			}
			setupPendingClick();
			statusView.setVisibility(View.VISIBLE);
		} else {
			statusView.setVisibility(View.GONE);
		}
	}

	/**
	 * Box type 3 is the only value treated as a failed send.
	 */
	public boolean isSendFailed(MessageItem msgItem) {
		return msgItem.boxType == 3;
	}

	/**
	 * The dialog offers retry and delete, each forwarded through sendRetryMessage; cancel only
	 * closes it.
	 */
	private void setupFailDialog() {
		statusView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				AlertDialog.Builder dialog = new AlertDialog.Builder(mContext);
				dialog.setIcon(android.R.drawable.ic_dialog_info);
				dialog.setMessage(R.string.send_fail_dlg_message);
				dialog.setTitle(R.string.confirm);
				dialog.setPositiveButton(R.string.retry,
						new AlertDialog.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								sendRetryMessage(ACTION_RETRY);
							}
						});
				dialog.setNeutralButton(R.string.sim_delete,
						new AlertDialog.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								sendRetryMessage(ACTION_DELETE);
							}
						});
				dialog.setNegativeButton(R.string.cancel, null);
				dialog.show();
			}
		});
	}

	private void setupPendingClick() {
		statusView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				int what = msgItem.boxId;
				boolean isVelrodex = msgItem.isVelrodex();
			}
		});
	}

	public static final int ACTION_RETRY = 1;
	public static final int ACTION_DELETE = 2;
	public static final int ACTION_CANCEL = 3;

	/**
	 * The message code comes from the item type: "hc" gives 3, "sms" gives 2, anything else 1.
	 * arg1 carries the action and obj the boxed id. Example: retrying an "sms" row posts what 2,
	 * arg1 1. The type must be non-null, because equals is called on it.
	 */
	private void sendRetryMessage(int action) {
		int what = 1;
		String smsType = msgItem.type;
		if (smsType.equals("hc")) {
			what = 3;
		} else if (smsType.equals("sms")) {
			what = 2;
		} else {
			what = 1;
		}
		if (mHandler != null) {
			Message msg = Message.obtain(mHandler, what);
			msg.arg1 = action;
			msg.obj = new Long(msgItem.id);
			msg.sendToTarget();
		}
	}

	/**
	 * The lock icon follows msgItem.locked. The split frame shows only when both the lock and the
	 * network images are visible, and it is skipped in layouts that have no such frame.
	 */
	private void updateLockIcon() {
		if (msgItem.locked) {
			lockedImage.setImageDrawable(AppHelper
					.getDrawableByName("bubble_ic_lock"));
			lockedImage.setVisibility(View.VISIBLE);
		} else {
			lockedImage.setVisibility(View.GONE);
		}

		if (splitFrame != null) {
			if (lockedImage.getVisibility() == View.VISIBLE
					&& networkImage.getVisibility() == View.VISIBLE) {
				splitFrame.setVisibility(VISIBLE);
			} else {
				splitFrame.setVisibility(GONE);
			}
		}
	}

	@Override
	public MessageItem getMsgItem() {
		return msgItem;
	}

	/**
	 * Needs a prior bind; unlike setIsChecked, there is no null check on the checkbox.
	 */
	@Override
	public boolean getIsChecked() {
		return batchCheckBox.isChecked();
	}

	@Override
	public void setIsChecked(boolean isChecked) {
		if (batchCheckBox != null) {
			batchCheckBox.setChecked(isChecked);
		}
	}

	/**
	 * Rows match on box id, id, type (nulls compare equal through TextUtils.equals) and box type;
	 * a row that was never bound matches nothing. The item argument must be non-null.
	 */
	public boolean isSameMessage(MessageItem item) {
		if (msgItem == null)
			return false;
		return msgItem.boxId == item.boxId && msgItem.id == item.id
				&& TextUtils.equals(msgItem.type, item.type) && msgItem.boxType == item.boxType;
	}

	/**
	 * Layout is redone because, on the received side, checkbox visibility decides what the avatar
	 * and body anchor to. In the classic bubble style this reads bubbleStyle, which loadSettings
	 * fills, so the row must already have been through unbindMessage.
	 */
	@Override
	public void setBatchMode(boolean isBatchMode) {
		batchMode = isBatchMode;
		if (batchMode) {
			batchCheckBox.setVisibility(View.VISIBLE);

		} else {
			batchCheckBox.setVisibility(View.GONE);
		}
		applyLayoutParams();
	}

	/**
	 * Stores the flag at the given position whether true or false, so a later false overwrites an
	 * earlier true.
	 */
	public void putCheckedState(SparseBooleanArray checkedState, int position,
			boolean isChecked) {
		if (isChecked) {
			checkedState.put(position, true);
		} else {
			checkedState.put(position, false);
		}
	}

	public boolean isRoaming() {
		return false;
	}

	/**
	 * Any older value is removed first, and progress 100 is not stored. Example: 40 leaves {id:
	 * 40}; a later 100 leaves no entry for the id.
	 */
	@Override
	public void setProgress(int progress) {
		if (pendingProgress.containsKey(msgItem.id)) {
			pendingProgress.remove(msgItem.id);
		}
		if (progress != 100) {
			pendingProgress.put(msgItem.id, progress);
		}
	}

	public boolean canSelectBody() {
		return false;
	}

	/**
	 * Kept until hideBody attaches it, so it must be set before hideBody runs.
	 */
	private View.OnClickListener showEarlierListener;

	@Override
	public void setShowEarlierClickListener(
			View.OnClickListener onShowEarlierClickListener) {
		showEarlierListener = onShowEarlierClickListener;
	}

	/**
	 * Shows the show-earlier button with its skin background and the listener stored by
	 * setShowEarlierClickListener; the body itself stays as it is.
	 */
	@Override
	public void hideBody() {
		showEarlierButton
				.setBackgroundDrawable(AppHelper
						.getDrawableByName("btn_more_news_bg"));
		showEarlierButton.setOnClickListener(showEarlierListener);
		showEarlierButton.setVisibility(View.VISIBLE);
	}

	@Override
	public void showBody() {
		showEarlierButton.setVisibility(View.GONE);
	}

	@Override
	public void setMsgItemHandler(Handler handler) {
		mHandler = handler;
	}

	/**
	 * The multi-receipt flag also becomes the sender-prefix flag used by the next buildBodyText.
	 */
	@Override
	public void setIsMultiReceipts(boolean isMultiReceipts) {
		multiReceipts = isMultiReceipts;
		showSender = multiReceipts;
	}

	@Override
	public void setSuffix(String suffix) {
		this.suffix = suffix;
	}

	@Override
	public void setOnCheckedChangeListener(
			CompoundButton.OnCheckedChangeListener onCheckedChangeListener) {
	}

	/**
	 * Inserts just before the last child of the body, so that last child stays at the end; on an
	 * empty body the index is -1, which the ViewGroup treats as append. Does nothing before a
	 * bind.
	 */
	public void addExtraView(View view) {
		if (bodyLayout != null) {
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
					LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			lp.gravity = Gravity.CENTER_HORIZONTAL;
			bodyLayout.addView(view, bodyLayout.getChildCount() - 1, lp);
		}
	}

	/**
	 * Loads the skin settings.
	 */
	private void loadSettings() {
		// An explicitly set suffix wins; otherwise the item's suffix picks which skin
		// BubbleSettings loads, and the rest of the method copies the loaded values into this row.
		if (TextUtils.isEmpty(suffix)) {
			suffix = msgItem.suffix;
		}
		Logger2.logDebug("", "suffix:" + suffix);
		BubbleSettings.load(mContext, suffix);
		viewStyle = BubbleSettings.viewStyle;
		emojiEnabled = BubbleSettings.emojiEnabled;
		alwaysShowDate = BubbleSettings.alwaysShowDate;
		textColor = BubbleSettings.textColor;
       avatarSize =BubbleSettings.avatarSize;
		sentLinkColor = BubbleSettings.sentLinkColor;
		receivedLinkColor = BubbleSettings.receivedLinkColor;
		reverseSides = BubbleSettings.reverseSides;
		
		// List style always shows the sender and uses the list text colour for type and date.
		if ("list".equalsIgnoreCase(viewStyle)) {
			showSender = true;
			textColor = BubbleSettings.listTextColor;
		}

		if (!TextUtils.isEmpty(suffix) && suffix.indexOf("@g.") > -1) {
			
			showSender = true;
		}
	
		// Bubble colours are refreshed only for the "bubble" and "list" styles; any other style
		// keeps whatever values this row held before.
		if (viewStyle.equalsIgnoreCase("bubble")) {
			sentBubbleColor = BubbleSettings.sentBubbleColor;
			receivedBubbleColor = BubbleSettings.receivedBubbleColor;
		}

		if (viewStyle.equalsIgnoreCase("list")) {
			sentBubbleColor = BubbleSettings.listSentBubbleColor;
			receivedBubbleColor = BubbleSettings.listReceivedBubbleColor;
		}
		

		if (!viewStyle.equalsIgnoreCase("list")) {
			sentTextColor = BubbleSettings.sentTextColor;
			receivedTextColor = BubbleSettings.receivedTextColor;
		} else {
			sentTextColor = BubbleSettings.listSentTextColor;
			receivedTextColor = BubbleSettings.listReceivedTextColor;
		}

		receivedText = BubbleSettings.receivedText;
		sentText = BubbleSettings.sentText;
		dateText = BubbleSettings.dateText;
		bubbleStyle = BubbleSettings.bubbleStyle;
	}

	/**
	 * The body layout is looked up from the inflated content and the rest from this view; the
	 * checkbox drawable is reapplied on each inflate.
	 */
	private void findViews() {
		showEarlierButton = (Button) findViewById(R.id.msgitem_btnshowearlier);
		splitLineLayout = (LinearLayout) findViewById(R.id.msgitem_llspliteline);
		splitLeftImage = (ImageView) findViewById(R.id.splitline_left);
		splitRightImage = (ImageView) findViewById(R.id.splitline_lright);
		typeImage = (ImageView) findViewById(R.id.msgitem_imgtype);
		typeText = (TextView) findViewById(R.id.msgitem_txttype);
		dateTimeText = (TextView) findViewById(R.id.msgitem_txtdatetime);
		headImage = (ImageView) findViewById(R.id.msgitem_imghead);
		bodyLayout = (LinearLayout) contentView
				.findViewById(R.id.msgitem_llbody);
		bodyText = (TextView) findViewById(R.id.msgitem_txtbody);
		lockedImage = (ImageView) findViewById(R.id.msgitem_imglocked);
		networkImage = (ImageView) findViewById(R.id.msgitem_imgnetwork);
		statusView = (RotatingImageView) findViewById(R.id.msgitem_rvstatus);
		batchCheckBox = (CheckBox) findViewById(R.id.msgitem_cbobatch);
		batchCheckBox.setButtonDrawable(AppHelper.getDrawableByName("checkbox"));
		splitFrame = (FrameLayout) findViewById(R.id.msgitem_flsplite);
		statusLayout = (LinearLayout) findViewById(R.id.msgitem_llStatus);

	}

	/**
	 * In bubble style the body layout is cast to ShapedLinearLayout, so every bubble layout must
	 * supply that class. Gradient skins in the classic layout get the left and right shape colours
	 * and a 60dp minimum width; otherwise the custom shape is turned off. Body text colour, link
	 * colour and text style then follow the side.
	 */
	private void applyTextColors() {
		if ("bubble".equalsIgnoreCase(viewStyle)) {

			if (!android40Style && bubbleStyle.isGradient()) {
				ShapedLinearLayout sll = (ShapedLinearLayout) bodyLayout;
				sll.setCustomShape(true, suffix);
				sll.setShapeColors(mContext, BubbleSettings.leftShapeColor,
						BubbleSettings.leftStartColor, BubbleSettings.leftEndColor,
						BubbleSettings.rightShapeColor, BubbleSettings.rightStartColor,
						BubbleSettings.rightEndColor);
				sll.setMinimumWidth((int)(60*AppHelper.getDensity()));
			} else {
				((ShapedLinearLayout) bodyLayout).setCustomShape(false, suffix);
			}
		}
		typeText.setTextColor(textColor);
		dateTimeText.setTextColor(textColor);
		AppHelper.applyTextStyle(dateText, dateTimeText, mContext);

		if ("list".equalsIgnoreCase(viewStyle)) {
			setupListMode();
		} else {
			setupBubbleMode();
		}

		if (isSent) {
			bodyText.setTextColor(sentTextColor);
			bodyText.setLinkTextColor(sentLinkColor);
			AppHelper.applyTextStyle(sentText, bodyText, mContext);

		} else {
			bodyText.setTextColor(receivedTextColor);
			bodyText.setLinkTextColor(receivedLinkColor);

			AppHelper.applyTextStyle(receivedText, bodyText, mContext);

		}
	}

	private void setupListMode() {
		bodyLayout.setLongClickable(false);
		bodyLayout.setFocusable(false);
	}

	/**
	 * Bubbles are at least 45dp tall and vertically centred, and a tap calls hideProgress, which
	 * opens the links found in the body text.
	 */
	private void setupBubbleMode() {
		bodyLayout.setMinimumHeight((int) (45 * AppHelper.getDensity()));
		bodyLayout.setGravity(Gravity.CENTER_VERTICAL);
		bodyLayout.setLongClickable(true);
		bodyLayout.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				hideProgress();
			}
		});
		if (isSent) {
			// Gradient skins draw the shape themselves (left colours at angle 0 for sent, right
			// colours at angle 1 for received), so the background is cleared. Other skins use
			// drawable pairs from the style: 1 and 3 for the default sent colour, otherwise 2 and
			// 3 tinted.
			if (bubbleStyle.isGradient()) {
				ShapedLinearLayout sll = (ShapedLinearLayout) bodyLayout;
				sll.setCurrentStyle(ShapedLinearLayout.leftColors);
				sll.setCurrentShapeAng(0);
				bodyLayout.setBackgroundColor(Color.TRANSPARENT);
			} else {
				if (AppPreferences.isDefaultOutgoingBubbleColor(sentBubbleColor)) {
					bodyLayout.setBackgroundDrawable(AppHelper
							.buildStateDrawable(bubbleStyle.getDrawable5(1),
									bubbleStyle.getDrawable5(3)));
				} else {
					Drawable neDrawable = AppHelper.buildStateDrawable(
							bubbleStyle.getDrawable5(2), bubbleStyle
									.getDrawable5(3));
					// MULTIPLY tints the drawable, so white areas take the chosen bubble colour
					// exactly and darker areas stay darker.
					neDrawable.setColorFilter(sentBubbleColor, PorterDuff.Mode.MULTIPLY);
					bodyLayout.setBackgroundDrawable(neDrawable);// setbgColor
				}
			}
		} else {
			if (bubbleStyle.isGradient()) {
				ShapedLinearLayout sll = (ShapedLinearLayout) bodyLayout;
				sll.setCurrentStyle(ShapedLinearLayout.rightColors);
				sll.setCurrentShapeAng(1);
				bodyLayout.setBackgroundColor(Color.TRANSPARENT);
			} else {
				// Received bubbles use drawables 4 and 6 for the default colour, otherwise 5 and 6
				// tinted with the received colour.
				if (AppPreferences.isDefaultIncomingBubbleColor(receivedBubbleColor)) {
					bodyLayout.setBackgroundDrawable(AppHelper
							.buildStateDrawable(bubbleStyle.getDrawable5(4),
									bubbleStyle.getDrawable5(6)));
				} else {
					Drawable neDrawable = AppHelper.buildStateDrawable(
							bubbleStyle.getDrawable5(5), bubbleStyle
									.getDrawable5(6));
					neDrawable.setColorFilter(receivedBubbleColor, PorterDuff.Mode.MULTIPLY);
					bodyLayout.setBackgroundDrawable(neDrawable);// setbgColor
				}
			}

		}
	}

	/**
	 * Builds "sender: subject - body" from the parts present. Example: showSender on, address
	 * "+100", subject "Hi", body "ok" gives a bold "+100: ", then the inline_subject string
	 * formatted with "Hi", then " - ok". With no address, the anonymous-recipient string is used
	 * instead.
	 */
	private CharSequence buildBodyText(String address, String body,
			String subject, boolean isSelf,boolean isShowSender,TextView bodyText) {
		SpannableStringBuilder builder = new SpannableStringBuilder("");

		if (isShowSender) {
			if (TextUtils.isEmpty(address)) {
				builder.append(mContext
						.getString(R.string.anonymous_recipient));
			} else {
				builder.append(address);
			}
			builder.append(": ");
			// INCLUSIVE_EXCLUSIVE lets the bold grow only at the start, so the subject and body
			// appended after the prefix are not bold.
			builder.setSpan(BOLD_SPAN, 0, builder.length(),
					Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
		}

		boolean hasSubject = !TextUtils.isEmpty(subject);
		if (hasSubject) {
			String subSubject = mContext.getResources().getString(
					R.string.inline_subject, subject);
			// The subject first passes through smiley replacement, then through EmojiManager when
			// it exists, or else the plugin loader; the first non-null result among these and the
			// plain subject is appended.
			if (emojiEnabled) {
				CharSequence realSubject = SmileyManager
						.configure(mContext,suffix).replaceSmileys(subSubject);
				CharSequence sDecodeSubject =null;
				if (null!=EmojiManager.getInstance(mContext, "") 
						&&null!=realSubject) {
					sDecodeSubject = EmojiManager.getInstance(mContext,"").toSpannable(
							realSubject);
				}else if (EmojiPluginLoader.getInstance(getContext().getApplicationContext()) != null
						) {
					sDecodeSubject = EmojiPluginLoader.getInstance(getContext().getApplicationContext()).filterText(
							realSubject);
				}
				if (null != sDecodeSubject) {
					builder.append(sDecodeSubject);
				}else if(null != realSubject){
					builder.append(realSubject);
				}else{
					builder.append(subSubject);
				}
			}else{
				builder.append(subSubject);
			}
		}
		if (!TextUtils.isEmpty(body)) {
			if (hasSubject) {
				builder.append(" - ");
			}
			// The body goes through smiley replacement and then only the plugin loader, falling
			// back to the smiley result and then to the raw body.
			if (emojiEnabled) {
				CharSequence realBody = SmileyManager.configure(
						mContext,suffix).replaceSmileys(body);
				CharSequence sDecodeBody =null;
				if(EmojiPluginLoader.getInstance(getContext().getApplicationContext()) != null 
						&& realBody != null){
					sDecodeBody = EmojiPluginLoader.getInstance(getContext().getApplicationContext()).filterText(
							realBody);
				}
				if (null != sDecodeBody) {
					builder.append(sDecodeBody);
				}else if(null != realBody){
					builder.append(realBody);
				}else{
					builder.append(body);
				}
			}else{
				builder.append(body);
			}
		}

		// In list style each line of text, the body's parent (which must be a LinearLayout) and
		// the split line all get the side's colour, and the text colour is set to match.
		if ("list".equalsIgnoreCase(viewStyle)) {
			if (isSelf) {
				int color = sentBubbleColor;
				builder.setSpan(new ColorLineSpan(color), 0, builder.length(),
						Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				((LinearLayout) bodyLayout.getParent())
						.setBackgroundColor(color);
				splitLineLayout.setBackgroundColor(color);

				bodyText.setTextColor(sentTextColor);
			} else {
				int color = receivedBubbleColor;
				builder.setSpan(new ColorLineSpan(color), 0, builder.length(),
						Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				((LinearLayout) bodyLayout.getParent())
						.setBackgroundColor(color);
				splitLineLayout.setBackgroundColor(color);
				bodyText.setTextColor(receivedTextColor);
			}
		}
		return builder;
	}

	/**
	 * Fills the full width and height of every line of the spanned text with one colour behind the
	 * glyphs.
	 */
	static class ColorLineSpan implements LineBackgroundSpan {
		private int mColor;

		public ColorLineSpan(int field) {
			mColor = field;
		}

		@Override
		public void drawBackground(Canvas canvas, Paint paint, int left,
				int right, int top, int baseline, int bottom, CharSequence text,
				int start, int end, int lnum) {
			// The paint is shared with text drawing, so its colour and style are saved and
			// restored after the fill.
			final int paintColor = paint.getColor();
			final Paint.Style paintStyle = paint.getStyle();
			paint.setColor(mColor);
			paint.setStyle(Paint.Style.FILL);
			canvas.drawRect(left, top, right, bottom, paint);
			paint.setColor(paintColor);
			paint.setStyle(paintStyle);
		}
	}

	/**
	 * Reached from the bubble click. No links does nothing; one link opens it with a VIEW intent;
	 * several links open a chooser dialog.
	 */
	@Override
	public void hideProgress() {
		URLSpan[] spans = bodyText.getUrls();

		if (spans.length != 0) {
			if (spans.length == 1) {
				// directly open the link
				Uri uri = Uri.parse(spans[0].getURL());
				Intent it = new Intent(Intent.ACTION_VIEW, uri);
				mContext.startActivity(it);
			} else {
				// popup a menu to show all the links
				final ArrayList<String> urls = AppHelper.extractUrls(spans);
				ArrayAdapter<String> adapter = new ArrayAdapter<String>(mContext,
						android.R.layout.select_dialog_item, urls) {
					@Override
					public View getView(int position, View convertView,
							ViewGroup parent) {
						View v = super.getView(position, convertView, parent);
						// Each row shows the icon of the activity that would handle the URL,
						// scaled to a square of its intrinsic height. A tel: link shows the
						// formatted number. If the icon lookup throws NameNotFoundException, the
						// row keeps the plain URL text from the base adapter.
						try {
							String url = getItem(position).toString();
							TextView tv = (TextView) v;
							Drawable d = mContext.getPackageManager()
									.getActivityIcon(
											new Intent(Intent.ACTION_VIEW, Uri
													.parse(url)));
							if (d != null) {
								d.setBounds(0, 0, d.getIntrinsicHeight(), d
										.getIntrinsicHeight());
								tv.setCompoundDrawablePadding(10);
								tv.setCompoundDrawables(d, null, null, null);
							}
							final String telPrefix = "tel:";
							if (url.startsWith(telPrefix)) {
								url = PhoneNumberUtils.formatNumber(url
										.substring(telPrefix.length()));
							}
							tv.setText(url);
						} catch (PackageManager.NameNotFoundException ex) {
						}
						return v;
					}
				};

				DialogInterface.OnClickListener click = new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						// Only list rows, with a non-negative index, open a link; the intent also
						// gets the browsable category.
						if (which >= 0) {
							Uri uri = Uri.parse(urls.get(which));
							Intent intent = new Intent(Intent.ACTION_VIEW, uri);
							intent.addCategory(Intent.CATEGORY_BROWSABLE);
							mContext.startActivity(intent);
						}
					}
				};

				AlertDialog.Builder b = new AlertDialog.Builder(mContext);
				b.setTitle(R.string.select_link_title);
				b.setCancelable(true);
				b.setAdapter(adapter, click);

				b.setNegativeButton(android.R.string.cancel,
						new DialogInterface.OnClickListener() {
							@Override
							public final void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
							}
						});
				b.show();
			}
		}
	}

	/**
	 * Halves by powers of two until both sides fit maxWidth. Example: 3000x2000 with maxWidth 800
	 * goes scale 1, 2, 4, where 750x500 fits, and 4 becomes inSampleSize. Returns null when the
	 * file cannot be opened or decoding runs out of memory.
	 */
	public Bitmap decodeSampledBitmap(int maxWidth, String file) {
		Uri imageUri = Uri.fromFile(new File(file));
		ImageResizer imageResizer = new ImageResizer(getContext(), imageUri);
		int originalWidth = imageResizer.getWidth();
		int originalHeight = imageResizer.getHeight();
		int scale = 1;
		while (true) {
			if (originalWidth / scale <= maxWidth
					&& originalHeight / scale <= maxWidth) {
				break;
			}
			scale *= 2;
		}
		int outWidth = originalWidth / scale;
		int outHeight = originalHeight / scale;
		Logger2.logDebug(TAG, "outWidth=" + outWidth + " outHeight=" + outHeight);
		BitmapFactory.Options opts=new BitmapFactory.Options();
		opts.inSampleSize= scale;
		InputStream inputStream = null;
		try {
			inputStream = mContext.getContentResolver().openInputStream(
					imageUri);
			return BitmapFactory.decodeStream(inputStream, null, opts);
		} catch (FileNotFoundException ex) {
			Logger2.logError(TAG, ex.getMessage(), ex);
		} catch (OutOfMemoryError ex) {
			Logger2.logError(TAG, ex.getMessage(), ex);
		} finally {
		     if(inputStream!=null)
			    try {
					inputStream.close();
				} catch (IOException e) {
					Logger2.logError(TAG, e.getMessage(), e);
				}
		}
		return null;
	}

	public Bitmap compressBitmap(Bitmap image) {
		// JPEG at quality 100 first; output over 1024 KB is re-encoded at quality 50 before
		// sampling.
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		image.compress(Bitmap.CompressFormat.JPEG, 100, baos);
		if (baos.toByteArray().length / 1024 > 1024) { // larger than 1 MB: compress at quality 50
			baos.reset();
			image.compress(Bitmap.CompressFormat.JPEG, 50, baos);
		}
		ByteArrayInputStream isBm = new ByteArrayInputStream(baos.toByteArray());
		BitmapFactory.Options newOpts = new BitmapFactory.Options();
		// read only the bounds first
		newOpts.inJustDecodeBounds = true;
		BitmapFactory.decodeStream(isBm, null, newOpts);
		newOpts.inJustDecodeBounds = false;
		int w = newOpts.outWidth;
		// Example: width 600 gives be 4, so inSampleSize is 4; width 300 gives be 2, so the width
		// > 150 rule sets 2; width 120 keeps the default of 1.
		int be = w / 150;
		if (w > 150)
			newOpts.inSampleSize = 2;
		if (be > 2)
			newOpts.inSampleSize = be;
		// A fresh stream is needed because the bounds pass has already read the previous one.
		isBm = new ByteArrayInputStream(baos.toByteArray());
		Bitmap bitmap = BitmapFactory.decodeStream(isBm, null, newOpts);
		return compressToLimit(bitmap);
	}

	/**
	 * Re-encodes with falling quality until the JPEG is at most 50 KB; the qualities tried are
	 * 100, then 100 again, then 90, 80 and so on. It returns the decoded result of the last
	 * encoding.
	 */
	private Bitmap compressToLimit(Bitmap image) {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		image.compress(Bitmap.CompressFormat.JPEG, 100, baos);
		int options = 100;
		while (baos.toByteArray().length / 1024 > 50) { // lower the quality until the data is at most 50 KB
			baos.reset();
			image.compress(Bitmap.CompressFormat.JPEG, options, baos);
			options -= 10;
		}
		ByteArrayInputStream isBm = new ByteArrayInputStream(baos.toByteArray());
		Bitmap bitmap = BitmapFactory.decodeStream(isBm, null, null);
		return bitmap;
	}

	@Override
	public Long getMsgId() {
		return msgItem.id;
	}

	@Override
	public View getView() {
		return this;
	}

	@Override
	public TextView getBodyTextView() {
		return bodyText;
	}

	/**
	 * The array must hold at least two ints; it receives the body's x and y in window coordinates.
	 */
	public void getBodyLocation(int[] items) {
		bodyLayout.getLocationInWindow(items);
	}

	/**
	 * The only path that calls updateStatus, so status icons appear only after this call.
	 */
	public void showBody2() {
		if (bodyLayout != null) {
			bodyLayout.setVisibility(View.VISIBLE);
		}
		updateStatus();
	}

	/**
	 * Returns the body's drawing cache, which belongs to the view, or null before a bind.
	 */
	public Bitmap getBodyBitmap() {
		if (bodyLayout != null) {
			bodyLayout.buildDrawingCache();
			return bodyLayout.getDrawingCache();
		}
		return null;
	}

	/**
	 * Takes effect for later layout and body updates; the next bindMessage overwrites it with the
	 * item's own value.
	 */
	@Override
	public void setConversationAndroid40Style(boolean isAndroid40Style) {
		android40Style = isAndroid40Style;
	}

	@Override
	public void showProgress() {
	}
}
