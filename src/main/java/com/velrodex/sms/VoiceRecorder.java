/*
 * Records 16-bit mono microphone audio at 44100 Hz and feeds it to a VoiceEncoder running on its
 * own thread. startRecord sets the running flag and runs run on a new thread. That thread starts
 * the encoder and reads 160-sample chunks until the flag clears, noting each chunk's peak,
 * quartering the samples and passing them on. stopRecord clears the flag, and through onStop this
 * stops the encoder thread.
 */
package com.velrodex.sms;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

public class VoiceRecorder extends BaseRecorder {

	private Thread recordThread;
	private VoiceEncoder encoder;
	private Thread encodeThread = null;

	private static final int MAX_LEVEL = 5;
	public static final int MAX_RECORD_SECONDS = 60;

	public static int bufferSize = 160;
	private short amplitude = 0;
	private int duration = 0;

	public VoiceRecorder(String filePath) {
		encoder = new VoiceEncoder(filePath);

	}

	public void startRecord() {
		if (recordThread != null && recordThread.isAlive()) {
			recordThread.interrupt();
		}
		recordThread = new Thread(this);
		setRunning(true);
		recordThread.start();
	}

	public void stopRecord() {
		setRunning(false);
		if (recordThread != null && recordThread.isAlive()) {
			recordThread.interrupt();
			recordThread = null;
		}
	}

	/**
	 * Right-shifts each sample by 2, dividing it by 4: for example, 1000 becomes 250.
	 */
	void attenuate(short[] buffer, int offset, int length) {
		for (int i = 0; i < length; ++i)
			buffer[i + offset] >>= 2;
	}

	public int getDuration() {
		return duration;
	}

	/**
	 * Scales the last peak to 0..5: a peak of 16384 gives 5*16384/32767 = 2. Reading resets the
	 * peak to 0, so a second call before the next chunk returns 0.
	 */
	public int getAmplitudeLevel() {
		int amp = MAX_LEVEL * amplitude / Short.MAX_VALUE;
		amplitude = 0;
		return amp;
	}

	@Override
	public void run() {
		super.run();
		encoder.setRunning(true);
		encodeThread = new Thread(encoder);
		encodeThread.start();
		final int channelConfig = AppHelper.supportsContactsApi() ? AudioFormat.CHANNEL_IN_MONO : AudioFormat.CHANNEL_CONFIGURATION_MONO;

		// The AudioRecord's internal buffer is the platform minimum; each read takes only
		// bufferSize samples from it.
		final int min = AudioRecord.getMinBufferSize(frequency, channelConfig, encoding);

		short[] buffer = new short[bufferSize];
		final AudioRecord recorder = new AudioRecord(MediaRecorder.AudioSource.MIC, frequency, channelConfig, encoding, min);

		recorder.startRecording();

		long timeSinceStart = System.currentTimeMillis();
		try {
			// If this thread was already interrupted, the sleep throws, and the recorder is
			// released and the encoder stopped before any reading.
			Thread.sleep(0);
		} catch (InterruptedException e1) {
			try {
				recorder.stop();
				recorder.release();
			} catch (Exception e) {

			}
			encoder.setRunning(false);

			return;
		}

		// A read error throws out of the loop; the recorder and the encoder are still stopped.
		try {
			while (isRunning()) {
				int bytesRead = recorder.read(buffer, 0, bufferSize);

				// track the peak sample of this chunk for the level meter
				short maxAmp = 0;
				for (int i = 0; i < bufferSize; i++) {
					if (maxAmp < buffer[i]) {
						maxAmp = buffer[i];
					}
				}

				amplitude = maxAmp;

				attenuate(buffer, 0, buffer.length);

				if (bytesRead == AudioRecord.ERROR_INVALID_OPERATION) {
					throw new IllegalStateException("read() returned AudioRecord.ERROR_INVALID_OPERATION");
				} else if (bytesRead == AudioRecord.ERROR_BAD_VALUE) {
					throw new IllegalStateException("read() returned AudioRecord.ERROR_BAD_VALUE");
				} else if ((bytesRead == AudioRecord.ERROR_INVALID_OPERATION)) {
					throw new IllegalStateException("read() returned AudioRecord.ERROR_INVALID_OPERATION");
				} else {
					Logger2.logMessage("", "hcPcmRecord mAmpLitude:" + amplitude);
					long now = System.currentTimeMillis();
					// Duration is whole seconds since recording started, truncated: 1999 ms gives
					// 1.
					duration = (int) ((now - timeSinceStart) / 1000);
				}

				// Only positive counts reach the encoder; a read of 0 passes nothing.
				if (bytesRead > 0) {
					encoder.addSamples(buffer, bytesRead);
				}
			}
		} finally {
			try {
				recorder.stop();
				recorder.release();
			} catch (Exception e) {

			}
			encoder.setRunning(false);
		}
	}

	@Override
	public void onStop() {
		encoder.setRunning(false);
		if (encodeThread != null) {
			encodeThread.interrupt();
			encodeThread = null;
		}
	}

	/**
	 * Requires at least 2 whole seconds, because duration truncates.
	 */
	public boolean isLongEnough() {
		return duration > 1;
	}

}
