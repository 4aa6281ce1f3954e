/*
 * Adapts a list of BottomBarItem to rows inflated from bottom_bar_item, reusing recycled rows
 * through a ViewHolder kept in each row's tag. Separator items show their drawable, and every row
 * puts the item's icon to the left of its title.
 */
package com.velrodex.sms;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.velrodex.app.hcsmspad.R;

import java.util.List;

public class BottomBarAdapter extends BaseAdapter {

	/**
	 * May be null; getCount then reports 0, so no rows are requested.
	 */
	private List<BottomBarItem> items;
	private Context mContext;

	public BottomBarAdapter(Context context, List<BottomBarItem> objList) {
		mContext = context;
		setItems(objList);
	}

	public int getCount() {
		if (items != null)
			return items.size();
		else
			return 0;
	}

	public Object getItem(int param) {
		return items.get(param);
	}

	/**
	 * The row id is the item key, so ids are distinct only if the keys are.
	 */
	public long getItemId(int param) {
		return items.get(param).getKey();
	}

	public View getView(int param, View convertView, ViewGroup parent) {

		final BottomBarItem item = items.get(param);
		ViewHolder holder;
		// A new row is inflated only when there is no recycled view; a recycled row gets its
		// holder back from the tag.
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = LayoutInflater.from(mContext).inflate(
					R.layout.bottom_bar_item, null);
			holder.iconView = (ImageView) convertView
					.findViewById(R.id.iv_breakline);
			holder.titleView = (TextView) convertView
					.findViewById(R.id.tv_menu_name);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		// Only separator rows show the image; getDrawable falls back to a default line drawable
		// when the item has none.
		if (item.isSeparator()) {
			holder.iconView.setVisibility(View.VISIBLE);
			holder.iconView.setImageDrawable(item.getDrawable());
		} else {
			holder.iconView.setVisibility(View.GONE);
		}
		holder.titleView.setText(item.getTitle());
		holder.titleView.setCompoundDrawablesWithIntrinsicBounds(
				item.getIcon(), null, null, null);
		// Icon padding is 0 when the title is empty, so a lone icon is not shifted, and 20 pixels
		// otherwise.
		if (TextUtils.isEmpty(item.getTitle())) {
			holder.titleView.setCompoundDrawablePadding(0);
		} else
			holder.titleView.setCompoundDrawablePadding(20);

		return convertView;
	}

	public List<BottomBarItem> getItems() {
		return items;
	}

	public void setItems(List<BottomBarItem> items) {
		this.items = items;
	}

	class ViewHolder {
		public ImageView iconView;
		public TextView titleView;
	}

}
