package com.velrodex.sms;

import com.velrodex.im.record.HcSpeex;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.LinkedList;

/**
 * Encodes the PCM chunks VoiceRecorder hands over into Speex frames and writes them to the
 * .spx file, each frame as one length byte followed by the frame's bytes (VoiceTrackPlayer
 * reads the same layout). Runs on its own thread until setRunning(false), then writes what is
 * still queued and closes the file.
 */
public class VoiceEncoder implements Runnable {

	private final Object mutex = new Object();
	private final LinkedList<short[]> queue = new LinkedList<short[]>();
	private final String filePath;
	private final HcSpeex speex = new HcSpeex();
	private volatile boolean running = false;

	public VoiceEncoder(String filePath) {
		this.filePath = filePath;
	}

	@Override
	public void run() {
		speex.init();
		int frameSize = speex.getFrameSize();
		short[] frame = new short[frameSize];
		byte[] encoded = new byte[256];
		int filled = 0;
		FileOutputStream out = null;
		try {
			out = new FileOutputStream(filePath);
			while (true) {
				short[] chunk;
				synchronized (mutex) {
					if (queue.isEmpty()) {
						if (!running) {
							break;
						}
						try {
							mutex.wait(20);
						} catch (InterruptedException e) {
							running = false;
						}
						continue;
					}
					chunk = queue.removeFirst();
				}
				for (int i = 0; i < chunk.length; i++) {
					frame[filled++] = chunk[i];
					if (filled == frameSize) {
						int size = speex.encode(frame, 0, encoded, frameSize);
						out.write(size);
						out.write(encoded, 0, size);
						filled = 0;
					}
				}
			}
		} catch (IOException e) {
			Logger2.logMessage("", "VoiceEncoder:" + e);
		} finally {
			try {
				if (out != null) {
					out.close();
				}
			} catch (IOException e) {
			}
		}
	}

	public void addSamples(short[] data, int size) {
		short[] chunk = new short[size];
		System.arraycopy(data, 0, chunk, 0, size);
		synchronized (mutex) {
			queue.add(chunk);
			mutex.notify();
		}
	}

	public void setRunning(boolean running) {
		synchronized (mutex) {
			this.running = running;
			mutex.notify();
		}
	}
}
