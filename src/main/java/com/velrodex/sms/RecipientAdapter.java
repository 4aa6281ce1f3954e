/*
 * Lists the recipients packed into one semicolon-separated number string, one row per number,
 * showing name(number) when the contact cache gives a distinct name and the bare number otherwise.
 * The constructor builds the whole ContactEntry list up front; getView only reads it and creates a
 * new black, padded TextView for each call.
 */
package com.velrodex.sms;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.velrodex.app.hcsmspad.R;

import java.util.ArrayList;
import java.util.List;

public class RecipientAdapter extends BaseAdapter {
    private final static String SEPARATOR = ";";
    List<ContactEntry> items = null;
    private Context context;

    public RecipientAdapter(Context context, String number) {
        super();
        this.context = context;
        items = new ArrayList<ContactEntry>();
        // Entries are built only when ContactCache returns a contact for the full string;
        // otherwise the list stays empty and getCount returns 0. When it does, each part of, for
        // example, 111;222 is looked up on its own, giving two entries.
        if (ContactCache.getContactByNumber(number) != null) {
            String numbers[] = number.split(SEPARATOR);
            for (int i = 0; i < numbers.length; i++) {
                items.add(new ContactEntry(numbers[i], ContactCache.getContactByNumber(numbers[i]).name));
            }
        }
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TextView textView = new TextView(context);
        String name = items.get(position).name;
        String number = items.get(position).number;
        // An empty name, or a name equal to the number, such as name 555 for number 555, falls
        // back to the bare number.
        if (TextUtils.isEmpty(name) || TextUtils.equals(name, number)) {
            textView.setText(number);
        } else {
            textView.setText(name + "(" + number + ")");
        }
        // Padding is 15 dp converted to pixels, unlike the fixed pixel padding in
        // QuickTextAdapter.
        int padding = AppHelper.dpToPx(context, 15.0F);
        textView.setPadding(padding, padding, padding, padding);
        textView.setTextColor(Color.BLACK);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimension(R.dimen.textsize3));
        return textView;
    }

    public class ContactEntry {
        String name;
        String number;

        /**
         * Takes number first and then name, the reverse of the field order.
         */
        public ContactEntry(String number, String name) {
            this.name = name;
            this.number = number;
        }
    }

}
