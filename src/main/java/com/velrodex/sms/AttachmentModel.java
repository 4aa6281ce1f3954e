package com.velrodex.sms;

import java.util.ArrayList;

/**
 * Base of the attachment models (MediaModel, SlideList): keeps the ModelChangeListeners and tells
 * them when the model changes. Containers pass listeners on to their children through the
 * register/unregisterChild hooks.
 */
public class AttachmentModel {
    protected ArrayList<ModelChangeListener> mModelChangeListeners = new ArrayList<ModelChangeListener>();

    public void registerModelChangeListener(ModelChangeListener listener) {
        if (!mModelChangeListeners.contains(listener)) {
            mModelChangeListeners.add(listener);
            registerChildModelChangeListener(listener);
        }
    }

    public void unregisterModelChangeListener(ModelChangeListener listener) {
        mModelChangeListeners.remove(listener);
        unregisterChildModelChangeListener(listener);
    }

    public void unregisterAllModelChangeListeners() {
        mModelChangeListeners.clear();
        unregisterAllChildModelChangeListeners();
    }

    protected void notifyModelChanged(boolean dataChanged) {
        for (ModelChangeListener listener : new ArrayList<ModelChangeListener>(mModelChangeListeners)) {
            listener.onModelChanged(this, dataChanged);
        }
    }

    protected void registerChildModelChangeListener(ModelChangeListener listener) {
    }

    protected void unregisterChildModelChangeListener(ModelChangeListener listener) {
    }

    protected void unregisterAllChildModelChangeListeners() {
    }
}
