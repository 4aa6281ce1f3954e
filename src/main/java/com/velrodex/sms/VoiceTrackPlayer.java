package com.velrodex.sms;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Handler;

import com.velrodex.im.record.HcSpeex;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * Plays one .spx voice message (frames as VoiceEncoder writes them: one length byte, then the
 * Speex frame) through an AudioTrack at the recorder's rate. play() blocks until the file ends or
 * stop() is called; the handler gets VoicePlayer.MSG_PLAY_START, then MSG_PLAY_STOP (or
 * MSG_PLAY_ERROR), with the message id as obj.
 */
public class VoiceTrackPlayer {

	private final File file;
	private final Handler handler;
	private final long msgId;
	private final HcSpeex speex = new HcSpeex();
	private volatile boolean stopped = false;

	public VoiceTrackPlayer(File file, Handler handler, long msgId) {
		this.file = file;
		this.handler = handler;
		this.msgId = msgId;
	}

	public long getMsgId() {
		return msgId;
	}

	public void play() {
		DataInputStream in = null;
		AudioTrack track = null;
		try {
			in = new DataInputStream(new FileInputStream(file));
			speex.init();
			short[] pcm = new short[speex.getDecFrameSize()];
			byte[] out = new byte[pcm.length * 2];
			byte[] encoded = new byte[256];
			int min = AudioTrack.getMinBufferSize(BaseRecorder.frequency, AudioFormat.CHANNEL_OUT_MONO,
					AudioFormat.ENCODING_PCM_16BIT);
			track = new AudioTrack(AudioManager.STREAM_MUSIC, BaseRecorder.frequency, AudioFormat.CHANNEL_OUT_MONO,
					AudioFormat.ENCODING_PCM_16BIT, Math.max(min, pcm.length * 2), AudioTrack.MODE_STREAM);
			track.play();
			send(VoicePlayer.MSG_PLAY_START);
			while (!stopped) {
				int size;
				try {
					size = in.readUnsignedByte();
				} catch (EOFException e) {
					break;
				}
				in.readFully(encoded, 0, size);
				int samples = speex.decode(encoded, pcm, size);
				for (int i = 0; i < samples; i++) {
					out[2 * i] = (byte) pcm[i];
					out[2 * i + 1] = (byte) (pcm[i] >> 8);
				}
				track.write(out, 0, samples * 2);
			}
			send(VoicePlayer.MSG_PLAY_STOP);
		} catch (IOException e) {
			Logger2.logMessage("", "VoiceTrackPlayer:" + e);
			send(VoicePlayer.MSG_PLAY_ERROR);
		} finally {
			if (track != null) {
				track.stop();
				track.release();
			}
			try {
				if (in != null) {
					in.close();
				}
			} catch (IOException e) {
			}
		}
	}

	public void stop() {
		stopped = true;
	}

	private void send(int what) {
		if (handler != null) {
			handler.obtainMessage(what, Long.valueOf(msgId)).sendToTarget();
		}
	}
}
