package com.velrodex.sms;

public class ProgressReporter{
	
	public boolean enabled;
	private ProgressListener listener;

	public static interface ProgressListener {
		public void onProgress(double progress);
		public void onDuration(long duration);
	}
	

	public ProgressReporter(ProgressListener listener) {
		this.enabled = true;
		this.listener = listener;
	}

	public void reportProgress(double progress) {
		if (listener != null) {
			listener.onProgress(progress);
		}
	}
	
}
