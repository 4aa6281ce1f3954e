/*
 * Pages are changed by scrolling this frame, not by moving the children: onLayout places the
 * children one width apart, and the scroll x divided by the width gives the page shown. Touch goes
 * first to onInterceptTouchEvent, which takes over a horizontal drag once it passes the touch
 * slop. onTouchEvent then moves the pages with the finger and, on release, starts a Scroller
 * animation through snapToScreen. computeScroll steps that animation frame by frame, and when it
 * ends it commits mNextScreen as mCurrentScreen and notifies the listener and the indicator.
 */
package com.velrodex.sms;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;
import android.widget.Scroller;

/**
 * Horizontal pager of full-width pages: the children are laid side by side, a horizontal drag
 * scrolls between them and snaps to the nearest page (or to the next one on a fling), and
 * setStaticScreen jumps to a page. The attached flow indicator follows the scroll, and the
 * switch listener hears each page change.
 */
public class PagerEvents extends FrameLayout {

    public interface OnViewSwitchListener {
        void onViewSwitched(View view, int position);
    }

    public interface OnPageSelectedListener {
        void onPageSelected(View view, int position);
    }

    private static final int TOUCH_STATE_REST = 0;
    private static final int TOUCH_STATE_SCROLLING = 1;
    /**
     * Pixels per second, compared with a velocity computed in units of 1000, so a fling must pass
     * 600 px/s to turn a page.
     */
    private static final int SNAP_VELOCITY = 600;

    protected Scroller mScroller;
    protected int mCurrentScreen = 0;
    protected boolean mFirstLayout = true;
    /**
     * Target page of a running snap, or -1 when no snap is pending; a resize during a snap lands
     * on this target.
     */
    private int mNextScreen = -1;
    private int mTouchState = TOUCH_STATE_REST;
    private float mLastMotionX;
    private int mTouchSlop;
    private int mMaximumVelocity;
    private VelocityTracker mVelocityTracker;
    /**
     * When true, both touch handlers return false, so the children get every event and the pages
     * cannot be dragged.
     */
    private boolean tabNotScroll = false;
    private OnViewSwitchListener mViewSwitchListener;
    private FlowIndicator mIndicator;

    public PagerEvents(Context context) {
        super(context);
        init();
    }

    public PagerEvents(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        mScroller = new Scroller(getContext());
        ViewConfiguration configuration = ViewConfiguration.get(getContext());
        mTouchSlop = configuration.getScaledTouchSlop();
        mMaximumVelocity = configuration.getScaledMaximumFlingVelocity();
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Each child that is not GONE gets a slot as wide as the pager; at width 480 the slots
        // start at 0, 480 and 960.
        int width = r - l;
        int childLeft = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() != View.GONE) {
                child.layout(childLeft, 0, childLeft + width, b - t);
                childLeft += width;
            }
        }
        // The first layout is the first point where the width is known, so the page chosen earlier
        // is scrolled to here; later layouts leave the scroll alone.
        if (mFirstLayout) {
            scrollTo(mCurrentScreen * width, 0);
            mFirstLayout = false;
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // A change from width 0 is the first sizing, which onLayout handles. On a real change the
        // animation is aborted because its end x was in old pixels, and the scroll is set again;
        // for example, page 2 at a new width of 600 scrolls to 1200.
        if (oldw > 0 && w != oldw) {
            if (!mScroller.isFinished()) {
                mScroller.abortAnimation();
            }
            int screen = mNextScreen != -1 ? mNextScreen : mCurrentScreen;
            scrollTo(screen * w, 0);
        }
    }

    @Override
    public void computeScroll() {
        // While the animation runs, postInvalidate schedules another draw, and that draw calls
        // computeScroll again until the Scroller finishes.
        if (mScroller.computeScrollOffset()) {
            scrollTo(mScroller.getCurrX(), mScroller.getCurrY());
            postInvalidate();
        } else if (mNextScreen != -1) {
            // The clamp keeps the committed index within the current child count.
            mCurrentScreen = Math.max(0, Math.min(mNextScreen, getChildCount() - 1));
            mNextScreen = -1;
            notifyViewSwitched();
        }
    }

    @Override
    protected void onScrollChanged(int h, int v, int oldh, int oldv) {
        super.onScrollChanged(h, v, oldh, oldv);
        if (mIndicator != null) {
            mIndicator.onScrolled(h, v, oldh, oldv);
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (tabNotScroll || getChildCount() == 0) {
            return false;
        }
        // The mask removes the pointer index that multi-touch actions carry.
        int action = ev.getAction() & MotionEvent.ACTION_MASK;
        // Once a drag has started, every move is taken from the children without checking the slop
        // again.
        if (action == MotionEvent.ACTION_MOVE && mTouchState != TOUCH_STATE_REST) {
            return true;
        }
        float x = ev.getX();
        switch (action) {
            case MotionEvent.ACTION_MOVE:
                // Only horizontal travel counts, so a vertical drag leaves the events to the
                // children.
                if (Math.abs(x - mLastMotionX) > mTouchSlop) {
                    mTouchState = TOUCH_STATE_SCROLLING;
                }
                break;
            case MotionEvent.ACTION_DOWN:
                mLastMotionX = x;
                // A touch while a snap is still running is taken at once, so the finger can catch
                // the moving pages.
                mTouchState = mScroller.isFinished() ? TOUCH_STATE_REST : TOUCH_STATE_SCROLLING;
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                mTouchState = TOUCH_STATE_REST;
                break;
        }
        return mTouchState != TOUCH_STATE_REST;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (tabNotScroll || getChildCount() == 0) {
            return false;
        }
        if (mVelocityTracker == null) {
            mVelocityTracker = VelocityTracker.obtain();
        }
        mVelocityTracker.addMovement(ev);
        float x = ev.getX();
        switch (ev.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                if (!mScroller.isFinished()) {
                    mScroller.abortAnimation();
                }
                mLastMotionX = x;
                break;
            case MotionEvent.ACTION_MOVE:
                // A finger moving left gives a positive delta, which scrolls toward higher pages.
                int deltaX = (int) (mLastMotionX - x);
                // This is needed when events arrive here directly without passing the intercept
                // step, so the state was never set there.
                if (mTouchState != TOUCH_STATE_SCROLLING && Math.abs(deltaX) > mTouchSlop) {
                    mTouchState = TOUCH_STATE_SCROLLING;
                }
                if (mTouchState == TOUCH_STATE_SCROLLING) {
                    mLastMotionX = x;
                    // The scroll is clamped between the first and the last page; with 3 children
                    // at width 480, maxX is 960.
                    int maxX = (getChildCount() - 1) * getWidth();
                    scrollTo(Math.max(0, Math.min(getScrollX() + deltaX, maxX)), 0);
                }
                break;
            case MotionEvent.ACTION_UP:
                if (mTouchState == TOUCH_STATE_SCROLLING) {
                    // Units of 1000 give pixels per second, capped at the system's maximum fling
                    // velocity.
                    mVelocityTracker.computeCurrentVelocity(1000, mMaximumVelocity);
                    int velocityX = (int) mVelocityTracker.getXVelocity();
                    // A positive velocity means the finger moved right, toward the previous page.
                    // For example, 800 px/s from page 2 snaps to page 1. A fling counts from
                    // mCurrentScreen, not from the scroll position.
                    if (velocityX > SNAP_VELOCITY && mCurrentScreen > 0) {
                        snapToScreen(mCurrentScreen - 1);
                    } else if (velocityX < -SNAP_VELOCITY && mCurrentScreen < getChildCount() - 1) {
                        snapToScreen(mCurrentScreen + 1);
                    } else {
                        // A slow release snaps to whichever page is nearest.
                        snapToDestination();
                    }
                }
                // The tracker is returned to the pool, and the next gesture obtains a fresh one.
                mVelocityTracker.recycle();
                mVelocityTracker = null;
                mTouchState = TOUCH_STATE_REST;
                break;
            case MotionEvent.ACTION_CANCEL:
                // The pages snap to the nearest page so they are never left between two pages.
                snapToDestination();
                mTouchState = TOUCH_STATE_REST;
                break;
        }
        return true;
    }

    private void snapToDestination() {
        int width = getWidth();
        if (width > 0) {
            // Adding half the width rounds to the nearest page: at width 480, scrollX 700 gives
            // (700+240)/480 = 1, and scrollX 730 gives 2.
            snapToScreen((getScrollX() + width / 2) / width);
        }
    }

    private void snapToScreen(int whichScreen) {
        whichScreen = Math.max(0, Math.min(whichScreen, getChildCount() - 1));
        mNextScreen = whichScreen;
        int delta = whichScreen * getWidth() - getScrollX();
        // The duration in ms is twice the distance in pixels, so 480 px takes 960 ms. A zero delta
        // still ends in computeScroll, which commits the page.
        mScroller.startScroll(getScrollX(), 0, delta, 0, Math.abs(delta) * 2);
        // Invalidating starts the draw loop in which computeScroll steps the animation.
        invalidate();
    }

    private void notifyViewSwitched() {
        // With no children the index is 0 and getChildAt returns null, which is passed on as it
        // is.
        View view = getChildAt(mCurrentScreen);
        if (mViewSwitchListener != null) {
            mViewSwitchListener.onViewSwitched(view, mCurrentScreen);
        }
        if (mIndicator != null) {
            mIndicator.onPageSelected(view, mCurrentScreen);
        }
    }

    /**
     * Shows the page at once, without scrolling to it. Before the first layout the jump is made
     * when the pager is laid out.
     */
    public void setStaticScreen(int whichScreen) {
        whichScreen = Math.max(0, Math.min(whichScreen, getChildCount() - 1));
        if (!mScroller.isFinished()) {
            mScroller.abortAnimation();
        }
        // Any pending snap is dropped so computeScroll cannot later overwrite the page set here.
        mNextScreen = -1;
        mCurrentScreen = whichScreen;
        if (getWidth() > 0) {
            scrollTo(whichScreen * getWidth(), 0);
        } else {
            // With no width yet, onLayout is made to scroll to this page once it knows the width.
            mFirstLayout = true;
        }
        notifyViewSwitched();
    }

    public int getCurrentScreen() {
        return mCurrentScreen;
    }

    /** True while a drag is scrolling the pages. */
    public boolean getTouchState() {
        return mTouchState == TOUCH_STATE_SCROLLING;
    }

    /** Locks (true) or unlocks the paging by touch. */
    public void setTabNotScroll(boolean notScroll) {
        tabNotScroll = notScroll;
    }

    public void setOnViewSwitchListener(OnViewSwitchListener listener) {
        mViewSwitchListener = listener;
    }

    public void setFlowIndicator(FlowIndicator indicator) {
        mIndicator = indicator;
        if (mIndicator != null) {
            // Besides this back reference, the indicator hears every scroll change through
            // onScrollChanged and every committed page.
            mIndicator.setViewFlow(this);
        }
    }

    public int getViewsCount() {
        return getChildCount();
    }

    public int getViewFlowWidth() {
        return getWidth();
    }
}
