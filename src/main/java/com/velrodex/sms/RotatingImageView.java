/*
 * Spins its content a full turn every two seconds around its centre when startRotation is called.
 * A hidden flag, shared with setVisibility, stops a spin from starting while the view is invisible
 * or gone. Hiding the view through setVisibility also clears any running animation.
 */
package com.velrodex.sms;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;

public class RotatingImageView extends ImageView {
	private boolean hidden = false;

	public RotatingImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setWillNotDraw(false);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
	}

	public void setVisibility(int visibility) {
		// Only INVISIBLE and GONE clear the animation and set the flag. VISIBLE resets the flag,
		// so startRotation works again.
		if (visibility == View.INVISIBLE || visibility == View.GONE) {
			Logger2.logMessage("", "clear animation");
			clearAnimation();
			hidden = true;
		} else if (visibility == View.VISIBLE) {
			hidden = false;
		}

		super.setVisibility(visibility);
	}

	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);

	}

	public void startRotation() {
		if(hidden){
			return ;
		}
		// Pivots at half the view's width and height. With infinite repeats and a linear
		// interpolator, it turns at a steady speed until the animation is cleared.
		RotateAnimation animation = new RotateAnimation(0, 360,
				Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF,
				0.5f);
		animation.setDuration(2000);
		animation.setRepeatCount(Animation.INFINITE);
		animation.setFillAfter(true);

		animation.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {

			}

			@Override
			public void onAnimationRepeat(Animation animation) {

			}

			@Override
			public void onAnimationEnd(Animation animation) {
			}
		});

		animation.setInterpolator(new LinearInterpolator());

		startAnimation(animation);
	}

}
