/*
 * Builds an emoji and smiley keyboard panel that shows a paged grid of items and inserts the
 * chosen item's text at the cursor of an EditText. Each constructor runs init. init picks a
 * one-row or two-row pager from the orientation, wires the delete button to a repeating background
 * task, and ends with applyStyle, which sizes the pager and calls loadCategory to fill it. The
 * category selects either the emotion list or the classic SmileyManager set, each with its own
 * click listener. Pages are remembered through RecentSmileStore when that preference is on. The
 * static suffix is shared by all instances.
 */
package com.velrodex.sms;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.text.Editable;
import android.text.Spannable;
import android.text.style.ImageSpan;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.inputmethod.BaseInputConnection;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.velrodex.app.hcsmspad.R;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

public class EmojiKeyboardView2 extends LinearLayout implements GestureDetector.OnGestureListener {



    /**
     * Fallback used by init when the reflective lookup or call for the scaled maximum fling
     * velocity fails.
     */
    private static final int DEFAULT_MAX_VELOCITY = 4000;

    /**
     * Pager heights in dp; setStyle multiplies them by AppHelper.getDensity(), so at density 2 the
     * two-row pager is 306 px tall and the one-row pager 180 px.
     */
    public final static int TWO_ROW_HEIGHT_DP = 153;
    public final static int ONE_ROW_HEIGHT_DP = 90;

    public final static int DEFAULT_ICON_PAD = 11;
    public final static int DEFAULT_TEXT_PAD = 11;

    /**
     * -1 means not yet computed; getTouchSlop fills it once and then reuses it for every instance.
     */
    private static int touchSlop = -1;

    //style 标志
    public final static int STYLE_ONE_ROW = 1;
    public final static int STYLE_TWO_ROW = 2;


    private final static int SLOT_HEIGHT_DP = 31;
    private final static int SLOT_WIDTH_DP = 35;
    private final static int BUTTON_MARGIN_DP = 60;


    /**
     * Same -1 sentinel scheme as touchSlop, filled lazily by getMinFlingVelocity.
     */
    private static int mMaximumFlingVelocity = -1;
    private static int mMinimumFlingVelocity = -1;

    /**
     * Only TYPE_EMOTION is ever tested, case-insensitively; any other category string loads the
     * classic SmileyManager set.
     */
    public final static String TYPE_EMOTION = "emotion";
    public final static String TYPE_CLASSIC_SYSTEM = "classic_system";
    public final static String TYPE_CLASSIC_ANDROID = "classic_android";
    public final static String TYPE_CLASSIC_VELRODEX = "classic_velrodex";


    public static final int DEFAULT_STYLE = 0;

    /**
     * Static, so a value set through one constructor or setSuffix applies to every instance; it is
     * passed to SmileyManager.configure and AppPreferences.isSmileyEnabled.
     */
    private static String suffix;

    private ImageButton tabButton1;

    private ImageButton tabButton2;

    private ImageButton tabButton3;

    private ImageButton tabButton4;

    private ImageButton tabButton5;

    private ImageButton tabButton6;

    private ImageButton backButton;

    private TextView commentView;

    private LayoutInflater inflater;

    /**
     * Filled by init through a reflective call, or DEFAULT_MAX_VELOCITY if that call fails.
     */
    private int mMaximumVelocity;

    VelocityTracker mVelocityTracker = null;


    /**
     * Reflective method handles cached across instances after the first successful lookup, null
     * until then.
     */
    private static Method computeVelocityMethod;
    private static Method scaledMaxFlingMethod;


    private GestureDetector gestureDetector;

    RecentEmojiStore smileyConfig = null;
    EmojiPagerView pagerView = null;
    ViewFlipper viewFlipper;

    /**
     * init overwrites this default from the orientation before anything reads it.
     */
    public int style = STYLE_TWO_ROW;

    private String smileyType = TYPE_EMOTION;

    /**
     * Replaced in init by the constructor's type; loadCategory, onPageSwitched and the grid
     * adapter compare it with TYPE_EMOTION.
     */
    private String category = "iphone";

    private EditText bindEditText;


    /**
     * Inserts an emotion item. A tag with exactly one "&&&&" separator inserts only the part
     * before it, so "abc&&&&smile" inserts "abc". A tag with no separator, or with more than one,
     * is inserted whole.
     */
    private EmojiPagerView.OnChildClickListener clickListener = new EmojiPagerView.OnChildClickListener() {

        @Override
        public void onChildClick(View view, int position, int id) {
            if (view.getTag() != null) {
                String[] strings = view.getTag().toString().split("&&&&");
                String wantedString;
                if (strings.length == 2) {
                    wantedString = strings[0];
                } else {
                    wantedString = view.getTag().toString();
                }
                // Inserts at the selection start only, so any selected text stays in place and the
                // new text goes in front of it.
                getBindText().getEditableText().insert(getBindText().getSelectionStart(), wantedString);
            }
        }
    };

    /**
     * Same tag splitting as clickListener. When smileys are enabled for the current suffix, the
     * text is first passed through SmileyManager.replaceSmileys, so the inserted CharSequence may
     * carry smiley replacements.
     */
    private EmojiPagerView.OnChildClickListener classicClickListener = new EmojiPagerView.OnChildClickListener() {

        @Override
        public void onChildClick(View view, int position, int id) {
            CharSequence value = null;
            if (view.getTag() != null) {
                String[] strings = view.getTag().toString().split("&&&&");
                if (strings.length == 2) {
                    value = strings[0];
                } else {
                    value = view.getTag().toString();
                }
                if(AppPreferences.isSmileyEnabled(getContext(),suffix)) {
                    SmileyManager manager = SmileyManager.configure(getContext(),suffix);
                    if (manager != null) {
                        value = manager.replaceSmileys(value);
                    }
                }

                getBindText().getEditableText().insert(getBindText().getSelectionStart(), value);
            }


        }
    };

    /**
     * Shows the part of the tag after "&&&&" in commentView while a finger is down or moving, and
     * clears it on any other action. Returning false lets the click listener still receive the
     * tap.
     */
    private View.OnTouchListener touchListener = new View.OnTouchListener() {


        @Override
        public boolean onTouch(View view, MotionEvent event) {
            int action = event.getAction();
            if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_MOVE) {

                if (view.getTag() != null) {
                    String[] strings = view.getTag().toString().split("&&&&");
                    if (strings.length == 2) {
                        commentView.setText(strings[1]);
                    }
                }

            } else {
                commentView.setText("");
            }

            return false;
        }


    };

    /**
     * Inflation constructor: the type is always TYPE_EMOTION and the layout follows the current
     * orientation; suffix is left as it is.
     */
    public EmojiKeyboardView2(Context context, AttributeSet attrs) {
        super(context, attrs);
        boolean landscape = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
        init(TYPE_EMOTION, landscape);
    }


    public EmojiKeyboardView2(Context context, String type, String keys, boolean lanscape) {
        super(context);
        // Set before init because init ends in loadCategory, which reads suffix for classic
        // categories.
        suffix = keys;
        init(type, lanscape);
    }

    public EmojiKeyboardView2(Context context, String type, boolean lanscape) {
        super(context);
        init(type, lanscape);
    }

    public void setSuffix(String s) {
        suffix = s;
    }

    /**
     * Order matters: the layout must be inflated before the findViewById calls, and the pager must
     * exist before applyStyle adds content to it.
     */
    protected void init(String type, boolean lanscape) {
        ViewConfiguration obj = ViewConfiguration.get(getContext());
        // If the lookup failed, method is null and invoke throws; the catch below then applies
        // DEFAULT_MAX_VELOCITY.
        Method method = getScaledMaximumFlingVelocityMethod();
        try {
            mMaximumVelocity = Integer.valueOf(method.invoke(
                    obj, new Object[0]).toString());
        } catch (Exception e) {
            mMaximumVelocity = DEFAULT_MAX_VELOCITY;
        }

        category = type;
        inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflates into this view, which gives the findViewById calls below llContent, btnBack and
        // tvComment.
        inflater.inflate(R.layout.smile_keyboard, this);
        gestureDetector = new GestureDetector(this);
        if (lanscape) {
            style = STYLE_ONE_ROW;
        } else {
            style = STYLE_TWO_ROW;
        }


        // paginate uses 9 items per page for two rows and 8 for one row, which are the products of
        // these argument pairs.
        if (STYLE_TWO_ROW == style) {
            pagerView = new EmojiPagerView(getContext(), 3, 3);

        } else {
            pagerView = new EmojiPagerView(getContext(), 2, 4);
        }
        ((LinearLayout) findViewById(R.id.llContent)).addView(pagerView);
        // Each page switch saves the new position through onPageSwitched.
        pagerView.setOnViewSwitchListener(new PagerEvents.OnViewSwitchListener() {

            @Override
            public void onViewSwitched(View currentView, int position) {
                onPageSwitched(position);
            }
        });

        backButton = (ImageButton) findViewById(R.id.btnBack);
        backButton.setBackgroundDrawable(AppHelper.getDrawableByName("emoji_delete_bg"));
        backButton.setImageDrawable(AppHelper.getDrawableByName("ic_emoji_delete"));
        // One seventh of the screen width scaled by density, truncated to an int.
        int minWidth = (int) (AppHelper.getScreenWidth(getContext()) / 7 * AppHelper.getDensity());
        backButton.setMinimumWidth(minWidth);
        commentView = (TextView) findViewById(R.id.tvComment);
        commentView.setTextColor(AppHelper.getColorByName("smileys_button_text_color"));
        commentView.setBackgroundDrawable(AppHelper.getDrawableByName("ic_smile_name_bg"));

        gestureDetector.setIsLongpressEnabled(false);

        // holding the back button keeps deleting until it is released
        backButton.setOnTouchListener(new View.OnTouchListener() {

            RepeatDeleteTask task = null;


            @Override
            public boolean onTouch(View v, MotionEvent event) {
                int action = event.getAction();
                // A DOWN while a task is still held stops that task instead of starting a second
                // one, so at most one task runs per button.
                if (action == MotionEvent.ACTION_DOWN) {
                    if (task != null) {
                        task.quit();
                        task = null;
                    } else {
                        task = new RepeatDeleteTask();
                        task.execute();
                    }


                } else if (MotionEvent.ACTION_CANCEL == action || MotionEvent.ACTION_UP == action) {
                    if (task != null) {
                        task.quit();
                    }
                    task = null;
                }
                return false;
            }
        });


        // Sizes the pager and then loads the category; it runs last because it needs the pager,
        // commentView and listeners created above.
        applyStyle(style);

    }

    private void clearSelections() {
        tabButton1.setSelected(false);
        tabButton2.setSelected(false);
        tabButton3.setSelected(false);
        tabButton4.setSelected(false);
        tabButton5.setSelected(false);
        tabButton6.setSelected(false);
    }

    /**
     * Appends boxed copies in array order; an empty array adds nothing.
     */
    public void addIntsTo(ArrayList<Integer> list, int[] values) {
        for (int i = 0; i < values.length; i++) {
            list.add(Integer.valueOf(values[i]));
        }
    }

    /**
     * Fills the pager for the given type, adds a page indicator above it and chooses the first
     * page. Mode 2 with clickListener is used for emotions; mode 1 with classicClickListener is
     * used for any other type.
     */
    public void loadCategory(String type) {
        Logger2.logMessage("", "test");
        ArrayList<SmileyItem> currentItems;
        LinearLayout llContent = (LinearLayout) findViewById(R.id.llContent);
        if (TYPE_EMOTION.equalsIgnoreCase(type)) {
            currentItems = EmotionManager.getInstance(getContext()).getEmotionList();
            pagerView.setIconsWithMode(currentItems, 2);
            pagerView.setOnChildClickListener(clickListener);
        } else {
            SmileyManager smileyConfig = SmileyManager.configure(getContext(),suffix);
            currentItems = smileyConfig.getSmileyItems();
            pagerView.setIconsWithMode(currentItems, 1);
            pagerView.setOnChildClickListener(classicClickListener);

        }

        pagerView.setOnChildTouchListener(touchListener);
        // Wraps the indicator in a full-width frame so it can be centred horizontally with a 2 dp
        // top margin.
        FrameLayout frameLayout = new FrameLayout(getContext());
        LinearLayout.LayoutParams viewLayoutParams = new LinearLayout.LayoutParams(
                new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        );
        frameLayout.setLayoutParams(viewLayoutParams);
        CircleFlowIndicator2 switchIndicator = new CircleFlowIndicator2(getContext());
        pagerView.setCircleFlowIndicator(switchIndicator);
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT
        );
        layoutParams.gravity = Gravity.CENTER_HORIZONTAL;
        layoutParams.topMargin = (int) (AppHelper.getDensity() * 2);
        frameLayout.addView(switchIndicator, layoutParams);

        // Index 0 places the indicator frame above the pager inside llContent.
        llContent.addView(frameLayout, 0);
        int startPage = 0;
        if (AppPreferences.isUsingRecentSmile(getContext())) {
            RecentSmileStore store = RecentSmileStore.getInstance(getContext());

            try {
                store.load(getContext());
                // A missing or non-numeric stored value throws here and is caught, which leaves
                // page 0.
                startPage = Integer.valueOf(store.getRecentSmile1());

            } catch (Exception e) {
                // keep the first page
            }

            // Any stored value below 0 or past the last page is reset to page 0.
            if (startPage >= pagerView.getViewsCount() || startPage < 0) {
                startPage = 0;
            }

            // Writes the page back with flag 2 for the emotion category and 0 otherwise, the same
            // pair that onPageSwitched writes.
            if (store != null) {
                int emotionStatic = 0;

                if (TYPE_EMOTION.equalsIgnoreCase(category)) {
                    emotionStatic = 2;
                }

                store.save(getContext(), String.valueOf(emotionStatic), String.valueOf(startPage), null, null, null, null);
            }
        }

        pagerView.setStaticScreen(startPage);


    }


    /**
     * Splits the list into consecutive pages of 9 items for two rows or 8 for one row, with the
     * remainder on the last page. For example, 20 items on two rows give pages of 9, 9 and 2
     * items. An empty list gives no pages.
     */
    public ArrayList<ArrayList<SmileyItem>> paginate(ArrayList<SmileyItem> itemList, Context mContext) {
        int numPerPage = 9;
        if (style == STYLE_ONE_ROW) {
            numPerPage = 8;
        }


        int itemsKeySize = itemList.size();

        // Ceiling division done in double arithmetic: 20 / 9 = 2.22, which rounds up to 3 pages.
        int totalPageForKeys = (int) Math.ceil(Double.parseDouble(String.valueOf(itemList.size()))
                / numPerPage);

        ArrayList<ArrayList<SmileyItem>> paginated = new ArrayList<ArrayList<SmileyItem>>();
        for (int i = 0; i < totalPageForKeys; i++) {
            ArrayList<SmileyItem> itemAddedForState = new ArrayList<SmileyItem>();
            for (int j = 0; j < numPerPage; j++) {
                if (i * numPerPage + j < itemsKeySize) {
                    itemAddedForState
                            .add(itemList.get(i * numPerPage + j));
                } else {
                    break;
                }
            }

            paginated.add(itemAddedForState);
        }


        return paginated;
    }

    /**
     * Stores the flag, resizes the pager and reloads the current category.
     */
    public void applyStyle(int styleFlag) {
        style = styleFlag;

        setStyle(style);
        loadCategory(category);
    }



    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
    }


    /**
     * Only the pager height changes with the style; its width stays WRAP_CONTENT.
     */
    public void setStyle(int styleFlag) {
        LinearLayout llContent = (LinearLayout) findViewById(R.id.llContent);
        if (styleFlag == STYLE_ONE_ROW) {
            pagerView.setLayoutParams(
                    new LinearLayout.LayoutParams(
                            ViewGroup.LayoutParams.WRAP_CONTENT, (int) (ONE_ROW_HEIGHT_DP * AppHelper.getDensity())
                    )
            );
        } else {
            pagerView.setLayoutParams(
                    new LinearLayout.LayoutParams(
                            ViewGroup.LayoutParams.WRAP_CONTENT, (int) (TWO_ROW_HEIGHT_DP * AppHelper.getDensity())
                    )
            );

        }


    }

    public void setBindEditText(EditText editText) {
        this.bindEditText = editText;
    }


    /**
     * Removes every child of the parent, not only this view, so any siblings are removed too.
     */
    public void detachFromParent() {
        if (getParent() instanceof ViewGroup) {
            ((ViewGroup) getParent()).removeAllViews();
        }

    }

    // 插入一个 表情号
    public void insertSmiley(int position) {

        // Looks up the key for the position and converts it to spannable text; nothing is inserted
        // if the conversion returns null or there is no target EditText.
        String key = EmojiManager.getInstance(getContext(), null).getSmileyKey(position);

        CharSequence value = EmojiManager.getInstance(getContext(), null).toSpannable(key);

        if (value != null) {
            if (getBindText() != null) {
                getBindText().getEditableText().insert(getBindText().getSelectionStart(), value);
            }
        }

    }


    /**
     * Deletes one unit before the cursor. If any ImageSpan overlaps the range from one before the
     * selection start to the selection end, the union of those spans is removed. For example, an
     * image spanning 5 to 9 with the cursor at 9 removes 5 to 9. Otherwise the single character
     * before the cursor is removed. Callers must ensure the selection start is at least 1, as
     * repeatDeleteTick does. The method returns false only when there is no editable text.
     */
    public boolean deleteBeforeCursor(EditText mEditText) {
        Editable editableText = mEditText.getEditableText();
        if (editableText == null) {
            return false;
        } else {
            // The batch edit groups the span lookup and the deletion into one edit for input
            // handling.
            mEditText.beginBatchEdit();

            ImageSpan[] imageSpanArray = editableText.getSpans(
                    mEditText.getSelectionStart() - 1,
                    mEditText.getSelectionEnd(), ImageSpan.class);
            if (imageSpanArray != null && imageSpanArray.length > 0) {
                int minStart = editableText.getSpanStart(imageSpanArray[0]);
                int maxEnd = editableText.getSpanEnd(imageSpanArray[0]);
                for (int i = 0; i < imageSpanArray.length; i++) {
                    if (editableText.getSpanStart(imageSpanArray[i]) < minStart) {
                        minStart = editableText.getSpanStart(imageSpanArray[i]);
                    }
                    if (editableText.getSpanEnd(imageSpanArray[i]) > maxEnd) {
                        maxEnd = editableText.getSpanEnd(imageSpanArray[i]);
                    }
                }
                editableText.delete(minStart, maxEnd);
            } else {
                editableText.delete(mEditText
                                .getSelectionStart() - 1,
                        mEditText.getSelectionStart());
            }
            mEditText.endBatchEdit();
            return true;

        }
    }


    /**
     * Static pass-throughs to BaseInputConnection for the composing span bounds.
     */
    public static int getComposingSpanStart(Spannable s) {
        return BaseInputConnection.getComposingSpanStart(s);
    }

    public static int getComposingSpanEnd(Spannable s) {
        return BaseInputConnection.getComposingSpanEnd(s);
    }

    /**
     * Scales the platform value by density and rounds by adding 0.5 before truncating; for
     * example, 50 at density 1.5 gives 75. The result is cached statically, and context is not
     * read.
     */
    private static int getMinFlingVelocity(Context context) {

        if (mMinimumFlingVelocity < 0) {
            mMinimumFlingVelocity = (int) (ViewConfiguration
                    .getMinimumFlingVelocity() * AppHelper.getDensity() + 0.5f);
        }
        return mMinimumFlingVelocity;
    }

    /**
     * Same density scaling, rounding and static caching as getMinFlingVelocity.
     */
    private static int getTouchSlop(Context context) {
        if (touchSlop < 0) {
            touchSlop = (int) (ViewConfiguration.getTouchSlop()
                    * AppHelper.getDensity() + 0.5f);
        }

        return touchSlop;
    }

    /**
     * Returns the cached handle or looks it up; a failed lookup returns null and leaves the cache
     * empty, so the next call tries again.
     */
    private static Method getComputeCurrentVelocityMethod() {

        if (computeVelocityMethod != null) {
            return computeVelocityMethod;
        }
        try {

            computeVelocityMethod = VelocityTracker.class.getDeclaredMethod(
                    "computeCurrentVelocity", int.class, float.class);
            return computeVelocityMethod;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Same caching as getComputeCurrentVelocityMethod, but uses the public getMethod lookup.
     */
    private static Method getScaledMaximumFlingVelocityMethod() {
        if (scaledMaxFlingMethod != null) {
            return scaledMaxFlingMethod;
        }
        try {
            scaledMaxFlingMethod = ViewConfiguration.class
                    .getMethod("getScaledMaximumFlingVelocity");
            return scaledMaxFlingMethod;
        } catch (Exception e) {
            return null;
        }


    }

    // prefers the focused EditText of the hosting activity over the bound one
    private EditText getBindText() {
        // setBindEditText must have been called first, since its context is read here without a
        // null check. The bound field is used when its context is not an Activity or the focused
        // view is not an EditText.
        if (bindEditText.getContext() instanceof Activity) {
            View view = ((Activity) bindEditText.getContext()).getCurrentFocus();
            if (view instanceof EditText) {
                return (EditText) view;
            }
        }

        return bindEditText;
    }


    /**
     * Every event is passed to gestureDetector before normal dispatch; all detector callbacks
     * return false, so the result always comes from super.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {

        int action = ev.getAction();

        gestureDetector.onTouchEvent(ev);


        return super.dispatchTouchEvent(ev);
    }

    /**
     * Persists the page position only when the recent-smile preference is on, flagged 2 for the
     * emotion category and 0 otherwise.
     */
    public void onPageSwitched(int positionToStore) {
        if (AppPreferences.isUsingRecentSmile(getContext())) {
            RecentSmileStore store = RecentSmileStore.getInstance(getContext());
            int emotionStatic = 0;
            if (TYPE_EMOTION.equalsIgnoreCase(category)) {
                emotionStatic = 2;
            }
            store.save(getContext(), String.valueOf(emotionStatic), String.valueOf(positionToStore), null, null, null, null);
        }
    }


    /**
     * All gesture callbacks consume nothing, so touches flow on to the children.
     */
    @Override
    public boolean onDown(MotionEvent event) {
        return false;
    }


    @Override
    public boolean onFling(MotionEvent first, MotionEvent current,
                           float velocityX, float velocityY) {
        return false;
    }

    @Override
    public void onLongPress(MotionEvent event) {
    }

    @Override
    public boolean onScroll(MotionEvent e1,
                            MotionEvent e2, float distanceX,
                            float distanceY) {
        return false;
    }

    @Override
    public void onShowPress(MotionEvent event) {
    }

    @Override
    public boolean onSingleTapUp(MotionEvent event) {
        return false;
    }

    public boolean onDoubleTap(MotionEvent e) {
        return false;
    }

    public boolean onDoubleTapEvent(MotionEvent e) {
        return false;
    }

    public boolean onSingleTapConfirmed(MotionEvent e) {
        return false;
    }


    /**
     * Runs the repeated delete. The background loop sleeps 250 ms and then publishes progress, and
     * each progress update runs on the UI thread and deletes one unit. Holding the button for one
     * second therefore deletes about four units.
     */
    class RepeatDeleteTask extends AsyncTask<Void, Void, Void> {

        /**
         * volatile, so the background loop sees a stop requested from the UI thread.
         */
        private volatile boolean stopRequested = false;

        @Override
        protected void onProgressUpdate(Void... values) {

            repeatDeleteTick(values);
        }


        public void quit() {
            this.stopRequested = true;
        }


        @Override
        protected Void doInBackground(Void... params) {


            while (!stopRequested) {
                try {
                    // An interrupt is only logged; the loop keeps running until quit is called.
                    Thread.sleep(250);
                    this.publishProgress();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }


            return null;
        }


        protected void repeatDeleteTick(Void... values) {
            // Skips the tick when the cursor is at position 0, because there is nothing before it
            // to delete.
            if (getBindText() != null && getBindText().getSelectionStart() >= 1) {
                deleteBeforeCursor(getBindText());
            }
            super.onProgressUpdate(values);
        }


    }


    /**
     * Builds one grid cell per SmileyItem, filling text cells for the emotion category and image
     * cells otherwise.
     */
    class SmileyGridAdapter extends BaseAdapter {
        List<SmileyItem> items;
        private final Context mContext;
        private final LayoutInflater mInflater;
        private final int itemLayoutId;
        /**
         * Same label display as touchListener: it shows the part of the tag after the separator
         * during DOWN and MOVE and clears it otherwise.
         */
        private View.OnTouchListener textTouchListener = new View.OnTouchListener() {


            @Override
            public boolean onTouch(View view, MotionEvent event) {
                int action = event.getAction();
                if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_MOVE) {

                    if (view.getTag() != null) {
                        String[] strings = view.getTag().toString().split("&&&&");
                        if (strings.length == 2) {
                            commentView.setText(strings[1]);
                        }
                    }

                } else {
                    commentView.setText("");
                }

                return false;
            }


        };


        public SmileyGridAdapter(Context context, int textViewResourceId, List<SmileyItem> objects) {
            mContext = context;
            itemLayoutId = textViewResourceId;
            mInflater = LayoutInflater.from(context);
            items = objects;
        }


        @Override
        public int getCount() {
            // A null list is treated as empty.
            if (items == null) {
                return 0;
            }
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            if (items == null) {
                return null;
            } else {
                return items.get(position);
            }
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            // Reuses a recycled cell when one is given and inflates a new one only when none is.
            if (convertView == null) {
                convertView = mInflater.inflate(itemLayoutId, parent, false);
            }

            SmileyItem smileyItem = (SmileyItem) getItem(position);
            // Only RelativeLayout cells are filled; any other root is returned exactly as
            // inflated.
            if (convertView instanceof RelativeLayout) {

                if (TYPE_EMOTION.equalsIgnoreCase(category)) {
                    TextView textButton = (TextView) convertView.findViewById(R.id.tvButton);
                    textButton.setText(smileyItem.getKey());
                    textButton.setTextColor(AppHelper.getColorByName("smileys_button_text_color"));
                    textButton.setBackgroundDrawable(AppHelper.getDrawableByName("ic_smile_t_bg"));
                    textButton.setClickable(true);
                    textButton.setOnTouchListener(textTouchListener);
                    textButton.setTag(smileyItem.getKey());
                    textButton.setGravity(Gravity.CENTER);
                    // Replaces the tag set two lines above, so the final tag is key&&&&value and
                    // the click listener inserts the key.
                    textButton.setTag(smileyItem.getKey() + "&&&&" + smileyItem.getValue());
                } else {
                    ImageButton imageButton = (ImageButton) convertView.findViewById(R.id.imgButton);
                    imageButton.setVisibility(View.VISIBLE);
                    // The key must parse as an integer index into the smiley drawables; a
                    // non-numeric key throws NumberFormatException here.
                    Drawable drawable = SmileyManager.configure(mContext,suffix).getSmileyDrawable(Integer.valueOf(smileyItem.getKey()));
                    imageButton.setImageDrawable(drawable);
                    imageButton.setBackgroundDrawable(AppHelper.getDrawableByName("ic_smile_t_bg"));
                    imageButton.setOnTouchListener(textTouchListener);
                    // Swaps the two parts of the value, so a value "a&&&&b" becomes the tag
                    // "b&&&&a", which puts "b" in front for insertion and "a" after for the label.
                    String[] strings = smileyItem.getValue().split("&&&&");
                    if (strings.length == 2) {
                        imageButton.setTag(strings[1] + "&&&&" + strings[0]);
                    } else {
                        imageButton.setTag(smileyItem.getKey());
                    }
                }
            }

            return convertView;
        }

    }
}
