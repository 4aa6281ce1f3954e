/*
 * Base for audio capture runnables: subclasses call super.run to get urgent-audio thread priority,
 * and share a running flag guarded by lock.
 */
package com.velrodex.sms;

import android.media.AudioFormat;
import android.os.Process;

public abstract class BaseRecorder implements Runnable {
	public static final int frequency = 44100;
	final int encoding = AudioFormat.ENCODING_PCM_16BIT;

	private volatile boolean running = false;

	@Override
	public void run() {
		Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_AUDIO);
	}

	Object lock = new Object();

	/**
	 * Setting true notifies one thread waiting on lock; setting false calls onStop while still
	 * holding lock.
	 */
	public void setRunning(boolean running) {
		synchronized (lock) {
			this.running = running;
			if (this.running) {
				lock.notify();
			} else {
				onStop();
			}
		}
	}

	public boolean isRunning() {
		synchronized (lock) {
			return running;
		}
	}

	public abstract void onStop();
}
