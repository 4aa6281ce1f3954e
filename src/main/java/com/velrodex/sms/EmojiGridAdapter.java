/*
 * Feeds emoji icons to a grid and turns touches on them into text inserted into an EditText. Each
 * icon's touch listener feeds a shared GestureDetector and tracks the press. A plain tap inserts
 * the emoji and records it in RecentEmojiStore. A long press on an item with variants opens a
 * popup. Sideways movement past a small threshold hands control to the panel. Once a long press is
 * active, the panel's own touch events arrive through onTouching, which moves the popup selection
 * and inserts the chosen variant on release. Popup and long-press state are static, so every
 * adapter instance shares them.
 */
package com.velrodex.sms;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;

import com.velrodex.app.hcsmspad.R;

import java.util.List;

public class EmojiGridAdapter extends BaseAdapter implements EmojiPanel.OnTouchingChangedListener {
    private LayoutInflater inflater;
    /**
     * Positions index this list directly, and getItemId simply returns the position.
     */
    private List<EmojiItem> faces;
    class ViewHolder {
        public ImageView icon;
    }

    int mLastPosition = 0;
    /**
     * Touch x inside the icon at ACTION_DOWN, used as the baseline for the horizontal move
     * threshold.
     */
    private float downX;

    private static final int SHOW_PRESS = 1;
    private EditText editText;
    private Context context;
    private EmojiPanel touchPanel;

    public EmojiGridAdapter(Context context, List<EmojiItem> faces, EditText edittext, EmojiPanel parnet) {
        inflater = LayoutInflater.from(context);
        this.context = context;
        this.faces = faces;
        this.editText = edittext;
        this.touchPanel = parnet;
        // Registering here routes the panel's touch events to onTouching.
        this.touchPanel.setOnTouchingChangedListener(this);
        gestureListener = new GestureHandler();
    }

    public int getCount() {
        return faces.size();
    }

    public Object getItem(int position) {
        return faces.get(position);
    }

    public long getItemId(int position) {
        return position;
    }

    /**
     * Set by onDown and cleared when a long press opens the variant popup; ACTION_UP inserts the
     * emoji only while this is still true.
     */
    boolean mTapPending;
    private GestureDetector gestureDetector;
    GestureHandler gestureListener;

    /**
     * One instance serves every cell, so setTarget is called before each event to point the
     * callbacks at the cell being touched.
     */
    class GestureHandler extends GestureDetector.SimpleOnGestureListener {
        View targetView;
        EmojiItem targetItem;

        public void setTarget(View v, EmojiItem emojiItem) {
            targetView = v;
            targetItem = emojiItem;
        }

        public void onLongPress(MotionEvent e) {
            // The variants list always begins with the basic item itself, so a size above 1 means
            // at least one alternative exists. Otherwise the long press does nothing and the
            // release still counts as a tap.
            if (targetItem.getVariants().size() > 1) {
                showPopup(targetView, targetItem, true);
                sLongPressing = true;
                mTapPending = false;
            }
        }

        public boolean onSingleTapConfirmed(MotionEvent ev) {
            return false;
        }

        public boolean onSingleTapUp(MotionEvent ev) {
            return false;
        }

        public boolean onDown(MotionEvent ev) {
            mTapPending = true;
            return false;
        }

        public void onShowPress(MotionEvent ev) {
            return;

        }
    }

    /**
     * Static, so one popup and one long-press flag are shared across every adapter; showPopup
     * always replaces the popup.
     */
    private static EmojiPopup sPopup;
    static boolean sLongPressing;

    @SuppressLint("NewApi")
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder = null;
        final EmojiItem item = faces.get(position);
        if (convertView == null) {
            viewHolder = new ViewHolder();
            convertView = inflater.inflate(R.layout.item_face, null, false);
            viewHolder.icon = (ImageView) convertView.findViewById(R.id.item_iv_face);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        // Setting even a no-op long-click listener makes the icon long-clickable, so the view
        // consumes the touch stream and onTouch keeps receiving MOVE and UP although it returns
        // false.
        viewHolder.icon.setOnLongClickListener(new View.OnLongClickListener() {

            @Override
            public boolean onLongClick(View arg0) {
                return false;
            }
        });

        if (item.getDrawable() != null) {
            viewHolder.icon.setImageDrawable(item.getDrawable());
            viewHolder.icon.setOnTouchListener(new View.OnTouchListener() {
                public boolean onTouch(View v, MotionEvent event) {
                    gestureListener.setTarget(v, item);
                    // The detector is built lazily, once, and then reused for every cell.
                    if (gestureDetector == null)
                        gestureDetector = new GestureDetector(context, gestureListener);
                    gestureDetector.onTouchEvent(event);
                    switch (event.getAction()) {

                    case MotionEvent.ACTION_DOWN:
                        int[] xyPos = new int[2];
                        int x = 0, y = 0;
                        // Raw minus local coordinates gives the icon's screen origin, which is
                        // shifted by the panel location when the panel asks for it. Example: rawX
                        // 300 and getX 20 give 280, and a panel x of 100 brings that to 180.
                        if (touchPanel.needsOffset) {
                            int[] location = touchPanel.getXforEmoji();
                            x = (int) (event.getRawX() - event.getX()) - location[0];
                            y = (int) (event.getRawY() - event.getY()) - location[1];
                        } else {
                            x = (int) (event.getRawX() - event.getX());
                            y = (int) (event.getRawY() - event.getY());
                        }
                        downX = event.getX();
                        xyPos[0] = x;
                        xyPos[1] = y;
                        // The computed origin is stored on the view's tag just before the popup is
                        // shown for it.
                        v.setTag(xyPos);
                        showPopup(v, item, false);
                        break;
                    case MotionEvent.ACTION_MOVE:

                        // Example: a press at x 30 that moves to x 45 has drifted 15, which is
                        // over 10. The preview popup is then dismissed and the move goes to the
                        // panel, but only when no long press is active.
                        if (!sLongPressing && Math.abs(event.getX() - downX) > 10) {
                            if (sPopup != null) {
                                sPopup.dismiss(false);
                            }
                            touchPanel.handleMove(event.getRawX(), event.getRawY());
                        }

                        // During a long press, the raw x of the finger picks the highlighted
                        // variant.
                        if (sPopup != null && sLongPressing) {
                            sPopup.updateSelection(event.getRawX());
                        }

                        break;
                    case MotionEvent.ACTION_UP:
                        dismissPopup();
                        if (!sLongPressing && mTapPending) {
                            // common emoj item click, set content and push to
                            // recent
                            int codepoint = Integer.valueOf(item.getName());
                            // Item names hold the integers the loader formats as text. The smiley
                            // key is stored in recent entries with the "1&&&&" prefix, and the
                            // emoji is then inserted.
                            String key = EmojiManager.getInstance(context, null).getSmileyKey(codepoint);
                            RecentEmojiStore.getInstance().add("1&&&&" + key,
                                    context);
                            insertEmoji(codepoint);
                        }
                        break;

                    case MotionEvent.ACTION_CANCEL:
                        // A cancel during a long press leaves the variant popup showing.
                        if (!sLongPressing && sPopup != null) {
                            sPopup.dismiss(false);
                        }
                        break;

                    default:
                        break;
                    }
                    return false;
                }
            });
        } else {
            viewHolder.icon.setImageDrawable(null);
            viewHolder.icon.setOnTouchListener(null);
        }
        return convertView;
    }

    /**
     * Each call builds a fresh popup and dismisses any previous one without taking a selection.
     */
    private void showPopup(View v, EmojiItem dt, boolean isLongClick) {
        if (sPopup == null) {
            sPopup = new EmojiPopup(context);
        } else {
            sPopup.dismiss(false);
            sPopup = new EmojiPopup(context);
        }
        sPopup.show(v, dt, isLongClick);
    }

    /**
     * Maps the codepoint to its smiley key, then to a spannable, and inserts it at the selection
     * start. Nothing happens if the spannable or the EditText is null.
     */
    public void insertEmoji(int codepoint) {
        String code = EmojiManager.getInstance(context, null).getSmileyKey(codepoint);
        CharSequence content = EmojiManager.getInstance(context, null).toSpannable(code);
        if (content != null && editText != null) {
            editText.getEditableText().insert(editText.getSelectionStart(), content);
        }
    }

    /**
     * Handles the panel's own touch events. Unlike the icon listener, MOVE here uses event x in
     * panel coordinates rather than raw screen x.
     */
    @Override
    public void onTouching(MotionEvent event) {
        switch (event.getAction()) {
        case MotionEvent.ACTION_DOWN:
            break;
        case MotionEvent.ACTION_MOVE:
            if (sPopup != null && sLongPressing) {
                sPopup.updateSelection(event.getX());
            }
            break;

        case MotionEvent.ACTION_UP:
            String dataStr = null;
            if (sPopup != null && sPopup.isShowing()) {
                if (sLongPressing) {
                    // Only a long-press dismissal asks the popup for a result. That string is
                    // parsed as an integer codepoint below.
                    dataStr = sPopup.dismiss(true);
                } else {
                    dismissPopup();
                }
            }
            // long click menu insert
            if (sLongPressing) {
                if (dataStr != null) {
                    String sc = EmojiManager.getInstance(context, null).getSmileyKey(Integer.valueOf(dataStr));
                    RecentEmojiStore.getInstance().add("1&&&&" + sc, context);
                    insertEmoji(Integer.valueOf(dataStr));
                }
            }
            // Cleared on every panel release, so the next touch starts out as a possible tap.
            sLongPressing = false;
            break;
        }
    }

    private void dismissPopup() {
        if (sPopup != null) {
            sPopup.dismiss(false);
        }
    }

}
