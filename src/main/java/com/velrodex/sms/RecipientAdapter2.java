/*
 * An adapter over a one-element array that draws a single recipient entry into a layout supplied
 * by the caller. That layout must contain the android.R.id.title, icon and text1 views. getView
 * reuses a recycled view when it is given one and binds it on every call, showing the display name
 * and the address parsed from the destination.
 */
package com.velrodex.sms;

import android.content.Context;
import android.text.util.Rfc822Token;
import android.text.util.Rfc822Tokenizer;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Adapter that shows a single recipient entry.
 */
/* package */class RecipientAdapter2 extends ArrayAdapter<RecipientEntry> {
	private final LayoutInflater mLayoutInflater;
	private int mLayoutId;

	public RecipientAdapter2(Context context, int layoutId, RecipientEntry chipIn) {
		super(context, layoutId, new RecipientEntry[] { chipIn });
		mLayoutInflater = LayoutInflater.from(context);
		mLayoutId = layoutId;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View itemView = convertView;
		if (itemView == null) {
			itemView = createItemView();
		}

		RecipientEntry entry = getItem(position);

		bindItemView(itemView, itemView.getContext(), entry);

		return itemView;
	}

	private View createItemView() {
		return mLayoutInflater.inflate(mLayoutId, null);
	}

	private void bindItemView(View itemView, Context context, RecipientEntry entry) {
		final TextView display = (TextView) itemView.findViewById(android.R.id.title);
		ImageView icon = (ImageView) itemView.findViewById(android.R.id.icon);
		display.setText(entry.getDisplayName());
		display.setVisibility(View.VISIBLE);
		icon.setVisibility(View.VISIBLE);
		final TextView destination = (TextView) itemView.findViewById(android.R.id.text1);

		// Runs the destination through the RFC 822 tokenizer and shows only the address part of
		// the first token, so any display-name portion of the destination string is not shown.
		Rfc822Token[] tokenized = Rfc822Tokenizer.tokenize(entry.getDestination());
		destination.setText(tokenized[0].getAddress());

	}
}
