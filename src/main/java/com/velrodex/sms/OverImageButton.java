/*
 * A compound view that inflates button_over_image into itself and gives setters for its text view
 * and image view. The constructor runs findViews first, because every setter uses the two child
 * views that findViews looks up. The text view also acts as the delete target, and its clicks are
 * forwarded to a listener that can be replaced.
 */
package com.velrodex.sms;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.velrodex.app.hcsmspad.R;

public class OverImageButton extends LinearLayout {
	private Context mContext;
	private TextView textView;
	private ImageView imageView;
	private OnClickListener deleteListener;

	public OverImageButton(Context context) {
		super(context);
		mContext = context;
		inflate(context, R.layout.button_over_image, this);
		findViews();

	}

	public void findViews() {
		textView = (TextView) this.findViewById(R.id.img_btn);
		imageView = (ImageView) this.findViewById(R.id.imgd);
	}

	public void setText(String str) {
		textView.setText(str);
	}

	public void setTextSize(float paramFloat) {
		textView.setTextSize(paramFloat);
	}

	public void setTextSize(int unit, float size) {
		textView.setTextSize(unit, size);
	}

	public void setImageBg(Drawable drawable) {
		imageView.setImageDrawable(drawable);
	}

	public void setImageBackground(Drawable drawable, int width, int height) {
		imageView.setBackgroundDrawable(drawable);
		imageView.setLayoutParams(new RelativeLayout.LayoutParams(width, height));
	}

	/**
	 * A resource of -1 selects the built-in ic_picturedeleted drawable. Any other value is loaded
	 * as a drawable id, so it must name a real drawable resource.
	 */
	public void setButtonStyle(int resource, int arg, int btnHeight) {
		textView.setHeight(btnHeight);
		if (resource == -1)
			textView.setBackgroundDrawable(getContext().getResources().getDrawable(R.drawable.ic_picturedeleted));
		else
			textView.setBackgroundDrawable(getContext().getResources().getDrawable(resource));
		textView.setGravity(Gravity.CENTER);
	}

	public void setDeleteListen(OnClickListener listener) {
		deleteListener = listener;
		// The wrapper reads deleteListener only when a click happens. A later call therefore swaps
		// the target, and a null listener makes clicks do nothing.
		textView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (deleteListener != null)
					deleteListener.onClick(v);

			}
		});
	}
}
