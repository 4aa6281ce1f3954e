/*
 * Shows an MMS download link or its downloaded file in the base row. bindMessage inflates
 * msgitem_mms and caches its views. unbindMessage clears old listeners and calls
 * updateDownloadState, which picks one of four states: a view link when the message is visible, a
 * downloading label while DownloadService2 holds the MMS link, the file once one is found, or a
 * download link. The filePath field connects that choice to the two shared listeners, which open
 * the file or browse its folder. showMedia picks image, video or audio display from extension
 * lists in resources.
 */
package com.velrodex.sms;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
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

import java.io.File;
import java.io.IOException;

public class MmsItemView extends BaseMsgItem {
	private String TAG = "MsgItem_Mms";

	private FrameLayout mediaFrame;
	private LinearLayout downloadLayout;
	private ImageView mediaImage;

	private ImageView downloadIcon;
	private TextView downloadText;
	/**
	 * Absolute path of the downloaded file. updateDownloadState sets it just before showMedia, and
	 * both shared click listeners read it.
	 */
	private String filePath;
	private LinearLayout rootLayout;
	
	public MmsItemView(Context context) {
		super(context);
	}

	public MmsItemView(Context context, AttributeSet attr) {
		super(context, attr);
	}

	public MmsItemView(Context context, MessageItem msgItem) {
		super(context, msgItem);
	}

	@Override
	public void bindMessage(MessageItem msgItem) {
		super.bindMessage(msgItem);
		rootLayout = (LinearLayout) LayoutInflater.from(mContext).inflate(R.layout.msgitem_mms, null);
		downloadLayout = (LinearLayout) rootLayout.findViewById(R.id.msgitem_mms_lldownload);
		mediaFrame = (FrameLayout) rootLayout.findViewById(R.id.msgitem_mms_flmms);
		downloadIcon = (ImageView) rootLayout.findViewById(R.id.msgitem_mms_imgdownload);
		downloadText = (TextView) rootLayout.findViewById(R.id.msgitem_mms_txtdownload);
		mediaImage = (ImageView) rootLayout.findViewById(R.id.msgitem_mms_imgmms);
		downloadLayout.setClickable(true);
		mediaFrame.setClickable(true);
		addExtraView(rootLayout);
	}

	@Override
	public void unbindMessage(MessageItem msgItem) throws IOException {
		super.unbindMessage(msgItem);
		// Clearing both listeners first keeps a reused row from acting on the previous message's
		// file or link until updateDownloadState installs new ones.
		downloadLayout.setOnClickListener(null);
		mediaFrame.setOnClickListener(null);
		int attachmentCount = msgItem.attachmentCount;
		updateDownloadState(msgItem);
	}

	private View.OnClickListener openFileClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			AppHelper.openAttachment(getContext(), filePath);
		}
	};
	
	private View.OnClickListener openFolderClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Intent intent = new Intent(getContext(), FileBrowserActivity.class);
			// Opens the file browser on the file's parent directory, passed as the where extra.
			intent.putExtra("where",new File(filePath).getParentFile().getAbsolutePath());
			getContext().startActivity(intent);
		}
	};

	private void updateDownloadState(final MessageItem msgItem) throws IOException {
		if(msgItem.isVisible()){
			showViewLink(msgItem);
		}else{
			// The check uses the same buildMmsLink value that showDownloadLink queues with
			// DownloadService2, so a queued request shows as downloading.
			if (DownloadService2.containsUrl(msgItem.buildMmsLink())) {
				downloadIcon.setImageResource(R.drawable.ic_download);
				downloadText.setText(R.string.downloading);
			} else {
				 // A null result means there is no downloaded copy yet, so the download link is
				 // offered.
				 File file = msgItem.findDownloadedFile();
				if (file == null) {
					showDownloadLink(msgItem);
				} else {
					filePath = file.getAbsolutePath();
					showMedia(); 
				}
			}
		}
	}

	private void showMedia() throws IOException {
		downloadLayout.setVisibility(View.GONE);
		mediaFrame.setVisibility(View.VISIBLE);
		
		// The lists are checked in the order image, video, audio, and the first list with a match
		// decides how the file is shown.
		if (AppHelper.endsWithAny(filePath, getResources().getStringArray(R.array.imageEnds))) {
			Bitmap image = decodeSampledBitmap(240,filePath);
			mediaFrame.setBackgroundResource(R.drawable.ecard_pic_bg);
			// If the bitmap cannot be decoded, the bubble placeholder picture is shown in its
			// place.
			if(image != null){
				mediaImage.setImageBitmap(image);
			}else{
				mediaImage.setImageResource(R.drawable.bubble_btn_pic);
			}
			mediaFrame.setOnClickListener(openFileClickListener);
    	}else if (AppHelper.endsWithAny(filePath, getResources().getStringArray(R.array.videoEnds))) {
    		showVideoThumbnail("", Uri.fromFile(new File(filePath)));
			mediaFrame.setOnClickListener(openFileClickListener);
    	} else if (AppHelper.endsWithAny(filePath, getResources().getStringArray(R.array.audioEnds))) {
    		mediaFrame.setBackgroundDrawable(null);
    		mediaImage.setBackgroundDrawable(null);
    		if (isSent) {
    			mediaImage.setImageResource(R.drawable.audio_left_normal);
    		} else {
    			mediaImage.setImageResource(R.drawable.audio_right_normal);
    		}
			mediaFrame.setOnClickListener(openFileClickListener);
    	}else{
    		downloadLayout.setVisibility(View.VISIBLE);
    		mediaFrame.setVisibility(View.GONE);
    		downloadIcon.setImageResource(R.drawable.ic_download);
    		downloadText.setText(R.string.view);
    		downloadLayout.setOnClickListener(openFolderClickListener);
    	}
	}

	private void showViewLink(final MessageItem msgItem){
		downloadIcon.setImageResource(R.drawable.ic_download);
		downloadText.setText(R.string.view);
		downloadLayout.setVisibility(View.VISIBLE);
		mediaFrame.setVisibility(View.GONE);
		// In the visible state the view link is clickable but its listener does nothing.
		downloadLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
			}
		});
	}
	
	private void showDownloadLink(final MessageItem msgItem) {
		downloadIcon.setImageResource(R.drawable.ic_not_download);
		downloadText.setText(R.string.download);
		downloadLayout.setVisibility(View.VISIBLE);
		mediaFrame.setVisibility(View.GONE);
		downloadLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Only a tap while the link is not yet queued changes the label and starts
				// DownloadService2; later taps find it queued and do nothing.
				if (!DownloadService2.containsUrl(msgItem.buildMmsLink())) {
					downloadIcon.setImageResource(R.drawable.ic_download);
					downloadText.setText(R.string.downloading);
					Intent intent = new Intent(view.getContext(), DownloadService2.class);
					intent.setAction("com.velrodex.sms.mmsplus.DOWNLOAD_MESSAGE");
					intent.putExtra("download_url", msgItem.buildMmsLink());
					view.getContext().startService(intent);
				}
			}

		});
	}

	/**
	 * The grabbed frame becomes the image's background and pop_play is drawn on top as its source.
	 * Any failure hides the frame and is logged, and the retriever is released on both paths.
	 */
	private void showVideoThumbnail(String name, Uri video) throws IOException {
		mediaFrame.setBackgroundResource(R.drawable.ecard_pic_bg);
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			retriever.setDataSource(mContext, video);
			Bitmap mBitmap = AppHelper.grabVideoFrame(retriever);
			BitmapDrawable bd = new BitmapDrawable(mBitmap);
			mediaImage.setBackgroundDrawable(bd);
			mediaImage.setImageResource(R.drawable.pop_play);
			mediaFrame.setVisibility(View.VISIBLE);
		} catch (Exception ex) {
			mediaFrame.setVisibility(View.GONE);
			Logger2.logError(TAG, "Unexpected IOException.", ex);
		} finally {
			retriever.release();
		}
	}
}
