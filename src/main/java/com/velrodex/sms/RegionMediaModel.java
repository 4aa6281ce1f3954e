package com.velrodex.sms;

import android.content.Context;
import android.media.MediaMetadataRetriever;
import android.net.Uri;

import java.util.ArrayList;

/**
 * A media item of a slide laid out in a region (AudioMedia, VCardMedia). It keeps the item's
 * visibility, its fill mode (1: stays visible after it ends), the queue of playback actions the
 * slideshow asks of it and, for playable media, its duration.
 */
public abstract class RegionMediaModel extends MediaModel implements MediaItem {
    private final MediaType mediaType;
    private final ItemLayout region;
    private final ArrayList<SlideItem.Action> actions = new ArrayList<SlideItem.Action>();
    protected boolean mVisible = true;
    protected int mFill;
    protected int mSeekTo;
    private int mDuration;

    public RegionMediaModel(Context context, MediaType type, String tag, String contentType, Uri uri,
            ItemLayout region) throws ChainedException {
        super(context, contentType, tag, uri);
        this.mediaType = type;
        this.region = region;
    }

    public abstract void handleEvent(MediaEvent event);

    protected boolean isPlayable() {
        return false;
    }

    /** Called once file name and content type are known: reads a playable item's duration. */
    protected void onMediaInfoRead() {
        if (!isPlayable()) {
            return;
        }
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(mContext, getUri());
            String duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            if (duration != null) {
                mDuration = Integer.parseInt(duration);
            }
        } catch (RuntimeException e) {
            Logger2.logMessage("", "no duration: " + e);
        } finally {
            try {
                retriever.release();
            } catch (Exception e) {
            }
        }
    }

    public int getDuration() {
        return mDuration;
    }

    protected void appendAction(SlideItem.Action action) {
        actions.add(action);
    }

    /** The oldest action not yet taken, or NO_ACTIVE_ACTION. */
    public SlideItem.Action getCurrentAction() {
        if (actions.isEmpty()) {
            return SlideItem.Action.NO_ACTIVE_ACTION;
        }
        return actions.remove(0);
    }

    public String getSrc() {
        return fileName;
    }

    public Uri getDataUri() {
        return getUri();
    }

    public int getSeekTo() {
        return mSeekTo;
    }

    public boolean isVisible() {
        return mVisible;
    }

    @Override
    public String getContentType() {
        return contentType;
    }

    @Override
    public ItemLayout getLayout() {
        return region;
    }

    @Override
    public boolean isText() {
        return mediaType == MediaType.TEXT;
    }
}
