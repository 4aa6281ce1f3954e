/*
 * Shows a short text in a centred square TextView added to the parent, and removes it again 300 ms
 * after the last show call. Repeated calls keep it up and only change the text. Nothing is shown
 * until setReady(true).
 */
package com.velrodex.sms;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.velrodex.app.hcsmspad.R;

public class TransientTextPopup {
    public static final int DEFAULT_POSITION = 0;
    private TextView textView;
    private FrameLayout.LayoutParams layoutParams;
    private boolean shown = false;
    private ViewGroup mParent;

    private boolean ready;

    public TransientTextPopup(Context context, ViewGroup parent) {
        this(R.layout.hc_scroller_tst, context, parent);
    }

    public TransientTextPopup(int layoutId, Context context, ViewGroup parent) {
        LayoutInflater inflater = LayoutInflater.from(context);
        textView = (TextView) inflater.inflate(layoutId, null);
        textView.setFocusable(false);

        // The square is 80 dp; at density 2.0 it is 160 by 160 px.
        int screen_width = (int) (AppHelper.getDensity() * 80);
        int screen_height = (int) (80 * AppHelper.getDensity());

        layoutParams = new FrameLayout.LayoutParams(screen_width, screen_height, Gravity.CENTER);
        mParent = parent;
    }

    /**
     * A Handler built with no looper binds to the creating thread's looper, so this popup must be
     * built on a thread with a looper, normally the UI thread.
     */
    Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            hide();
            super.handleMessage(msg);
        }
    };

    public TransientTextPopup hide() {
        // The shown flag makes hide safe to call repeatedly and keeps removeView from running for
        // a view that was never added.
        if (shown) {
            mParent.removeView(textView);
            shown = false;
        }
        return this;
    }

    public boolean isReady() {
        return ready;
    }

    public void setReady(boolean ready) {
        this.ready = ready;
    }

    public void setTextColor(int color) {
        textView.setTextColor(color);
    }

    public void show(String text) {
        if (ready) {
            textView.setText(text);

            if (!shown) {
                mParent.addView(textView, layoutParams);
                shown = true;
            }
            // Dropping the pending message restarts the timer. Example: show at 0 ms and again at
            // 200 ms hides the popup at 500 ms.
            mHandler.removeMessages(0);
            mHandler.sendEmptyMessageDelayed(0, 300);
        }
    }

}
