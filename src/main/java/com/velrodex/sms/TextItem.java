package com.velrodex.sms;

/**
 * The text item of a slide.
 */
public interface TextItem extends MediaItem {
    String getSrc();

    String getText();

    boolean isVisible();

    void enableEditing();
}
