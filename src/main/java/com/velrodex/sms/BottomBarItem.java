/*
 * Holds one bar entry: its key, title, optional icon resource and optional separator drawable. The
 * three constructors choose the kind of entry, and the bar code treats an entry with no icon and
 * no title as a separator.
 */
package com.velrodex.sms;

import android.graphics.drawable.Drawable;

import com.velrodex.app.hcsmspad.R;

public class BottomBarItem {

	/**
	 * -1 means no icon, and getIcon then returns null.
	 */
	private int iconRes=-1;
	private String summary;
	private boolean separator=false;
	private int key;
	private String title=null;
	private Drawable drawable=null;
	
	public void setDrawable(Drawable drawable) {
		this.drawable = drawable;
	}
	public BottomBarItem(int key,int iconRes,String title)
	{
		this.setIconRes(iconRes);
		this.key=key;
		this.title=title;
	}
	/**
	 * Leaves title null and iconRes at -1, so BottomBarBuilder binds this entry as a separator.
	 */
	public BottomBarItem(int key,Drawable drawable)
	{		
		this.key=key;
		this.drawable=drawable;
		separator=true;
	}
	public BottomBarItem(int key,String title)
	{
		this.key=key;
		this.title=title;
	}
	public int getIconRes() {
		return iconRes;
	}
	/**
	 * Resolves the drawable through AppHelper on every call rather than keeping it.
	 */
	public Drawable getIcon()
	{
		if(iconRes==-1)
			return null;
		else
			return AppHelper.getDrawableById(iconRes);
	}
	public String getSummary() {
		return summary;
	}
	public void setSummary(String summary) {
		this.summary = summary;
	}
	public boolean isSeparator() {
		return separator;
	}
	public void setSeparator(boolean separator) {
		this.separator = separator;
	}
	public int getKey() {
		return key;
	}
	public void setKey(int key) {
		this.key = key;
	}
	public String getTitle() {
		return title;
	}
	public void setTitle(String title) {
		this.title = title;
	}
	/**
	 * When no drawable was set, this returns the default line drawable, so a separator always has
	 * a background.
	 */
	public Drawable getDrawable() {
		if(drawable!=null)
			return drawable;
		else
			return AppHelper.getDrawableById(R.string.dr_foot_btn_line);
	}
	public void setIconRes(int iconRes) {
		this.iconRes = iconRes;
	}
	
	
	
}
