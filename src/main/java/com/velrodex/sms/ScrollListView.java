/*
 * ListView that keeps a touch sequence from its parent while the finger moves vertically and hands
 * it back on a clear horizontal drag. It can also jump to its last row after size changes until
 * markBottomDone is called. Edge callbacks are wired through a ListScrollListener installed by
 * setOnListEdgeListener.
 */
package com.velrodex.sms;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewParent;
import android.widget.ListView;

public class ScrollListView extends ListView {

	private ListScrollListener scrollListener;
	
	private String TAG = ScrollListView.class.getSimpleName();
	private boolean bottomDone;
	private boolean goBottom;

	public ScrollListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public ScrollListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ScrollListView(Context context) {
		super(context);
	}

	private void initScrollListener(){
		scrollListener = new ListScrollListener();
		this.setOnScrollListener(scrollListener);
	}
	
	/**
	 * A null listener is ignored; each call installs a fresh ListScrollListener.
	 */
	public void setOnListEdgeListener(ListScrollListener.OnListEdgeListener listener){
		if(listener!=null){
			scrollListener = new ListScrollListener();
			scrollListener.setListener(listener);
			this.setOnScrollListener(scrollListener);
		}
	}

	private ViewParent parentView;

	public void setViewParent(ViewParent viewParent){
		this.parentView = viewParent;
	}

	/**
	 * Returns the scroll listener's flinging state; requires setOnListEdgeListener to have run
	 * with a non-null listener, since scrollListener is otherwise null.
	 */
	public boolean isAtTop(){
		return scrollListener.isFlinging();
	}

	private float x,y;
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {

		// Falls back to the direct parent on the first event if setViewParent was not called.
		if(parentView == null){
			parentView = getParent();
		}

		switch (ev.getAction()){
            case MotionEvent.ACTION_DOWN:
                x = ev.getX();
                y = ev.getY();
            	// On touch down the parent is barred from intercepting, so the list sees the
            	// gesture until a move decides.
            	parentView.requestDisallowInterceptTouchEvent(true);
                break;
            case MotionEvent.ACTION_MOVE:
                float endX = ev.getX();
                float endY = ev.getY();
                // Vertical movement is checked first: more than 10 px vertically keeps the gesture
                // in the list. Only when it stays within 10 px and horizontal movement exceeds 20
                // px may the parent intercept. Example: dy 8 and dx 25 releases the gesture to the
                // parent.
                if (Math.abs(endY - y) > 10) {
                	parentView.requestDisallowInterceptTouchEvent(true);

                } else if (Math.abs(endX - x) > 20) {
					parentView.requestDisallowInterceptTouchEvent(false);
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
				parentView.requestDisallowInterceptTouchEvent(false);
                break;
        }
		return super.dispatchTouchEvent(ev);
	}


	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// While goBottom is set and markBottomDone has not been called, every size change scrolls
		// to the last row; the selection is posted so it runs after the current layout.
		if(!bottomDone && goBottom) {
			post(new Runnable() {
				@Override
				public void run() {
					int count = getCount();
					if(count>0){
						setSelection(count - 1);
					}
				}
			});
		}
	}

	public void markBottomDone(){
		bottomDone=true;
	}

	public void setGoBottom(boolean b) {
		this.goBottom = b;
	}
}
