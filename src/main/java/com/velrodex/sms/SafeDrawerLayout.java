/*
 * Behaves as the support DrawerLayout except during touch interception, where any Throwable from
 * the parent's check is printed and answered with false.
 */
package com.velrodex.sms;

import android.content.Context;
import android.support.v4.widget.DrawerLayout;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class SafeDrawerLayout extends DrawerLayout {
    public SafeDrawerLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public SafeDrawerLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SafeDrawerLayout(Context context) {
        super(context);
    }

    /**
     * 捕获触摸拦截时抛出的异常, 并返回 false
     *
     * @param ev
     * @return
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        try {
            return super.onInterceptTouchEvent(ev);
        } catch (Throwable e) {
            e.printStackTrace();
            // False means this event is passed to the children, so the drawer does not start a
            // drag from it.
            return false;
        }
    }
}
