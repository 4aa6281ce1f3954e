/*
 * A support ViewPager whose paging can be switched off with setSwipeLocked, which makes touch
 * handling and horizontal scrolling report false. When a TouchInterceptListener is set and
 * enabled, onInterceptTouchEvent reads the pager's private touch slop and last X by reflection and
 * clamps rightward moves before the pager decides whether to drag.
 */
package com.velrodex.sms;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

import java.lang.reflect.Field;

public class LockableViewPager extends ViewPager {
    private boolean swipeLocked;
    TouchInterceptListener touchListener;

    public LockableViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);

    }


    public LockableViewPager(Context context) {
        super(context);
    }

    public boolean getSwipeLocked() {
        return swipeLocked;
    }

    public void setSwipeLocked(boolean swipeLocked) {
        this.swipeLocked = swipeLocked;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        try {
            // The lock short-circuits before super runs, and any exception from the pager's own
            // handling is swallowed as "not handled".
            return !swipeLocked && super.onTouchEvent(ev);
        }catch (Exception e){
            return false;
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        final MotionEvent original = ev;
        if(touchListener!=null && touchListener.isInterceptEnabled() && ev.getAction()  == MotionEvent.ACTION_MOVE){
            try {
                // Reflection failures are printed, and the original event then passes through
                // unchanged.
                Class<?> clazz = Class.forName("android.support.v4.view.ViewPager");
                Field mTouchSlop = clazz.getDeclaredField("mTouchSlop");
                mTouchSlop.setAccessible(true);
                Field mLastMotionX = clazz.getDeclaredField("mLastMotionX");
                mLastMotionX.setAccessible(true);
                int defaultSlop = (int) mTouchSlop.get(this);
                float customSlop = (float) mLastMotionX.get(this);

                float x = ev.getX();
                float dx = Math.abs(x - customSlop);

                // Pull a rightward move back to the touch slop so the pager does not start dragging
                if(x > customSlop && (dx -defaultSlop) >0){
                    // Example: last X 100, slop 16 and a move to 130 give dx 30 and a copy at X
                    // 116, exactly one slop away. This form of obtain builds a single-pointer
                    // event.
                    ev = MotionEvent.obtain(ev.getDownTime(), ev.getEventTime(), ev.getAction(), ev.getX() - (dx-defaultSlop), ev.getY(), ev.getMetaState());
                }
            } catch (NoSuchFieldException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
            }
        }

        try {
            return !swipeLocked && super.onInterceptTouchEvent(ev);
        } catch (Exception e){
            return false;
        } finally {
            // Only the copy made here is recycled, because the incoming event belongs to the
            // caller.
            if (ev != original) {
                ev.recycle();
            }
        }
    }

    @Override
    public boolean canScrollHorizontally(int direction) {
        // While locked, callers that ask whether the pager can scroll either way are told it
        // cannot.
        return !swipeLocked && super.canScrollHorizontally(direction);
    }

    public void setListener(TouchInterceptListener l){
        this.touchListener = l;
    }

    public interface TouchInterceptListener{
        boolean isInterceptEnabled();
    }
}
