/*
 * Serves prebuilt EmojiPage views as list items, returning each page's own view and ignoring
 * convertView. Consecutive pages of the same group show one header: a page whose group name equals
 * the previous page's hides its header.
 */
package com.velrodex.sms;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;

public class GroupHeaderAdapter extends BaseAdapter {
    private ArrayList<EmojiPage> groups;
    private Context context;

    public GroupHeaderAdapter(Context context, ArrayList<EmojiPage> groups) {
        this.context = context;
        this.groups = groups;
    }

    @Override
    public int getCount() {
        return groups == null ? 0 : groups.size();
    }

    @Override
    public Object getItem(int position) {
        if (groups != null && groups.size() > 0) {
            return groups.get(position);
        }
        return null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        EmojiPage page = groups.get(position);
        View pageView = page.getItemView();

        String groupName = page.getGroupName();

        // Only the first page of a group shows the group header
        if (position - 1 >= 0) {
            EmojiPage lastPage = groups.get(position - 1);
            String lastGroupName = lastPage.getGroupName();
            if (groupName.equals(lastGroupName)) {
                // INVISIBLE keeps the header's space. For example, groups A, A, B hide only the
                // second page's header, and nothing here makes a header visible again.
                page.getHeaderView().setVisibility(View.INVISIBLE);
            }
        }

        return pageView;
    }
}
