package com.velrodex.sms;

/**
 * Tags naming the element a media item came from in a slideshow.
 */
public class MediaKind {
    public static final String AUDIO = "audio";
}
