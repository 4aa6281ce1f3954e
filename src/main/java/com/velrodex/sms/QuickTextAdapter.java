/*
 * Adapts a list of quick-reply strings for a dialog list, building a fresh padded TextView for
 * each row with the themed dialog text color and the textsize3 dimension in pixels.
 */
package com.velrodex.sms;

import android.content.Context;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.velrodex.app.hcsmspad.R;

import java.util.List;

public class QuickTextAdapter extends BaseAdapter {
	private List<String> items;
	private Context mContext;
	private final static int PADDING=10;
	public QuickTextAdapter(Context context,List<String> items) {
		this.items = items;
		this.mContext=context;
	}
	@Override
	public int getCount() {
		// A null list shows as empty rather than failing.
		if (items!=null) {
			return items.size();
		}else{
			return 0;
		}
	}

	@Override
	public Object getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Every row reports id 0; the caller in PopupMessageActivity reads the picked phrase by
		// position.
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// convertView is not reused; each call creates a new TextView.
		TextView textView = new TextView(mContext);
		textView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT,
						AbsListView.LayoutParams.WRAP_CONTENT));
		
		// setPadding takes raw pixels, so PADDING is 10 pixels on every density.
		textView.setPadding(PADDING, PADDING, PADDING, PADDING);
		textView.setText(items.get(position));
		textView.setTextColor(AppHelper.getColorFromStringRes(R.string.col_dialog_color_text));
		textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, mContext.getResources()
				.getDimension(R.dimen.textsize3));
		return textView;
	}

}
