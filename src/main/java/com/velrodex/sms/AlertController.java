package com.velrodex.sms;

import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.os.Message;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.velrodex.app.hcsmspad.R;

/**
 * Content of an AlertDialogBase: title, message or custom view or list, and up to three buttons,
 * built in code and styled by the dialog's AlertFactory. The list is a DialogListView inflated
 * from R.layout.select_dialog.
 */
public class AlertController {
    private final Context mContext;
    private final DialogInterface mDialogInterface;
    private final Window mWindow;
    private final AlertFactory mFactory;

    private CharSequence mTitle;
    private View mCustomTitleView;
    private CharSequence mMessage;
    private View mView;
    private boolean mViewSpacingSpecified;
    private int mViewSpacingLeft, mViewSpacingTop, mViewSpacingRight, mViewSpacingBottom;
    private int mIconId = -1;
    private Drawable mIcon;
    private boolean mForceInverseBackground;

    private ListView mListView;
    private ListAdapter mAdapter;
    private int mCheckedItem = -1;

    private final CharSequence[] mButtonText = new CharSequence[3];
    private final DialogInterface.OnClickListener[] mButtonListener = new DialogInterface.OnClickListener[3];
    private final Message[] mButtonMessage = new Message[3];
    private final Button[] mButtons = new Button[3];

    private ScrollView mScrollView;
    private TextView mMessageView;
    private TextView mTitleView;
    private ImageView mIconView;

    public AlertController(Context context, DialogInterface di, Window window, AlertFactory factory) {
        mContext = context;
        mDialogInterface = di;
        mWindow = window;
        mFactory = factory;
    }

    /** BUTTON_POSITIVE (-1), BUTTON_NEGATIVE (-2), BUTTON_NEUTRAL (-3) -> 0, 1, 2. */
    private static int index(int whichButton) {
        switch (whichButton) {
            case DialogInterface.BUTTON_POSITIVE:
                return 0;
            case DialogInterface.BUTTON_NEGATIVE:
                return 1;
            case DialogInterface.BUTTON_NEUTRAL:
                return 2;
            default:
                throw new IllegalArgumentException("Button does not exist");
        }
    }

    public void setTitle(CharSequence title) {
        mTitle = title;
        if (mTitleView != null) {
            mTitleView.setText(title);
        }
    }

    public void setCustomTitle(View customTitleView) {
        mCustomTitleView = customTitleView;
    }

    public void setMessage(CharSequence message) {
        mMessage = message;
        if (mMessageView != null) {
            mMessageView.setText(message);
        }
    }

    public void setView(View view) {
        mView = view;
        mViewSpacingSpecified = false;
    }

    public void setView(View view, int viewSpacingLeft, int viewSpacingTop, int viewSpacingRight,
                        int viewSpacingBottom) {
        mView = view;
        mViewSpacingSpecified = true;
        mViewSpacingLeft = viewSpacingLeft;
        mViewSpacingTop = viewSpacingTop;
        mViewSpacingRight = viewSpacingRight;
        mViewSpacingBottom = viewSpacingBottom;
    }

    public void setButton(int whichButton, CharSequence text, DialogInterface.OnClickListener listener, Message msg) {
        int i = index(whichButton);
        mButtonText[i] = text;
        mButtonListener[i] = listener;
        mButtonMessage[i] = msg;
    }

    public void setIcon(int resId) {
        mIconId = resId;
        if (mIconView != null && resId > 0) {
            mIconView.setImageResource(resId);
        }
    }

    public void setIcon(Drawable icon) {
        mIcon = icon;
        if (mIconView != null && icon != null) {
            mIconView.setImageDrawable(icon);
        }
    }

    public void setInverseBackgroundForced(boolean forceInverseBackground) {
        mForceInverseBackground = forceInverseBackground;
    }

    public Button getButton(int whichButton) {
        return mButtons[index(whichButton)];
    }

    public ListView getListView() {
        return mListView;
    }

    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return mScrollView != null && mScrollView.executeKeyEvent(event);
    }

    public boolean onKeyUp(int keyCode, KeyEvent event) {
        return mScrollView != null && mScrollView.executeKeyEvent(event);
    }

    public void installContent() {
        LinearLayout root = new LinearLayout(mContext);
        root.setId(R.id.dialog_frame);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundDrawable(mFactory.getBackgroundDrawable());
        int padding = (int) mContext.getResources().getDimension(R.dimen.alert_dialog_padding_material);

        if (mCustomTitleView != null) {
            root.addView(mCustomTitleView);
        } else if (mTitle != null && mTitle.length() > 0) {
            LinearLayout top = new LinearLayout(mContext);
            top.setGravity(Gravity.CENTER_VERTICAL);
            top.setPadding(padding, padding, padding, padding);
            top.setBackgroundDrawable(mFactory.getTopBackgroundDrawable());
            mIconView = new ImageView(mContext);
            if (mIconId > 0) {
                mIconView.setImageResource(mIconId);
                top.addView(mIconView);
            } else if (mIcon != null) {
                mIconView.setImageDrawable(mIcon);
                top.addView(mIconView);
            }
            mTitleView = new TextView(mContext);
            mTitleView.setText(mTitle);
            mTitleView.setTextColor(mFactory.getTitleColor());
            mTitleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, mFactory.getTitleSize());
            top.addView(mTitleView);
            root.addView(top);
            addDivider(root);
        }

        if (mMessage != null) {
            mScrollView = new ScrollView(mContext);
            mMessageView = new TextView(mContext);
            mMessageView.setText(mMessage);
            mMessageView.setTextColor(mFactory.getTextColor());
            mMessageView.setTextSize(TypedValue.COMPLEX_UNIT_PX, mFactory.getTextSize());
            mMessageView.setPadding(padding, padding, padding, padding);
            mScrollView.addView(mMessageView);
            root.addView(mScrollView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
        } else if (mListView != null) {
            if (mAdapter != null && mListView.getAdapter() != mAdapter) {
                mListView.setAdapter(mAdapter);
            }
            if (mCheckedItem > -1) {
                mListView.setItemChecked(mCheckedItem, true);
                mListView.setSelection(mCheckedItem);
            }
            root.addView(mListView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
        }

        if (mView != null) {
            FrameLayout custom = new FrameLayout(mContext);
            if (mViewSpacingSpecified) {
                custom.setPadding(mViewSpacingLeft, mViewSpacingTop, mViewSpacingRight, mViewSpacingBottom);
            }
            custom.addView(mView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            root.addView(custom, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
        }

        LinearLayout buttons = new LinearLayout(mContext);
        buttons.setOrientation(LinearLayout.HORIZONTAL);
        int[] which = {DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEUTRAL, DialogInterface.BUTTON_NEGATIVE};
        for (int w : which) {
            final int i = index(w);
            if (mButtonText[i] == null) {
                continue;
            }
            final int whichButton = w;
            Button button = new Button(mContext);
            button.setText(mButtonText[i]);
            button.setTextSize(TypedValue.COMPLEX_UNIT_PX, mFactory.getButtonTextSize());
            button.setTextColor(mFactory.getTextColor());
            button.setBackgroundDrawable(w == DialogInterface.BUTTON_POSITIVE
                    ? mFactory.getPositiveButtonDrawable() : mFactory.getButtonDrawable());
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mButtonListener[i] != null) {
                        mButtonListener[i].onClick(mDialogInterface, whichButton);
                    } else if (mButtonMessage[i] != null) {
                        Message.obtain(mButtonMessage[i]).sendToTarget();
                    }
                    mDialogInterface.dismiss();
                }
            });
            mButtons[i] = button;
            buttons.addView(button, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        }
        if (buttons.getChildCount() > 0) {
            addDivider(root);
            root.addView(buttons);
        }

        mWindow.setContentView(root);
    }

    private void addDivider(LinearLayout root) {
        Drawable divider = mFactory.getDividerDrawable();
        if (divider != null) {
            View line = new View(mContext);
            line.setBackgroundDrawable(divider);
            root.addView(line, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    Math.max(1, divider.getIntrinsicHeight())));
        }
    }

    public static class DialogListView extends ListView {
        public DialogListView(Context context, AttributeSet attrs) {
            super(context, attrs);
        }
    }

    /**
     * What the builder collects; apply() hands it to a dialog's controller.
     */
    public static class AlertParams {
        public final Context mContext;
        public final AlertFactory mFactory;
        public CharSequence mTitle;
        public View mCustomTitleView;
        public CharSequence mMessage;
        public int mIconId = 0;
        public Drawable mIcon;
        public CharSequence mPositiveButtonText;
        public DialogInterface.OnClickListener mPositiveButtonListener;
        public CharSequence mNegativeButtonText;
        public DialogInterface.OnClickListener mNegativeButtonListener;
        public CharSequence mNeutralButtonText;
        public DialogInterface.OnClickListener mNeutralButtonListener;
        public boolean mCancelable = true;
        public DialogInterface.OnCancelListener mOnCancelListener;
        public DialogInterface.OnKeyListener mOnKeyListener;
        public CharSequence[] mItems;
        public ListAdapter mAdapter;
        public DialogInterface.OnClickListener mOnClickListener;
        public View mView;
        public int mViewSpacingLeft;
        public int mViewSpacingTop;
        public int mViewSpacingRight;
        public int mViewSpacingBottom;
        public boolean mViewSpacingSpecified = false;
        public boolean[] mCheckedItems;
        public boolean mIsMultiChoice;
        public boolean mIsSingleChoice;
        public int mCheckedItem = -1;
        public DialogInterface.OnMultiChoiceClickListener mOnCheckboxClickListener;
        public Cursor mCursor;
        public String mLabelColumn;
        public String mIsCheckedColumn;
        public boolean mForceInverseBackground;
        public AdapterView.OnItemSelectedListener mOnItemSelectedListener;
        public boolean mRecycleOnMeasure = true;

        public AlertParams(Context context, AlertFactory factory) {
            mContext = context;
            mFactory = factory;
        }

        public void apply(AlertController dialog) {
            if (mCustomTitleView != null) {
                dialog.setCustomTitle(mCustomTitleView);
            } else {
                if (mTitle != null) {
                    dialog.setTitle(mTitle);
                }
                if (mIcon != null) {
                    dialog.setIcon(mIcon);
                }
                if (mIconId > 0) {
                    dialog.setIcon(mIconId);
                }
            }
            if (mMessage != null) {
                dialog.setMessage(mMessage);
            }
            if (mPositiveButtonText != null) {
                dialog.setButton(DialogInterface.BUTTON_POSITIVE, mPositiveButtonText, mPositiveButtonListener, null);
            }
            if (mNegativeButtonText != null) {
                dialog.setButton(DialogInterface.BUTTON_NEGATIVE, mNegativeButtonText, mNegativeButtonListener, null);
            }
            if (mNeutralButtonText != null) {
                dialog.setButton(DialogInterface.BUTTON_NEUTRAL, mNeutralButtonText, mNeutralButtonListener, null);
            }
            dialog.setInverseBackgroundForced(mForceInverseBackground);
            if (mItems != null || mCursor != null || mAdapter != null) {
                createListView(dialog);
            }
            if (mView != null) {
                if (mViewSpacingSpecified) {
                    dialog.setView(mView, mViewSpacingLeft, mViewSpacingTop, mViewSpacingRight, mViewSpacingBottom);
                } else {
                    dialog.setView(mView);
                }
            }
        }

        private void createListView(final AlertController dialog) {
            final DialogListView listView = (DialogListView) LayoutInflater.from(mContext).inflate(R.layout.select_dialog, null);
            ListAdapter adapter = mAdapter;
            if (adapter == null) {
                int layout = mIsMultiChoice ? R.layout.pad_select_dialog_multichoice
                        : mIsSingleChoice ? R.layout.select_dialog_singlechoice : android.R.layout.simple_list_item_1;
                if (mCursor != null) {
                    adapter = new SimpleCursorAdapter(mContext, layout, mCursor, new String[]{mLabelColumn},
                            new int[]{android.R.id.text1}, 0);
                } else {
                    adapter = new ArrayAdapter<CharSequence>(mContext, layout, android.R.id.text1, mItems);
                }
            }
            dialog.mAdapter = adapter;
            listView.setAdapter(adapter);
            dialog.mCheckedItem = mCheckedItem;

            if (mIsMultiChoice) {
                listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
                if (mCheckedItems != null) {
                    for (int i = 0; i < mCheckedItems.length; i++) {
                        listView.setItemChecked(i, mCheckedItems[i]);
                    }
                }
                listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                        if (mCheckedItems != null) {
                            mCheckedItems[position] = listView.isItemChecked(position);
                        }
                        if (mOnCheckboxClickListener != null) {
                            mOnCheckboxClickListener.onClick(dialog.mDialogInterface, position, listView.isItemChecked(position));
                        }
                    }
                });
            } else {
                if (mIsSingleChoice) {
                    listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
                }
                listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                        if (mOnClickListener != null) {
                            mOnClickListener.onClick(dialog.mDialogInterface, position);
                        }
                        if (!mIsSingleChoice) {
                            dialog.mDialogInterface.dismiss();
                        }
                    }
                });
            }
            if (mOnItemSelectedListener != null) {
                listView.setOnItemSelectedListener(mOnItemSelectedListener);
            }
            dialog.mListView = listView;
        }
    }
}
