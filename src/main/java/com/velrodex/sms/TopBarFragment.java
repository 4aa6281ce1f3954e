/*
 * Base dialog fragment that styles a shared top bar. setupTopBar themes the back image, its frame
 * and the title from app-named drawables and colours, and makes the frame call goBack, which
 * finishes the host activity. Subclasses set the title through setTitle and show either of two
 * optional image buttons through setTopBarImage. setupTopBar and setTitle look views up through
 * getView(), so the fragment's view must already exist; setTopBarImage takes the root view as an
 * argument.
 */
package com.velrodex.sms;

import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.velrodex.app.hcsmspad.R;

public class TopBarFragment extends BaseDialogFragment {
    static final public int STATE_NORMAL = 0;
    static final public int STATE_SELECTED = 1;

    @Override
    public void setupTopBar() {
        ImageView buttonView = (ImageView) getView().findViewById(R.id.topbar_back);

        // The back image, its frame and the title are optional in a layout, so each is checked for
        // null before styling.
        if (null != buttonView) {
            buttonView.setImageDrawable(AppHelper.getDrawableByName("ic_return"));
        }

        View topBack = getView().findViewById(R.id.topbar_back_frame);
        if (topBack != null) {
            topBack.setBackgroundDrawable(AppHelper.getDrawableByName("ic_selected_bg"));
            topBack.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    goBack();
                }
            });
        }

        View t = getView().findViewById(R.id.topbar_title);
        if (t != null) {
            TextView tview = (TextView) t;
            tview.setTextColor(AppHelper.getColorByName("topbar_title_color"));
            // getDimension already returns pixels, so the size is set in COMPLEX_UNIT_PX to avoid
            // scaling it a second time.
            tview.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.textsize5));
        }

    }

    public void setTitle(int resid) {
        View t = getView().findViewById(R.id.topbar_title);
        if (t != null) {
            ((TextView) t).setText(resid);
        }

    }

    public void setTitle(String title) {
        View t = getView().findViewById(R.id.topbar_title);
        if (t != null) {
            ((TextView) t).setText(title);
        }

    }

    protected void setTopBarImage1(View v, String drawableName, View.OnClickListener listener) {
        setTopBarImage(v, R.id.topbar_image1, drawableName, listener);
    }

    protected void setTopBarImage2(View v, String drawableName, View.OnClickListener listener) {
        setTopBarImage(v, R.id.topbar_image2, drawableName, listener);
    }

    /**
     * The topbar_vs_button container is shown only if present, but the view for buttonId must
     * exist, because it is used without a null check.
     */
    protected void setTopBarImage(View v, int buttonId, String drawableName,
            View.OnClickListener listener) {
        View vs = v.findViewById(R.id.topbar_vs_button);
        if (null != vs) {
            vs.setVisibility(View.VISIBLE);
        }

        ImageView buttonView = (ImageView) v.findViewById(buttonId);

        buttonView.setVisibility(View.VISIBLE);
        buttonView.setImageDrawable(AppHelper.getDrawableByName(drawableName));
        buttonView.setBackgroundDrawable(AppHelper.getDrawableByName("ic_selected_bg"));

        buttonView.setOnClickListener(listener);

    }

    /**
     * Back closes the whole hosting activity, not just this dialog.
     */
    protected void goBack() {
        getActivity().finish();
    }

}
