/*
 * Singleton that plays one voice message at a time on a background thread. play stops any current
 * playback, builds a VoiceTrackPlayer for the file, message id and current handler, and then
 * starts a PlayTask thread. stop halts the player and interrupts that thread.
 */
package com.velrodex.sms;

import android.os.Handler;

import java.io.File;

public class VoicePlayer {

	public static final int MSG_PLAY_START = 10098;
	public static final int MSG_PLAY_STOP = 10099;
	public static final int MSG_PLAY_ERROR = 10100;

	private static VoicePlayer instance = null;

	private String filePath = null;
	private VoiceTrackPlayer player = null;
	private Thread playThread = null;

	private Handler mHandler;

	private VoicePlayer() {
	}

	public static VoicePlayer getInstance() {
		if (instance == null) {
			instance = new VoicePlayer();
		}

		return instance;
	}

	public boolean isPlayingId(long msgId) {
		return player != null && msgId == player.getMsgId() && playThread != null && playThread.isAlive();
	}

	/**
	 * Set this before play, since initPlayer passes the current handler to each new
	 * VoiceTrackPlayer.
	 */
	public void setHandler(Handler handler) {
		this.mHandler = handler;
	}

	private void initPlayer(String path, long msgId) {
		Logger2.logMessage("", "file"+path+"---------" + filePath);

		this.filePath = path;
		File file = new File(filePath);
		// A missing or unreadable file, or a constructor exception, leaves player null, so the
		// started thread does nothing.
		if (file.exists() && file.canRead()) {
			try {
				player = new VoiceTrackPlayer(file, mHandler, msgId);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	public void play(String path, long msgId) {
		stop();
		if ((path == null) || path.equals("")) {
			return;
		}
		Logger2.logMessage("", "startPlay:" + path);
		initPlayer(path, msgId);
		PlayTask task = new PlayTask();
		playThread = (new Thread(task));

		playThread.start();
	}

	public void stop() {
		if (player != null) {
			player.stop();
			player = null;
		}
		if (playThread != null && playThread.isAlive()) {
			playThread.interrupt();
			playThread = null;
		}
	}

	class PlayTask implements Runnable {
		/**
		 * Captured when the task is constructed, so a later stop that nulls player does not change
		 * which player this thread runs.
		 */
		private final VoiceTrackPlayer taskPlayer = player;

		@Override
		public void run() {
			Logger2.logMessage("", "RcordPlayThread:" + taskPlayer);
			if (taskPlayer != null) {
				taskPlayer.play();
			}
		}
	}
}
