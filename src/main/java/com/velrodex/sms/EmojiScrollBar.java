/*
 * Turns horizontal drags across a bar into slot indexes and movement reports for an
 * OnPositionChangeListener. The bar is split into equal slots. A touch down reports the slot under
 * the finger with status 0, each move past a small threshold reports the fraction of the width
 * moved with status 1, and lifting after any move reports status 2 and restores the idle
 * background.
 */
package com.velrodex.sms;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.LinearLayout;

import com.velrodex.app.hcsmspad.R;

public class EmojiScrollBar extends LinearLayout {

    private int lastIndex = -1;
    float touchX, currentX, lastX;
    int index;
    OnPositionChangeListener listener;
    /**
     * This is static, so the int constructor changes the default slot count for bars created later.
     */
    public static int number = 7;
    /**
     * The slot math reads this field, so the attribute constructor keeps whatever the static count
     * held when the bar was built.
     */
    private int slots = number;

    public EmojiScrollBar(Context context, int num) {

        super(context);
        this.context = context;
        EmojiScrollBar.number = num;
        this.slots = num;
    }

    public EmojiScrollBar(Context context, AttributeSet attrs) {

        super(context, attrs);
        this.context = context;
    }

    Context context;
    private boolean moved = false;

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        final int action = event.getAction();
        final OnPositionChangeListener listener = this.listener;
        switch (action) {
        case MotionEvent.ACTION_DOWN:
            touchX = event.getX();
            anchorX = touchX;
            lastX = touchX;
            // This finds the slot under the finger: a 700 px bar with 7 slots and a touch at 250
            // px gives 250 / 700 * 7 = 2.5, cast to 2. lastIndex stops the same slot from being
            // reported twice.
            index = (int) (touchX / getWidth() * slots);
            if (listener != null && index != lastIndex) {
                lastIndex = index;
                listener.onPositionChanged((int) touchX, 0, index, 0);
            }
            break;
        case MotionEvent.ACTION_CANCEL:
        case MotionEvent.ACTION_UP:
            touchX = 0;
            lastIndex = -1;
            anchorX = 0;
            lastX = 0;
            if (listener != null && moved) {
                setBackgroundResource(R.drawable.emoji_scrobar_shpe);
                listener.onPositionChanged((int) currentX, 0, index, 2);
            }

            moved = false;
            break;
        case MotionEvent.ACTION_MOVE:
            currentX = event.getX();
            float width_change = currentX - anchorX;
            // Ignore moves of 10 pixels or less
            if (listener == null || anchorX == currentX || Math.abs(currentX - lastX) <= 10) {
                break;
            }
            lastX = currentX;
            anchorX = currentX;
            // Because anchorX and lastX both move to currentX here, the change is the step since
            // the last report; a 35 px step on a 700 px bar sends 0.05.
            listener.onPositionChanged((int) currentX, width_change / getWidth(), index, 1);
            moved = true;
            setBackgroundResource(R.drawable.emoji_scrobarpass_shpe);
            break;
        default:
            break;
        }
        // Every event is consumed here without calling super, so children never see touches and
        // onTouchEvent is not reached through this path.
        return true;
    }

    float anchorX;

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean value;
        value = super.onTouchEvent(event);
        return value;
    }

    public void setOnTouchingLetterChangedListener(OnPositionChangeListener listener) {
        this.listener = listener;
    }

    public interface OnPositionChangeListener {
        public void onPositionChanged(int x, float changeX, int cur, int status);
    }
}
