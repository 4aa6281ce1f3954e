/*
 * Creates bar item views inside one container and binds BottomBarItem data to them. Each view is
 * added to the container as soon as it is created and tagged with an ItemHolder that keeps its
 * item. The static helpers can then re-bind a view, for example after a skin change, from the tag
 * alone. An item with neither icon nor title becomes a thin separator whose background is the
 * item's drawable. Other items get a click listener that passes the item key to the
 * OnItemClickListener, and a long-press toast that shows the title.
 */
package com.velrodex.sms;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.velrodex.app.hcsmspad.R;
import com.velrodex.hcsmspad.HcSmsPadApp;

import java.util.Iterator;
import java.util.List;

public class BottomBarBuilder {
	/** 默认分隔线宽度 ，单位：dp */
	private static final float SEPARATOR_WIDTH = 2f;

	protected static final int DEFAULT_TYPE = 0;

	/**
	 * Read at click time, so it may be set after the views are created; while it is null, clicks
	 * do nothing.
	 */
	private OnItemClickListener listener;

	private Context mContext;

	private ViewGroup container;

	private static Resources resources;
	private PopupWindow popupWindow;

	public BottomBarBuilder(Context context, ViewGroup container) {
		this.mContext = context;
		this.container = container;
	}

	/**
	 * 在底栏中添加一项，非标准按钮
	 * 
	 * @param item
	 *            需要添加的按钮
	 * @param key
	 *            该按钮的key值
	 * @param title
	 *            按钮的文字
	 * @return 返回一个容器view
	 */
	public View addView(final View item, int key, String title) {
		// Hides the standard fl_item area and shows ll_add_item holding the caller's view. The
		// ItemHolder tag goes on that caller's view, not on the returned container.
		View view = createContainerView();
		ViewGroup llAddItemContainer = ((ViewGroup) view.findViewById(R.id.ll_add_item));
		view.findViewById(R.id.fl_item).setVisibility(View.GONE);
		llAddItemContainer.setVisibility(View.VISIBLE);

		llAddItemContainer.addView(item);
		item.setOnClickListener(new ItemClickListener(key));

		ItemHolder itemHolder = new ItemHolder();
		// This constructor leaves iconRes at -1, so the stored item has no icon.
		itemHolder.item = new BottomBarItem(key, title);
		item.setTag(itemHolder);
		return view;
	}

	public View createItemView(final BottomBarItem item) {
		View view;
		// This is the same test bindItem uses, so a later re-bind chooses the same branch as
		// creation did.
		if (item.getIcon() == null && item.getTitle() == null)  {// 如果是分隔符或者是作为背景的view
			// getDrawable falls back to the default line drawable when the item has none.
			view = createSeparatorView(item.getKey(), item.getDrawable());
		} else { // 一般按钮
			view = createContainerView();
			View clickItem = view.findViewById(R.id.ll_menu_click_item);
			// Clicks are caught on the inner ll_menu_click_item and report the item key.
			clickItem.setOnClickListener(new ItemClickListener(item.getKey()));
			clickItem.setOnLongClickListener(new View.OnLongClickListener() {

				@Override
				public boolean onLongClick(View itemView) {
					// The toast is placed at the item's window position, pushed down by half the
					// item's height. For an item at y 600 with height 80, the toast is drawn at y
					// 640, level with the item's middle.
					int[] location = new int[2];
					itemView.getLocationInWindow(location);
					int x=location[0],y=location[1];
					y+=itemView.getMeasuredHeight()/2;
					Toast toast=Toast.makeText(mContext, item.getTitle(), Toast.LENGTH_SHORT);
					toast.setGravity(Gravity.TOP|Gravity.LEFT, x, y);
					toast.show();
					// Returning true consumes the long press, so no click follows it.
					return true;
				}

			});
			// The tag must be set before bindItem, because bindIconItem stores the title view in
			// this holder.
			ItemHolder itemHolder = new ItemHolder();
			itemHolder.item = item;
			view.setTag(itemHolder);
			bindItem(view, item);
		}
		return view;
	}

	public View createSeparatorView(int key, Drawable separator) {
		View view = new View(mContext);
		// The 2 dp default width is converted to pixels here; the height comes from the
		// spe_foot_height dimension.
		int width = AppHelper.dpToPx(mContext, SEPARATOR_WIDTH);
		int height =(int) (mContext.getResources().getDimension(R.dimen.spe_foot_height));
		LinearLayout.LayoutParams layoutparams = new LinearLayout.LayoutParams(width, height);
		// addView gives the view default parameters, which are replaced on the next line.
		container.addView(view);
		view.setLayoutParams(layoutparams);
		ItemHolder itemHolder = new ItemHolder();
		// A fresh item is stored, so a later skin refresh re-binds the separator with the same
		// drawable.
		BottomBarItem barItem = itemHolder.item = new BottomBarItem(key, separator);
		view.setTag(itemHolder);
		bindItem(view, barItem);
		return view;
	}

	/**
	 * titleView is filled in by bindIconItem; until then it is null.
	 */
	public class ItemHolder {
		public BottomBarItem item;
		public TextView titleView;
	}

	public static void bindItem(final View view, BottomBarItem item) {
		if (item.getIcon() == null && item.getTitle() == null) {
			bindBackgroundItem(view, item);
		} else {
			bindIconItem(view, item);
		}
	}

	/**
	 * Shows only the icon with horizontal padding, and hides the break line, title and
	 * notification badge. The view must carry an ItemHolder tag.
	 */
	private static void bindIconItem(View view, BottomBarItem item) {
		int padding =(int) (view.getContext().getResources().getDimension( R.dimen.topbar_text_padding));
		ImageView breakImage = (ImageView) view.findViewById(R.id.iv_breakline);
		
		ImageView iconView = (ImageView) view.findViewById(R.id.iv);
		TextView titleView = (TextView) view.findViewById(R.id.tv);
		CircleTextView numView = (CircleTextView) view.findViewById(R.id.tc_notify_num);
		BottomBarBuilder.getHolder(view).titleView = titleView;

		iconView.setImageDrawable(item.getIcon());
               
		iconView.setPadding(padding, 0, padding, 0);
		iconView.setVisibility(View.VISIBLE);
		breakImage.setVisibility(View.GONE);
		titleView.setVisibility(View.GONE);
		numView.setVisibility(View.GONE);
		
	}

	/**
	 * Separator views show only the item's drawable as their background.
	 */
	private static void bindBackgroundItem(View view, BottomBarItem barItem) {
		view.setBackgroundDrawable(barItem.getDrawable());
	}

	private static void bindTextItem(View view, BottomBarItem barItem) {
		TextView textView = ((ItemHolder) view.getTag()).titleView;
		textView.setText(barItem.getTitle());
		textView.setCompoundDrawablesWithIntrinsicBounds(barItem.getIcon(), null, null, null);
		if (TextUtils.isEmpty(barItem.getTitle())) {
			textView.setCompoundDrawablePadding(0);
		} else
			textView.setCompoundDrawablePadding(20);
		
		ColorStateList title_csl = AppHelper.buildColorStateList3(R.string.col_foot_bg_text_pressed,
				R.string.col_foot_bg_text_enabled, R.string.col_foot_bg_text_disabled);
		textView.setTextColor(title_csl);
		textView.setTextSize(TypedValue.COMPLEX_UNIT_PX,HcSmsPadApp.getContext().getResources()
				.getDimension(R.dimen.baritem_foot_title_text));
		textView.setBackgroundDrawable(AppHelper.getDrawableById(R.string.dr_xml_btn_below_bg));
		view.setBackgroundDrawable(AppHelper.getDrawableById(R.string.dr_xml_btn_smile_panel_delete));
	}

	public interface OnItemClickListener {
		void onItemClick(int id);
	}

	/**
	 * Inflated with the container so the layout parameters fit it, then added explicitly, so each
	 * call appends one child.
	 */
	private View createContainerView() {
		View view = LayoutInflater.from(mContext).inflate(R.layout.iv_menu, container, false);
		container.addView(view);
		return view;
	}

	public static void refreshSkinViews(List<View> views) {
		Iterator<View> iterator = views.iterator();
		while (iterator.hasNext()) {
			View view = iterator.next();
			refreshBarItemSKinView(view);
		}

	}

	/**
	 * The view's tag must be an ItemHolder. A holder without an item is skipped; otherwise the
	 * stored item is bound again, which fetches its drawables afresh.
	 */
	public static void refreshBarItemSKinView(View v) {
		ItemHolder itemHolder = getHolder(v);
		if (itemHolder.item != null) {
			bindItem(v, itemHolder.item);
		}
	}

	public static ItemHolder getHolder(View v) {
		return (ItemHolder) v.getTag();
	}

	/**
	 * Returns the notification badge inside an item view; bindIconItem hides it on each bind.
	 */
	public static CircleTextView getNotifyView(View v) {
		return (CircleTextView) v.findViewById(R.id.tc_notify_num);
	}

	class ItemClickListener implements View.OnClickListener {
		/**
		 * Holds the item key, not a list position.
		 */
		private int position;

		public ItemClickListener(int position) {
			this.position = position;
		}

		@Override
		public void onClick(View v) {
			if (listener != null) {
				listener.onItemClick(position);
			}

		}
	}

	public OnItemClickListener getListener() {
		return listener;
	}

	public void setListener(OnItemClickListener listener) {
		this.listener = listener;
	}

}
