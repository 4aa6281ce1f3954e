/*
 * Shows a single message attachment inside a caller-supplied container and tracks its type code.
 * setSlideshow or setAttachment stores the model and the new type, builds a matching editor view
 * through createAttachView and createViewForType, and binds it to a presenter. The presenter is
 * reused when it already holds an equal model; otherwise a new one comes from ThumbnailTask. The
 * type listener hears about every type change. Buttons either act locally (image popup, audio play
 * toggle, delete) or post their action code to the shared Handler. The add and clear methods work
 * on slide 0 of the stored slide list, so setSlideshow must come first.
 */
package com.velrodex.sms;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import com.velrodex.app.hcsmspad.R;
import com.velrodex.nextsms.views.hcautz;

import java.io.IOException;

public class AttachmentPanel {
	public static final int TYPE_NONE = 0;
	public static final int TYPE_IMAGE = 1; 
	public static final int TYPE_SLIDESHOW = 2;
	public static final int TYPE_AUDIO = 3;
	public static final int TYPE_VIDEO = 4;
	public static final int TYPE_TEXT = 5;
	public static final int TYPE_HTML = 6;
	public static final int TYPE_CONTACT = 7;
	public static final int TYPE_FILE = 8;
	private static final int TYPE_PLACEHOLDER = 9;
	public static final int TYPE_EMPTY = -1;
	private static final String TAG = "";

	public static final int ACTION_VIEW = 1;
	public static final int ACTION_REPLACE = 2;
	public static final int ACTION_DELETE = 3;
	public static final int ACTION_PLAY = 4;
	public static final int ACTION_STOP = 5;
	public static final int ACTION_EDIT = 6;
	public static final int ACTION_SEND = 7;
	public static final int ACTION_SHOW = 8;
	public static final int ACTION_CHANGE = 9;
	public static final int ACTION_ADD= 10;
	public static final int ACTION_REMOVE=11;

	/**
	 * Mirrored onto the send button by updateButtonState; starts false.
	 */
	private boolean enabled;
	/**
	 * Holds one of the TYPE_ codes and starts at TYPE_NONE (0), the int default.
	 */
	private int attachType;
	private SlideList slideshow;
	private MediaModel attachment;
	private Button sendButton;
	private AttachmentEditorView attachView;
	private final Context mContext;
	private final Handler mHandler;
	private final ViewGroup container;
	private AttachmentPresenter attachPresenter;
	private OnTypeChangeListener typeChangeListener;
	
	public AttachmentPanel(Context context, Handler handler, ViewGroup parent) {
		mContext = context;
		mHandler = handler;
		container = parent;
	}

	public void setActionEnabled(boolean enabled) {
		// Only a real change touches the button, so repeated calls with the same value do nothing.
		if (this.enabled != enabled) {
			this.enabled = enabled;
			updateButtonState();
		}
	}
	
	private void updateButtonState() {
		// Nothing happens while no send button is set.
		if (sendButton != null) {
			sendButton.setEnabled(enabled);
			sendButton.setFocusable(enabled);
		}
	}
	
	public int getAttachType() {
		return attachType;
	}
	
	public void setSlideshow(SlideList mSlideshow, int type) throws IOException {
		// EMPTY is rejected before any field changes, so a failing call leaves the panel as it
		// was.
		if (type == TYPE_EMPTY) {
			throw new IllegalArgumentException("Type of the attachment may not be EMPTY.");
		} 
		slideshow = mSlideshow;
		// The previous type is kept so the listener can receive both the old and the new value.
		final int curType = attachType;
		attachType = type;
		if (attachView != null) {
			container.removeAllViews();
			attachView = null;
		}
		if (attachType != TYPE_NONE) {
			attachView = createAttachView();
			// An equal model keeps its presenter and only gets the new view, so a repeated call
			// for the same slide list is not reloaded.
			if (attachPresenter != null && slideshow.equals(attachPresenter.getModel())) {
				attachPresenter.setView(attachView);
			} else {
				attachPresenter = ThumbnailTask.getPresenter(hcautz.getInstance().a1("13B57F3D09E52D73FB9F519C8CAB6C7306AC7D164466A1C1"),mContext, attachView, slideshow);
			}
			attachPresenter.present();
		}
		// Fires only on a real change: going from IMAGE (1) to AUDIO (3) calls onTypeChanged(3,
		// 1), while setting IMAGE again on an image does not.
		if (typeChangeListener != null && attachType != curType) {
			typeChangeListener.onTypeChanged(attachType, curType);
		}
	}
	
	/**
	 * Strips text, audio, image and video from the first slide; does nothing when no slide list is
	 * set.
	 */
	public void resetSlide() {
		if (slideshow != null) {
			Slide slide = slideshow.getSlide(0);
			slide.removeText();
			slide.removeAudio();
			slide.removeImage();
			slide.removeVideo();
		}
		if (attachment != null) {
		}
	}
	
	public void hideAttachView() {
		if (attachView != null) {
			if (attachView instanceof AttachmentEditorView) {
				attachView.setVisibility(false);
			}
			// GONE also frees the view's layout space, not just its drawing.
			attachView.setVisibility(View.GONE);
		}
	}
	
	public void refreshAttachView() {
		if (attachView != null) {
			attachView.stopPlayback();
		}
	}
	
	// Picks the handler messages sent by the view and replace buttons for the current type
	private AttachmentEditorView createAttachView() {
		// The first argument is posted by the view button and the second by the replace button.
		// For VIDEO, these are ACTION_DELETE and ACTION_VIEW. IMAGE and AUDIO replace the
		// view-button action with local listeners. Types without a case, such as TEXT or CONTACT,
		// throw.
		switch (attachType) {
		case TYPE_IMAGE:
			return createViewForType(ACTION_CHANGE, ACTION_PLAY);

		case TYPE_SLIDESHOW:
			return createViewForType(ACTION_SEND, ACTION_STOP);

		case TYPE_AUDIO:
			return createViewForType(ACTION_SHOW, ACTION_EDIT);

		case TYPE_FILE:
			return createViewForType(ACTION_ADD, ACTION_REMOVE);
			
		case TYPE_VIDEO:
			return createViewForType(ACTION_DELETE, ACTION_VIEW);
		default:
			throw new IllegalArgumentException();
		}
	}
	
	/**
	 * VIDEO has no case here, so it falls to TextAttachmentView. That choice gives it the edit
	 * icon and the send-style delete button further down.
	 */
	private AttachmentEditorView createViewForType(int attachAction, int thirdAction) {
		AttachmentEditorView view = null;
		switch (attachType) {
		case TYPE_IMAGE:
			view = new ImageAttachmentView2(mContext);
			break;

		case TYPE_SLIDESHOW:
			view = new VideoThumbnailView(mContext);
			break;

		case TYPE_AUDIO: 
			view = new AudioAttachmentView(mContext);
			break;
			
		case TYPE_FILE:
			view = new ImageTextView(mContext);
			break;
		case TYPE_PLACEHOLDER:
			view = null;
			break;
			
		default:
			view = new TextAttachmentView(mContext);
			break;
		}
		
		// The container only ever holds the current attachment view.
		container.removeAllViews();
		container.addView(view);
		// Each view class must inflate a layout that has the attach_view, attach_replace and
		// attach_delete ids.
		final ImageView view_btn = (ImageView)view.findViewById(R.id.attach_view);
		view_btn.setBackgroundDrawable(AppHelper.getDrawableByName("ic_selected_bg"));
		final ImageView replace_btn = (ImageView)view.findViewById(R.id.attach_replace);
		replace_btn.setBackgroundDrawable(AppHelper.getDrawableByName("ic_selected_bg"));
		final ImageView delete_btn = (ImageView)view.findViewById(R.id.attach_delete);
		delete_btn.setBackgroundDrawable(AppHelper.getDrawableByName("ic_selected_bg"));
		if (attachType == TYPE_IMAGE) {
			view_btn.setImageDrawable(AppHelper.getDrawableByName("ic_slideshow_view"));
			view_btn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					final ImagePopup popup = new ImagePopup(mContext, v);
					// Prefers the image on slide 0 of the slide list and falls back to the single
					// attachment's bitmap.
					if (slideshow != null) {
						popup.setImage(slideshow.getSlide(0).getImageItem().getBitmap());
					} else {
						popup.setImage(attachment.getBitmap());
					}
					popup.show();
				}
			});
		} else if (attachType == TYPE_AUDIO) {
			final AudioAttachmentView audioView = (AudioAttachmentView)view;
			// The starting icon matches whatever the view reports as its current playing state.
			boolean isPlaying = audioView.getPlayingState();
			// The button is stored as the view's tag so the completion callback can reset its icon
			// to play.
			audioView.setTag(view_btn);
			if (isPlaying) {
				view_btn.setImageDrawable(AppHelper.getDrawableByName("ic_slide_stop"));
			} else {
				view_btn.setImageDrawable(AppHelper.getDrawableByName("ic_slide_play"));
			}
			audioView.setOnPlayStateListener(new MediaPlayer.OnCompletionListener() {
				@Override
				public void onCompletion(MediaPlayer mp) {
					ImageView image = (ImageView)audioView.getTag();
					image.setImageDrawable(AppHelper.getDrawableByName("ic_slide_play"));
				}
			});
			view_btn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// togglePlayback returns true when playback is now running, so the button
					// offers stop; false switches it back to play.
					if (audioView.togglePlayback()) {
						((ImageView)v).setImageDrawable(AppHelper.getDrawableByName("ic_slide_stop"));
					} else {
						((ImageView)v).setImageDrawable(AppHelper.getDrawableByName("ic_slide_play"));
					}
				}
			});
		} else {
			// Other types just post attachAction to the handler.
			view_btn.setOnClickListener(new MessageClickListener(attachAction));
			view_btn.setImageDrawable(AppHelper.getDrawableByName("ic_slideshow_view"));
		}
		if (view instanceof TextAttachmentView) {
			replace_btn.setImageDrawable(AppHelper.getDrawableByName("ic_slide_edit"));
		} else {
			replace_btn.setImageDrawable(AppHelper.getDrawableByName("ic_slide_replace"));
		}
		replace_btn.setOnClickListener(new MessageClickListener(thirdAction));
		// Text views turn the delete slot into a send button that posts ACTION_REPLACE.
		if (view instanceof TextAttachmentView) {
			delete_btn.setImageDrawable(AppHelper.getDrawableByName("ic_slide_send"));
			delete_btn.setOnClickListener(new MessageClickListener(ACTION_REPLACE));
		} else {
			delete_btn.setImageDrawable(AppHelper.getDrawableByName("ic_slideshow_delete"));
			// Deleting clears slide 0, hides the view, sets the type to TYPE_NONE and reports the
			// old type to the listener.
			delete_btn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					resetSlide();
					attachView.setVisibility(View.GONE);
					final int curType = attachType;
					attachType = TYPE_NONE;
					if (typeChangeListener != null) {
						typeChangeListener.onTypeChanged(attachType, curType);
					}
				}
			});
		}
		return view;
	}
	
	/**
	 * These add methods require a slide list, add to slide 0, and size the media by the observers'
	 * media region.
	 */
	public void addImage(Uri uri) throws ChainedException {
		Slide slide = slideshow.getSlide(0);
		slide.add(new ImageMedia(mContext, uri, slideshow.getObservers().getMediaRegion()));
	}
	
	public void clearSlides() {
		Slide slide = slideshow.getSlide(0);
		slide.clear();
	}
	
	public void addFile(Uri uri, String name) throws ChainedException {
		Slide slide = slideshow.getSlide(0);
		// The file goes in as a VCardMedia tagged MediaKind.AUDIO, under the given display name.
		slide.add(new VCardMedia(mContext, MediaKind.AUDIO, name,uri, slideshow.getObservers().getMediaRegion()));
	}

	public void addVideo(Uri uri) throws ChainedException {
		VideoMedia videoMedia = new VideoMedia(mContext, uri, slideshow.getObservers().getMediaRegion());
		Slide slide = slideshow.getSlide(0);
		slide.add(videoMedia);
		// The slide's duration follows the clip, so the slide lasts as long as the video.
		slide.setDuration(videoMedia.getDuration());
	}
	
	public void addAudio(Uri uri) throws ChainedException {
		AudioMedia audioMedia = new AudioMedia(mContext, uri, slideshow.getObservers().getMediaRegion());
		Slide slide = slideshow.getSlide(0);
		slide.add(audioMedia);
		slide.setDuration(audioMedia.getDuration());
	}
	
	/**
	 * Posts an empty Message whose what is the action code given at construction to the panel's
	 * handler.
	 */
	class MessageClickListener implements View.OnClickListener {
		private int what;
		public MessageClickListener(int what) {
			this.what = what;
		}

		@Override
		public void onClick(View v) {
			Message.obtain(mHandler, what).sendToTarget();
		}
	}

	public void setOnTypeChangeListener(OnTypeChangeListener listener) {
		typeChangeListener = listener;
	}

	/**
	 * Receives the new type first and the old one second.
	 */
	public interface OnTypeChangeListener {
		void onTypeChanged(int newType, int oldType);
	}
	
	/**
	 * Works like setSlideshow but for a single MediaModel. The old view is hidden here rather than
	 * removed, and createViewForType then clears the container anyway.
	 */
	public void setAttachment(MediaModel mMediaModel, int type) throws IOException {
		if (type == TYPE_EMPTY) {
			throw new IllegalArgumentException("Type of the attachment may not be EMPTY.");
		} 
		attachment = mMediaModel;
		final int curType = attachType;
		attachType = type;
		if (attachView != null) {
			attachView.setVisibility(View.GONE);
			attachView = null;
		}
		if (attachType != TYPE_NONE) {
			attachView = createAttachView();
			// Reuse depends on the stored attachment being equal to the presenter's model.
			if (attachPresenter != null && attachment.equals(attachPresenter.getModel())) {
				attachPresenter.setView(attachView);
			} else {
				attachPresenter = ThumbnailTask.getPresenter(hcautz.getInstance().a1("704EA7E0EF362B567330A9EA7B41FFF40D824876B0314628"),mContext, attachView, attachment);
			}
			attachPresenter.present();
		}
		if (typeChangeListener != null && attachType != curType) {
			typeChangeListener.onTypeChanged(attachType, curType);
		}
	}

	/**
	 * Returns null when only a slide list, or nothing, has been set.
	 */
	public Uri getAttachmentUri() {
		if (attachment != null) {
			return attachment.getUri();
		}
		return null;
	}

	/**
	 * Parses the "extra_type" extra as an int. Any failure, such as a missing key or text like
	 * "abc", is caught and yields 0; for example, "3" gives 3.
	 */
	public int getExtraType() {
		try {
		if (attachment != null) {
		return Integer.parseInt(attachment.getExtras().get("extra_type"));
		}
		}catch (Exception e) {
			
		}
		return 0;
	}
	/**
	 * Returns the "extra_data" extra, or null when there is no attachment or the lookup throws.
	 */
	public String getExtraData() {
		try {
		if (attachment != null) {
		return attachment.getExtras().get("extra_data");
		}
		}catch (Exception e) {
		
		}
	return null;
	}
	
}
