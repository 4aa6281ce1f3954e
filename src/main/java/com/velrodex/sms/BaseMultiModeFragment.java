/*
 * Builds a shared screen layout with a title bar that holds a normal-mode bar and an edit-mode
 * bar, a body area and a bottom bar. Subclasses supply the left and right title-bar items for each
 * mode through four abstract factory methods. onNormalMode and onEditMode switch which bar is
 * visible and swap the return icon. Each builds its side items only the first time that mode is
 * entered, and onEditMode also rebuilds the bottom bar from getItemViews; both end by calling
 * onModeChanged. The return button and the back key follow one rule: in edit mode they go back to
 * normal mode, otherwise handleBack decides. onCreateView must run before any mode method, because
 * it fills every view field and list those methods use.
 */
package com.velrodex.sms;

import android.content.Context;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velrodex.app.hcsmspad.R;

import java.util.ArrayList;
import java.util.List;

/**
 * 多模式fragment基础构架。 <br>
 * 
 * 模式：普通模式、编辑模式（增删改）<br>
 * 
 * 子类只需要创建顶栏左右两侧的item控件。<br>
 */
public abstract class BaseMultiModeFragment extends BaseFragment implements
		ModeListener {

	/**
	 * Values for the mode field; mode starts at MODE_NORMAL, so isEditMode is false until
	 * onEditMode runs.
	 */
	private static final int MODE_NORMAL = 0;

	private static final int MODE_EDIT = 1;

	

	/**
	 * Filled only in edit mode; in normal mode it is hidden but keeps its old children until the
	 * next onEditMode clears them.
	 */
	private LinearLayout bottomBar;

	/** 底栏图标容器 */
	protected List<View> bottomViews;

	/**
	 * addBodyContentView casts this to ViewGroup, so the layout's ll_main_body must be a
	 * ViewGroup.
	 */
	private View bodyContainer;

	protected ModeBar normalMode;

	protected ModeBar editMode;

	/** 正常模式顶栏图标 */
	protected List<View> normalItems;

	/** 编辑模式顶栏图标 */
	protected List<View> editItems;

	/**
	 * Set from getActivity in onCreateView; onEditMode and exitEditMode use this field rather than
	 * a context argument.
	 */
	protected Context context;

	/**
	 * Groups one mode's outer container, which is shown or hidden as a whole, with the left and
	 * right containers that hold its items.
	 */
	class ModeBar {
		public LinearLayout container;
		public LinearLayout leftContainer;
		public LinearLayout rightContainer;
	}

	protected BottomBarAdapter bottomAdapter;

	/** 返回按钮 */
	protected View returnButton;

	/** 标题栏 */
	protected View topBar;

	/** 根布局 */
	protected View rootView;

	/** 标题 */
	protected TextView titleView;

	/** 返回图标 */
	protected ImageView returnIcon;

	int mode = MODE_NORMAL;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		context = getActivity();
		// Inflated with attachToRoot false, because the framework attaches the returned view
		// itself.
		rootView = LayoutInflater.from(getActivity()).inflate(
				R.layout.multimode_base_layout, container, false);
		topBar = rootView.findViewById(R.id.main_topbar);
		bodyContainer = rootView.findViewById(R.id.ll_main_body);
		titleView = (TextView) rootView.findViewById(R.id.tv_title);
		returnIcon = (ImageView) rootView.findViewById(R.id.iv_anim_return);
		bottomBar = (LinearLayout) rootView.findViewById(R.id.ll_bottom);
		// The lists are created here, so the mode methods can call isEmpty and clear on them
		// without null checks.
		bottomViews = new ArrayList<View>();

		normalMode = new ModeBar();
		editMode = new ModeBar();
		normalItems = new ArrayList<View>();
		editItems = new ArrayList<View>();

		normalMode.container = (LinearLayout) rootView
				.findViewById(R.id.ll_normal_mode);
		editMode.container = (LinearLayout) rootView
				.findViewById(R.id.ll_edit_mode);

		normalMode.leftContainer = (LinearLayout) rootView
				.findViewById(R.id.ll_normal_mode_left);
		normalMode.rightContainer = (LinearLayout) rootView
				.findViewById(R.id.ll_normal_mode_right);
		
		editMode.leftContainer = (LinearLayout) rootView
				.findViewById(R.id.ll_edit_mode_left);
		editMode.rightContainer = (LinearLayout) rootView
				.findViewById(R.id.ll_edit_mode_right);

		returnButton = rootView.findViewById(R.id.ll_return);
		// Uses the same rule as onKeyDown, except that the result of handleBack is ignored here.
		returnButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				if (isEditMode()) {
					exitEditMode();
				} else {
					handleBack();
				}
			}
		});

		return rootView;
	}

	/**
	 * Re-binds only the bottom-bar views, so their drawables are fetched again; in normal mode
	 * bottomViews is empty and nothing happens.
	 */
	@Override
	protected void setupTopBar() {
		for (View view :bottomViews) {
			refreshBarItemSKinView(view);
		}
	}

	protected void setTitleText(String text) {
		titleView.setText(text);
		titleView.setTextColor(getColor(R.string.col_delete_selec_text_color));
	}

	public void addBodyContentView(View view) {
		((ViewGroup) bodyContainer).addView(view);
	}

	/**
	 * Chooses the factory by comparing the container reference with this fragment's own
	 * containers; any other container gives null, which the callers in onNormalMode skip.
	 */
	@Override
	public List<View> getNormalItemViews(ViewGroup container, Context context) {
		if (normalMode.leftContainer == container) {
			return createNormalLeftItems(container, context);
		} else if (normalMode.rightContainer == container) {
			return createNormalRightItems(container, context);
		}

		return null;

	}
	
	

	@Override
	public List<View> getEditItemViews(ViewGroup container, Context context) {
		if (editMode.leftContainer == container) {
			return createEditLeftItems(container, context);
		} else if (editMode.rightContainer == container) {
			return createEditRightItems(container, context);
		}

		return null;
	}

	/**
	 * Each factory may return null or an empty list; the mode methods then add nothing for that
	 * side.
	 */
	public abstract List<View> createEditLeftItems(ViewGroup container,
			Context context);

	public abstract List<View> createEditRightItems(ViewGroup container,
			Context context);

	public abstract List<View> createNormalLeftItems(ViewGroup container,
			Context context);

	public abstract List<View> createNormalRightItems(ViewGroup container,
			Context context);

	@Override
	public void reset() {

	}

	@Override
	public void onNormalMode(Context context) {
		mode = MODE_NORMAL;
		editMode.container.setVisibility(View.GONE);
		normalMode.container.setVisibility(View.VISIBLE);
		returnIcon.setImageDrawable(getDrawable(R.string.dr_xml_ic_back));
		// Items are built only while the list is empty, so later visits reuse them. If a subclass
		// returns no views for both sides, the containers are cleared and the factories are called
		// again on every entry.
		if (normalItems.isEmpty()) {
			normalMode.leftContainer.removeAllViews();
			normalMode.rightContainer.removeAllViews();
			List<View> itemList = getNormalItemViews(normalMode.leftContainer,
					context);
			if (itemList != null) {
				normalItems.addAll(itemList);
			}
			itemList = getNormalItemViews(normalMode.rightContainer, context);
			if (itemList != null) {
				normalItems.addAll(itemList);
			}

		}

		// Only the list is cleared and the bar hidden; the child views stay in bottomBar until
		// onEditMode removes them.
		bottomViews.clear();
		bottomBar.setVisibility(View.GONE);
		onModeChanged();
	}

	@Override
	public void onEditMode(Context context) {
		mode = MODE_EDIT;
		editMode.container.setVisibility(View.VISIBLE);
		normalMode.container.setVisibility(View.GONE);
		returnIcon.setImageDrawable(getDrawable(R.string.dr_xml_ic_close));
		
		if(editItems.isEmpty())
		{
			editMode.leftContainer.removeAllViews();
			editMode.rightContainer.removeAllViews();
			 // Passes the stored context, not the context argument.
			 List<View>itemList= getEditItemViews(editMode.leftContainer, this.context);
			 if(itemList!=null)
			 {
				 editItems.addAll(itemList);
			 }
			
			 itemList=getEditItemViews(editMode.rightContainer, this.context);
			 if(itemList!=null)
			 {
			 editItems.addAll(itemList);
			 }
			 
		}
		// Stops any animation on the bar before its children are replaced.
		bottomBar.clearAnimation();
		bottomViews.clear();
		bottomBar.removeAllViews();
		// The bottom bar is rebuilt on every entry into edit mode, unlike the title-bar items.
		List<View> views = getItemViews(this.context, bottomBar);
		if (views != null) {
			bottomViews.addAll(views);
		}
		// The bar is shown only when getItemViews returned at least one view.
		if (bottomViews.isEmpty()) {
			bottomBar.setVisibility(View.GONE);
		} else {
			bottomBar.setVisibility(View.VISIBLE);
		}
		onModeChanged();
	}

	@Override
	public void exitEditMode() {
		// Leaving edit mode is simply a switch to normal mode with the stored context.
		onNormalMode(context);
	}

	@Override
	public boolean isEditMode() {
		switch (mode) {
		case MODE_EDIT:
			return true;

		default:
			break;
		}
		return false;
	}

	public void refreshBarItemSKinView(View view) {
		BottomBarBuilder.refreshBarItemSKinView(view);
	}

	public BottomBarBuilder.ItemHolder getItemHolder(View v) {

		return BottomBarBuilder.getHolder(v);
	}

	/**
	 * The view's tag must be null or a View; a tagged view is enabled or disabled together with
	 * the view itself.
	 */
	public void setViewEnabled(View v, boolean enabled) {
		v.setEnabled(enabled);
		View view = (View) v.getTag();
		if (view != null) {
			view.setEnabled(enabled);
		}

	}

	/**
	 * Only the back key is handled: it returns true after leaving edit mode and otherwise returns
	 * handleBack's result; every other key returns false.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean handle=false;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			
			if (isEditMode()) {
				exitEditMode();
				handle = true;
			} else {
				handle=handleBack();
			}
	
		}
		Logger2.logMessage(TAG, new StringBuilder().append(handle ?"true":"false").append("onKeyDown()").toString());
		return handle;
	}

}
