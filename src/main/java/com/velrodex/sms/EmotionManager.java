/*
 * Holds a lazily created singleton that pairs a fixed list of text emoticons with comments from a
 * string-array resource. getEmotionList pairs codes and comments by position into SmileyItems, and
 * createEmotionView builds a keyboard view bound to a given EditText. getInstance must run first,
 * since it loads the comments and stores the context both other methods use.
 */
package com.velrodex.sms;

import android.content.Context;
import android.view.View;
import android.widget.EditText;

import com.velrodex.app.hcsmspad.R;

import java.util.ArrayList;

public class EmotionManager {
	
	
	private static String[] sEmotionComments  ;
	/**
	 * 48 codes; the emotion_comments array must hold exactly as many entries, or getEmotionList
	 * returns an empty list.
	 */
	private static final String[]  sEmotionCodes = {  	 			 
			"(n_n)" , "(._.)" , "(-__-)" , "(;_;)" , "(T_T)" , "(@_@)" , "(O_O)" , "(*^*)" ,
			"(>_<)","(^_^)","*(^O^)*","(^o^)","(?_?\")","(X_X)","(=_=)","(*-*)" ,
			"(!__!)" , "(o_O)","(*O*)","(o_o)","(;O;)","(_O_)","(.O.')","(-_-;)"  ,			
			"('_')","(?_?)","('O')","m(_ _)m","w(^o^)W","(/_\\)","(=^_^=)","(u_u)"   ,
			"(ú_ú)","(>x<)!","(*?*)","(Y_Y)","($_$)","(ò_ó)","(?_?)","(xOx)" ,
			"(>O<)","(-_o)","8(>_<)8", "(z_z)" ,"(9_9)","(>>)","(6.6)" ,"(~o~)"};
	private static Context mContext;
	private static EmotionManager sInstance ;
	public static EmotionManager getInstance(Context context) {
		
		// Only the first call's context is kept and used to read the comments; contexts passed
		// later are ignored.
		if (sInstance == null) {
			sInstance = new EmotionManager();
			sEmotionComments =  context.getResources().getStringArray( R.array.emotion_comments);
			mContext = context;
		} 
		
		return sInstance;
	}
	
	public ArrayList<SmileyItem> getEmotionList() {
		ArrayList<SmileyItem>  emotions_list = new ArrayList<SmileyItem>();
		String[] items = sEmotionCodes;
		String[] descs = sEmotionComments;
		if (descs.length == items.length) {
			for (int i = 0; i < items.length; i++) {
				emotions_list.add(new SmileyItem(String.valueOf(items[i]),
						descs[i]));
			}
		}
		return emotions_list;
	}

	public View createEmotionView(EditText editText, boolean isLandscape) {
		AppHelper.getPrefs(editText.getContext().getApplicationContext());
		// Built with the stored context rather than the edit text's, so getInstance must already
		// have run.
		EmojiKeyboardView2 view = new EmojiKeyboardView2(mContext,
				"emotion", isLandscape);
		view.setBindEditText(editText);
		return view;
	}
	
	
}
