/*
 * Audio attachment editor that shows one line of track info and plays the track through a
 * MediaPlayer. setMediaData stores the URI and builds the text; startAudio creates and starts a
 * player; stopPlayback releases it and clears the playing flag. The URI, the player and the
 * playing flag are shared between these calls, and start, stop, reset and the URI update all lock
 * this view. Both completion and playback errors end in stopPlayback, and both report to the
 * optional playStateListener through onCompletion.
 */
package com.velrodex.sms;

import android.content.Context;
import android.content.res.Resources;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.velrodex.app.hcsmspad.R;

import java.util.Map;

// Audio attachment editor.
public class AudioAttachmentView extends AttachmentEditorView {
    private Context mContext;

    private TextView audioNameView;
    private TextView albumNameView;
    private TextView artistNameView;
    private TextView errorMessageView;

    private MediaPlayer mediaPlayer;
    private final Resources resources;

    private Uri audioUri;

    private boolean playing;
    private MediaPlayer.OnCompletionListener playStateListener = null;

    public AudioAttachmentView(final Context context) {
        this(context, null);
    }

    public AudioAttachmentView(final Context context, AttributeSet attrs) {
        super(context, attrs);

        resources = context.getResources();
        mContext = context;

        // Inflates the audio layout into the inherited container; the lookups below depend on this
        // having run first.
        setContentview(R.layout.audio_attach_content);

        final ImageView audioIndicator = (ImageView) findViewById(R.id.audio_indicator);
        audioIndicator.setImageDrawable(AppHelper.getDrawableByName("ic_mms_sound"));

        audioNameView = (TextView) findViewById(R.id.audio_name);
        audioNameView.setLines(1);
        audioNameView.setEllipsize(TextUtils.TruncateAt.MARQUEE);
        audioNameView.setTextColor(AppHelper.getTextColor());
        albumNameView = (TextView) findViewById(R.id.album_name);
        artistNameView = (TextView) findViewById(R.id.artist_name);
        errorMessageView = (TextView) findViewById(R.id.audio_error_msg);
    }

    @Override
    public void setVisibility(boolean visible) {
        Logger2.logMessage("", "-------------------------setVisibility Audio:" + visible);

        // Hiding stops and releases the player; passing true does nothing here and does not change
        // the View's visibility.
        if (!visible) {
            stopPlayback();
        }
    }

    private void showErrorMessage(final String message) {
        errorMessageView.setText(message);
        errorMessageView.setVisibility(View.VISIBLE);
    }

    private void showPlayError() {
        Logger2.logToFile("", "Error occurred while playing audio.");
        showErrorMessage(resources.getString(R.string.cannot_play_audio));
        stopPlayback();
    }

    /**
     * The field is cleared in finally, so a later startAudio creates a fresh player even if stop
     * or release throws; the exception still reaches the caller.
     */
    private void releasePlayer() {
        if (mediaPlayer != null) {
            try {
                mediaPlayer.stop();
                mediaPlayer.release();
            } finally {
                mediaPlayer = null;
            }
        }
    }

    public void setOnPlayStateListener(MediaPlayer.OnCompletionListener l) {
        playStateListener = l;
    }

    @Override
    public synchronized void startAudio() {
        // The guard stops a second player from being created while one is playing, and nothing
        // starts until setMediaData has supplied a URI.
        if (!playing && audioUri != null) {
            // MediaPlayer.create also prepares the player and returns null on failure; in that
            // case playing stays false, so togglePlayback reports false.
            mediaPlayer = MediaPlayer.create(mContext, audioUri);

            if (mediaPlayer != null) {
                mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mp) {
                        stopPlayback();
                        if (playStateListener != null) {
                            playStateListener.onCompletion(mp);
                        }
                    }
                });
                mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                    @Override
                    public boolean onError(MediaPlayer mp, final int what, final int extra) {
                        // Returning true tells MediaPlayer the error is handled, so it does not
                        // call the completion listener itself; the listener is notified here
                        // instead, after the player has been released.
                        showPlayError();
                        if (playStateListener != null) {
                            playStateListener.onCompletion(mp);
                        }
                        return true;
                    }
                });

                // The flag is set just before start so that togglePlayback, which reads it right
                // after startAudio, reports true.
                playing = true;
                mediaPlayer.start();
            }
        }
    }

    @Override
    public void setMediaData(Uri uri, final String fileName, final Map<String, ?> extras) {
        // Writing the URI under the same lock as startAudio means a start in progress never sees a
        // half-updated URI.
        synchronized (this) {
            audioUri = uri;
        }

        String timeStr = "";
        String fileNameStr = "";
        String albumNameStr = "";
        String artistNameStr = "";

        // extras must not be null, since each get on it would throw NullPointerException. Only the
        // keys "time", "album" and "artist" are read.
        if (null != extras.get("time")) {
            final String timeStrformat = (String) extras.get("time");
            timeStr = "("
                    + AppHelper.getFormattedString("audio_time",
                    new Object[] { timeStrformat }) + ")";
        }

        if (!TextUtils.isEmpty(fileName)) {
            fileNameStr = fileName;
        }

        if (null != extras.get("album")) {
            // Album and artist are each prefixed with a double full-width dash. For example, file
            // "a.mp3", album "X" and artist "Y" with no time give "a.mp3－－X－－Y".
            albumNameStr = "－－" + (String) extras.get("album");
        }

        if (null != extras.get("artist")) {
            artistNameStr = "－－" + (String) extras.get("artist");
        }

        // Each missing part stays an empty string and adds nothing, so with no data at all the
        // view shows empty text.
        String info = timeStr + fileNameStr + albumNameStr + artistNameStr;
        audioNameView.setText(info);
    }

    @Override
    public void pauseAudio() {
        // Pausing leaves playing true, and resumeMedia is empty. After a pause, startAudio does
        // nothing, and togglePlayback stops the player instead of resuming it.
        if (playing && (audioUri != null)) {
            if (mediaPlayer != null) {
                mediaPlayer.pause();
            }
        }

    }

    @Override
    public void resumeMedia() {
    }

    @Override
    public void hideMedia() {
    }

    @Override
    public synchronized void stopPlayback() {
        // playing is cleared in finally so the view never stays marked as playing after its player
        // has been torn down.
        try {
            releasePlayer();
        } finally {
            playing = false;
        }
    }

    /**
     * @return true if play started; false if audio stopped.
     */
    public boolean togglePlayback() {
        // Returns the state after toggling. If creating the player fails, it returns false even
        // though a start was requested.
        if (playing) {
            stopPlayback();
        } else {
            startAudio();
        }

        return playing;
    }

    public boolean getPlayingState() {
        return playing;
    }

    @Override
    public void reset() {
        synchronized (this) {
            if (playing) {
                stopPlayback();
            }
        }
        // An error message shown by showPlayError stays visible until reset hides it here.
        errorMessageView.setVisibility(View.GONE);
    }
}
