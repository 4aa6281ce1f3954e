/*
 * Holds at most one item per kind in four fields. add routes an item by its kind and replaces the
 * previous one, and the iterator yields the non-null items in the order image, video, text, audio.
 * Every setter and remover calls notifyModelChanged, passing true for item and duration changes
 * and false only for a visibility change.
 */
package com.velrodex.sms;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * One slide of a SlideList: at most one text, one image, one video and one audio item, shown for
 * getDuration() ms. Changes are reported to the slide's listeners.
 */
public class Slide extends AttachmentModel implements Iterable<SlideItem> {
    private TextItem text;
    private ImageItem image;
    private MediaItem video;
    private SlideItem audio;
    /**
     * Stays 0 until setDuration is called.
     */
    private int duration;
    private boolean visible = true;

    /** The item takes the place of the slide's item of the same kind. */
    public void add(SlideItem item) {
        // Audio is tested first, so an audio item that is also a TextItem or ImageItem is stored
        // as the audio.
        if (item.isAudio()) {
            audio = item;
        } else if (item instanceof TextItem) {
            text = (TextItem) item;
        } else if (item instanceof ImageItem) {
            image = (ImageItem) item;
        } else if (((MediaItem) item).isVideo()) {
            video = (MediaItem) item;
        }
        notifyModelChanged(true);
    }

    @Override
    public Iterator<SlideItem> iterator() {
        // A new list is built on each call, so removing or replacing items while iterating does
        // not disturb the loop.
        ArrayList<SlideItem> items = new ArrayList<SlideItem>();
        for (SlideItem item : new SlideItem[] { image, video, text, audio }) {
            if (item != null) {
                items.add(item);
            }
        }
        return items.iterator();
    }

    public int getDuration() {
        return duration;
    }

    public void setDuration(int duration) {
        this.duration = duration;
        notifyModelChanged(true);
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
        notifyModelChanged(false);
    }

    public boolean hasText() {
        return text != null;
    }

    public boolean hasImage() {
        return image != null;
    }

    public boolean hasVideo() {
        return video != null;
    }

    public boolean hasAudio() {
        return audio != null;
    }

    public TextItem getTextItem() {
        return text;
    }

    public ImageItem getImageItem() {
        return image;
    }

    public void clear() {
        text = null;
        image = null;
        video = null;
        audio = null;
        notifyModelChanged(true);
    }

    public void removeText() {
        text = null;
        notifyModelChanged(true);
    }

    public void removeImage() {
        image = null;
        notifyModelChanged(true);
    }

    public void removeVideo() {
        video = null;
        notifyModelChanged(true);
    }

    public void removeAudio() {
        audio = null;
        notifyModelChanged(true);
    }
}
