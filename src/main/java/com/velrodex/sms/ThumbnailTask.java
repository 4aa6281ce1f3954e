package com.velrodex.sms;

import android.content.Context;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * Shows the thumbnail of one media part on a view: the picture is decoded off the UI thread (the
 * model keeps it) and then presented on the view by MediaPresenter, the presenter of a single
 * MediaModel in this tree, whatever presenter name is asked.
 */
public class ThumbnailTask extends AsyncTask<Void, Void, Void> {
	private static final String TAG = "ThumbnailTask";
	private final MediaModel model;
	private final AttachmentPresenter presenter;

	private ThumbnailTask(Context context, AttachmentView view, MediaModel model) {
		this.model = model;
		this.presenter = new MediaPresenter(context, view, model);
	}

	public static ThumbnailTask create(String presenterName, Context context, AttachmentView view, MediaModel model) {
		return new ThumbnailTask(context, view, model);
	}

	/**
	 * The presenter for an attachment view: SlideshowPresenter for a SlideList, MediaPresenter for
	 * a single MediaModel, whatever presenter name is asked.
	 */
	public static AttachmentPresenter getPresenter(String presenterName, Context context, AttachmentView view,
			AttachmentModel model) {
		if (model instanceof SlideList) {
			return new SlideshowPresenter(context, view, model);
		}
		return new MediaPresenter(context, view, model);
	}

	@Override
	protected Void doInBackground(Void... params) {
		model.getBitmap();
		return null;
	}

	@Override
	protected void onPostExecute(Void result) {
		try {
			presenter.present();
		} catch (IOException e) {
			Logger2.logError(TAG, e.getMessage(), e);
		}
	}
}
