/*
 * Resources subclass that lets a separately installed language package override this app's strings
 * and string arrays. getText(int) and the array getters first apply the locale from AppHelper,
 * then map the requested id to its entry name and look up a resource of that name in the language
 * package. If the package, the name or the lookup fails, they fall back to the app's own
 * resources. Package Resources objects are cached per language code in a static map, and
 * updateConfiguration pushes every configuration change into them too. setContext should run
 * before any lookup, since both the language code and the package manager are obtained through
 * that static context.
 */
package com.velrodex.sms;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.content.res.XmlResourceParser;
import android.graphics.Movie;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Locale;

import org.xmlpull.v1.XmlPullParserException;

public class LocaleResources extends android.content.res.Resources {
	/**
	 * Static, set only through setContext and shared by every instance. getPackageResources needs
	 * it for the package manager; if it is null, the resulting exception is caught and the method
	 * returns null.
	 */
	private static Context mContext;

	/**
	 * Keyed by language code, not by package name. Because the map is static, its entries survive
	 * invalidate and the next instance reuses them.
	 */
	private static HashMap<String, android.content.res.Resources> resourcesByPackage = new HashMap<String, android.content.res.Resources>();

	public static LocaleResources instance;

	public LocaleResources(AssetManager assets, DisplayMetrics metrics,
			Configuration config) {
		super(assets, metrics, config);
	}

	/**
	 * Creates the instance only on the first call after startup or after invalidate. Later calls
	 * return that instance and ignore their arguments, so a new configuration needs invalidate
	 * first.
	 */
	public static LocaleResources getInstance(AssetManager assets,
			DisplayMetrics metrics, Configuration config) {
		if (instance == null) {
			instance = new LocaleResources(assets, metrics, config);
		}
		return instance;
	}

	/**
	 * Drops only the singleton; the cached package resources stay in resourcesByPackage.
	 */
	public static void invalidate() {
		instance = null;
	}

	public static void setContext(Context context) {
		mContext = context;
	}

	/**
	 * Delegates straight to the base class, so this overload skips the language-package lookup
	 * that getText(int) does.
	 */
	@Override
	public CharSequence getText(int id, CharSequence def) {
		return super.getText(id, def);
	}

	/**
	 * Sets both the JVM default locale and this object's configuration locale, then calls the
	 * overridden updateConfiguration, which also updates every cached package. A null locale from
	 * AppHelper leaves everything unchanged.
	 */
	private void applyCurrentLocale() {
		Locale l= AppHelper.getLocale(null);
		if (l!= null) {
			Locale.setDefault(l);
			Configuration conf = super.getConfiguration();
			conf.locale = l;
			updateConfiguration(conf, getDisplayMetrics());
		}
	}

	/**
	 * Returns the static singleton. After invalidate this is null or a newer object, not this one.
	 */
	public LocaleResources getCurrent() {
		return instance;
	}

	@Override
	public CharSequence getText(int id) throws NotFoundException {

		applyCurrentLocale();
		
		// An id the app does not know makes this throw NotFoundException before any package lookup
		// or fallback.
		String key = getResourceEntryName(id);

		String language = AppHelper.getLanguageCode(mContext);
		Resources packageRes = getPackageResources(language);
		if (packageRes != null) {
			// Looks up the same entry name as a string in the language package. getIdentifier
			// gives 0 when the package has no such entry, and the app's own text is then used.
			int resId = packageRes.getIdentifier(key, "string",
					AppHelper.getLangPackageName(language));
			if (resId != 0) {
				try {
					return packageRes.getText(resId);
				} catch (Exception e) {
					// if string not found, will throw an
					// exception, fall back to super's behavior
					e.printStackTrace();
				}
			}
		}

		return super.getText(id);
	}

	@Override
	public int getIdentifier(String name, String defType, String defPackage) {
		return super.getIdentifier(name, defType, defPackage);
	}

	@Override
	public TypedArray obtainAttributes(AttributeSet set, int[] attrs) {
		return super.obtainAttributes(set, attrs);
	}

	@Override
	public TypedArray obtainTypedArray(int id) throws NotFoundException {
		return super.obtainTypedArray(id);
	}

	@Override
	public void parseBundleExtra(String tagName, AttributeSet attrs,
			Bundle outBundle) throws XmlPullParserException {
		super.parseBundleExtra(tagName, attrs, outBundle);
	}

	@Override
	public void parseBundleExtras(XmlResourceParser parser, Bundle outBundle)
			throws XmlPullParserException, IOException {
		super.parseBundleExtras(parser, outBundle);
	}

	@Override
	public String getResourceEntryName(int resid) throws NotFoundException {
		return super.getResourceEntryName(resid);
	}

	@Override
	public String getResourceName(int resid) throws NotFoundException {
		return super.getResourceName(resid);
	}

	@Override
	public void getValue(int id, TypedValue outValue, boolean resolveRefs)
			throws NotFoundException {
		super.getValue(id, outValue, resolveRefs);
	}

	@Override
	public void getValue(String name, TypedValue outValue, boolean resolveRefs)
			throws NotFoundException {
		super.getValue(name, outValue, resolveRefs);
	}

	@Override
	public String getString(int id, Object... formatArgs)
			throws NotFoundException {
		return super.getString(id, formatArgs);
	}

	@Override
	public String getString(int id) throws NotFoundException {
		// Takes the text from the base class and, only for the language code "ar" (matched
		// ignoring case), passes it through ArabicTextConverter.
		String txt = super.getString(id);

		String language = AppHelper.getLanguageCode(mContext);

		if ("ar".equalsIgnoreCase(language)) {
			return ArabicTextConverter.convert(txt);
		}
		return txt;
	}

	@Override
	public String[] getStringArray(int id) throws NotFoundException {

		applyCurrentLocale();
		String key = getResourceEntryName(id);

		String language = AppHelper.getLanguageCode(mContext);
		// Reads the cache directly instead of calling getPackageResources. A package is therefore
		// consulted here only after an earlier call, such as getText(int), has loaded it for this
		// language.
		Resources packageRes = resourcesByPackage.get(language);
		if (packageRes != null) {
			int resId = packageRes.getIdentifier(key, "array",
					AppHelper.getLangPackageName(language));
			if (resId != 0) {
				try {
					return packageRes.getStringArray(resId);
				} catch (Exception e) {
					// if string not found, will throw an
					// exception, fall back to super's behavior
				}
			}
		}
		return super.getStringArray(id);
	}

	@Override
	public CharSequence[] getTextArray(int id) throws NotFoundException {

		applyCurrentLocale();
		String key = getResourceEntryName(id);

		String language = AppHelper.getLanguageCode(mContext);
		Resources packageRes = resourcesByPackage.get(language);
		if (packageRes != null) {
			// Uses the same "array" entry that getStringArray looks up, but returns it as styled
			// text.
			int resId = packageRes.getIdentifier(key, "array",
					AppHelper.getLangPackageName(language));
			if (resId != 0) {
				try {
					return packageRes.getTextArray(resId);
				} catch (Exception e) {
					// if string not found, will throw an
					// exception, fall back to super's behavior
				}

			}
		}

		return super.getTextArray(id);
	}

	/**
	 * Get the Resources object of the language package for a language,
	 * cached per language.
	 */
	public Resources getPackageResources(String language) {
		// Returns the cached object when one exists. Otherwise it asks the package manager for the
		// resources of the package that AppHelper names for this language and caches the result.
		// Any failure, such as a missing package or a null context, returns null and caches
		// nothing, so the next call tries again.
		Resources r = resourcesByPackage.get(language);
		if (r != null) {
			return r;
		}
		try {
			r = mContext.getPackageManager().getResourcesForApplication(
					AppHelper.getLangPackageName(language));
			resourcesByPackage.put(language, r);
			return r;

		} catch (Exception e) {

			return null;
		}
	}

	/**
	 * This override and the ones below it, apart from updateConfiguration, pass straight to the
	 * base class. Layouts, drawables, dimensions and other non-string resources therefore always
	 * come from the app itself.
	 */
	@Override
	public XmlResourceParser getXml(int id) throws NotFoundException {
		return super.getXml(id);
	}

	@Override
	public XmlResourceParser getLayout(int id) throws NotFoundException {
		return super.getLayout(id);
	}

	@Override
	public XmlResourceParser getAnimation(int id) throws NotFoundException {
		return super.getAnimation(id);
	}

	@Override
	public boolean getBoolean(int id) throws NotFoundException {
		return super.getBoolean(id);
	}

	@Override
	public int getColor(int id) throws NotFoundException {
		return super.getColor(id);
	}

	@Override
	public ColorStateList getColorStateList(int id) throws NotFoundException {
		return super.getColorStateList(id);
	}

	@Override
	public Configuration getConfiguration() {
		return super.getConfiguration();
	}

	@Override
	public float getDimension(int id) throws NotFoundException {
		return super.getDimension(id);
	}

	@Override
	public int getDimensionPixelOffset(int id) throws NotFoundException {
		return super.getDimensionPixelOffset(id);
	}

	@Override
	public int getDimensionPixelSize(int id) throws NotFoundException {
		return super.getDimensionPixelSize(id);
	}

	@Override
	public DisplayMetrics getDisplayMetrics() {
		return super.getDisplayMetrics();
	}

	@Override
	public Drawable getDrawable(int id) throws NotFoundException {
		return super.getDrawable(id);
	}

	@Override
	public float getFraction(int id, int base, int pbase) {
		return super.getFraction(id, base, pbase);
	}

	@Override
	public int[] getIntArray(int id) throws NotFoundException {
		return super.getIntArray(id);
	}

	@Override
	public int getInteger(int id) throws NotFoundException {
		return super.getInteger(id);
	}

	@Override
	public Movie getMovie(int id) throws NotFoundException {
		return super.getMovie(id);
	}

	@Override
	public String getQuantityString(int id, int quantity, Object... formatArgs)
			throws NotFoundException {
		return super.getQuantityString(id, quantity, formatArgs);
	}

	@Override
	public String getQuantityString(int id, int quantity)
			throws NotFoundException {
		return super.getQuantityString(id, quantity);
	}

	@Override
	public CharSequence getQuantityText(int id, int quantity)
			throws NotFoundException {
		return super.getQuantityText(id, quantity);
	}

	@Override
	public String getResourcePackageName(int resid) throws NotFoundException {
		return super.getResourcePackageName(resid);
	}

	@Override
	public String getResourceTypeName(int resid) throws NotFoundException {
		return super.getResourceTypeName(resid);
	}

	@Override
	public InputStream openRawResource(int id, TypedValue value)
			throws NotFoundException {
		return super.openRawResource(id, value);
	}

	@Override
	public InputStream openRawResource(int id) throws NotFoundException {
		return super.openRawResource(id);
	}

	@Override
	public AssetFileDescriptor openRawResourceFd(int id)
			throws NotFoundException {
		return super.openRawResourceFd(id);
	}

	@Override
	public void updateConfiguration(Configuration config,
			DisplayMetrics metrics) {
		super.updateConfiguration(config, metrics);
		// The base class is updated first, then every cached language package gets the same
		// configuration and metrics, so package lookups resolve in the same locale.
		for (Resources packageRes : resourcesByPackage.values()) {
			packageRes.updateConfiguration(config, metrics);
		}
	}

}
