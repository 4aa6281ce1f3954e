package com.velrodex.sms;

import android.view.View;

import java.util.List;

/**
 * One page of an emoji group (EmojiGroupLoader): the group name, its items, and once laid out the
 * page's view and the group header inside it (GroupHeaderAdapter hides the header on every page
 * but the first of a group).
 */
public class EmojiPage {
    private String groupName;
    private List<EmojiItem> items;
    private View itemView;
    private View headerView;

    public String getGroupName() {
        return groupName;
    }

    public void setGroupName(String groupName) {
        this.groupName = groupName;
    }

    public void setItems(List<EmojiItem> items) {
        this.items = items;
    }

    public View getItemView() {
        return itemView;
    }

    public View getHeaderView() {
        return headerView;
    }
}
