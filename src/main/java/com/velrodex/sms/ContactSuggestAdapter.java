/*
 * Narrows the shared contact cache as the user types: ContactFilter builds the match list on the
 * filter's worker thread, and publishResults swaps it in on the UI thread. Rows show the name over
 * the number, and convertResultToString supplies the text that replaces the typed input.
 */
package com.velrodex.sms;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * Drop-down suggestions for the recipients editor: the cached contacts whose name or number
 * contains the typed text. Picking one puts its number into the editor.
 */
public class ContactSuggestAdapter extends BaseAdapter implements Filterable {

	private final Context context;
	/**
	 * Replaced as a whole on each publish; it starts empty, so the count is 0 before any text is
	 * typed.
	 */
	private List<Contact> results = new ArrayList<Contact>();
	private Filter filter;

	public ContactSuggestAdapter(Context context) {
		this.context = context;
	}

	@Override
	public int getCount() {
		return results.size();
	}

	@Override
	public Contact getItem(int position) {
		return results.get(position);
	}

	@Override
	public long getItemId(int position) {
		return results.get(position).id;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		// A recycled row is reused, and one is inflated only when none is passed in.
		if (view == null) {
			view = LayoutInflater.from(context).inflate(android.R.layout.simple_list_item_2, parent, false);
		}
		Contact contact = getItem(position);
		((TextView) view.findViewById(android.R.id.text1)).setText(contact.name);
		((TextView) view.findViewById(android.R.id.text2)).setText(contact.phoneNumber);
		return view;
	}

	@Override
	public Filter getFilter() {
		// Created once, so every query typed into the editor goes through the same Filter
		// instance.
		if (filter == null) {
			filter = new ContactFilter();
		}
		return filter;
	}

	class ContactFilter extends Filter {

		@Override
		protected FilterResults performFiltering(CharSequence constraint) {
			List<Contact> matches = new ArrayList<Contact>();
			// Empty or null text yields no matches, not the whole contact list.
			if (!TextUtils.isEmpty(constraint)) {
				// Names are compared in lower case but numbers as typed after trimming, e.g. "ann"
				// matches "Anna", and " 555" matches "555-1234".
				String text = constraint.toString().trim().toLowerCase();
				// Loops over a copy of the cached list rather than the list itself.
				for (Contact contact : new ArrayList<Contact>(ContactCache.getContacts())) {
					if ((contact.name != null && contact.name.toLowerCase().contains(text))
							|| (contact.phoneNumber != null && contact.phoneNumber.contains(text))) {
						matches.add(contact);
					}
				}
			}
			FilterResults filterResults = new FilterResults();
			filterResults.values = matches;
			filterResults.count = matches.size();
			return filterResults;
		}

		@SuppressWarnings("unchecked")
		@Override
		protected void publishResults(CharSequence constraint, FilterResults filterResults) {
			// Null values leave an empty list, so getCount never reads a stale result.
			results = filterResults.values != null ? (List<Contact>) filterResults.values
					: new ArrayList<Contact>();
			// No matches invalidates the data instead of reporting a change.
			if (filterResults.count > 0) {
				notifyDataSetChanged();
			} else {
				notifyDataSetInvalidated();
			}
		}

		@Override
		public CharSequence convertResultToString(Object resultValue) {
			// The number, not the name, is what the editor receives when a suggestion is picked.
			return ((Contact) resultValue).phoneNumber;
		}
	}
}
