package com.velrodex.sms;

import android.content.Context;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewStub;
import android.widget.FrameLayout;

/**
 * A frame holding a RecyclerView, an optional swipe-refresh layout and an empty view stub.
 * Subclasses inflate their layout in initViews, which every constructor calls.
 */
public abstract class BaseRecyclerLayout extends FrameLayout {
	protected RecyclerView mRecyclerView;
	protected SwipeRefreshLayout mSwipeRefreshLayout;
	protected ViewStub mEmptyStub;
	protected View mEmptyView;
	protected int mEmptyLayoutId;
	protected int mPadding;
	protected int mLeftPadding;
	protected int mRightPadding;
	protected boolean mClipToPadding = true;

	public BaseRecyclerLayout(Context context) {
		super(context);
		initViews();
	}

	public BaseRecyclerLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		initViews();
	}

	public BaseRecyclerLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initViews();
	}

	protected abstract void initViews();

	/** The list scrolls vertically and keeps the layout's clipping setting. */
	protected void setupRecyclerView() {
		if (mRecyclerView != null) {
			mRecyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
			mRecyclerView.setClipToPadding(mClipToPadding);
		}
	}
}
