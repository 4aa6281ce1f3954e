/*
 * Renders an image message in the base row and switches between a thumbnail frame and a download
 * panel. bindMessage inflates msgitem_image and caches its views. unbindMessage uses isLocalUrl to
 * decide which half shows and attaches click handlers. While a download runs, the panel's bar
 * takes values from setProgress or from pendingProgress. The shared download listener reads the
 * messageItem field, so unbindMessage must run before that listener can act.
 */
package com.velrodex.sms;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.velrodex.app.hcsmspad.R;

import java.io.IOException;
import java.util.Map;

/**
 * Message row for an image. Once the file is local it shows a thumbnail that opens the file; until
 * then it shows a download panel with size and progress. Only setImageBitmap, setProgress and
 * showProgress act; the other AttachmentView callbacks do nothing.
 */
public class ImageMsgItemView extends BaseMsgItem implements AttachmentView {

	private FrameLayout imageFrame;
	private LinearLayout downloadLayout;
	private TextView titleView;
	private TextView infoView;
	private ImageView thumbView;
	private ProgressBar progressBar;

	private ImageView image;

	private MessageItem messageItem;
	/**
	 * Bitmap last delivered by setImageBitmap, kept so showProgress can recycle it.
	 */
	private Bitmap mBitmap;

	public ImageMsgItemView(Context context, MessageItem msgItem) {
		super(context, msgItem);
	}

	public ImageMsgItemView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ImageMsgItemView(Context context) {
		super(context);
	}

	@Override
	public void bindMessage(MessageItem msgItem) {
		super.bindMessage(msgItem);
		LinearLayout rootView = (LinearLayout) LayoutInflater.from(mContext).inflate(
				R.layout.msgitem_image, null);
		imageFrame = (FrameLayout) rootView
				.findViewById(R.id.msgitem_image_flImage);
		downloadLayout = (LinearLayout) rootView
				.findViewById(R.id.msgitem_image_lldownload);
		image = (ImageView) rootView.findViewById(R.id.msgitem_image_imgimage);
		thumbView = (ImageView) rootView
				.findViewById(R.id.msgitem_image_imgThumb);
		progressBar = (ProgressBar) rootView
				.findViewById(R.id.msgitem_image_pbprogress);
		infoView = (TextView) rootView.findViewById(R.id.msgitem_image_txtInfo);
		titleView = (TextView) rootView
				.findViewById(R.id.msgitem_image_txtTitle);
		// The inflated layout goes into the base row's extra area and is not returned.
		addExtraView(rootView);

	}

	/**
	 * One listener is shared across binds and reads the messageItem field, so it always uses the
	 * message from the latest unbindMessage. While the URL is queued a tap does nothing, so a
	 * double tap sends one request.
	 */
	View.OnClickListener downloadClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {

			if (!DownloadService.containsUrl(messageItem.fileUrl)) {
				Intent intent = new Intent(view.getContext(),
						DownloadService.class);
				intent.setAction("com.velrodex.im.DOWNLOAD_MESSAGE");
				intent.putExtra("download_url",
						messageItem.fileUrl);
				view.getContext().startService(intent);
				progressBar.setVisibility(View.VISIBLE);
			}
		}
	};

	@Override
	public void unbindMessage(final MessageItem msgItem) throws IOException {
		super.unbindMessage(msgItem);
		this.messageItem = msgItem;
		if (msgItem.isLocalUrl()) {
			downloadLayout.setVisibility(View.GONE);
			imageFrame.setVisibility(View.VISIBLE);
			// The thumbnail loads asynchronously and arrives through setImageBitmap.
			ThumbnailTask.create("HcMmsThumbnailPresenter", mContext, this, msgItem.mediaSlide).execute();

			image.setLongClickable(true);

			image.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					AppHelper.openAttachment(mContext, msgItem.fileUrl);

				}
			});
			image.setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View v) {
					// Returns whether a context menu was shown, which tells Android whether the
					// long click was consumed.
					return v.showContextMenu();
				}
			});
			progressBar.setVisibility(View.GONE);
		} else {

			downloadLayout.setVisibility(View.VISIBLE);
			downloadLayout.setClickable(true);
			imageFrame.setVisibility(View.GONE);
			// errorCode is shown here as a byte count rounded up to whole kilobytes: 1500 gives
			// (1500 + 1023) / 1024 = 2KB, 1024 gives 1KB and 0 gives 0KB.
			String size = String.valueOf((msgItem.errorCode + 1023) / 1024)
					+ "KB";
			infoView.setText(size);
			if (msgItem.hasThumbnail()) {
				thumbView.setImageBitmap(msgItem.loadThumbnail());
			}
			downloadLayout.setOnClickListener(downloadClickListener);

			// For a download already in progress the bar shows at once, reset to 0 and then set to
			// any value pendingProgress holds for this id, so a rebound row keeps the earlier
			// progress.
			if (DownloadService.containsUrl(msgItem.fileUrl)) {
				progressBar.setProgress(0);
				progressBar.setVisibility(View.VISIBLE);
				if (pendingProgress.containsKey(msgItem.id)) {
					progressBar.setProgress(pendingProgress
							.get(msgItem.id));
				}
			} else {
				progressBar.setVisibility(View.GONE);
			}
		}

	}

	@Override
	public void setImageRegionFit(String fit) {}

	@Override
	public void setImageVisibility(boolean visible) {}

	@Override
	public void setTextVisibility(boolean visible) {}

	@Override
	public void setVideoUri(String name, Uri video) {}

	@Override
	public void setVideoVisibility(boolean visible) {}

	@Override
	public void setMediaData(Uri audio, String name, Map <String, ?> extras) {}

	public void setDownloadStatus(String status, String type) {}
	
	@Override
	public void setImageBitmap(String name, Bitmap bitmap) {
		mBitmap = bitmap;
		image.setImageBitmap(bitmap);
	}

	@Override
	public void setVisibility(boolean visible) {}

	@Override
	public void startAudio() {}
	
	@Override
	public void setProgress(int progress) {
		super.setProgress(progress);
		// At 100 the bar is hidden instead of filled; any other value is passed straight to the
		// ProgressBar.
		if (progress == 100) {
			progressBar.setVisibility(View.GONE);
		} else {
			progressBar.setProgress(progress);
		}
	}
	
	@Override
	public void showProgress(){
		super.showProgress();
		// The ImageView is cleared before the recycle so it never draws a recycled bitmap. The
		// field is nulled so a second call skips this block.
		if(mBitmap != null  && !mBitmap.isRecycled()){
			image.setImageDrawable(null);
			mBitmap.recycle();
			mBitmap = null;
		}
		progressBar.setProgress(0);
	};
	
	public void setDuration(int duration) {}
	
	public void setPosition(int position) {}
	
	@Override
	public void stopPlayback() {}
	
	@Override
	public void pauseAudio() {}
	
	public void play() {}
	
	@Override
	public void resumeMedia() {}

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
	public void reset(){}
	
}
