/*
 * Fills one page of a grid with child views built from a list of icon or smiley items and places
 * them in fixed-size cells. populate builds one child per item according to mMode. It wires each
 * child's click to the page's listener with a global index, and in modes 1 to 3 it wires the final
 * item to the delete touch listener instead. onMeasure splits the available size into rowCount
 * rows and columnCount columns separated by spacing, and onLayout places children row by row in
 * those cells. The constructor builds no views; refresh, called directly or through setGridSize,
 * must run for children to exist.
 */
package com.velrodex.sms;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.view.animation.LayoutAnimationController;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.velrodex.app.hcsmspad.R;

import java.util.List;

public class GridPageLayout extends ViewGroup {
    /**
     * Recomputed in each onMeasure pass and read by onLayout, so layout relies on a measure having
     * run with the current columnCount.
     */
    private int columnWidth = 0;
    private int columnCount = 4;
    /**
     * Horizontal spacing appears columnCount+1 times across a row (before each column and after
     * the last); vertical spacing appears once above each row.
     */
    private int horizontalSpacing = 6;
    private int verticalSpacing = 6;
    private int rowCount = 2;
    /**
     * Used both by refresh and as the page multiplier in the global index passed to the click
     * listener.
     */
    private int pageIndex = 0;
    private List<Object> items;
    private EmojiPagerView.OnChildClickListener onItemClickListener;
    private OnTouchListener onChildrenTouchListener;
    private OnTouchListener deleteTouchListener;
    /**
     * Selects how populate turns an item into a view: 0 an IconTextView from an IconItem, 1
     * smile_item with a SmileyManager drawable, 2 emotion_item text, 3 smile_item with a drawable
     * resource id.
     */
    private int mMode = 0;

    public GridPageLayout(Context context, List<Object> items, int whichpage,
                          EmojiPagerView.OnChildClickListener clickListener, OnTouchListener childrenTouchListener,
                          int mode, OnTouchListener deleteBtnTouchListener) {
        super(context);
        this.items = items;
        this.pageIndex = whichpage;
        this.onItemClickListener = clickListener;
        this.onChildrenTouchListener = childrenTouchListener;
        this.mMode = mode;
        this.deleteTouchListener = deleteBtnTouchListener;
    }

    public void setOnChildrenTouchListener(
            OnTouchListener onChildrenTouchListener) {
        this.onChildrenTouchListener = onChildrenTouchListener;
    }

    public void setOnChildClickListener(EmojiPagerView.OnChildClickListener onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
    }

    /**
     * Only empties the list; existing children stay until the next populate, and refresh then
     * returns early because the list is empty.
     */
    public void clearItems() {
        items.clear();
    }

    /**
     * Installs a LayoutAnimationController that animates children with slide_left_in; no children
     * are rebuilt here.
     */
    public void animateIn() {
        LayoutAnimationController lac = new LayoutAnimationController(
                AnimationUtils.loadAnimation(getContext(), R.anim.slide_left_in));
        this.setLayoutAnimation(lac);
    }

    /**
     * The new dimensions are stored before refresh so both the next measure pass and the click
     * indices use them.
     */
    public void setGridSize(int rows, int columns) {
        this.columnCount = columns;
        this.rowCount = rows;
        refresh();
    }

    public void refresh() {
        // On an empty list the current children are left in place rather than cleared.
        if (items.size() == 0)
            return;
        this.populate(pageIndex);
    }

    /**
     * Rebuilds every child on each call. Listeners capture page and position, while rowCount,
     * columnCount and onItemClickListener are read when a click actually happens.
     */
    private void populate(final int page) {
        int numItems = items.size();
        this.removeAllViews();
        LayoutInflater layoutInflater = (LayoutInflater) getContext()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        for (int i = 0; i < numItems; i++) {
            // view is the clickable item; the last (delete) item keeps it null
            View view = null;
            // childChildView is what gets added to the grid; in modes 1 to 3 view is a button
            // nested inside it, so listeners attach to that inner control.
            View childChildView = null;
            // Mode 0 treats no item as a delete key; the whole IconTextView is the clickable view.
            if (0 == mMode) {
                childChildView = new IconTextView(getContext());
                view = childChildView;
                view.setBackgroundDrawable(AppHelper.getDrawableByName("stab_grid_selector"));

                ((IconTextView) childChildView).setIconItem((IconItem) items.get(i));
            } else if (1 == mMode) {
                childChildView = layoutInflater.inflate(R.layout.smile_item, null);
                SmileyItem smileyItem = (SmileyItem) items.get(i);
                TextView tvButton = (TextView) childChildView.findViewById(R.id.tvButton);
                ImageButton btn = (ImageButton) childChildView
                        .findViewById(R.id.imgButton);
                btn.setLayoutParams(new RelativeLayout.LayoutParams(
                        LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
                btn.setBackgroundDrawable(AppHelper
                        .getDrawableByName("stab_item_bg"));
                // The last slot is reserved for the delete key: it gets the delete image and only
                // deleteTouchListener, and because view stays null it gets neither the click
                // listener nor the shared touch listener.
                if (i == numItems - 1) {
                    btn.setImageDrawable(getResources().getDrawable(R.drawable.ic_emoji_delete1));
                    btn.setOnTouchListener(deleteTouchListener);
                } else {
                    // The key must be an integer string, or Integer.valueOf throws
                    // NumberFormatException.
                    btn.setImageDrawable(SmileyManager.configure(getContext(), null)
                            .getSmileyDrawable(Integer.valueOf(smileyItem.getKey())));

                    // A value with exactly one "&&&&" separator is tagged with its halves swapped,
                    // e.g. value "a&&&&b" gives tag "b&&&&a"; any other value falls back to the
                    // key.
                    String[] tempStrs = smileyItem.getValue().split("&&&&");
                    if (tempStrs.length == 2) {
                        btn.setTag(tempStrs[1] + "&&&&" + tempStrs[0]);
                    } else {
                        btn.setTag(smileyItem.getKey());
                    }
                    view = btn;
                }
            } else if (2 == mMode) {
                childChildView = layoutInflater.inflate(R.layout.emotion_item, null);
                SmileyItem smileyItem = (SmileyItem) items.get(i);
                final TextView btn = (TextView) childChildView.findViewById(R.id.tvButton);

                if (i == numItems - 1) {
                    btn.setBackgroundResource(R.drawable.ic_emoji_delete2);
                    btn.setOnTouchListener(deleteTouchListener);
                    btn.setLayoutParams(new RelativeLayout.LayoutParams(
                            LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
                } else {
                    btn.setText(smileyItem.getKey());
                    btn.setTextColor(AppHelper.getColorByName("smileys_button_text_color"));
                    // The background goes through post, so it is applied from the message queue
                    // after this loop returns rather than during it.
                    btn.post(new Runnable() {
                        @Override
                        public void run() {
                            btn.setBackgroundDrawable(AppHelper.getDrawableByName("ic_smile_t_bg"));
                        }
                    });

                    btn.setTag(smileyItem.getKey());
                    btn.setGravity(Gravity.CENTER);
                    // The resulting tag is key + "&&&&" + value, e.g. key "k" and value "v" give
                    // "k&&&&v".
                    btn.setTag(smileyItem.getKey() + "&&&&" + smileyItem.getValue());
                    view = btn;

                }
            } else if (3 == mMode) {
                childChildView = layoutInflater.inflate(R.layout.smile_item, null);
                // Non-SmileyItem entries are wrapped so that both key and value are the item's
                // string form; the key must then parse as a resource id below.
                SmileyItem smileyItem = items.get(i) instanceof SmileyItem ? (SmileyItem) items.get(i) : new SmileyItem("" + items.get(i), "" + items.get(i));
                TextView tvButton = (TextView) childChildView.findViewById(R.id.tvButton);
                ImageButton btn = (ImageButton) childChildView
                        .findViewById(R.id.imgButton);
                btn.setBackgroundDrawable(AppHelper.getDrawableByName("stab_item_bg"));
                btn.setLayoutParams(new RelativeLayout.LayoutParams(
                        LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
                if (i == numItems - 1) {
                    btn.setImageResource(R.drawable.ic_emoji_delete);
                    btn.setOnTouchListener(deleteTouchListener);
                } else {
                    btn.setVisibility(View.VISIBLE);
                    // parseInt throws NumberFormatException for a non-numeric key; the parsed
                    // number is used directly as a drawable resource id.
                    btn.setImageResource(Integer.parseInt(smileyItem.getKey()));

                    String[] tempStrs = smileyItem.getValue().split("&&&&");
                    if (tempStrs.length == 2) {
                        btn.setTag(tempStrs[1] + "&&&&" + tempStrs[0]);
                    } else {
                        btn.setTag(smileyItem.getKey());
                    }
                    view = btn;
                }
            }

            // All children share one WRAP_CONTENT params object; their real size comes from the
            // exact specs set in onMeasure.
            this.addView(childChildView, params);
            Logger2.logMessage("", "createFrame:" + pageIndex + "----" + i);

            // Listeners are attached only if one was set before this populate; a listener set
            // later reaches existing children only after another refresh.
            if (onItemClickListener != null && view != null) {
                final int position = i;
                view.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The index is global across pages: with 2 rows, 4 columns, page 3 and
                        // position 5 it is 2*4*3+5 = 29.
                        onItemClickListener.onChildClick(v, page, rowCount
                                * columnCount * page + position);
                    }
                });
            }

            if (onChildrenTouchListener != null && view != null) {
                // The wrapper reads onChildrenTouchListener at touch time, so a later setter call
                // changes behaviour for views already built.
                view.setOnTouchListener(new OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        return onChildrenTouchListener.onTouch(v, event);
                    }
                });
            }
        }

    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int count = getChildCount();

        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        // Row height subtracts one vertical spacing per row, e.g. height 300 with 2 rows and
        // spacing 6 gives (300-12)/2 = 144.
        int required_constrain_height = height - verticalSpacing * rowCount;
        int rowheight = required_constrain_height / rowCount;

        Logger2.logMessage("","onMeasure width:" + width+",mColumnCount:"+columnCount);

        // Width 480 with 4 columns and spacing 6 gives (480-30)/4 = 112 after integer division,
        // leaving 2 pixels unused at the right.
        columnWidth = (width - horizontalSpacing * (columnCount + 1))
                / columnCount;
        Logger2.logMessage("","onMeasure mColumWidth:" + columnWidth);
        int columnSpec = MeasureSpec.makeMeasureSpec(columnWidth,
                MeasureSpec.EXACTLY);
        for (int i = 0; i < rowCount; i++) {
            for (int j = 0; j < columnCount; j++) {
                int index = i * columnCount + j;
                // Children past rowCount*columnCount are neither measured here nor laid out in
                // onLayout, so extra items get no cell.
                if (index >= count)
                    break;
                Logger2.logMessage("row_height","onMeasure:" + rowheight);
                int rowSpec = MeasureSpec.makeMeasureSpec(rowheight,
                        MeasureSpec.EXACTLY);
                View child = getChildAt(index);
                child.measure(columnSpec, rowSpec);
            }
        }

    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        for (int i = 0; i < rowCount; i++) {
            for (int j = 0; j < columnCount; j++) {
                int index = i * columnCount + j;
                if (index >= getChildCount()) {
                    break;
                }

                final View child = getChildAt(index);
                // Cell x is columnWidth*j plus j+1 gaps; with the numbers above, column 2 starts
                // at 112*2 + 6*3 = 242.
                final int left = columnWidth * j
                        + horizontalSpacing * (j + 1);
                // Row y uses the child's measured height, which onMeasure set to exactly
                // rowheight, so row 1 starts at 144 + 6*2 = 156.
                int top = child.getMeasuredHeight() * i
                        + verticalSpacing * (i + 1);
                final int width = columnWidth;
                final int height = child.getMeasuredHeight();
                child.layout(left, top, left + width, top + height);

            }
        }
    }

}
