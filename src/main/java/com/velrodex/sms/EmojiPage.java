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

    public List<EmojiItem> getItems() {
        return items;
    }

    public void setItems(List<EmojiItem> items) {
        this.items = items;
    }

    /** The page's view and the group header inside it (EmojiPanel lays the page out). */
    public void setViews(View itemView, View headerView) {
        this.itemView = itemView;
        this.headerView = headerView;
    }

    public View getItemView() {
        return itemView;
    }

    public View getHeaderView() {
        return headerView;
    }
}
