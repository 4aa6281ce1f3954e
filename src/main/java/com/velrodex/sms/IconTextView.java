/*
 * Builds its two children once in the constructor and exposes setters that write into them.
 * setIconItem copies an IconItem's text and image name into the label and the image.
 */
package com.velrodex.sms;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Vertical, horizontally centred stack of an image above a text. The drawable and text color are
 * looked up by resource name through AppHelper.
 */
public class IconTextView extends LinearLayout{
	
	private TextView mTextView;
	private ImageView imageView;

	public IconTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setGravity(Gravity.CENTER_HORIZONTAL);
		setOrientation(LinearLayout.VERTICAL);
		// One WRAP_CONTENT params object serves both children, so each is only as wide as its
		// content and the horizontal centring applies to each.
		LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		
		imageView = new ImageView(context);
		// Raw pixels, not scaled by density: 6 px above the image and 3 px below it.
		imageView.setPadding(0, 6, 0, 3);
		
		mTextView = new TextView(context);
		mTextView.setGravity(Gravity.CENTER);
		mTextView.setTextColor(AppHelper.getColorByName("supertab_title_text_color"));
		
		addView(imageView, params);
		addView(mTextView, params);
	}
	
	public IconTextView(Context context) {
		this(context, null);
	}

	public void setText(String text){
		if(mTextView!=null) {
			mTextView.setText(text);
		}
	}
	
	public void setImageSrc(String imageName){
		if(imageView!=null) {
			imageView.setImageDrawable(AppHelper.getDrawableByName(imageName));
		}
	}

    /**
     * A null item is ignored; otherwise the text is set first, then the image by name.
     */
    public void setIconItem(IconItem item){
	    if(item!=null) {
            setText(item.getText());
            setImageSrc(item.getImageName());
        }
    }


    public void setTextAppearance(int id){
        if(mTextView!=null) {
            mTextView.setTextAppearance(getContext(), id);
        }
    }


}
