/*
 * Stores the latest scroll state and turns onScroll reports into one-shot edge events. Each of
 * onReachTop and onReachBottom fires when the list first reaches that edge, then stays quiet until
 * the list has moved off it, so repeated onScroll calls at an edge report it once.
 */
package com.velrodex.sms;

import android.widget.AbsListView;

public class ListScrollListener implements AbsListView.OnScrollListener {

	private boolean atTop = false;
	private boolean atBottom = false;
	private OnListEdgeListener listener;
	private int mScrollState;
	
	public ListScrollListener() { }
	public ListScrollListener(final OnListEdgeListener listener) {
		this.listener = listener;
	}
	
	public void setListener(final OnListEdgeListener listener) {
		this.listener = listener;
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		this.setScrollState(scrollState);
	}

	private void setScrollState(int scrollState) {
		this.mScrollState = scrollState;
	}

	/**
	 * The argument is ignored; the result is the last state passed to onScrollStateChanged.
	 */
	public int getScrollState(int scrollState) {
		return this.mScrollState;
	}

	public boolean isFlinging() {
		return (this.mScrollState == AbsListView.OnScrollListener.SCROLL_STATE_FLING);
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		if(this.atTop){
			// The top flag re-arms once the first visible item is past the top.
			if(firstVisibleItem >= 1){
				this.atTop = false;
			}
		} else if(firstVisibleItem == 0){
			this.atTop = true;

			if(this.listener != null){
				this.listener.onReachTop();
			}
		}
		if(this.atBottom){
			// The bottom flag re-arms once the visible end is before totalItemCount.
			if(firstVisibleItem + visibleItemCount < totalItemCount){
				this.atBottom = false;
			}
		} else if(firstVisibleItem + visibleItemCount >= totalItemCount){
			this.atBottom = true;

			if(this.listener != null){
				this.listener.onReachBottom();
			}
		}
	}

	public static interface OnListEdgeListener {
		public void onReachTop();
		public void onReachBottom();
	}

}
