/*
 * Slide item for a vCard attachment. It uses a fixed contact drawable as its bitmap and switches
 * visibility on SMIL events. It stores a display name built from raw bytes using a charset code,
 * which CharsetUtil turns into a charset name.
 */
package com.velrodex.sms;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import com.velrodex.app.hcsmspad.R;

import java.io.UnsupportedEncodingException;

public class VCardMedia extends RegionMediaModel {
  boolean mVisible = true;
  private String mName = "";
  private int charset = 4;

  public VCardMedia(Context context, String tag, String contentType, Uri uri,
      ItemLayout basicSlideModel) throws ChainedException {
    super(context, MediaType.VCARD, tag, contentType, uri, basicSlideModel);
    Logger2.logMessage("", "vcard content type=" + tag);
  }

  @Override
  public void handleEvent(MediaEvent item) {
    String currEvent = item.getType();

    // Every event other than a start hides the item, unless mFill is 1.
    if (currEvent.equals("SmilMediaStart")) {
      mVisible = true;
    } else if (mFill != 1) {
      mVisible = false;
    }

    notifyModelChanged(false);
  }

  @Override
  public boolean isText() {
    return false;
  }

  public Bitmap getBitmap() {

    return BitmapFactory.decodeResource(mContext.getResources(),
        R.drawable.yo_people);

  }

  public String getName() {
    Logger2.logMessage("", mName);
    return mName;
  }

  /**
   * The charset is stored before decoding because decodeName reads this.charset. The bytes pass
   * through TextUtil.decode first only when they are quoted-printable.
   */
  public void setName(byte[] vname, int charset) {
    this.charset = charset;
    // The platform default charset is used here only to look for '=', which marks quoted-printable
    // text.
    String text = new String(vname);
    mName = decodeName(text.indexOf('=') < 0 ? vname : TextUtil.decode(text).getBytes());
  }

  private String decodeName(byte[] bytes) {
    if (bytes != null) {

      try {

        // charset 0 decodes with the platform default charset
        if (this.charset == 0) {
          return new String(bytes);
        } else {
          // If the code maps to a charset name Java does not support, the catch below falls back
          // to the platform default.
          String tempCharSet = CharsetUtil.getCharsetName(this.charset);

          return new String(bytes, tempCharSet);

        }

      } catch (UnsupportedEncodingException e) {

        return new String(bytes);
      }
    }
    return "";
  }
}
