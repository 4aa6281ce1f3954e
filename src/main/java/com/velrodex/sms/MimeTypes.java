package com.velrodex.sms;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The MMS content types a message may carry (the lists of Android's MMS ContentType). Each getter
 * returns a new list, which the caller may change.
 */
public class MimeTypes {
    private static final List<String> IMAGE_TYPES = Arrays.asList(
            "image/jpeg", "image/jpg", "image/gif", "image/vnd.wap.wbmp", "image/png", "image/x-ms-bmp");
    private static final List<String> AUDIO_TYPES = Arrays.asList(
            "audio/aac", "audio/amr", "audio/imelody", "audio/mid", "audio/midi", "audio/mp3",
            "audio/mpeg3", "audio/mpeg", "audio/mpg", "audio/mp4", "audio/x-mid", "audio/x-midi",
            "audio/x-mp3", "audio/x-mpeg3", "audio/x-mpeg", "audio/x-mpg", "audio/3gpp", "audio/x-wav",
            "application/ogg");
    private static final List<String> VIDEO_TYPES = Arrays.asList(
            "video/3gpp", "video/3gpp2", "video/h263", "video/mp4");

    public static ArrayList<String> getImageTypes() {
        return new ArrayList<String>(IMAGE_TYPES);
    }

    public static ArrayList<String> getAudioTypes() {
        return new ArrayList<String>(AUDIO_TYPES);
    }

    public static ArrayList<String> getVideoTypes() {
        return new ArrayList<String>(VIDEO_TYPES);
    }
}
