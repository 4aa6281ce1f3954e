/*
 * Drives an AttachmentView from a SlideList model. present plays the slide at currentIndex, and
 * playSlide resets the view and routes each item: media items go to the text, image, GIF or video
 * apply methods, and audio items go to playAudio. Model-change callbacks are posted to mHandler,
 * which replays a visible slide, advances past a hidden one, or reapplies a single item, reloading
 * content only when data changed. When the view is a ResizableView, its size callback sets the
 * scales that map item layout coordinates into view pixels. Playback failures are logged and
 * reported with a short toast.
 */
package com.velrodex.sms;

import android.content.Context;
import android.os.Handler;
import android.widget.Toast;

import com.velrodex.app.hcsmspad.R;

import java.io.IOException;
import java.util.Iterator;

public class SlideshowPresenter extends AttachmentPresenter {
    private static final String TAG = "";
    private static final boolean DEBUG = false;
    /**
     * Bound to the Looper of the thread that builds the presenter; every posted runnable runs on
     * that thread.
     */
    protected final Handler mHandler = new Handler();
    private final ResizableView.SizeListener sizeChangeListener = new ResizableView.SizeListener() {
        @Override
        public void onSizeChanged(int width, int height) {
            ObserverList oblist = null;

            // The layout size kept in the observers list is the reference space for item regions.
            oblist = ((SlideList) mModel).getObservers();

            // widthRatio returns layout width over view width. For a layout 320 wide shown in a
            // 640-pixel view the scale is 0.5, and scaleWidth turns a left edge of 100 into 200.
            widthScale = widthRatio(width, oblist.getLayoutWidth());
            heightScale = heightRatio(height, oblist.getLayoutHeight());
        }
    };
    protected int currentIndex = 0;
    /**
     * Read once, when field initializers run after the superclass constructor, so slides added or
     * removed later do not change the bound used by goForward.
     */
    protected final int slideCount = ((SlideList) mModel).size();
    
    /**
     * Both scales start at 1.0, so coordinates pass unchanged until the first size callback.
     */
    protected float widthScale = 1.0f;
    
    protected  float heightScale = 1.0f;

    private static final boolean isEnabled = false; 

    public SlideshowPresenter(Context context, MediaDisplay view, AttachmentModel slideshow) {
        super(context, view, slideshow);

        // Only a resizable view reports its size; other views keep the 1.0 scales.
        if (view instanceof ResizableView) {
            ((ResizableView) view).setOnSizeChangedListener(sizeChangeListener);
        }
    }

    private int scaleWidth(int original) {
        // Dividing by the scale maps layout units to view pixels, and the cast truncates toward
        // zero.
        return (int) (original / widthScale);
    }

    private int scaleHeight(int original) {
        return (int) (original / heightScale);
    }

    /**
     * Play the current slide of the slideshow.
     */
    @Override
    public void present() {
        AttachmentView view = (AttachmentView) mView;
        SlideList slides = (SlideList) mModel;
        playSlide(view, slides.getSlide(currentIndex));
    }

    /**
     * Play one slide from the beginning.
     */
    protected void playSlide(AttachmentView view, Slide slideModel) {

        view.reset();
        try {
            for (Iterator iterator = slideModel.iterator(); iterator.hasNext();) {
                SlideItem it = (SlideItem) iterator.next();
                if (it instanceof MediaItem) {
                    playMediaItem(view, (MediaItem) it, true);
                } else if (it.isAudio()) {
                    playAudio(view, (AudioItem) it, true);
                }
            }
        } catch (Exception e) {
            // Any failure skips the remaining items of this slide, logs the error and shows the
            // insufficient_drm_rights message.
            Logger2.logError(TAG, e.getMessage(), e);
            Toast.makeText(mContext, mContext.getString(R.string.insufficient_drm_rights), Toast.LENGTH_SHORT).show();
            return;
        }

    }

    protected void playMediaItem(AttachmentView view, MediaItem mediaItem, boolean updateContent) throws IOException {
        ItemLayout layout = mediaItem.getLayout();
        if (mediaItem.isText()) {
            applyTextItem(view, (TextItem) mediaItem, layout, updateContent);
        } else if (mediaItem.isImage()) {
            // The content type alone picks the GIF path, compared without regard to case.
            if (mediaItem.getContentType().equalsIgnoreCase("image/gif")) {
                applyGifItem(view, (ImageItem) mediaItem, layout, updateContent);
            } else {
                applyImageItem(view, (ImageItem) mediaItem, layout, updateContent);
            }    
            
        } else if (mediaItem.isVideo()) {
            // Video items are handled as AudioMedia, which supplies the source, data URI and
            // current action.
            applyVideoItem(view, (AudioMedia) mediaItem, layout, updateContent);
        }
    }

    protected void playAudio(AttachmentView view, AudioItem audioItem, boolean updateContent) {
        // Content is pushed only when updateContent is true, while the action below is applied on
        // every call.
        if (updateContent) {
            view.setMediaData(audioItem.getDataUri(), audioItem.getSrc(), audioItem.getExtras());
        }
        SlideItem.Action act = audioItem.getCurrentAction();
        if (act == SlideItem.Action.START) {
            view.startAudio();
        } else if (act == SlideItem.Action.PAUSE) {
            view.pauseAudio();
        } else if (act == SlideItem.Action.STOP) {
            view.stopPlayback();
        } else if (act == SlideItem.Action.SEEK) {
            view.setImageHeight(audioItem.getSeekTo());
        }
    }

    /**
     * Setting attributes of text. AttachmentView does not need to update the
     * content again. But it still needs to update the layout.
     */
    protected void applyTextItem(AttachmentView view, TextItem textItem, ItemLayout layout, boolean updateContent) {
        if (updateContent) {
            view.setVideoSource(textItem.getSrc(), textItem.getText());
        }
        if (view instanceof ResizableView) {
            // Below density 1 the scales from the size callback are used. Otherwise layout units
            // are multiplied by the density and those scales are ignored, so at density 1.5 a left
            // of 10 becomes 15.
            if (AppHelper.getDensity() < 1) {
                ((ResizableView) view).setTextRegion(
                        scaleWidth(layout.getLeft()), scaleHeight(layout.getTop()),
                        scaleWidth(layout.getWidth()), scaleHeight(layout.getHeight()));
            } else {
                ((ResizableView) view).setTextRegion(
                        (int) (layout.getLeft()* AppHelper.getDensity()), (int) (layout.getTop()* AppHelper.getDensity()),
                        (int) (layout.getWidth()* AppHelper.getDensity()), (int) (layout.getHeight()* AppHelper.getDensity()));
            }
        }

        view.setTextVisibility(textItem.isVisible());
    }

    /**
     * Setting attributes of image. AttachmentView does not need to update the
     * content again. But it still needs to update the layout.
     */
    protected void applyImageItem(AttachmentView view, ImageItem imageItem, ItemLayout layout, boolean updateContent) {
        if (updateContent) {
            view.setImageBitmap(imageItem.getSrc(), imageItem.getBitmap());
        }
        // The region is set only for resizable views, while fit and visibility apply to any view.
        if (view instanceof ResizableView) {
            ((ResizableView) view).setImageRegion(scaleWidth(layout.getLeft()), scaleHeight(layout.getTop()), scaleWidth(layout.getWidth()), scaleHeight(layout.getHeight()));
        }
        view.setImageRegionFit(layout.getFit());

        view.setImageVisibility(imageItem.isVisible());
    }




    /**
     * Setting attributes of image. AttachmentView does not need to update the
     * content again. But it still needs to update the layout.
     */
    protected void applyGifItem(AttachmentView view, ImageItem imageItem, ItemLayout layout, boolean updateContent) {
        // GIF content reaches the view only when it is also a GifView; other views still get
        // region, fit and visibility.
        if (updateContent && view instanceof GifView) {
            ((GifView) view).setGif(imageItem.getSrc(), imageItem.getUri());
        }
        if (view instanceof ResizableView) {
            ((ResizableView) view).setImageRegion(scaleWidth(layout.getLeft()), scaleHeight(layout.getTop()), scaleWidth(layout.getWidth()), scaleHeight(layout.getHeight()));
        }
        view.setImageRegionFit(layout.getFit());

        view.setImageVisibility(imageItem.isVisible());
    }

    /**
     * Setting attributes of video. AttachmentView does not need to update the
     * content again. But it still needs to update the layout.
     */
    protected void applyVideoItem(AttachmentView view, AudioMedia videoItem, ItemLayout layout, boolean updateContent) throws IOException {
        if (updateContent) {
            view.setVideoUri(videoItem.getSrc(), videoItem.getDataUri());
        }

        if (view instanceof ResizableView) {
            ((ResizableView) view).setVideoRegion(scaleWidth(layout.getLeft()), scaleHeight(layout.getTop()), scaleWidth(layout.getWidth()), scaleHeight(layout.getHeight()));
        }
        view.setVideoVisibility(videoItem.isVisible());
        // The comparisons use ==, so a null action matches no branch and leaves playback as it is.
        SlideItem.Action act = videoItem.getCurrentAction();
        if (act == SlideItem.Action.START) {
            view.resumeMedia();
        } else if (act == SlideItem.Action.PAUSE) {
            view.clearMedia();
        } else if (act == SlideItem.Action.STOP) {
            view.hideMedia();
        } else if (act == SlideItem.Action.SEEK) {
            view.setImageWidth(videoItem.getSeekTo());
        }
    }

    /**
     * Callers must pass an index within the list, because present reads it through getSlide
     * without a check.
     */
    public void setCurrentIndex(int index) {
        currentIndex = index;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void goBack() {
        // The index stays at 0 when the first slide is already current.
        if (currentIndex > 0) {
            currentIndex--;
        }
    }

    public void goForward() {
        // The index stops at slideCount - 1; with slideCount 0 the bound is -1 and the index never
        // moves.
        if (currentIndex < slideCount - 1) {
            currentIndex++;
        }
    }

    @Override
    public void onModelChanged(final AttachmentModel attachmentModel, final boolean dataChanged) {
        // Update the AttachmentView after format changes.
        final AttachmentView view = (AttachmentView) mView;

        // Each branch that acts defers its work to mHandler, so the view is touched on the
        // Handler's thread in posting order, whatever thread reported the change.
        if (attachmentModel instanceof SlideList) {
            // Nothing to do for the slideshow itself.
        } else if (attachmentModel instanceof Slide) {
            // A hidden slide only advances the index; nothing is shown until present is called
            // again.
            if (((Slide) attachmentModel).isVisible()) {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        playSlide(view, (Slide) attachmentModel);
                    }
                });
            } else {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        goForward();
                    }
                });
            }
        } else if (attachmentModel instanceof SlideItem) {
            if (attachmentModel instanceof MediaItem) {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // dataChanged becomes updateContent, so content is reloaded only for
                            // data changes, while layout, visibility and actions are reapplied
                            // each time.
                            playMediaItem(view, (MediaItem) attachmentModel, dataChanged);
                        } catch (Exception e) {
                            // Exceptions are caught inside the runnable because it runs later on
                            // the Handler's thread, where no caller can receive them.
                            Logger2.logError(TAG, e.getMessage(), e);
                            Toast.makeText(mContext, mContext.getString(R.string.insufficient_drm_rights), Toast.LENGTH_SHORT).show();
                            return;
                        }
                    }
                });
            } else if (((SlideItem) attachmentModel).isAudio()) {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            playAudio(view, (AudioItem) attachmentModel, dataChanged);
                        } catch (Exception e) {
                            Logger2.logError(TAG, e.getMessage(), e);
                            Toast.makeText(mContext, mContext.getString(R.string.insufficient_drm_rights), Toast.LENGTH_SHORT).show();
                            return;
                        }
                    }
                });
            }
        } else if (attachmentModel instanceof ItemLayout) {
            // Nothing to do for layout changes.
        }
    }

    private float widthRatio(int original, int scaled) {
        // A zero or negative view size yields 1.0, which avoids dividing by zero and leaves
        // coordinates unscaled.
        if (original > 0) {
            return (float) scaled / original;
        }
        return 1.0f;
    }

    private float heightRatio(int original, int scaled) {
        // Heights follow the same rule as widthRatio.
        if (original > 0) {
            return (float) scaled / original;
        }
        return 1.0f;
    }
}
