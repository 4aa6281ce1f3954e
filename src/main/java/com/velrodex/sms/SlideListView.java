/*
 * A list view that reveals a per-row slide view when the user swipes a row left, and hides it
 * again on the next touch or when the slide view is clicked. Touch handling in onTouchEvent
 * records the pressed row, turns a mostly horizontal leftward drag into showAniView, and stores
 * the opened row in animPositions once the show animation ends. A touch while any visible row is
 * open calls hideAllAniViews instead. updatePositionAnimation lets the adapter keep the open state
 * on the swiped item, matched by downKey, as rows are recycled. Multiple choice mode switches on
 * edit mode, which turns swipe handling off.
 */
package com.velrodex.sms;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;

import com.velrodex.app.hcsmspad.R;

import java.util.Hashtable;
import java.util.Map;

public class SlideListView extends ListView {
	private static final boolean DEBUG = false;
	private static final String TAG = SlideListView.class.getSimpleName() + "~";
	// Positions whose slide view is shown; each position maps to itself
    private Hashtable<Integer, Integer> animPositions = null;
	/**
	 * Position reported to the slide listener; -1 when no row is open.
	 */
	private int currentPosition;
	private int downX, downY, moveX, moveY, touchSlop, downPosition;
	private ListScrollListener scrollListener;
	private OnSlideClickListener slideListener;
	private int aniViewId;
	private boolean editMode;
	private boolean slideActive;
	/**
	 * Adapter item id of the swiped row, used to find that item again after rows are recycled.
	 */
	protected Object downKey = null;

	public interface OnSlideClickListener {
		void onSlideButtonClick(int position);
	}

	public SlideListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// The scaled slop is the pixel distance used in ACTION_MOVE both as the minimum horizontal
		// swipe and as the maximum vertical drift.
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		animPositions = new Hashtable<Integer, Integer>();
		scrollListener = createScrollListener();
		setOnScrollListener(scrollListener);
		setOverScrollMode(ListView.OVER_SCROLL_NEVER);
	}

	public void setAniViewId(int aniViewId) {
		this.aniViewId = aniViewId;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (!isEditMode()) {
			int action = ev.getAction();
			int x = (int) ev.getX();
			int y = (int) ev.getY();
			switch (action) {
			case MotionEvent.ACTION_DOWN:
				downX = x;
				downY = y;
				downPosition = pointToPosition(downX, downY);
				if (downPosition != AdapterView.INVALID_POSITION) { 
					int first = getFirstVisiblePosition();
					int last = getLastVisiblePosition();

					for (int i = first; i <= last; i++) {
						// If any visible row is open, this touch only closes it. Returning false
						// for ACTION_DOWN means the rest of the gesture is not sent to this view,
						// so it neither clicks nor scrolls the list.
						if (this.animPositions.contains(i)) {  
							this.currentPosition = -1;
							this.downKey = null;
							hideAllAniViews();
							return false;
						}
					}
				}
				break;
			case MotionEvent.ACTION_UP:
				slideActive = false;
				break;
			case MotionEvent.ACTION_MOVE:
				moveX = x;
				moveY = y;
				int spanX = moveX - downX;
				int spanY = moveY - downY;
				// A horizontal swipe to the left opens the slide view
				if ((moveX < downX) && (Math.abs(spanX) > touchSlop)
						&& (Math.abs(spanY) < touchSlop)) {
					slideActive = true;
				} else {
					slideActive = false;
				}

				if (slideActive && (downPosition != AdapterView.INVALID_POSITION)
						&& !this.animPositions.contains(downPosition)) {

					this.currentPosition = downPosition;
					// Done only for a row that is not already open, so a later swipe on the same
					// row keeps the same key.
					this.downKey = getAdapter().getItemId(currentPosition);
					showAniView(currentPosition);
					clearFocus();
				}

				break;
			default:
				break;
			}
		}

		return super.onTouchEvent(ev);
	}

	protected void hideAniView(View aniView, final int position) {

		// The view is hidden at once; the position stays open until the hide animation ends.
		aniView.clearAnimation();
		aniView.setVisibility(View.GONE);
		Animation animation = AnimationUtils.loadAnimation(getContext(), R.anim.sllideview_hide);

		animation.setAnimationListener(new Animation.AnimationListener() {

			public void onAnimationStart(Animation animation) {

			}

			public void onAnimationRepeat(Animation animation) {

			}

			public void onAnimationEnd(Animation animation) {
				if (SlideListView.this.animPositions.contains(position)) {
					SlideListView.this.animPositions.remove(position);
				}
			}
		});
		aniView.startAnimation(animation);

	}

	private void showAniView(final int position) {
		// List positions are turned into child indexes by subtracting the first visible position,
		// since only visible rows have child views.
		View itemView = getChildAt(position - getFirstVisiblePosition());
		View aniView = itemView.findViewById(aniViewId);
		if (aniView == null) {
			return;
		}
		aniView.setVisibility(View.VISIBLE);
		setAniViewListener(aniView);

		aniView.clearAnimation();
		Animation animation = AnimationUtils.loadAnimation(getContext(), R.anim.slideview_show);
		animation.setAnimationListener(new Animation.AnimationListener() {

			public void onAnimationStart(Animation animation) {

			}

			public void onAnimationRepeat(Animation animation) {

			}

			public void onAnimationEnd(Animation animation) {
				if (!SlideListView.this.animPositions.contains(position)) {
					// The row counts as open only after the show animation ends, not when the
					// swipe starts.
					SlideListView.this.animPositions.put(position, position);
				}
			}
		});
		aniView.startAnimation(animation);

	}

	void hideAllAniViews() {
		if (this.animPositions == null) {
			return;
		}
		int first = getFirstVisiblePosition();
		int last = getLastVisiblePosition();
		for (int i = first; i <= last; i++) {
			if (this.animPositions.contains(i)) {
				// Only visible rows are closed; open entries for rows off screen stay in
				// animPositions.
				hideAniView(getChildAt(i - first).findViewById(aniViewId), i);
			}
		}
	}

	private void setAniViewListener(View aniView) {
		aniView.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				if (slideListener != null) {
					// The listener gets currentPosition, set by the swipe or by
					// updatePositionAnimation, rather than the clicked view's own position.
					slideListener.onSlideButtonClick(currentPosition);
					hideAllAniViews();
					// Clearing the map right away means the hide animations' end handlers find
					// nothing left to remove.
					resetAniState();
				}

			}
		});
	}
  protected void resetAniState()
  {
    if (this.animPositions != null) {
    	this.animPositions.clear();
    }
    this.currentPosition = -1;
    this.downKey = null;
  }

	public void setSlideViewListener(OnSlideClickListener listener) {
		this.slideListener = listener;
	}

	public void setAdapter(final BaseAdapter adapter) {
		super.setAdapter(adapter);
		// Rows that were open are hidden without animation and forgotten, because their positions
		// may not match the new adapter's items.
		clearStaleAniViews();

		adapter.registerDataSetObserver(new DataSetObserver() {
			@Override
			public void onChanged() {
				super.onChanged();

			}
		});

	}

	public ListScrollListener createScrollListener() {
		return new SlideScrollListener();
	}

	public void setOnListEdgeListener(ListScrollListener.OnListEdgeListener listener) {
		scrollListener.setListener(listener);
	}

	private void clearStaleAniViews() {

		int first = getFirstVisiblePosition();

		int last;
		if (getAdapter() != null) {
			// Footer rows are left out of the scan, since they have no slide view to hide.
			last = getLastVisiblePosition() - getFooterViewsCount() ;
		} else {
			last = getLastVisiblePosition();
		}
		if (this.animPositions != null) {
			for (int i = first; i <= last; i++) {
				if (this.animPositions.contains(i)) {
					View itemView = getChildAt(i - first);
					itemView.findViewById(aniViewId).setVisibility(View.GONE);
					this.animPositions.remove(i);
				}
			}
		}
	}
	// Shows the slide view of a recycled row only if it belongs to the item that was swiped
	public void updatePositionAnimation(Object key,int pos,View aniView)
	  {
	    Logger2.logToFile("notifyPositionAnimation", "mDownKey:" + this.downKey + "__posKey:" + key + "__ pos:" + pos + "__mCurrentPos" + this.currentPosition);
	    for (Map.Entry<Integer, Integer> localEntry : this.animPositions.entrySet())
	    {
	      if (localEntry.getKey().intValue() == pos) {
	        Logger2.logToFile("notifyPositionAnimation", "" + localEntry);
	        break;
	      }
	    }

	      // key must not be null. A recycled row stays open only if it shows the swiped item; any
	      // other item's slide view is hidden and its position is dropped.
	      if (key.equals(this.downKey)) {
	        this.animPositions.put(pos, pos);
	        this.currentPosition = pos;
	        aniView.setVisibility(View.VISIBLE);
	        setAniViewListener(aniView);

	      }
	      else{
	    	    this.animPositions.remove(pos);
	    	    aniView.setVisibility(View.GONE);	    
	      }
	  }
	@Override
	public void setChoiceMode(int choiceMode) {
		super.setChoiceMode(choiceMode);
		// Open rows are closed and all slide state is reset before the mode changes.
		clearStaleAniViews();
		resetAniState();
		if (choiceMode == ListView.CHOICE_MODE_MULTIPLE) {
			setEditMode(true);
		} else {
			setEditMode(false);
		}
	}

	class SlideScrollListener extends ListScrollListener {
		public SlideScrollListener() {
			super();
		}

		public SlideScrollListener(OnListEdgeListener listener) {
			super(listener);
		}

		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {

			// Once the list starts scrolling by touch or fling, the current gesture is no longer
			// treated as a swipe.
			if ((OnScrollListener.SCROLL_STATE_TOUCH_SCROLL == scrollState)
					|| (OnScrollListener.SCROLL_STATE_FLING == scrollState)) {
				SlideListView.this.slideActive = false;
			}

		}
	}

	public boolean isEditMode() {
		return editMode;
	}

	public void setEditMode(boolean editMode) {
		this.editMode = editMode;
	}
}
