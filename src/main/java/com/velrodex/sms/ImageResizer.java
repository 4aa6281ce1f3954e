/*
 * Reads an image's metadata from a content or file Uri and produces downscaled, optionally
 * EXIF-rotated bitmaps or JPEG bytes from it. The constructor first fills path, MIME type, file
 * name and EXIF orientation, either from a content-provider query or from the file path. It then
 * reads only the pixel bounds, and those stored dimensions drive every later sampling decision.
 * The compress methods reopen the stream on each pass, doubling the sample size and possibly
 * lowering JPEG quality, until the output fits a byte budget or three passes are used. Thumbnails
 * decode once at a fixed longest side.
 */
package com.velrodex.sms;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import com.velrodex.app.hcsmspad.R;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

public class ImageResizer
{
  private static final int MAX_ATTEMPTS = 4;
  public static final int MIN_JPEG_QUALITY = 50;
  public static final int JPEG_QUALITY = 80;
  public static final int DEFAULT_MIN_SIZE = 10;
  private final Context mContext;
  private final Uri mUri;
  private String contentType;
  private boolean autoRotate = false;
  private String mPath;
  private String fileName;
  /**
   * -1 means no EXIF orientation was read; only values above zero make compressScaled and
   * decodeBitmap rotate.
   */
  private int orientation = -1;
  /**
   * Pixel size from the bounds-only decode in readBounds. It stays 0 if the stream could not be
   * opened, and then the sampling loops keep a sample size of 1.
   */
  private int mWidth;
  private int mHeight;

  public ImageResizer(Context context, Uri uri)
  {
    uri = AppHelper.resolveDocumentUri(uri);
    // The check runs on the resolved Uri, so a null result from resolving is rejected as well.
    if ((context == null) || (uri == null))
      throw new IllegalArgumentException();
    // Content Uris take their metadata from a provider query and file Uris from the path itself;
    // both routes set mPath and fileName.
    if (uri.getScheme().equals("content"))
      initFromContent(context, uri);
    else if (uri.getScheme().equals("file"))
      initFromFile(context, uri);
    if (this.fileName == null)
    {
      this.fileName = this.mPath.substring(this.mPath.lastIndexOf('/') + 1);
      this.fileName = this.fileName.replace(' ', '_');
    }
    this.mContext = context;
    this.mUri = uri;
    // readBounds opens the stream through mContext and mUri, so it must run after both are
    // assigned.
    readBounds();
  }

  public void setAutoRotate(boolean autoRotate)
  {
    this.autoRotate = autoRotate;
  }

  public Uri getUri()
  {
    return this.mUri;
  }

  /**
   * Matches mPath by case-sensitive suffix against the imageEnds string array. For a content Uri
   * that is the provider's _data path, not the Uri.
   */
  public boolean isImageFile()
  {
    String[] arrayOfString = this.mContext.getResources().getStringArray(R.array.imageEnds);
    for (int i = 0; i < arrayOfString.length; i++)
    {
      String str = arrayOfString[i];
      if (this.mPath.endsWith(str))
        return true;
    }
    return false;
  }

  private void initFromFile(Context context, Uri uri)
  {
    this.mPath = uri.getPath();
    MimeTypeMap localMimeTypeMap = MimeTypeMap.getSingleton();
    // Extension lookup falls back to the text after the last dot when MimeTypeMap yields nothing;
    // contentType ends up null if the extension is unknown to MimeTypeMap.
    String str = MimeTypeMap.getFileExtensionFromUrl(this.mPath);
    if (TextUtils.isEmpty(str))
    {
      int i = this.mPath.lastIndexOf('.');
      if (i >= 0)
        str = this.mPath.substring(i + 1);
    }
    this.contentType = localMimeTypeMap.getMimeTypeFromExtension(str);
    if (uri != null)
      this.orientation = BitmapUtil.getExifOrientation(uri.getPath());
    deriveFileName();
  }

  private void initFromContent(Context context, Uri uri)
  {
    // The query must return exactly one row: _data supplies mPath and _display_name the preferred
    // file name.
    String[] projection = { "_data", "mime_type", "_display_name" };
    Cursor cursor = context.getContentResolver().query(uri, projection, null, null, null);
    if (cursor == null)
      throw new IllegalArgumentException("Query on " + uri + " returns null result.");
    try
    {
      if ((cursor.getCount() != 1) || (!cursor.moveToFirst()))
        throw new IllegalArgumentException("Query on " + uri + " returns 0 or multiple rows.");
      uri.getPath();
      String path = cursor.getString(cursor.getColumnIndexOrThrow("_data"));
      try
      {
        this.contentType = cursor.getString(cursor.getColumnIndexOrThrow("mime_type"));
      }
      catch (IllegalArgumentException localIllegalArgumentException)
      {
        // some providers expose the type under a different column name
        this.contentType = cursor.getString(cursor.getColumnIndexOrThrow("mimetype"));
      }
      int i = cursor.getColumnIndex("_display_name");
      if (i != -1)
      {
        this.fileName = cursor.getString(i);
        // An empty display name is reset to null, so the name is derived from the _data path
        // instead; spaces become underscores either way.
        if (!TextUtils.isEmpty(this.fileName))
          this.fileName = this.fileName.replace(' ', '_');
        else
          this.fileName = null;
      }
      this.mPath = path;
      if (this.fileName == null)
        deriveFileName();
      this.orientation = BitmapUtil.getExifOrientation(context, uri);
    }
    finally
    {
      // The cursor is closed even when one of the row or column checks above throws.
      if (cursor != null)
        cursor.close();
    }
  }

  /**
   * Takes the last path segment, drops one leading dot unless that dot is the whole name, and
   * swaps spaces for underscores: /sdcard/.my pic.jpg gives my_pic.jpg.
   */
  private void deriveFileName()
  {
    this.fileName = this.mPath.substring(this.mPath.lastIndexOf('/') + 1);
    if ((this.fileName.startsWith(".")) && (this.fileName.length() > 1))
      this.fileName = this.fileName.substring(1);
    this.fileName = this.fileName.replace(' ', '_');
  }

  private void readBounds()
  {
    InputStream localInputStream = null;
    try
    {
      localInputStream = this.mContext.getContentResolver().openInputStream(this.mUri);
      BitmapFactory.Options localOptions = new BitmapFactory.Options();
      // inJustDecodeBounds fills outWidth and outHeight without allocating pixels, so sizing a
      // large photo costs no bitmap memory.
      localOptions.inJustDecodeBounds = true;
      BitmapFactory.decodeStream(localInputStream, null, localOptions);
      this.mWidth = localOptions.outWidth;
      this.mHeight = localOptions.outHeight;
    }
    catch (FileNotFoundException localFileNotFoundException)
    {
      // A missing file is only logged; construction still succeeds with width and height at 0.
      Logger2.logError("", "IOException caught while opening stream", localFileNotFoundException);
    }
    finally
    {
      if (localInputStream != null)
      {
        try
        {
          localInputStream.close();
        }
        catch (IOException localIOException)
        {
          Logger2.logError("", "IOException caught while closing stream", localIOException);
        }
      }
    }
  }

  /**
   * Null-tolerant close used between retry passes. Each pass needs a fresh stream because the
   * previous decode consumed it.
   */
  private static void closeStream(InputStream stream)
  {
    if (stream == null)
      return;
    try
    {
      stream.close();
    }
    catch (IOException localIOException)
    {
      Logger2.logError("", localIOException.getMessage(), localIOException);
    }
  }

  public String getContentType()
  {
    return this.contentType;
  }

  public String getFileName()
  {
    return this.fileName;
  }

  public int getWidth()
  {
    return this.mWidth;
  }

  public int getHeight()
  {
    return this.mHeight;
  }

  /**
   * Picks the smallest power-of-two divisor k that fits both limits; for example, 3000x2000 into
   * 640x480 gives k = 8 and a 375x250 target. Each pass decodes with that sample size, rescales,
   * rotates by EXIF and encodes JPEG at 80. The last output is returned even if it still exceeds
   * maxBytes. Null is returned if the stream cannot be opened or a decode or rescale yields no
   * bitmap.
   */
  public byte[] compressScaled(int maxWidth, int maxHeight, int maxBytes)
  {
    int i = this.mWidth;
    int j = this.mHeight;
    int k = 1;
    while ((i / k > maxWidth) || (j / k > maxHeight))
      k *= 2;
    byte[] arrayOfByte = null;
    ByteArrayOutputStream localByteArrayOutputStream = null;
    InputStream localInputStream = null;
    // Pass counter; the loop stops once it reaches 4, so at most three decodes run.
    int n = 1;
    try
    {
      // retry with a doubled sample size until the JPEG fits or the attempts run out
      do
      {
        BitmapFactory.Options localOptions = new BitmapFactory.Options();
        localOptions.inSampleSize = k;
        closeStream(localInputStream);
        localInputStream = this.mContext.getContentResolver().openInputStream(this.mUri);
        try
        {
          Bitmap localBitmap = BitmapFactory.decodeStream(localInputStream, null, localOptions);
          if (localBitmap == null)
            return null;
          // The decoder's result may differ from width/k by height/k, so the bitmap is rescaled to
          // exactly that size.
          if (k > 1)
          {
            localBitmap = Bitmap.createScaledBitmap(localBitmap, i / k, j / k, false);
            if (localBitmap == null)
              return null;
          }
          if (this.orientation > 0)
          {
            Bitmap localRotated = BitmapUtil.rotateBitmap(localBitmap, this.orientation);
            // If rotation yields null, the unrotated bitmap is kept; the original is recycled only
            // once a rotated copy exists.
            if (localRotated != null)
            {
              if ((localBitmap != null) && (!localBitmap.isRecycled()))
                localBitmap.recycle();
              localBitmap = localRotated;
            }
          }
          localByteArrayOutputStream = new ByteArrayOutputStream();
          localBitmap.compress(Bitmap.CompressFormat.JPEG, 80, localByteArrayOutputStream);
          int size = localByteArrayOutputStream.size();
          if (size > maxBytes)
          {
            // Scales quality by how far over budget the first encode is. With maxBytes 300000, a
            // 400000-byte result at 80 gives 60, so it re-encodes at 60. A 500000-byte result
            // gives 48, below the floor of 50, so the 80 output stands and the next pass doubles k
            // instead.
            int quality = 80 * maxBytes / size;
            if (quality >= 50)
            {
              localByteArrayOutputStream = new ByteArrayOutputStream();
              localBitmap.compress(Bitmap.CompressFormat.JPEG, quality, localByteArrayOutputStream);
            }
          }
        }
        catch (OutOfMemoryError localOutOfMemoryError)
        {
          // An out-of-memory decode is only logged and the loop goes on with a doubled k; output
          // from an earlier pass, if any, is still held.
          Logger2.logError("", localOutOfMemoryError.getMessage(), localOutOfMemoryError);
        }
        k *= 2;
        n++;
      }
      while (((localByteArrayOutputStream == null) || (localByteArrayOutputStream.size() > maxBytes)) && (n < 4));
      // Bytes from the last pass that produced output are returned whether or not they meet
      // maxBytes; the result is null only if no pass produced output.
      if (localByteArrayOutputStream != null)
        arrayOfByte = localByteArrayOutputStream.toByteArray();
      return arrayOfByte;
    }
    catch (FileNotFoundException localFileNotFoundException)
    {
      Logger2.logError("", localFileNotFoundException.getMessage(), localFileNotFoundException);
      return null;
    }
    finally
    {
      // This cleanup also runs after the early null returns inside the loop.
      if (localInputStream != null)
      {
        try
        {
          localInputStream.close();
        }
        catch (IOException localIOException1)
        {
          Logger2.logError("", localIOException1.getMessage(), localIOException1);
        }
      }
      if (localByteArrayOutputStream != null)
      {
        try
        {
          localByteArrayOutputStream.close();
        }
        catch (IOException localIOException2)
        {
          Logger2.logError("", localIOException2.getMessage(), localIOException2);
        }
      }
    }
  }

  public String getPath()
  {
    return this.mPath;
  }

  /**
   * Only file Uris are inspected; any other scheme gives -1, the same value orientation holds when
   * nothing was read.
   */
  public static int getFileOrientation(Context context, Uri uri)
  {
    if (uri.getScheme().equals("file"))
      return BitmapUtil.getExifOrientation(uri.getPath());
    return -1;
  }

  public int getOrientation()
  {
    return this.orientation;
  }

  public static String getMimeType(Context context, Uri uri)
  {
    if ((context == null) || (uri == null))
      return "";
    if (uri.getScheme().equals("file"))
    {
      String path = uri.getPath();
      MimeTypeMap localMimeTypeMap = MimeTypeMap.getSingleton();
      String extension = MimeTypeMap.getFileExtensionFromUrl(path);
      if (TextUtils.isEmpty(extension))
      {
        int i = path.lastIndexOf('.');
        if (i >= 0)
          extension = path.substring(i + 1);
      }
      return localMimeTypeMap.getMimeTypeFromExtension(extension);
    }
    return "image/*";
  }

  public Bitmap getThumbnail()
  {
    return decodeBitmap(320);
  }

  public Bitmap getLargeThumbnail()
  {
    return decodeBitmap(480);
  }

  /**
   * Decodes with the largest power-of-two sample keeping both sides within maxSide, with no exact
   * rescale: 4000x3000 at 320 gives k = 16, about 250x187. Returns null if the stream cannot be
   * opened or decoded, or if memory runs out.
   */
  public Bitmap decodeBitmap(int maxSide)
  {
    int i = this.mWidth;
    int j = this.mHeight;
    int k = 1;
    while ((i / k > maxSide) || (j / k > maxSide))
      k *= 2;
    Logger2.logMessage("", "outWidth=" + i / k + " outHeight=" + j / k);
    BitmapFactory.Options localOptions = new BitmapFactory.Options();
    localOptions.inSampleSize = k;
    InputStream localInputStream = null;
    try
    {
      localInputStream = this.mContext.getContentResolver().openInputStream(this.mUri);
      Bitmap localBitmap = BitmapFactory.decodeStream(localInputStream, null, localOptions);
      if (this.orientation > 0)
      {
        Bitmap localRotated = BitmapUtil.rotateBitmap(localBitmap, this.orientation);
        if (localRotated != null)
        {
          if ((localBitmap != null) && (!localBitmap.isRecycled()))
            localBitmap.recycle();
          localBitmap = localRotated;
        }
      }
      // The stream is closed in the finally block before this bitmap reaches the caller, which
      // then holds it.
      return localBitmap;
    }
    catch (FileNotFoundException localFileNotFoundException)
    {
      Logger2.logError("", localFileNotFoundException.getMessage(), localFileNotFoundException);
      return null;
    }
    catch (OutOfMemoryError localOutOfMemoryError)
    {
      Logger2.logError("", localOutOfMemoryError.getMessage(), localOutOfMemoryError);
      return null;
    }
    finally
    {
      if (localInputStream != null)
      {
        try
        {
          localInputStream.close();
        }
        catch (IOException localIOException)
        {
          Logger2.logError("", localIOException.getMessage(), localIOException);
        }
      }
    }
  }

  /**
   * Same sizing and retry rules as compressScaled, but the stream is opened through context
   * and no EXIF rotation is applied.
   */
  public byte[] compressWithContext(Context context, int maxWidth, int maxHeight, int maxBytes)
  {
    int i = this.mWidth;
    int j = this.mHeight;
    int k = 1;
    while ((i / k > maxWidth) || (j / k > maxHeight))
      k *= 2;
    ByteArrayOutputStream localByteArrayOutputStream = null;
    InputStream localInputStream = null;
    int m1 = 1;
    try
    {
      // retry with a doubled sample size until the JPEG fits or the attempts run out
      do
      {
        BitmapFactory.Options localOptions = new BitmapFactory.Options();
        localOptions.inSampleSize = k;
        closeStream(localInputStream);
        // The stream is opened with the caller's context, while metadata and bounds were read
        // through the constructor's context.
        localInputStream = context.getContentResolver().openInputStream(this.mUri);
        try
        {
          Bitmap localBitmap = BitmapFactory.decodeStream(localInputStream, null, localOptions);
          if (localBitmap == null)
            return null;
          if (k > 1)
          {
            localBitmap = Bitmap.createScaledBitmap(localBitmap, i / k, j / k, false);
            if (localBitmap == null)
              return null;
          }
          localByteArrayOutputStream = new ByteArrayOutputStream();
          localBitmap.compress(Bitmap.CompressFormat.JPEG, 80, localByteArrayOutputStream);
          int size = localByteArrayOutputStream.size();
          if (size > maxBytes)
          {
            int quality = 80 * maxBytes / size;
            if (quality >= 50)
            {
              localByteArrayOutputStream = new ByteArrayOutputStream();
              localBitmap.compress(Bitmap.CompressFormat.JPEG, quality, localByteArrayOutputStream);
            }
          }
        }
        catch (OutOfMemoryError localOutOfMemoryError)
        {
          Logger2.logError("", localOutOfMemoryError.getMessage(), localOutOfMemoryError);
        }
        k *= 2;
        m1++;
      }
      while (((localByteArrayOutputStream == null) || (localByteArrayOutputStream.size() > maxBytes)) && (m1 < 4));
      // As in compressScaled, the last pass's bytes are returned even when still over maxBytes.
      return localByteArrayOutputStream == null ? null : localByteArrayOutputStream.toByteArray();
    }
    catch (FileNotFoundException localFileNotFoundException)
    {
      Logger2.logError("", localFileNotFoundException.getMessage(), localFileNotFoundException);
      return null;
    }
    finally
    {
      if (localInputStream != null)
      {
        try
        {
          localInputStream.close();
        }
        catch (IOException localIOException1)
        {
          Logger2.logError("", localIOException1.getMessage(), localIOException1);
        }
      }
      if (localByteArrayOutputStream != null)
      {
        try
        {
          localByteArrayOutputStream.close();
        }
        catch (IOException localIOException2)
        {
          Logger2.logError("", localIOException2.getMessage(), localIOException2);
        }
      }
    }
  }
}
