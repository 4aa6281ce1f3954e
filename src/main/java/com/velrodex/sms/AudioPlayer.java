package com.velrodex.sms;

import android.media.MediaPlayer;
import android.os.Handler;

/**
 * Singleton that plays one audio message other than a .spx voice note (those go to VoicePlayer)
 * with MediaPlayer. play() always stops the current one first. The handler gets
 * VoicePlayer.MSG_PLAY_START, then MSG_PLAY_STOP (or MSG_PLAY_ERROR), with the message id as obj.
 */
public class AudioPlayer {

	private static AudioPlayer instance = null;

	private MediaPlayer player = null;
	private long msgId = -1;
	private Handler mHandler;

	private AudioPlayer() {
	}

	public static AudioPlayer getInstance() {
		if (instance == null) {
			instance = new AudioPlayer();
		}
		return instance;
	}

	public void setHandler(Handler handler) {
		this.mHandler = handler;
	}

	public boolean isPlayingId(long id) {
		return player != null && id == msgId;
	}

	public void play(String path, long id) {
		stop();
		if ((path == null) || path.equals("")) {
			return;
		}
		msgId = id;
		player = new MediaPlayer();
		player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				stop();
			}
		});
		try {
			player.setDataSource(path);
			player.prepare();
			player.start();
			send(VoicePlayer.MSG_PLAY_START, id);
		} catch (Exception e) {
			Logger2.logMessage("", "AudioPlayer:" + e);
			player.release();
			player = null;
			send(VoicePlayer.MSG_PLAY_ERROR, id);
		}
	}

	public void stop() {
		if (player != null) {
			player.release();
			player = null;
			send(VoicePlayer.MSG_PLAY_STOP, msgId);
		}
	}

	private void send(int what, long id) {
		if (mHandler != null) {
			mHandler.obtainMessage(what, Long.valueOf(id)).sendToTarget();
		}
	}
}
