/*
 * Contract for a row view in a message list. It binds and unbinds a MessageItem and exposes the
 * row's view and body text. It covers checkbox state and its listener, progress display, and
 * display modes such as batch mode, multi-receipt and style. It also takes a Handler for events
 * raised by the item.
 */
package com.velrodex.sms;

import android.os.Handler;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;

import java.io.IOException;

public interface MessageListItem {
    public void bindMessage(MessageItem msgItem);

    public void unbindMessage(MessageItem msgItem) throws IOException;

    public MessageItem getMsgItem();

    public boolean getIsChecked();

    public Long getMsgId();

    public void setIsChecked(boolean isCheck);

    public View getView();

    public TextView getBodyTextView();

    public void showBody();

    public void hideBody();

    public void showProgress();

    public void hideProgress();

    public void setProgress(int mProgress);

    public void setSuffix(String suffix);

    public void setOnCheckedChangeListener(CompoundButton.OnCheckedChangeListener listener);

    public void setIsMultiReceipts(boolean multiReceipts);

    public void setShowEarlierClickListener(View.OnClickListener l);

    public void setBatchMode(boolean mode);

    public void setMsgItemHandler(Handler handler);

    public void setConversationAndroid40Style(boolean isStyle);

}
