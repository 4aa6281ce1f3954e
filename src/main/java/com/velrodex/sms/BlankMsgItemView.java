/*
 * Message row that adds nothing to BaseMsgItem; each constructor only passes its arguments to the
 * matching superclass constructor.
 */
package com.velrodex.sms;

import android.content.Context;
import android.util.AttributeSet;

public class BlankMsgItemView extends BaseMsgItem {
	public BlankMsgItemView(Context context, MessageItem msgItem) {
		super(context, msgItem);
	}

	public BlankMsgItemView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public BlankMsgItemView(Context context) {
		super(context);
	}

}
