/*
 * Panel view that writes emoji text into an EditText. A click on a child whose tag is set inserts
 * that tag's text at the cursor. The target is whichever EditText holds focus in the hosting
 * Activity, falling back to the bound one. setBindEditText must be called first, since getBindText
 * dereferences the bound field.
 */
package com.velrodex.sms;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

public class EmojiPanelView extends LinearLayout {

    private EditText bindEditText;
    private Context context;
    //设置来绑定Edittext ， 插入emoji到此
    public void setBindEditText(EditText edittext){
        this.bindEditText=edittext;
    }

    private EditText getBindText() {
        if (bindEditText.getContext() instanceof Activity) {
            View view = ((Activity) bindEditText.getContext()).getCurrentFocus();
            if (view instanceof EditText) {
                return (EditText) view;
            }
        }
        return bindEditText;
    }



    public EmojiPanelView(Context context) {
        super(context);
        this.context = context;
        init();
    }
    private void init() {
    }
    private EmojiPagerView.OnChildClickListener itemClickListener = new EmojiPagerView.OnChildClickListener() {
        @Override
        public void onChildClick(View view, int groupPosition, int childPosition) {
            if (view.getTag() != null) {

              String dataStr=  view.getTag().toString();
                String[] datas = dataStr.split("&&&&");
                // Example: a tag "abc&&&&def" inserts "abc". A tag with no separator, or with more
                // than one, is inserted whole.
                if (datas.length == 2) {
                    dataStr = datas[0];
                }

                    getBindText().getEditableText().insert(getBindText().getSelectionStart(), dataStr);

            }
        }
    };
}
