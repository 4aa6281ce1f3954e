package com.velrodex.sms;

import android.graphics.Bitmap;
import android.net.Uri;

import java.io.IOException;
import java.util.Map;

/**
 * A view the presenters (MediaPresenter, SlideshowPresenter) show an attachment on: its image,
 * video, audio and text parts, their visibility and layout, and audio/video playback.
 */
public interface AttachmentView extends MediaDisplay {
    void startAudio();

    void stopPlayback();

    void pauseAudio();

    void setTextVisibility(boolean visible);

    void setImageVisibility(boolean visible);

    void setVideoVisibility(boolean visible);

    void setImageBitmap(String fileName, Bitmap bitmap);

    void setVideoUri(String fileName, Uri uri) throws IOException;

    void setVideoSource(String fileName, String value);

    void setImageWidth(int width);

    void setImageHeight(int height);

    void setImageRegionFit(String region);

    void setMediaData(Uri uri, String fileName, Map<String, ?> extras);

    void resumeMedia();

    void hideMedia();

    void clearMedia();
}
