package com.velrodex.sms;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

/**
 * 底栏管理接口。
 */
public interface BottomBarProvider {
	
	 /**
	  * get bottom bar Items.
	 */
	List<View> getItemViews(Context context,View container);
	
	 /**
	  * get top bar items in normal mode
	 */
	List<View> getNormalItemViews(ViewGroup container,Context context);
     
	/**
	 * called when changing to normal mode
	 */
	void  onNormalMode(Context context);
	
	/**
	 * called when going into edit mode 
	 */
	void onEditMode(Context context);
	
	/**
	 * get top bar items in edit mode
	 */
	List<View> getEditItemViews(ViewGroup container,Context context);
	
	/**
	 * BaseMultiModeFragment implements this as an empty method, and a subclass can override it.
	 */
	void  reset();

}
