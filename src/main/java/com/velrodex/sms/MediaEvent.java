package com.velrodex.sms;

/**
 * A slideshow playback event handed to a media item ("SmilMediaStart", "SmilMediaEnd",
 * "SmilMediaPause", "SmilMediaSeek"); getSeekTo() is the position of a seek in ms.
 */
public interface MediaEvent {
    String getType();

    int getSeekTo();
}
