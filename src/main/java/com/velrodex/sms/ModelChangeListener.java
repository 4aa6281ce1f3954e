package com.velrodex.sms;

/**
 * Listen for the events of a model; this is used by a model to notify a listener that something about the model has changed.
 */
public interface ModelChangeListener {
    /**
     * Receives the model that changed; dataChanged tells whether its data changed.
     */
    void onModelChanged(AttachmentModel model, boolean dataChanged);
}
