/*
 * Builds and drives the chat row for a voice or audio message. bindMessage creates the icon and
 * label and attaches them to the row. unbindMessage fills them for one message, picks the sent or
 * received drawables, and then either wires a local file to play or a remote one to download.
 * Playback goes through the AudioPlayer or VoicePlayer singletons, which receive the Handler given
 * to setHandler. The icon animation is started and stopped here to match playback, and a rebind
 * stops any running animation first.
 */
package com.velrodex.sms;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velrodex.app.hcsmspad.R;

import java.io.IOException;

public class AudioMsgItemView extends BaseMsgItem {

	private ImageView icon;

	private TextView label;

	private String audioUri;

	private Long audioId;

	private Drawable idleDrawable;

	private Drawable playingDrawable;

	/**
	 * Last AnimationDrawable started by startAnimation, kept so stopAnimation can stop it after
	 * the icon's drawable has changed.
	 */
	AnimationDrawable animation = null;

	/**
	 * Handed to whichever player starts, or is already playing, this row's audio; null until
	 * setHandler is called.
	 */
	private Handler mHandler;

	public AudioMsgItemView(Context context, MessageItem msgItem) {
		super(context, msgItem);
	}

	public AudioMsgItemView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public AudioMsgItemView(Context context) {
		super(context);
	}

	@Override
	public void bindMessage(MessageItem msgItem) {
		super.bindMessage(msgItem);
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		LinearLayout panel = new LinearLayout(mContext);
		panel.setLayoutParams(lp);
		panel.setGravity(Gravity.CENTER_VERTICAL);
		panel.setOrientation(LinearLayout.HORIZONTAL);
		// Padding of 2 density-independent pixels; with a density of 1.5 this is (int) 3.0 = 3
		// pixels on each side.
		int p = (int) (2 * AppHelper.getDensity());
		panel.setPadding(p, p, p, p);

		FrameLayout fr = new FrameLayout(mContext);
		fr.setLayoutParams(lp);
		icon = new ImageView(mContext);
		icon.setAdjustViewBounds(true);
		icon.setScaleType(ImageView.ScaleType.CENTER);
		label = new TextView(mContext);
		label.setPadding((int) (8 * AppHelper.getDensity()), 0, 0, 0);
		label.setTextSize(16.0F);
		label.setGravity(Gravity.CENTER_VERTICAL);
		panel.addView(icon);
		panel.addView(label);
		addExtraView(panel);

	}

	@Override
	public void unbindMessage(MessageItem msgItem) throws IOException {
		super.unbindMessage(msgItem);
		if (isSent) {
			label.setTextColor(sentTextColor);
		} else {
			label.setTextColor(receivedTextColor);
		}

		// Stops any animation left from the message this reused row showed before. On the first
		// call idleDrawable is still null, so the icon stays blank until showIdleIcon below sets
		// it.
		stopAnimation();

		this.audioUri = msgItem.fileUrl;
		this.audioId = msgItem.id;

		icon.setClickable(true);
		if (msgItem.body != null && !msgItem.body.equals("")) {
			// Every lowercase s in the body becomes an apostrophe, so a body of "12s" is shown as
			// 12'.
			String showtext = msgItem.body.replace("s", "'");
			label.setText(showtext);
			label.setVisibility(View.VISIBLE);
		} else {
			label.setVisibility(View.GONE);
		}
		showIdleIcon();
		// This side's drawables, set before setPlayingAudio may start the animation with them.
		if (isSent) {
			playingDrawable = mContext.getResources().getDrawable(
					R.anim.audiobutton_left);
			idleDrawable = mContext.getResources().getDrawable(
					R.drawable.audio_left_normal);
		} else {
			playingDrawable = mContext.getResources().getDrawable(
					R.anim.audiobutton_right);
			idleDrawable = mContext.getResources().getDrawable(
					R.drawable.audio_right_normal);
		}
		// A local file gets the play toggle on the whole body. A remote one gets a download click
		// on the icon, and its download starts at once when it is not already queued and
		// canSelectBody allows it.
		if (msgItem.isLocalUrl()) {
			setPlayClickListener(msgItem.fileUrl, msgItem.id);
			setPlayingAudio(msgItem);
		} else {
			if (DownloadService.containsUrl(msgItem.fileUrl)) {
				showDownloadingIcon();
			} else {
				if(canSelectBody()){
					startDownload(msgItem.fileUrl);
					showDownloadingIcon();
				}
			}
			setUnDownloadListener(msgItem.fileUrl);
		}
	}

	private void showIdleIcon() {
		if (isSent) {
			icon.setImageResource(R.drawable.audio_left_normal);
		} else {
			icon.setImageResource(R.drawable.audio_right_normal);
		}
	}

	private void showDownloadingIcon() {
		if (isSent) {
			icon.setImageResource(R.drawable.audio_left_3);
		} else {
			icon.setImageResource(R.drawable.audio_right_3);
		}
	}

	/**
	 * Restores the animation when a row is rebound while its message is still playing, and hands
	 * the current Handler to that player; AudioPlayer is checked before VoicePlayer.
	 */
	private void setPlayingAudio(MessageItem msgItem) {
		if (AudioPlayer.getInstance().isPlayingId(msgItem.id)) {
			startAnimation();
			AudioPlayer.getInstance().setHandler(mHandler);
		} else if(VoicePlayer.getInstance().isPlayingId(msgItem.id)) {
			startAnimation();
			VoicePlayer.getInstance().setHandler(mHandler);
		}
	}

	/**
	 * A tap starts the download unless DownloadService already holds the URL, in which case only
	 * the downloading icon is redrawn.
	 */
	private void setUnDownloadListener(final String url) {
		icon.setClickable(true);
		icon.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				if (!DownloadService.containsUrl(url)) {
					startDownload(url);
				} else {
					showDownloadingIcon();
				}
			}
		});

	}

	/**
	 * Shows the downloading icon, then sends DownloadService an explicit intent with the
	 * DOWNLOAD_MESSAGE action and the URL in the download_url extra.
	 */
	private void startDownload(String url) {
		if (isSent) {
			icon.setImageResource(R.drawable.audio_left_3);
		} else {
			icon.setImageResource(R.drawable.audio_right_3);
		}
		Intent intent = new Intent(mContext, DownloadService.class);
		intent.setAction("com.velrodex.im.DOWNLOAD_MESSAGE");
		intent.putExtra("download_url", url);
		mContext.startService(intent);
	}

	/**
	 * The icon stops taking clicks, so taps reach bodyLayout, which toggles playback for this URL
	 * and id.
	 */
	private void setPlayClickListener(final String url, final Long audioId) {
		icon.setClickable(false);

		bodyLayout.setClickable(true);
		bodyLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				playAudio(url, audioId);
			}
		});
	}

	// .spx voice notes go to the voice player, everything else to the audio player
	private void playAudio(String url, Long audioId) {
		AudioPlayer audio=AudioPlayer.getInstance();
		VoicePlayer voicePlayer = VoicePlayer.getInstance();
		if (url.endsWith(".spx")) {
			// Stopping the other singleton first leaves at most one of the two players running
			// this row's audio.
			audio.stop();
			if (voicePlayer == null) {
				voicePlayer = VoicePlayer.getInstance();
			}
			voicePlayer.setHandler(mHandler);
			// A tap on the id already playing stops it, and a tap on any other id starts it, so
			// the same tap toggles playback.
			if (voicePlayer.isPlayingId(audioId)) {
				stopAnimation();
				voicePlayer.stop();
			} else {
				startAnimation();
				voicePlayer.play(url, audioId);
			}
		} else {
			voicePlayer.stop();
			if (audio == null) {
				audio = AudioPlayer.getInstance();
			}
			audio.setHandler(mHandler);
			if (audio.isPlayingId(audioId)) {
				stopAnimation();
				audio.stop();
			} else {
				startAnimation();
				audio.play(url, audioId);
			}
		}

	}

	/**
	 * The drawable is cast to AnimationDrawable, so playingDrawable must be one of the audiobutton
	 * animation resources loaded in unbindMessage; with no drawable set, nothing starts.
	 */
	public void startAnimation() {
		icon.setImageDrawable(playingDrawable);
		Drawable d = icon.getDrawable();
		if (d != null) {
			animation = (AnimationDrawable) d;
			animation.start();
		}
	}

	public void stopAnimation() {
		if (animation != null) {
			animation.stop();
		}
		icon.setImageDrawable(idleDrawable);
	}

	public String getAudioUri() {
		return audioUri;
	}

	/**
	 * Set this before playback starts, because playAudio and setPlayingAudio hand the players
	 * whatever value the field holds at that moment.
	 */
	public void setHandler(Handler mHander) {

		this.mHandler = mHander;

	}
}
