package com.velrodex.sms;

/**
 * Styleable attribute arrays read by the app's custom views (ascending attribute ids, as
 * obtainStyledAttributes needs).
 */
public class AppResourceIds {
    public static final class ImageViewStyleable {
        /** index 0 android:maxWidth, index 1 android:maxHeight */
        public static final int[] MaxIv = {android.R.attr.maxWidth, android.R.attr.maxHeight};
    }
}
