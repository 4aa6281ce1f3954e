/*
 * Models an audio item of a slide. The three-argument constructor reads the file name and MIME
 * type through a content-provider query, then runs that type through the audio restriction check.
 * handleEvent turns SMIL media events into a playback action and a visibility flag, then notifies
 * views of the change. The five-argument constructor only forwards its arguments to the base
 * class.
 */
package com.velrodex.sms;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

public class AudioMedia extends RegionMediaModel {
  private final static String TAG = "";
  private final static boolean VERBOSE = false;
  private final static boolean DEBUG = false;

  public AudioMedia(Context context, String tag, String contentType, Uri uri,
      ItemLayout basicSlideModel) throws ChainedException {
    super(context, MediaType.AUDIO, tag, contentType, uri, basicSlideModel);

  }

  /**
   * Reads the file name and MIME type from the content provider, then passes the type to the
   * restriction check. Any read failure surfaces as ChainedException.
   */
  public AudioMedia(Context context, Uri uri, ItemLayout basicSlideModel)
      throws ChainedException {
    this(context, null, null, uri, basicSlideModel);

    // readMediaInfo must run before registerMimeType, because the this(...) call passed a null
    // content type and only readMediaInfo fills contentType.
    readMediaInfo(uri);
    registerMimeType();
  }

  private void readMediaInfo(Uri src) throws ChainedException {
    // A null projection requests every column. A null cursor means the provider could not handle
    // the URI.
    Cursor c = mContext.getContentResolver().query(src, null, null, null, null);

    if (c == null) {
      throw new ChainedException("Bad URI: " + src);
    }

    try {
      if (!c.moveToFirst()) {
        throw new ChainedException("Nothing found: " + src);
      }

      String name = c
          .getString(c
              .getColumnIndexOrThrow("_data"));
      // Keeps the text after the last '/', so "/sdcard/a/b.amr" becomes "b.amr". A path with no
      // slash gives index -1 + 1 = 0 and is kept whole.
      fileName = name.substring(name.lastIndexOf('/') + 1);
      contentType = c
          .getString(c
              .getColumnIndexOrThrow("mime_type"));
      if (TextUtils.isEmpty(contentType)) {
        throw new ChainedException("Type of media is unknown.");
      }

    } finally {
      // The cursor is closed on both the success path and the throwing paths. onMediaInfoRead runs
      // only when all reads succeeded.
      if (c != null) {
        c.close();
      }
    }
    onMediaInfoRead();
  }

  /**
   * Handle events: 1. "SmilMediaStart": set visible 2. "SmilMediaEnd" : set
   * invisible
   * 
   */
  @Override
  public void handleEvent(MediaEvent item) {
    String currEvent = item.getType();
    SlideItem.Action action = SlideItem.Action.NO_ACTIVE_ACTION;
    // An unrecognised event leaves the action as NO_ACTIVE_ACTION, and that action is still
    // appended.
    if (currEvent.equals("SmilMediaStart")) {
      action = SlideItem.Action.START;
      mVisible = true;
    } else if (currEvent.equals("SmilMediaEnd")) {
      action = SlideItem.Action.STOP;
      // When mFill is 1 the item stays visible after it ends.
      if (mFill != 1) {
        mVisible = false;
      }
    } else if (currEvent.equals("SmilMediaPause")) {
      action = SlideItem.Action.PAUSE;
      mVisible = true;
    } else if (currEvent.equals("SmilMediaSeek")) {
      action = SlideItem.Action.SEEK;
      mSeekTo = item.getSeekTo();
      mVisible = true;
    }
    appendAction(action);

    // Perform the update to the views.
    notifyModelChanged(false);
  }

  protected void registerMimeType() {
    ContentRestrictionFactory.getInstance().checkAudioContentType(contentType);
  }

  @Override
  protected boolean isPlayable() {
    return true;
  }
}
