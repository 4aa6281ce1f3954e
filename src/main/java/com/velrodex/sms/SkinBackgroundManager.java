/*
 * Chooses the window background for the current skin and caches one drawable per orientation.
 * getBkgMode picks a mode from the skin settings, and loadBackground builds a cropped-scaled,
 * tiled or unscaled drawable and stores it in that orientation's field. clearCache only drops the
 * cached drawables, while recycle also frees their bitmaps.
 */
package com.velrodex.sms;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.velrodex.hcsmspad.HcSmsPadApp;

public class SkinBackgroundManager {
	/**
	 * getSkinInteger's type check yields only MODE_SCALED or MODE_PLAIN; MODE_TILED or any other
	 * value can come only from the skin package's integer resource.
	 */
	public static final int MODE_SCALED = 1;
	public static final int MODE_TILED = 2;
	public static final int MODE_PLAIN = 3;

	public static final int ORIENTATION_PORTRAIT = 1;
	public static final int ORIENTATION_LANDSCAPE = 2;

	private Drawable landscapeDrawable;
	private Drawable portraitDrawable;

	public int getBkgMode(Context context) {
		return getSkinInteger(context, "default_bkg_mode");
	}
	
	/**
	 * When the skin type matches encryptedSeedA, looks up id as an integer resource in the
	 * installed skin package and returns it if found. Otherwise the result is MODE_PLAIN for the
	 * default skin type or encryptedSeedB, and MODE_SCALED for anything else.
	 */
	public int getSkinInteger(Context context, String id) {

		int ret = -1;
		String skinType = AppPreferences.getSkinType(context);
		if (AppPreferences.encryptedSeedA.equalsIgnoreCase(skinType)) {
			String packageName = AppPreferences.getSkinPackageName(context);
			PackageManager pkgManager = HcSmsPadApp.getContext().getPackageManager();
			try {
				Resources resources = pkgManager.getResourcesForApplication(packageName);
				int rid = resources.getIdentifier(id, "integer", packageName);
				if (rid > 0) {
					return resources.getInteger(rid);
				}
			} catch (NameNotFoundException e) {

				// uninstalled, switch to default
				skinType = AppPreferences.defaultSkinType;
				// Preferences are reset to the blue skin with no package, so later lookups skip
				// the package path; because the local skinType becomes the default, this call
				// returns MODE_PLAIN.
				AppPreferences.setSkinType(context, "blue");
				AppPreferences.setSkinPackageName(context, "");
				SharedPreferences prefs = AppHelper.getPrefs(context);
				SharedPreferences.Editor ed = prefs.edit();
				ed.putString("currentId", "blue");
				ed.commit();
			}
		}

		if (AppPreferences.defaultSkinType.equalsIgnoreCase(skinType)
				|| AppPreferences.encryptedSeedB.equalsIgnoreCase(skinType))
			ret = MODE_PLAIN;
		else
			ret = MODE_SCALED;
		return ret;
	}

	private SkinBackgroundManager() {

	}

	private static SkinBackgroundManager instance;

	public static SkinBackgroundManager getInstance() {
		if (instance == null)
			instance = new SkinBackgroundManager();
		return instance;
	}

	public void clearCache() {
		landscapeDrawable = null;
		portraitDrawable = null;
	}

	/**
	 * Recycles the bitmaps behind cached BitmapDrawables (other drawable types are only dropped),
	 * then clears both fields so the next loadBackground rebuilds from scratch.
	 */
	public void recycle() {
		
		if (portraitDrawable != null && portraitDrawable instanceof BitmapDrawable) {
			Bitmap backgroundBackupBitmap = ((BitmapDrawable) portraitDrawable).getBitmap();
			if (backgroundBackupBitmap != null && !backgroundBackupBitmap.isRecycled()) {
				backgroundBackupBitmap.recycle();
			}
		}
		
		if (landscapeDrawable != null && landscapeDrawable instanceof BitmapDrawable) {
			Bitmap backgroundBackupBitmap = ((BitmapDrawable) landscapeDrawable).getBitmap();
			if (backgroundBackupBitmap != null && !backgroundBackupBitmap.isRecycled()) {
				backgroundBackupBitmap.recycle();
			}		
		}
	
		landscapeDrawable = null;
		portraitDrawable = null;		
	}

	public Drawable getBackground(Context context) {
		return loadBackground(context, AppHelper.getOrientation(context) == Configuration.ORIENTATION_PORTRAIT);
	}

	/**
	 * Returns the cached drawable for the requested orientation if present, otherwise builds and
	 * caches one. A null result leaves the field null, so it is rebuilt on every call.
	 */
	public Drawable loadBackground(Context context, boolean portrait) {
		if (portrait && portraitDrawable != null) {
			return portraitDrawable;
		}

		if (!portrait && landscapeDrawable != null) {
			return landscapeDrawable;
		}

		int bkgMode = getBkgMode(context);
		Logger2.logMessage("", "skin mode:" + bkgMode);
		if (bkgMode == MODE_SCALED) {

			Drawable drawable = null;
			if (portrait) {
				Bitmap bitmap = ((BitmapDrawable) AppHelper.getDrawableByName("app_bg")).getBitmap();
				
				if(bitmap != null){
					Logger2.logMessage("", "unscaled bitmap is not null,isrecycled:" + bitmap.isRecycled());
				}
				
				drawable = createDrawable(context, portrait, bitmap);
				portraitDrawable = drawable;
			} else {
				Drawable landDrawable =  AppHelper.getDrawableByName("app_land_bg");
				Bitmap bitmap  = null;
				if(landDrawable == null){
					// no landscape image, fall back to the portrait one
					bitmap = ((BitmapDrawable) AppHelper.getDrawableByName("app_bg")).getBitmap();
				}else{
					bitmap = ((BitmapDrawable)landDrawable).getBitmap();
				}
				if(bitmap != null){
					Logger2.logMessage("", "unscaled bitmap is not null,isrecycled:" + bitmap.isRecycled());

				}
				drawable = createDrawable(context, portrait, bitmap);
				landscapeDrawable = drawable;
			}

			return drawable;

		} else if (bkgMode == MODE_TILED) {
			// Tiles app_bg over this orientation's screen dimensions; both orientations use the
			// same source image.
			Drawable tileDrawable = AppHelper.tileDrawable(context, AppHelper.getDrawableByName("app_bg"),
					AppHelper.getScreenDimA(portrait), AppHelper.getScreenDimB(portrait));
			if (portrait) {
				portraitDrawable = tileDrawable;
			} else {
				landscapeDrawable = tileDrawable;
			}
			return tileDrawable;

		} else { // PLAIN
			
			  // The resource drawable is used unscaled; landscape prefers app_land_bg and falls
			  // back to app_bg, as the scaled branch does.
			  Drawable noScaleDrawable = null;
			  
			if (portrait) {
				noScaleDrawable = AppHelper.getDrawableByName("app_bg");
				portraitDrawable = noScaleDrawable;
			} else {
			
				noScaleDrawable = AppHelper.getDrawableByName("app_land_bg");
			  	if(noScaleDrawable == null){
			  		 noScaleDrawable = AppHelper.getDrawableByName("app_bg");

			  	}
				landscapeDrawable = noScaleDrawable;
			}
			
			return noScaleDrawable;
		}
	}

	/**
	 * Scales the bitmap to the orientation's screen dimensions in CROP mode; a null input or a
	 * null scaling result gives a null drawable.
	 */
	private Drawable createDrawable(Context context, boolean portrait,Bitmap unscaledBitmap) {
		Bitmap bitmap = unscaledBitmap != null ? AppHelper.scaleBitmapByMode(unscaledBitmap, AppHelper.getScreenDimA(portrait),
				AppHelper.getScreenDimB(portrait), AppHelper.ScaleMode.CROP) : null;
		if (bitmap != null) {
			return new BitmapDrawable(bitmap);
		} else {
			return null;
		}
	}
}
