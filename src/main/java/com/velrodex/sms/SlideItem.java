package com.velrodex.sms;

/**
 * One item of a Slide (text, image, video, audio) and the playback action a slideshow asks of it.
 */
public interface SlideItem {
    enum Action {
        NO_ACTIVE_ACTION, START, STOP, PAUSE, SEEK
    }

    boolean isAudio();
}
