/*
 * Lazily creates one factory that keeps the first Context it receives; each createView builds a
 * new EmojiKeyboardView in that context bound to the given EditText, and the text helpers forward
 * to EmojiManager.
 */
package com.velrodex.sms;

import android.content.Context;
import android.view.View;
import android.widget.EditText;

public class EmojiViewFactory {
    private        static EmojiViewFactory instance= null;
    private        static Context mContext;
    private        static String defaultStyle = "iphone";
	/**
	 * Later calls return the existing instance and ignore their context argument.
	 */
	public static EmojiViewFactory getInstance(Context context)
	{
		if (instance == null)
		{
			mContext = context;
			instance = new EmojiViewFactory();
		}
		return instance;
	}
	
	public View createView(EditText editText)
	{
		return createView(editText,"iphone");
	}
	
	public View createView(EditText editText,String emojiStyle)
	{
		AppHelper.getPrefs(editText.getContext().getApplicationContext());
		EmojiKeyboardView keyboardView = null;
		// Uses the stored first context, not the EditText's context.
		keyboardView = new EmojiKeyboardView(mContext, emojiStyle);
		keyboardView.setBindEditText(editText);
        return keyboardView;
	}
	
	public CharSequence convertText(CharSequence content)
	{
		return EmojiManager.getInstance(mContext,null).toSpannable(content);
	}

    public void setEmojiStyle(String target){
    	EmojiManager.getInstance(mContext,null).setStyle(target);
    }
    
}
