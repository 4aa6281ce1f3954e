/*
 * Search field built from the hc_search_view layout: an EditText whose hint begins with a search
 * icon, plus a clear button that is visible only while there is text. Every edit reports the full
 * current text to the QueryListener set through setDoQuery, including the empty string after
 * clearing. Edits made before a listener is set are not reported.
 */
package com.velrodex.sms;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.text.Editable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.ImageSpan;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.velrodex.app.hcsmspad.R;

public class SearchBarView extends LinearLayout {

    private int activeIndex = -1;
    private int[] intSlots = new int[3];
    private String[] stringSlots = new String[3];
    private Context mContext;
    private View view;
    private ImageButton deleteButton;
    private EditText editText;
    private QueryListener queryListener;
    private Class<?> itemClass;

    private Uri imageUri;

    public SearchBarView(Context context) {
        super(context);
        mContext = context;

        // With this as root, the layout's children are attached to this LinearLayout and the
        // returned view is this layout itself.
        view = inflate(context, R.layout.hc_search_view, this);

        initViews();
    }

    public SearchBarView(Context context, AttributeSet attrs) {
        super(context, attrs);

        mContext = context;
        view = inflate(context, R.layout.hc_search_view, this);
        initViews();
    }

    private void initViews() {

        View contain = view.findViewById(R.id.search_contain);
        AppHelper.setBackgroundKeepPadding(contain, AppHelper.getDrawableById(R.string.dr_xml_stab_edt_bg));

        deleteButton = (ImageButton) view.findViewById(R.id.delete_btn);
        deleteButton.setImageDrawable(AppHelper.getDrawableById(R.string.dr_xml_search_view_delete_btn));
        deleteButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View arg0) {
                // setText fires textWatcher, which also hands the empty query to the listener.
                editText.setText("");
                deleteButton.setVisibility(View.GONE);
            }
        });

        editText = (EditText) view.findViewById(R.id.edit);
        editText.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.textsize4));
        editText.requestFocus();
        // getDecoratedHint reads editText's text size, so it must run after setTextSize above or
        // the icon is sized from the layout's default size.
        editText.setHint(getDecoratedHint(mContext.getString(R.string.search_hint)));

        editText.addTextChangedListener(textWatcher);
    }

    public String getText() {
        return editText.getText().toString();
    }

    public void setDoQuery(QueryListener queryListener) {
        this.queryListener = queryListener;
    }

    /**
     * Instance initializers run before the constructor body, so this is non-null when initViews
     * registers it.
     */
    private TextWatcher textWatcher = new TextWatcher() {

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            String search_text = editText.getText().toString();
            // The button's visibility follows whether the text is empty, so clearing by the
            // keyboard hides it too.
            if (search_text != null) {
                if (TextUtils.equals("", search_text)) {
                    deleteButton.setVisibility(View.GONE);
                } else {
                    deleteButton.setVisibility(View.VISIBLE);
                }

                if (queryListener != null) {
                    queryListener.onQueryChanged(search_text);
                }
            } else {
                deleteButton.setVisibility(View.GONE);
            }
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void afterTextChanged(Editable s) {
        }
    };

    /**
     * Example: hint "Search" becomes "   Search"; the span over index 1 to 2 swaps the middle
     * space for the icon, leaving one space on each side. With 20 px text the icon bounds are 26
     * by 26, since 20 times 1.3 truncates to 26.
     */
    private CharSequence getDecoratedHint(CharSequence hintText) {
        SpannableStringBuilder sb = new SpannableStringBuilder("   "); // leading spaces leave room for the icon

        sb.append(hintText);
        Drawable searchIcon = AppHelper.getDrawableById(R.string.dr_ic_contact_search);
        int textSize = (int) (editText.getTextSize() * 1.3);
        // ImageSpan sizes and draws the drawable from its bounds, so without this call the icon
        // would be 0 by 0.
        searchIcon.setBounds(0, 0, textSize, textSize);

        sb.setSpan(new ImageSpan(searchIcon), 1, 2, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return sb;
    }

    /**
     * Receives the whole current text after each change, not the changed part.
     */
    public interface QueryListener {
        void onQueryChanged(String query);
    };

}
