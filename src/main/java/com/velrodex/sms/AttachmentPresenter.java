package com.velrodex.sms;

import android.content.Context;

import java.io.IOException;

/**
 * Base of the presenters that show an AttachmentModel on a MediaDisplay. The presenter listens to
 * its model from construction on.
 */
public abstract class AttachmentPresenter implements ModelChangeListener {
    protected final Context mContext;
    protected MediaDisplay mView;
    protected AttachmentModel mModel;

    public AttachmentPresenter(Context context, MediaDisplay view, AttachmentModel model) {
        mContext = context;
        mView = view;
        mModel = model;
        mModel.registerModelChangeListener(this);
    }

    public MediaDisplay getView() {
        return mView;
    }

    public void setView(MediaDisplay view) {
        mView = view;
    }

    public AttachmentModel getModel() {
        return mModel;
    }

    public abstract void present() throws IOException;
}
