/*
 * Holds one contact's fields along with its raw photo bytes, and turns those bytes into a Bitmap
 * on demand. setPhotoData stores the bytes and sets hasPhoto. getBitmap decodes them through
 * decodePhoto and keeps the result in a SoftReference, so the bitmap can be reclaimed under memory
 * pressure and is decoded again on the next call.
 */
package com.velrodex.sms;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.lang.ref.SoftReference;

/**
 * The Contact class holds a contact's information and its cached photo.
 */
public class Contact {

	public String name;
	public String nickname;
	public String company;
	public String groupName;
	public String displayLabel;
	
	public long pid;
	public int type;
	public int presence;
	public String statusText;
	private boolean stale;
	private boolean marked;
	public long id;
	
	public boolean hasPhoto = false;
	public SoftReference<Bitmap> bitmapCache = null;
	public byte[] photoData = null;
	public String phoneNumber;
	public boolean selected = false;
	public boolean isStale() {
		return stale;
	}

	public boolean isMarked() {
		return marked;
	}
	
	public void setMarked(boolean marked) {
		this.marked = marked;
	}
	
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("name=" + name);
		sb.append(", phone=" +phoneNumber);
		sb.append(", pid=" + pid);
		sb.append(", presence=" + presence);
		sb.append(", stale=" + stale);
		return sb.toString();
	}
	
	public String getNameWithPhone() {
		return name + "<" + phoneNumber + ">";
	}
	
	/**
	 * Returns null if the photo data is empty or null
	 */
	public Bitmap getBitmap() {
		if(photoData == null || photoData.length == 0)
			return null;
		
		// Decodes again whenever the cache is absent or the garbage collector has cleared its soft
		// reference.
		if (bitmapCache == null || bitmapCache.get() == null) {
			bitmapCache = new SoftReference<Bitmap>(decodePhoto(photoData));
		}
		
		// Still null when decoding failed, because decodeByteArray returns null for data it cannot
		// decode.
		return (bitmapCache == null || bitmapCache.get() == null) ? null : bitmapCache.get();
	}
	
	/**
	 * Only stores the data when it is not null and not empty
	 */
	public void setPhotoData(byte [] data) {
		// Null or empty input is ignored, so any earlier photo bytes and the hasPhoto flag stay as
		// they were.
		if(data != null && data.length > 0) {
			photoData = data;
			hasPhoto = true;
		}
	}
	
	public byte[] getPhotoData() {
		return photoData;
	}
	
	public Bitmap decodePhoto(byte[] photodata) {
		// A null array throws NullPointerException here, so callers must pass a non-null array, as
		// getBitmap does after its own check.
		if(photodata.length != 0)
			return BitmapFactory.decodeByteArray(photodata, 0, photodata.length);
		return null;
	}
}
