/*
 * Shows one MMS attachment as a card in the base row, filling a single media frame with an image,
 * a video frame or an audio icon. bindMessage inflates msgitem_mms and caches its views, and
 * unbindMessage stores the message and may adjust padding. The AttachmentView callbacks then set
 * the frame's content. setVideoUri and setMediaData end in updatePlayIcon, which reads
 * messageItem.sendPosition, so messageItem must be set before they run. mBitmap holds the bitmap
 * on screen so showProgress can recycle it.
 */
package com.velrodex.sms;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velrodex.app.hcsmspad.R;

import java.io.IOException;
import java.util.Map;

/**
 * Card-style MMS row. setImageBitmap, setVideoUri and setMediaData fill the media frame, and
 * sendPosition decides whether the play overlay shows.
 */
public class MmsCardItemView extends BaseMsgItem implements AttachmentView {

	private String TAG = "MsgItem_Mms";

	private View vcardLayout;
	private TextView vcardNameText;

	private FrameLayout mediaFrame;
	private LinearLayout downloadLayout;
	private ImageView mediaImage;

	private ImageView downloadIcon;
	private TextView downloadText;
	private View playIcon;

	private Bitmap mBitmap;

	/**
	 * Set by both bindMessage and unbindMessage; updatePlayIcon and setMediaType read sendPosition
	 * from it.
	 */
	private MessageItem messageItem;

	private LinearLayout rootLayout;
	
	public MmsCardItemView(Context context) {
		super(context);
	}

	public MmsCardItemView(Context context, AttributeSet attr) {
		super(context, attr);
	}

	public MmsCardItemView(Context context, MessageItem msgItem) {
		super(context, msgItem);
	}

	@Override
	public void bindMessage(MessageItem msgItem) {
		super.bindMessage(msgItem);
		this.messageItem = msgItem;
		rootLayout = (LinearLayout) LayoutInflater.from(mContext).inflate(R.layout.msgitem_mms, null);
		downloadLayout = (LinearLayout) rootLayout.findViewById(R.id.msgitem_mms_lldownload);
		mediaFrame = (FrameLayout) rootLayout.findViewById(R.id.msgitem_mms_flmms);
		downloadIcon = (ImageView) rootLayout.findViewById(R.id.msgitem_mms_imgdownload);
		downloadText = (TextView) rootLayout.findViewById(R.id.msgitem_mms_txtdownload);
		mediaImage = (ImageView) rootLayout.findViewById(R.id.msgitem_mms_imgmms);
		playIcon = rootLayout.findViewById(R.id.msgitem_mms_flplay);
		vcardLayout = rootLayout.findViewById(R.id.msgitem_mms_flvcard);
		vcardNameText = (TextView) rootLayout.findViewById(R.id.msgitem_mms_txtvcardname);
		downloadLayout.setClickable(true);
		mediaFrame.setClickable(true);
		addExtraView(rootLayout);
	}

	@Override
	public void unbindMessage(MessageItem msgItem) throws IOException {
		super.unbindMessage(msgItem);
		this.messageItem = msgItem;
		// Only sendPosition 3 gets the 2 dp frame padding here. Other positions keep the padding
		// the frame already has, including any that setMediaData set on this view earlier.
		if (messageItem != null && messageItem.sendPosition == 3) {
			int p = (int) (2 * AppHelper.getDensity());
			mediaFrame.setPadding(p, p, p, p);
		}
		int attachmentCount = msgItem.attachmentCount;
	}
	
	/**
	 * Clears the background, image and play overlay, then sets handlers by sendPosition: 1 to 4
	 * get a click listener and a context-menu long click, 8 hides the frame and shows the vCard
	 * layout, and any other value drops the click listener.
	 */
	private void setMediaType(MessageItem messageItem){
		mediaFrame.setBackgroundDrawable(null);
		mediaImage.setImageDrawable(null);
		playIcon.setVisibility(View.GONE);
		switch (messageItem.sendPosition) {
		case 1:
		case 2:
		case 3:
			mediaFrame.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
				}
			});
			mediaFrame.setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View v) {
					return v.showContextMenu();
				}
			});
			break;

		case 4:

			mediaFrame.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
				}
			});
			mediaFrame.setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View v) {
					return v.showContextMenu();
				}
			});
			break;
		case 8:
			mediaFrame.setVisibility(View.GONE);
			vcardLayout.setVisibility(View.VISIBLE);
			setVCardListeners(messageItem);

			break;
		default:
			mediaFrame.setOnClickListener(null);
		}
		// After the switch, every position, 8 included, leaves a long-clickable frame that opens
		// the context menu; this replaces the long-click listeners set inside the cases.
		mediaFrame.setLongClickable(true);
		mediaFrame.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				return v.showContextMenu();
			}
		});
		updatePlayIcon();
	}

	private void setVCardListeners(final MessageItem msgItem) {
		vcardLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
			}
		});
		vcardLayout.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				return v.showContextMenu();
			}
		});
	}

	/**
	 * The play overlay shows only for sendPosition 2 and 4; 1, 3 and every other value hide it.
	 */
	private void updatePlayIcon() {
		switch (messageItem.sendPosition) {
		case 2:
		case 4:
			playIcon.setVisibility(View.VISIBLE);
			break;
		case 1:
		case 3:
			playIcon.setVisibility(View.GONE);
			break;

		default:
			playIcon.setVisibility(View.GONE);

		}
	}

	@Override
	public void setImageBitmap(String name, Bitmap bitmap) {
		// The card background goes on first so the bitmap is framed even when it is smaller than
		// the frame.
		mediaFrame.setBackgroundResource(R.drawable.ecard_pic_bg);
		mBitmap = bitmap;
		mediaImage.setImageBitmap(bitmap);

	}

	@Override
	public void setVideoUri(String name, Uri video) throws IOException {
		mediaFrame.setBackgroundResource(R.drawable.ecard_pic_bg);
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		// Any failure while setting the source or grabbing the frame hides the whole media frame
		// and is logged, not thrown. The finally block releases the retriever on both paths.
		try {
			retriever.setDataSource(mContext, video);
			mBitmap = AppHelper.grabVideoFrame(retriever);
			mediaImage.setImageBitmap(mBitmap);
			mediaFrame.setVisibility(View.VISIBLE);
		} catch (Exception ex) {
			mediaFrame.setVisibility(View.GONE);
			Logger2.logError(TAG, "Unexpected IOException.", ex);
		} finally {
			retriever.release();
		}

		updatePlayIcon();
	}

	@Override
	public void setMediaData(Uri audio, String name, Map<String, ?> extras) {
		mediaFrame.setBackgroundDrawable(null);
		mediaImage.setBackgroundDrawable(null);
		// Sent cards get five times the padding on the right side and received cards on the left;
		// with a density of 2, p is 4 pixels and the wide side is 20.
		int p = (int) (2 * AppHelper.getDensity());
		if (isSent) {
			mediaFrame.setPadding(p, p, p * 5, p);
			mediaImage.setImageResource(R.drawable.audio_left_normal);
		} else {
			mediaFrame.setPadding(p * 5, p, p, p);
			mediaImage.setImageResource(R.drawable.audio_right_normal);
		}
		updatePlayIcon();
	}

	@Override
	public void showProgress() {
		super.showProgress();
		// Detaches the bitmap before recycling it, then nulls the field so a repeat call does
		// nothing.
		if (mBitmap != null && !mBitmap.isRecycled()) {
			mediaImage.setImageDrawable(null);
			mBitmap.recycle();
			mBitmap = null;
		}
	}

	private void startDownload(MessageItem msgItem) {
	}

	public void setDuration(int duration) {
	}

	public void setPosition(int position) {
	}

	@Override
	public void stopPlayback() {
	}

	@Override
	public void pauseAudio() {
	}

	public void play() {
	}

	@Override
	public void resumeMedia() {
	}

	@Override
	public void setImageRegionFit(String fit) {
	}

	@Override
	public void setImageVisibility(boolean visible) {
	}

	@Override
	public void setTextVisibility(boolean visible) {
	}

	@Override
	public void setVideoVisibility(boolean visible) {
	}

	@Override
	public void setVisibility(boolean visible) {
	}

	@Override
	public void startAudio() {
	}

	public void setDownloadStatus(String status, String type) {
	}

	@Override
	public void hideMedia(){}

	@Override
	public void setVideoSource(String name, String value) {}

	@Override
	public void setImageWidth(int width) {}

	@Override
	public void setImageHeight(int height) {}

	@Override
	public void clearMedia() {}

	@Override
	public void reset() {
	}
}
