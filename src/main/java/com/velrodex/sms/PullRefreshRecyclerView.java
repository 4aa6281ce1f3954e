/*
 * A BaseRecyclerLayout whose initViews inflates a layout holding the RecyclerView, the empty-view
 * stub and a StoreHousePtrFrame, with no swipe-refresh layout. setCustomSwipeToRefresh configures
 * that frame; disableSwipeToRefresh calls it with false, and false also reapplies the stored
 * padding to the list.
 */
package com.velrodex.sms;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewStub;

import com.velrodex.app.hcsmspad.R;

public class PullRefreshRecyclerView extends BaseRecyclerLayout {

    public StoreHousePtrFrame pullToRefreshFrame;

    public PullRefreshRecyclerView(Context context) {
        super(context);
    }

    public PullRefreshRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);

    }

    public PullRefreshRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void initViews() {
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflating with this as root attaches the layout's views to this layout, so the lookups
        // below search it.
        View view = inflater.inflate(R.layout.custom_recycler_view_layout, this);
        mRecyclerView = (RecyclerView) view.findViewById(R.id.ultimate_list);
        mSwipeRefreshLayout=null;
        setupRecyclerView();
        mEmptyStub = (ViewStub) view.findViewById(R.id.emptyview);
        // The empty view is inflated only for a non-zero layout id, and the stub is hidden either
        // way.
        mEmptyStub.setLayoutResource(mEmptyLayoutId);
        if (mEmptyLayoutId != 0) {
            mEmptyView = mEmptyStub.inflate();
        }
        mEmptyStub.setVisibility(View.GONE);
    }

    public void disableSwipeToRefresh(){
        setCustomSwipeToRefresh(false);
    }

    public void setCustomSwipeToRefresh(boolean flag){
        // The frame is looked up again on every call, so this needs initViews to have inflated the
        // layout first.
        pullToRefreshFrame = (StoreHousePtrFrame) findViewById(R.id.store_house_ptr_frame);
        pullToRefreshFrame.setResistance(1.7f);
        pullToRefreshFrame.setRatioOfHeaderHeightToRefresh(1.2f);
        pullToRefreshFrame.setDurationToClose(200);
        pullToRefreshFrame.setDurationToCloseHeader(1000);
        pullToRefreshFrame.setPullToRefresh(false);
        pullToRefreshFrame.setKeepHeaderWhenRefresh(true);


        if (!flag&&mRecyclerView!=null){
            mRecyclerView.setClipToPadding(mClipToPadding);
            // The value -1.1f in mPadding marks that there is no uniform padding, so the per-side
            // values are used instead.
            if (mPadding!=-1.1f){
                mRecyclerView.setPadding(mPadding,mPadding,mPadding,mPadding);
            }else {
                mRecyclerView.setPadding(mLeftPadding,mPaddingTop,mRightPadding,mPaddingBottom);
            }
        }
    }

}
