/*
 * Displays an attachment by routing its MediaModel to the matching AttachmentView call for its
 * type. An image gets a decoded bitmap, a video gets its URI, and audio gets its URI, name and
 * extras. The model and the view are cast from the superclass fields, so the presenter works only
 * with a MediaModel and a view that implements AttachmentView.
 */
package com.velrodex.sms;

import android.content.Context;

import java.io.IOException;

public class MediaPresenter extends AttachmentPresenter {
    public MediaPresenter(Context context, MediaDisplay display, AttachmentModel model) {
        super(context, display, model);
    }

    @Override
    public void present() throws IOException {
        // The cast throws ClassCastException if the model is not a MediaModel; a null model skips
        // presenting.
        MediaModel mediaModel = (MediaModel) mModel;
        if (mediaModel != null) {
            // The types are checked in order and only one branch runs. A model matching none of
            // them, such as one with a concrete type like "image/png", presents nothing.
            if (mediaModel.isImage()) {
                presentImage((AttachmentView) mView, mediaModel);
            } else if (mediaModel.isVideo()) {
                presentVideo((AttachmentView) mView, mediaModel);
            } else if (mediaModel.isAudio()) {
                presentAudio((AttachmentView) mView, mediaModel);
            }
        }
    }

    private void presentVideo(AttachmentView display, MediaModel mediaModel) throws IOException {
        display.setVideoUri(mediaModel.getFileName(), mediaModel.getUri());
    }

    private void presentImage(AttachmentView display, MediaModel mediaModel){
    	// getBitmap may return null when decoding fails, and that null is passed on to the view.
    	display.setImageBitmap(mediaModel.getFileName(),mediaModel.getBitmap());
    }

    protected void presentAudio(AttachmentView display, MediaModel media) {
        // For audio models, getExtras returns the model's map rather than null, which
        // AudioAttachmentView.setMediaData needs.
        display.setMediaData(media.getUri(), media.getFileName() ,media.getExtras());
    }

    /**
     * Model changes are ignored, so the view is not refreshed unless present is called again.
     */
    @Override
    public void onModelChanged(AttachmentModel model, boolean dataChanged) {
    }

}
