package com.velrodex.sms;

import android.content.Context;

/**
 * A message body that may hold a vCard, found as in MessageItem.parseVCard. After parse, a vCard
 * body is shown by the card's name and any other body by itself.
 */
public class MessageContent {
    private Context context;
    private String body;
    private VCardParser vCardParser;

    public MessageContent(Context context, String body) {
        this.context = context;
        this.body = body;
    }

    /**
     * Needs both markers. A body the parser rejects stays a plain body.
     */
    public void parse() {
        if (body != null && body.contains("BEGIN:VCARD") && body.contains("END:VCARD")) {
            try {
                vCardParser = new VCardParser(context, body);
            } catch (Exception e) {
                vCardParser = null;
            }
        }
    }

    public boolean isVCard() {
        return vCardParser != null;
    }

    public String getDisplayText() {
        return isVCard() ? vCardParser.getName() : body;
    }

    public String getVCardData() {
        return isVCard() ? vCardParser.getData() : null;
    }
}
