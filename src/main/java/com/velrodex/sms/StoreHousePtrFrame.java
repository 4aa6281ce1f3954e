package com.velrodex.sms;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * The pull-to-refresh frame around the list of PullRefreshRecyclerView. It holds the pull
 * settings the list gives it (resistance, the header height ratio that triggers a refresh, the
 * close durations, refresh on pull or on release, keeping the header while refreshing); the
 * StoreHouse header animation of the original frame is not part of this tree.
 */
public class StoreHousePtrFrame extends FrameLayout {
	private float resistance = 1.7f;
	private float ratioOfHeaderHeightToRefresh = 1.2f;
	private int durationToClose = 200;
	private int durationToCloseHeader = 1000;
	private boolean pullToRefresh;
	private boolean keepHeaderWhenRefresh = true;

	public StoreHousePtrFrame(Context context) {
		super(context);
	}

	public StoreHousePtrFrame(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setResistance(float resistance) {
		this.resistance = resistance;
	}

	public void setRatioOfHeaderHeightToRefresh(float ratio) {
		this.ratioOfHeaderHeightToRefresh = ratio;
	}

	public void setDurationToClose(int duration) {
		this.durationToClose = duration;
	}

	public void setDurationToCloseHeader(int duration) {
		this.durationToCloseHeader = duration;
	}

	public void setPullToRefresh(boolean pullToRefresh) {
		this.pullToRefresh = pullToRefresh;
	}

	public void setKeepHeaderWhenRefresh(boolean keep) {
		this.keepHeaderWhenRefresh = keep;
	}
}
