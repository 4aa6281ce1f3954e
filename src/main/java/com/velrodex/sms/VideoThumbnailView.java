/*
 * Shows a single ImageView holding a frame taken from a video URI. A play-button drawable is used
 * when no frame can be grabbed. Failures while reading the video are logged, not rethrown, and the
 * retriever is released in every case.
 */
package com.velrodex.sms;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.velrodex.app.hcsmspad.R;

import java.io.IOException;

public class VideoThumbnailView extends AttachmentEditorView {

  private Context mContext;

  public VideoThumbnailView(Context context) {
    this(context, null);
  }

  public VideoThumbnailView(Context context, AttributeSet attrs) {
    super(context, attrs);
    mContext = context;
    imageView = new ImageView(mContext);
    setContentView(imageView);
  }

  @Override
  public void setVideoUri(String name, Uri videoUri) throws IOException {
    MediaMetadataRetriever retr = new MediaMetadataRetriever();

    try {

      retr.setDataSource(mContext, videoUri);

      Bitmap videoFrame = AppHelper.grabVideoFrame(retr);
      // A null frame, for example when the video has no decodable frame, shows the play-button
      // image instead.
      if (videoFrame == null) {
        videoFrame = BitmapFactory.decodeResource(getResources(),
            R.drawable.mms_play_btn);
      }

      imageView.setImageBitmap(videoFrame);

    } catch (Exception ex) {

      Logger2.logError("", "Unexpected IOException.", ex);
    } finally {

      // Releases the retriever's native resources on both the success path and the failure path.
      retr.release();
    }

  }

}
