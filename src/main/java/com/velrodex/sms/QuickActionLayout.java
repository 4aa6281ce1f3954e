/*
 * Places popup content next to an anchor view while the layout is being measured. setAnchor must
 * supply the anchor and the ActionPopupWindow first. onMeasure then picks above or below by which
 * side has more room, shows the matching arrow row, cuts the height to the space available and
 * works out the arrow's offset from the left. While the popup is showing, it writes the popup
 * position into its own layout margins. A change of orientation dismisses the popup, and unlocked
 * landscape centres it instead. Child views are looked up by ID once inflation finishes.
 */
package com.velrodex.sms;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.velrodex.app.hcsmspad.R;

public class QuickActionLayout extends LinearLayout {
	/**
	 * Gap in px kept from the screen edges; also the starting value of anchorOffset.
	 */
	private static int defaultMargin = 10;
	private ActionPopupWindow popupWindow;
	private View anchorView;

	public static final int POSITION_ABOVE = 0;
	public static final int POSITION_BELOW = 1;

	private LinearLayout topContainer;
	private LinearLayout downContainer;

	private LinearLayout topLeft;
	private LinearLayout topRight;
	private LinearLayout downLeft;
	private LinearLayout downRight;
	private LinearLayout contentLayout;

	private ImageView upArrow;
	private ImageView downArrow;

	/**
	 * When positive, onMeasure skips positioning if the space below the anchor is larger than this
	 * many px.
	 */
	private int measureBottom = 0;

	/**
	 * Nonzero values replace the measured width and height in onMeasure.
	 */
	private int mWidth;
	private int mHeight;
	/**
	 * Subtracted from the anchor's bottom when placing below, so the popup overlaps the anchor by
	 * this many px.
	 */
	private int anchorOffset = defaultMargin;
	
	/**
	 * When true, the width is capped at 192 dp and landscape no longer takes the centring
	 * shortcut.
	 */
	private boolean widthLocked  = false;
	
	/**
	 * Orientation seen at construction or at the last change; a mismatch in onMeasure means the
	 * screen has rotated.
	 */
	private int screenOrientation;
	
	private Handler mHandler;

	public void setWidthLocked(boolean widthLocked) {
		this.widthLocked = widthLocked;
	}

	public QuickActionLayout(Context context) {
		this(context, null);
	}

	public QuickActionLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		screenOrientation = AppHelper.getOrientation(context);
		widthLocked = false;
		mHandler = new Handler();
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		topContainer = (LinearLayout) findViewById(R.id.qm_lin_top);
		topLeft = (LinearLayout) findViewById(R.id.qm_lin_top_left);
		topRight = (LinearLayout) findViewById(R.id.qm_lin_top_right);
		upArrow = (ImageView) findViewById(R.id.qm_img_up);

		downContainer = (LinearLayout) findViewById(R.id.qm_lin_down);
		downLeft = (LinearLayout) findViewById(R.id.qm_lin_down_left);
		downRight = (LinearLayout) findViewById(R.id.qm_lin_down_right);
		downArrow = (ImageView) findViewById(R.id.qm_img_down);

		contentLayout = (LinearLayout) findViewById(R.id.qm_lin_content);
	}

	public void clearContent() {
		if (contentLayout != null) {
			contentLayout.removeAllViews();
		}
	}

	public void addContentView(View childView) {
		if (contentLayout != null) {
			contentLayout.addView(childView);
		}
	}

	/**
	 * true skins the top row and the content with the qam_down set, which is used when the popup
	 * sits below the anchor. false skins the bottom row with the qam_up set.
	 */
	private void setViewSkin(boolean isAbove) {
		if (isAbove) {
			topLeft.setBackgroundDrawable(AppHelper
					.getDrawableByName("qam_down_left"));
			topRight.setBackgroundDrawable(AppHelper
					.getDrawableByName("qam_down_right"));
			upArrow.setImageDrawable(AppHelper
					.getDrawableByName("qam_down_mid_bg"));
			contentLayout.setBackgroundDrawable(AppHelper
					.getDrawableByName("qam_down_bg"));
		} else {

			downLeft.setBackgroundDrawable(AppHelper
					.getDrawableByName("qam_up_left"));
			downRight.setBackgroundDrawable(AppHelper
					.getDrawableByName("qam_up_right"));
			downArrow.setImageDrawable(AppHelper
					.getDrawableByName("qam_up_mid_bg"));
			contentLayout.setBackgroundDrawable(AppHelper
					.getDrawableByName("qam_up_bg"));
		}

	}

	public void setSize(int width, int height) {
		this.mWidth = width;
		this.mHeight = height;
	}

	public void setAnchor(View anchor, ActionPopupWindow popup, int anchorOffset) {
		this.popupWindow = popup;
		this.anchorView = anchor;
		this.anchorOffset = anchorOffset;
	}

	public void setMyMeasureBottom(int bottom) {
		measureBottom = bottom;
	}

	/**
	 * super runs first, so getMeasuredWidth and getMeasuredHeight hold the content's natural size.
	 * Every early return keeps that size.
	 */
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		Logger2.logMessage("", "onMeasure");
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);

		if (anchorView == null) {
			return;
		}

		// The context must be an Activity. Its decor view size serves as the screen size in all
		// the maths below.
		int screenWidth = ((Activity) getContext()).getWindow().getDecorView()
				.getWidth();
		int screenHeight = ((Activity) getContext()).getWindow().getDecorView()
				.getHeight();
		int orientation = AppHelper.getOrientation(getContext());
		Logger2.logMessage("", "onMeasure1");
		if(orientation != screenOrientation){
			Logger2.logMessage("", "onMeasure2");
			screenOrientation = orientation;
			// The dismissal is posted so it runs after this measure pass rather than tearing down
			// the window partway through it.
			mHandler.post(new Runnable() {
				
				@Override
				public void run() {
					if (popupWindow != null && popupWindow.isShowing()) {
						Logger2.logMessage("", "onMeasure3");
						popupWindow.dismiss();
						Logger2.logMessage("", "onMeasure4");
					}
				}
			});
			
			Logger2.logMessage("", "onMeasure13");
			return;
		}else if(orientation == Configuration.ORIENTATION_LANDSCAPE && !widthLocked){
			Logger2.logMessage("", "onMeasure5");
			// CENTER_HORIZONTAL plus CENTER_VERTICAL equals CENTER. The parent must be a
			// LinearLayout for the cast on the next line.
			if (popupWindow != null && popupWindow.isShowing()) {
				Logger2.logMessage("", "onMeasure6");
				((LinearLayout)getParent()).setGravity(Gravity.CENTER_HORIZONTAL + Gravity.CENTER_VERTICAL);
			}
			Logger2.logMessage("", "onMeasure13");
			return ;
		}
		int[] location = new int[2];
		Logger2.logMessage("", "onMeasure7");
		// Window coordinates, matching the decor-view size used for the screen.
		anchorView.getLocationInWindow(location);
		Logger2.logMessage("", "onMeasure8");
		int height = anchorView.getHeight();
		Logger2.logMessage("", "height=" + height);

		Rect anchorRect = new Rect(location[0], location[1], location[0]
				+ anchorView.getWidth(), location[1] + anchorView.getHeight());

		if (measureBottom > 0) {
			// Example: screen height 1280, anchor bottom 400 and measureBottom 600 leave 880 px
			// below, which is more than 600, so positioning is skipped.
			if (screenHeight - anchorRect.bottom > measureBottom) {
				return;
			}
		}

		int requestedX = 0;
		int requestedY = 0;

		// Find specified width/height
		int widthSpec = MeasureSpec.getMode(widthMeasureSpec);

		int childWidth = getMeasuredWidth();
		int childHeight = getMeasuredHeight();
		Logger2.logMessage("", "onMeasure9");
		if (childWidth == 0 || childHeight == 0) {
			Logger2.logMessage("", "onMeasure13");
			return;
		}
		// Width order: a fixed mWidth wins. Otherwise, under AT_MOST, a locked layout is capped at
		// 192 dp (384 px at density 2) and an unlocked one at the screen width. EXACTLY and
		// UNSPECIFIED keep the natural width.
		if (mWidth != 0) {
			childWidth = mWidth;
		} else if (widthSpec == MeasureSpec.AT_MOST) {
			if (widthLocked) {
				int maxWidth = (int) (192 * AppHelper.getDensity());
				if (childWidth > maxWidth) {
					childWidth = maxWidth;
				}
			} else {
				childWidth = Math.min(childWidth, screenWidth);
			}
		}

		if (mHeight != 0) {
			childHeight = mHeight;
		}
		
		int realHeight = 0;
		// The popup goes above when there is more room above the anchor than below. For example,
		// screen 1280 with anchor top 900 and bottom 980 gives 900 against 300, so it goes above.
		if (anchorRect.top > screenHeight - anchorRect.bottom) {
			// On top
			if (childHeight > anchorRect.top) {
				requestedY = 0;
				realHeight = anchorRect.top;

			} else {
				requestedY = anchorRect.top - childHeight;
				realHeight = childHeight;
			}

			// Above the anchor the bottom row is used, so its arrow points down at the anchor.
			setViewSkin(false);
			topContainer.setVisibility(View.GONE);
			downContainer.setVisibility(View.VISIBLE);
			// Density is cast to int before the multiply, so 1.5 gives 30 px and 2.0 gives 60 px.
			// This is the edge band the arrow keeps clear of.
			int arrowWidth = (int) AppHelper.getDensity() * 30;
			int spaceRight = screenWidth - anchorRect.centerX();
			int downArrowWidth = getArrowWidth(downArrow);
			int downArrowX;
			// With the anchor centre in the right half, the popup is right-aligned. Example:
			// screen 1080, centre 1000, arrow image 40 px and arrowWidth 60 give spaceRight 80; 80
			// - 20 = 60 is below both 120 and 70, so requestedX = 1080 - childWidth - 10 and the
			// arrow sits at childWidth - 100.
			if (anchorRect.centerX() > screenWidth / 2) {
				if ((spaceRight - downArrowWidth / 2) < arrowWidth * 2) {
					if ((spaceRight - downArrowWidth / 2) < arrowWidth
							+ defaultMargin) {
						// show arrow on the right most
						requestedX = screenWidth - childWidth - defaultMargin;
					} else {
						// show arrow before the right most
						requestedX = screenWidth - childWidth
								- (spaceRight - downArrowWidth / 2 - arrowWidth);
					}
					downArrowX = childWidth - arrowWidth - downArrowWidth;

				} else {
					requestedX = screenWidth - childWidth - arrowWidth;
					downArrowX = childWidth
							- (spaceRight - downArrowWidth / 2 - arrowWidth)
							- downArrowWidth;
				}
			} else {
				// The left half mirrors this. Near the left edge the popup starts at the margin or
				// one arrowWidth left of the arrow; otherwise it starts at arrowWidth, with the
				// arrow under the anchor centre.
				if (anchorRect.centerX() - downArrowWidth / 2 < arrowWidth * 2) {
					if (anchorRect.centerX() - downArrowWidth / 2 < arrowWidth
							+ defaultMargin) {
						// show arrow on the leftmost
						requestedX = defaultMargin;
					} else {
						// show arrow after the leftmost
						requestedX = anchorRect.centerX()
								- downArrowWidth / 2 - arrowWidth;
					}
					downArrowX = arrowWidth;

				} else {
					requestedX = arrowWidth;
					downArrowX = anchorRect.centerX() - downArrowWidth / 2;
				}
			}

			// Replaces the size super measured with the chosen width and the cut height.
			setMeasuredDimension(childWidth, realHeight);

			// downLeft is a spacer as wide as the arrow offset, so the arrow lands at downArrowX
			// and downRight fills the rest.
			downLeft.setLayoutParams(new LayoutParams(downArrowX,
					LayoutParams.WRAP_CONTENT));
			downRight.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT,
					LayoutParams.WRAP_CONTENT));
			contentLayout.setLayoutParams(new LayoutParams(childWidth,
					LayoutParams.FILL_PARENT));

			// popupWindow is used here without a null check, so setAnchor must have supplied one.
			popupWindow.setAnimationStyle(R.style.QuickActionAboveAnimation);
			Logger2.logMessage("", "onMeasure10");
			// This moves the top margin up by one more anchor height beyond anchor.top -
			// childHeight.
			requestedY = requestedY - height;
		} else {
			Logger2.logMessage("", "onMeasure11");
			// Both cases start at the anchor bottom minus anchorOffset. Only the height changes,
			// cut to the space below when the content is taller.
			if (childHeight > screenHeight - anchorRect.bottom) {
				requestedY = anchorRect.bottom - anchorOffset;
				realHeight = screenHeight - anchorRect.bottom;
			} else {
				requestedY = anchorRect.bottom - anchorOffset;
				realHeight = childHeight;
			}

			topContainer.setVisibility(View.VISIBLE);
			downContainer.setVisibility(View.GONE);
			setViewSkin(true);

			int arrowWidth = (int) AppHelper.getDensity() * 30;
			int spaceRight = screenWidth - anchorRect.centerX();
			int upArrowWidth = getArrowWidth(upArrow);
			int upArrowX;
			if (anchorRect.centerX() > screenWidth / 2) {
				if ((spaceRight - upArrowWidth / 2) < arrowWidth * 2) {
					if ((spaceRight - upArrowWidth / 2) < arrowWidth
							+ defaultMargin) {
						// show arrow on the right most
						requestedX = screenWidth - childWidth - defaultMargin;
					} else {
						// show arrow before the right most
						requestedX = screenWidth - childWidth
								- (spaceRight - upArrowWidth / 2 - arrowWidth);
					}
					upArrowX = childWidth - arrowWidth - upArrowWidth;

				} else {
					// Away from the right edge, this branch right-aligns with an arrowWidth gap,
					// as the above branch does.
					requestedX = screenWidth - childWidth - arrowWidth;
					upArrowX = childWidth
							- (spaceRight - upArrowWidth / 2 - arrowWidth)
							- upArrowWidth;
				}
			} else {
				if (anchorRect.centerX() - upArrowWidth / 2 < arrowWidth * 2) {
					if (anchorRect.centerX() - upArrowWidth / 2 < arrowWidth
							+ defaultMargin) {
						// show arrow on the leftmost
						requestedX = defaultMargin;
					} else {
						// show arrow after the leftmost
						requestedX = anchorRect.centerX() - upArrowWidth / 2
								- arrowWidth;
					}
					upArrowX = arrowWidth;

				} else {
					requestedX = arrowWidth;
					upArrowX = anchorRect.centerX() - upArrowWidth / 2;
				}
			}

			setMeasuredDimension(childWidth, realHeight);

			topLeft.setLayoutParams(new LayoutParams(upArrowX,
					LayoutParams.WRAP_CONTENT));
			topRight.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT,
					LayoutParams.WRAP_CONTENT));
			contentLayout.setLayoutParams(new LayoutParams(childWidth,
					LayoutParams.FILL_PARENT));
			popupWindow.setAnimationStyle(R.style.QuickActionBelowAnimation);

		}
		// The position reaches the window only through these margins, and only while the popup is
		// showing. The cast needs a LinearLayout parent.
		if (popupWindow != null && popupWindow.isShowing()) {
			LayoutParams lp = (LinearLayout.LayoutParams) getLayoutParams();
			lp.leftMargin = requestedX;
			lp.topMargin = requestedY;
			setLayoutParams(lp);
		}
		Logger2.logMessage("", "onMeasure12");

		Logger2.logMessage("", "onMeasure13");
	}

	/**
	 * The background is preferred over the image drawable; the result is 0 when neither is set.
	 */
	private int getArrowWidth(ImageView imageView) {
		if (imageView.getBackground() != null) {
			return imageView.getBackground().getIntrinsicWidth();
		} else if (imageView.getDrawable() != null) {
			return imageView.getDrawable().getIntrinsicWidth();
		}

		return 0;
	}

	/**
	 * Same lookup order as getArrowWidth, but for height.
	 */
	private int getArrowHeight(ImageView imageView) {
		if (imageView.getBackground() != null) {
			return imageView.getBackground().getIntrinsicHeight();
		} else if (imageView.getDrawable() != null) {
			return imageView.getDrawable().getIntrinsicHeight();
		}

		return 0;
	}

}
