/*
 * Draws a row of page dots for a PagerEvents pager, in two variants. CircleFlowIndicator picks its
 * highlighted dot from the scroll offsets passed to onScrolled. When a positive fade delay is
 * configured, it runs a background FadeTask that counts milliseconds, then fades the view out and
 * sets it GONE; every scroll makes it visible again and restarts the count. CircleFlowIndicator2
 * instead takes the highlighted position from onPageSelected and counts pages by the pager's child
 * views. It uses its own dot bitmaps and spacing, and collapses to zero height when there are
 * fewer than two pages.
 */
package com.velrodex.sms;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.velrodex.app.hcsmspad.R;

/**
 * Row of dot bitmaps, one per page of the attached PagerEvents, with the current page drawn in the
 * selected bitmap. When fadeDelay is above 0, the row fades out and goes GONE once scrolling
 * stops.
 */
public class CircleFlowIndicator extends View implements Animation.AnimationListener, FlowIndicator {

    private static final int STATE_HIDDEN = 0;

    private static final int STATE_VISIBLE = 1;

    /**
     * Cell size is the larger bitmap's width and height plus 5 px, set by initBitmaps; each dot
     * occupies one cell.
     */
    private int mWidth = 0;
    private int mHeight = 0;

    /**
     * Number of roughly 1 ms ticks before the fade starts; 0 or less disables fading entirely.
     */
    private int fadeDelay = 0;

    private Bitmap selectedBitmap;

    private Animation animation;

    /**
     * Listener given to the fade-out animation; it defaults to this view, so onAnimationEnd hides
     * it, and it can be replaced from outside.
     */
    public Animation.AnimationListener animationListener = this;

    private Bitmap normalBitmap;


    private PagerEvents viewFlow;

    /**
     * Index of the highlighted dot, derived in onScrolled and reported by
     * getCurrentSelectedPosition.
     */
    private int currentIndex = 0;

    /**
     * Current fade countdown; reused while it is still running, replaced once it has finished.
     */
    private FadeTask fadeTask;

    private boolean fadeEnabled = false;

    private int viewFlowWidth = 0;

    public CircleFlowIndicator(Context context) {
        super(context);

        initBitmaps();
    }

    public CircleFlowIndicator(Context context, AttributeSet attributeSet) {
    	
        super(context, attributeSet);

        // Indices 3 and 2 of the CircleFlowIndicator styleable array supply fadeDelay (default 0,
        // no fading) and fadeEnabled; the TypedArray is recycled once read.
        TypedArray typedArray = context.obtainStyledAttributes(attributeSet, R.styleable.CircleFlowIndicator);
        fadeDelay = typedArray.getInt(3, 0);
        fadeEnabled = typedArray.getBoolean(2, false);
        typedArray.recycle();
       
        initBitmaps();
        
    } 

    /**
     * Loads both dot bitmaps by drawable name and sizes the cell to fit the larger one. Example: a
     * 12x12 normal bitmap and a 14x14 selected bitmap give 17x17 and 19x19, so the cell is 19 px
     * square.
     */
    public void initBitmaps(){
    	selectedBitmap = ((BitmapDrawable) AppHelper.getDrawableByName("progress_selected")).getBitmap();
        normalBitmap = ((BitmapDrawable) AppHelper.getDrawableByName("progress_normal")).getBitmap();
        
        mWidth = normalBitmap.getWidth() + 5;
        mHeight = normalBitmap.getHeight() + 5;
        int sw = selectedBitmap.getWidth() + 5;
        int sh = selectedBitmap.getHeight() + 5;
        
        if(mWidth < sw)
        	mWidth = sw;
        if(mHeight < sh)
        	mHeight = sh;
    }
    
    protected void onDraw(Canvas canvas) {
    	
        super.onDraw(canvas);
        
        if (viewFlow != null) {
            int size = viewFlow.getViewsCount();
            int paddingLeft = getPaddingLeft();
            
            for (int i = 0; i < size; i++) {
                if (i != currentIndex) {
                    // Dot i's left edge is the left padding plus i cells; the 5 px slack in each
                    // cell becomes the gap to the next dot.
                    canvas.drawBitmap(normalBitmap, paddingLeft + i * mWidth
                            + 0.0f, getPaddingTop(), null);
                } else {
                    canvas.drawBitmap(selectedBitmap, paddingLeft + i * mWidth
                            + 0.0f, getPaddingTop(), null);
                }
            }
            
        }
        
    }

    protected void onMeasure(int widthSpec, int heightSpec) {
        setMeasuredDimension(measureWidth(widthSpec), measureHeight(heightSpec));
    }

    public void setViewFlow(PagerEvents viewFlow) {
        // The fade timer restarts before the new pager is stored and its width read.
        restartFadeTimer();
        this.viewFlow = viewFlow;
        this.viewFlowWidth = viewFlow.getWidth();
        invalidate();
    }

    public void onScrolled(int h, int v, int oldh, int oldv) {
        
        if (this.viewFlow != null) {
            this.setVisibility(View.VISIBLE);
            restartFadeTimer();
            
            
            // The width is re-read on every scroll; a width of 0 leaves currentIndex unchanged but
            // still redraws.
            this.viewFlowWidth = this.viewFlow.getViewFlowWidth();
            if (viewFlowWidth != 0) {
                int size = viewFlow.getViewsCount();
                // Adding half a page width rounds to the nearest page. Example: with width 480,
                // offset 250 gives 490/480 = page 1, and offset 200 gives 440/480 = page 0. The
                // modulo wraps offsets beyond the last page, and a negative sum (more than half a
                // page left of the start) selects the last page.
                int w = (int) (h + 0.5 * this.viewFlowWidth);
                if (w < 0) {
                    currentIndex = size - 1;
                } else {
                    currentIndex = (w / viewFlowWidth) % size;
                }
            }
            invalidate();
        }
        
    }

    /**
     * EXACTLY takes the spec size. Otherwise the width is one cell per page (3 before a PagerEvents is
     * attached), plus padding and 1, capped by AT_MOST. Five pages of 17 px cells with no padding
     * give 86.
     */
    private int measureWidth(int widthSpec) {
    	
        int result = 0;
        int specMode = MeasureSpec.getMode(widthSpec);
        int specSize = MeasureSpec.getSize(widthSpec);
        if (specMode == MeasureSpec.EXACTLY) {
            result = specSize;
        } else {
            int count = 3;
            if (viewFlow != null) {
            	count = viewFlow.getViewsCount();
            }
            
            result = getPaddingLeft() + getPaddingRight() + (count * mWidth) + 1;
            if (specMode == MeasureSpec.AT_MOST) {
                result = Math.min(result, specSize);
            }
        }
        return result;
    }

    /**
     * Height fits the dot cell plus vertical padding and 1 px, under the same EXACTLY and AT_MOST
     * rules as measureWidth.
     */
    private int measureHeight(int heightSpec) {
        int result = 0;
        int specMode = MeasureSpec.getMode(heightSpec);
        int specSize = MeasureSpec.getSize(heightSpec);
        if (specMode == MeasureSpec.EXACTLY) {
            result = specSize;
        } else {
            result = mHeight + getPaddingTop() + getPaddingBottom() + 1;
            if (specMode == MeasureSpec.AT_MOST) {
                result = Math.min(result, specSize);
            }
        }
        
        return result;
    }

    /**
     * Does nothing when fadeDelay is 0 or less. A still-running task only has its counter zeroed;
     * a finished or absent task is replaced by a new one, so at most one counting loop is live.
     */
    private void restartFadeTimer() {
        if (this.fadeDelay > 0) {
            if ((this.fadeTask == null) || (!this.fadeTask.resetIfRunning())) {
                this.fadeTask = new FadeTask();
                this.fadeTask.execute(new Void[0]);
            }
        }
    }

    /**
     * Background countdown: doInBackground sleeps about 1 ms per tick and stops once the ticks
     * reach fadeDelay, then onPostExecute starts the fade on the UI thread.
     */
    class FadeTask extends AsyncTask<Void, Void, Void> {
        private volatile boolean running = true;
        private int elapsedCount = 0;

        private FadeTask() {
        }
        
        public synchronized void resetElapsed() {
        	elapsedCount = 0;
        }

        /**
         * Synchronized with the tick in doInBackground, so a true result means the loop had not
         * stopped and will count from zero again; false tells the caller to start a new task.
         */
        private synchronized boolean resetIfRunning() {
            if (running) {
                resetElapsed();
            }
            return running;
        }
        
        protected Void doInBackground(Void... params) {
            while (this.running) {
                try {
                    // Each tick lasts at least 1 ms, so with fadeDelay 500 the fade starts no
                    // sooner than about 500 ms after the last reset.
                    Thread.sleep(1);
                    synchronized (this) {
                        elapsedCount++;
                        
                        // An equality test suffices: the count rises by one from 0 and is only
                        // ever reset to 0, and fadeDelay is positive whenever a task runs.
                        if(elapsedCount == fadeDelay){
                        	this.running = false;
                        }
                    }
                } catch (InterruptedException e) {
                    // An interrupt is logged and the loop keeps counting.
                    e.printStackTrace();
                } 
            }
            return null;
        }

        protected void onPostExecute(Void result) {
        	
            // Runs on the UI thread, loads the platform fade_out animation and routes its end to
            // animationListener.
            animation = AnimationUtils.loadAnimation(getContext(), android.R.anim.fade_out);
            
            animation.setAnimationListener(animationListener);
            CircleFlowIndicator.this.startAnimation(animation);
        }
    }

    
    public void onAnimationEnd(Animation animation) {
        // Frees the view's layout space once faded; onScrolled sets it VISIBLE again.
        setVisibility(View.GONE);
    }

    public void onAnimationStart(Animation animation) {
       
    }

   
    public void onAnimationRepeat(Animation animation) {
       
    }

	@Override
	public void onPageSelected(View view, int position) {
		
	}

	@Override
	public int getCurrentSelectedPosition() {
		return currentIndex;
	}

}

/**
 * Its fields shadow the parent's, so its methods leave the parent's cell size, bitmaps and index
 * untouched. Its constructors call initPointBitmaps after the super constructor and the field
 * initializers have run, so the resource ids are already set.
 */
class CircleFlowIndicator2 extends CircleFlowIndicator {
	private int selectedResId = R.drawable.emoji_point_selected;
	private int normalResId = R.drawable.emoji_point_normal;
	private Bitmap selectedBitmap;
	private Bitmap normalBitmap;
	private PagerEvents viewFlow;
	private int flowWidth = 0;
	private int mWidth = 0;
	private int mHeight = 0;
	private int selectedIndex = 0;

	public CircleFlowIndicator2(Context context) {
		super(context);
		initPointBitmaps();
	}

	public CircleFlowIndicator2(Context context, AttributeSet attrs) {
		super(context, attrs);
		initPointBitmaps();
	}

	/**
	 * Swaps the drawn bitmaps without changing the cell size computed from the resource bitmaps.
	 */
	public void setBitmaps(Bitmap selectedBitmap, Bitmap normalBitmap) {
		this.selectedBitmap = selectedBitmap;
		this.normalBitmap = normalBitmap;
		invalidate();
	}

	/**
	 * Cell width is the normal bitmap's width plus 14 dp, and the height is the bitmap's height.
	 * Example: an 8 px bitmap at density 2 gives 8 + 28 = 36 px per cell.
	 */
	private void initPointBitmaps() {
		normalBitmap = BitmapFactory.decodeResource(getResources(),
				normalResId);
		selectedBitmap = BitmapFactory.decodeResource(getResources(),
				selectedResId);
		mWidth = normalBitmap.getWidth();
		mHeight = normalBitmap.getHeight();
		mWidth += (int) (14 * AppHelper.getDensity());
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// super.onDraw draws no parent dots here: the parent's private viewFlow is only set in the
		// parent's setViewFlow, which this class overrides.
		super.onDraw(canvas);

		if (viewFlow == null)
			return;

		// The page count is the pager's child count; with fewer than two pages nothing is drawn,
		// matching the zero height from measureHeight.
		int count = viewFlow.getChildCount();

		if (count < 2) {
			return;
		}

		float fromY = getPaddingTop();
		for (int i = 0; i < count; i++) {
			if (i != selectedIndex) {

				// Dots start at x = 0, ignoring left padding, one cell apart.
				canvas.drawBitmap(normalBitmap, i * mWidth, fromY, null);
			} else {

				canvas.drawBitmap(selectedBitmap, i * mWidth, fromY,
						null);
			}
		}
	}

	@Override
	public void onPageSelected(View v, int position) {
		setSelectedIndex(position);
	}

	/**
	 * A new pager resets the selection to the first dot and requests layout, since width and
	 * height depend on its child count; null keeps the old selection and measures to 0.
	 */
	public void setViewFlow(PagerEvents view) {
		viewFlow = view;
		if (view != null) {
			flowWidth = view.getWidth();
			selectedIndex = 0;
		}
		requestLayout();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = measureWidth(widthMeasureSpec);
		int height = measureHeight(heightMeasureSpec);
		setMeasuredDimension(width, height);
	}

	/**
	 * Without a pager the width is 0 unless the mode is EXACTLY. Example: 4 children, 36 px cells
	 * and no padding give 1 + 144 = 145, capped under AT_MOST.
	 */
	private int measureWidth(int measureSpec) {
		int result = 0;
		int specMode = MeasureSpec.getMode(measureSpec);
		int specSize = MeasureSpec.getSize(measureSpec);
		if (specMode == MeasureSpec.EXACTLY) {
			result = specSize;
		} else {
			if (viewFlow == null) {
				return 0;
			} else {
				int count = viewFlow.getChildCount();
				result = getPaddingLeft() + getPaddingRight() + 1;
				result += count * mWidth;
				if (specMode == MeasureSpec.AT_MOST) {
					result = Math.min(result, specSize);
				}
			}
		}
		Logger2.logMessage("", "width:" + result);
		return result;
	}

	/**
	 * Returns 0 before the EXACTLY check when there is no pager or fewer than two children, hiding
	 * the row; otherwise it returns the bitmap height plus padding plus 2 dp.
	 */
	private int measureHeight(int measureSpec) {
		if (viewFlow == null) {
			return 0;
		}
		if (viewFlow.getChildCount() < 2) {
			return 0;
		}

		int result = 0;
		int specMode = MeasureSpec.getMode(measureSpec);
		int specSize = MeasureSpec.getSize(measureSpec);
		if (specMode == MeasureSpec.EXACTLY) {
			result = specSize;
		} else {
			result = (int) (mHeight + getPaddingTop() + getPaddingBottom() + 2 * AppHelper
					.getDensity());
			if (specMode == MeasureSpec.AT_MOST) {
				result = Math.min(result, specSize);
			}
		}
		Logger2.logMessage("", "height:" + result);
		return result;
	}

	private void setSelectedIndex(int index) {
		selectedIndex = index;
		invalidate();
	}

	/**
	 * Detaches the pager and requests layout, which measures the view to zero size.
	 */
	public void reset() {
		viewFlow = null;
		selectedIndex = 0;
		requestLayout();
	}
}
