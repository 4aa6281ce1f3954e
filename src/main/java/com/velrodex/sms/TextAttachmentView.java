package com.velrodex.sms;

import android.content.Context;
import android.widget.TextView;

/**
 * Attachment editor showing a slide's text (the AttachmentPanel view for attachments without a
 * viewer of their own).
 */
public class TextAttachmentView extends AttachmentEditorView {

    public TextAttachmentView(Context context) {
        super(context);
        textView = new TextView(context);
        textView.setTextColor(AppHelper.getTextColor());
        setContentView(textView);
    }

    @Override
    public void setVideoSource(String fileName, String value) {
        textView.setText(value);
    }

    @Override
    public void reset() {
        textView.setText(null);
    }
}
