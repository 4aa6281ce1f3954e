/*
 * Builds an emoji keyboard out of the inflated keyboard layout, an EmojiPagerView grid and six
 * category tab buttons plus a delete button. A tab tap calls selectCategory, which loads that
 * category's id list from EmojiData (iphone or alternate set), fills the pager, attaches a page
 * indicator and restores a saved page. A cell tap records the id as recent and inserts its
 * spannable at the cursor of the focused EditText, falling back to the bound one. Holding delete
 * starts a background task that removes one character or one whole image span about every 250 ms.
 * setBindEditText must be called before any insert or delete, since getBindText dereferences
 * bindEditText.
 */
package com.velrodex.sms;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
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
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.velrodex.app.hcsmspad.R;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

public class EmojiKeyboardView extends LinearLayout
        implements
        GestureDetector.OnGestureListener
{
    ViewFlipper        viewFlipper;
    private EditText   bindEditText;

    /**
     * Filled once in initKeyboard, either from ViewConfiguration through reflection or from
     * DEFAULT_MAX_FLING_VELOCITY when that fails.
     */
    private int        mMaximumVelocity;

    VelocityTracker    mVelocityTracker = null;
    /**
     * Static caches shared by all instances; -1 means not computed yet, and the getters fill each
     * one on its first call.
     */
    private static int touchSlop        = -1;
    private static int mMinimumFlingVelocity = -1;
    private static int mMaximumFlingVelocity = -1;
    private static final int DEFAULT_MAX_FLING_VELOCITY = 4000;
    /**
     * Reflective handles, null until a lookup succeeds; a failed lookup is retried on the next
     * call.
     */
    private static Method computeVelocityMethod;
    private static Method scaledMaxFlingVelocityMethod;

    private GestureDetector gestureDetector;

    RecentEmojiStore   emojiStore       = null;
    /**
     * Overwritten in initKeyboard from the current orientation and again by setLayoutMode;
     * selectCategory compares it with 1 to cap the recent list.
     */
    public int         layoutMode       = 2;                                       //1:Landscape   2:Portrait

    /**
     * These ids double as the Integer tags of the tab buttons, which tabTouchListener parses back
     * and passes to selectCategory.
     */
    public static final int CATEGORY_SMILE = 1;
    public static final int CATEGORY_RECENT = 2;
    public static final int CATEGORY_FLOWER = 3;
    public static final int CATEGORY_CLOCK = 4;
    public static final int CATEGORY_CAR = 5;
    public static final int CATEGORY_SYMBOL = 6;
    
    /**
     * Written by selectCategory and stored with the page number by reportPageView.
     */
    private int        currentCategory  = CATEGORY_SMILE;
    /**
     * Matched case-insensitively against "iphone" to pick the IPHONE_* arrays; any other value
     * selects the ALT_* arrays.
     */
    private String emojiStyle = "iphone";

    private LayoutInflater layoutInflater;

    private ImageButton recentButton;
    private ImageButton smileButton;
    private ImageButton flowerButton;
    private ImageButton clockButton;
    private ImageButton carButton;
    private ImageButton symbolButton;
    private ImageButton backButton;
    
    /**
     * Heights in dp, turned into pixels in setStyle by multiplying with AppHelper.getDensity(); at
     * density 2.0 the portrait pager is 306 px tall.
     */
    public static final int PORTRAIT_PAGER_HEIGHT = 153;
    public static final int LANDSCAPE_PAGER_HEIGHT = 90;
    /**
     * Shifts the preview popup left of the touched cell, in dp.
     */
    public static final int POPUP_X_OFFSET = 15;
    public static final int POPUP_UNUSED_OFFSET = 11;
    
    public static final int MODE_LANDSCAPE = 1;
    public static final int MODE_PORTRAIT = 2;
    
    /**
     * Tab button heights in dp; at density 1.5 the portrait height is 60 px.
     */
    public static final int PORTRAIT_BUTTON_HEIGHT = 40;
    public static final int LANDSCAPE_BUTTON_HEIGHT = 35;
    public static final int BUTTON_HEIGHT_UNUSED = 60;
    
    EmojiPagerView emojiPager = null;

    /**
     * Acts on ACTION_UP only and returns false so the button's own touch handling still runs. With
     * recent-smile enabled it stores the category under tag "1" before switching, so the next
     * initKeyboard opens on this tab.
     */
    private View.OnTouchListener tabTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {
            switch (motionEvent.getAction()) {
                case MotionEvent.ACTION_UP:
                    if (view.getTag() != null)
                    {
                        if (AppPreferences.isUsingRecentSmile(getContext())){
                        	RecentSmileStore.getInstance(getContext()).save(getContext(), "1","" + ((Integer.valueOf(view.getTag().toString()))), null, null, null,null);
                        }
                        selectCategory(Integer.valueOf(view.getTag().toString()));
                    }
            }

            return false;
        }
    };

    /**
     * The cell's tag holds the emoji id; it is recorded as recent before being inserted.
     */
    private EmojiPagerView.OnChildClickListener itemClickListener = new EmojiPagerView.OnChildClickListener()
    {
        @Override
        public void onChildClick(View view, int i, int j) {
            if (view.getTag() != null)
            {
                EmojiData.getInstance().addRecent((Integer.valueOf(view.getTag().toString())), getContext());
                insertEmoji((Integer.valueOf(view.getTag().toString())));
            }

        }
    };
    
    /**
     * One instance is attached to every cell, so popup and counter are shared: a down on any cell
     * replaces the current popup, and up or cancel dismisses it.
     */
    private View.OnTouchListener pagerTouchListener = new View.OnTouchListener() {
        PopupWindow popup = null;
        TextView counter = null;

        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {
            switch (motionEvent.getAction()) {
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    if (popup != null)
                    {
                        popup.dismiss();
                        popup = null;
                    }
                    break;
                case MotionEvent.ACTION_DOWN:
                    showPopup((ImageView) view);
                    break;
            }
            return false;
        }
        // Builds a non-focusable 80 x 130 dp window showing the cell's drawable and places it 15
        // dp left and 88 dp above the cell's window position; at density 2.0 a cell at (100, 400)
        // puts the popup at (70, 224).
        public void showPopup(ImageView imageView)
        {
            if (popup != null)
            {
                popup.dismiss();
                popup = null;
            }
            final float scale = getContext().getResources().getDisplayMetrics().density;
            if (popup == null)
            {
                LayoutInflater I = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                View v = I.inflate(R.layout.popup_indicator, null, false);
                popup = new PopupWindow(v, (int)(80 * scale),(int) (130 * scale), false);
                popup.setOutsideTouchable(false);
                counter = (TextView) v.findViewById(R.id.tvPopCounter);
                // setCompoundDrawables draws the drawable at the bounds it already has, here those
                // set when the cell drew it.
                counter.setCompoundDrawables(imageView.getDrawable(), null, null, null); 
                
            }
            int[] xy = new int[2];
            imageView.getLocationInWindow(xy);
            popup.showAtLocation(imageView, Gravity.NO_GRAVITY, (int) (xy[0] - POPUP_X_OFFSET * scale), (int)(xy[1] - (88) * scale));
        }
    };

    /**
     * Layout inflation path; the style is always "iphone" here.
     */
    public EmojiKeyboardView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        initKeyboard("iphone");
    }
    
    /**
     * Programmatic path used by EmojiViewFactory to choose the style.
     */
    public EmojiKeyboardView(Context context,String style)
    {
        super(context);
        initKeyboard(style);
    }

    /**
     * Order matters: the layout must be inflated before any findViewById, and emojiPager and the
     * buttons must exist before setLayoutMode and selectCategory run at the end.
     */
    protected void initKeyboard(String style)
    {
        ViewConfiguration cfg = ViewConfiguration.get(getContext());
        
    	// Any exception from the reflective call, including a null Method, leaves the fallback of
    	// 4000.
    	Method m = getScaledMaximumFlingVelocityMethod();
    	try
    	{
    		mMaximumVelocity = Integer.valueOf(m.invoke(cfg, new Object[]{null}).toString());
    	} catch (Exception e){
    		mMaximumVelocity = DEFAULT_MAX_FLING_VELOCITY;
    	}
    	emojiStyle = style;
        // When the decoded text is non-empty it is split on commas and entries that do not parse
        // as integers are dropped; "12,x,7" yields [12, 7].
        String recentlyIds = AppHelper.decodeBase64Prefixed(AppHelper.getPrefs(getContext()).getString(AppHelper.emojiRecentKey, ""));
        if (recentlyIds.length() >0)
        {
            String values[] = recentlyIds.split(",");
            ArrayList arrc = new ArrayList<Integer>();
            for (int i = 0; i < values.length; i++) {
            	try{
            		arrc.add(Integer.valueOf(values[i]));
            	}catch(Exception ex){
            		
            	}
            }
            // Replaces the recent list held by the EmojiData singleton, which CATEGORY_RECENT
            // reads later.
            EmojiData.getInstance().setRecentIds(arrc);

        }

        layoutInflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated into this view, so the findViewById calls below search the keyboard layout.
        layoutInflater.inflate(R.layout.keyboard, this);


	    // Fed from dispatchTouchEvent; long-press detection is turned off further down.
	    gestureDetector = new GestureDetector(this);
		int uiConfig = getResources().getConfiguration().orientation;
		
		if (uiConfig == Configuration.ORIENTATION_LANDSCAPE){
			layoutMode = MODE_LANDSCAPE;
		} else {
			layoutMode = MODE_PORTRAIT;
		}
		// The two counts are passed as given; their products, 21 and 18, match the caps
		// selectCategory puts on the recent list for each mode.
		if (MODE_PORTRAIT == layoutMode)
		{
			emojiPager = new EmojiPagerView(getContext(),3,7);
		} else {
			emojiPager = new EmojiPagerView(getContext(),2,9);
		}
		// Every page change is reported so the page can be restored when a category is opened
		// again.
		emojiPager.setOnViewSwitchListener(new PagerEvents.OnViewSwitchListener(){

			@Override
			public void onViewSwitched(View arg0, int pos) {
				reportPageView(pos);
			}
			
		});
		LinearLayout layout = (LinearLayout)findViewById(R.id.llContent);
		// selectCategory later inserts the indicator at index 0 of this layout, above the pager.
		layout.addView(emojiPager);
		backButton = (ImageButton) findViewById(R.id.btnBack );
		backButton.setBackgroundDrawable(AppHelper.getDrawableByName("emoji_delete_bg"));
		backButton.setImageDrawable(AppHelper.getDrawableByName("ic_emoji_delete"));

        recentButton = (ImageButton) findViewById(R.id.btnRecent  );    	
  		// Tags are Integer values; listeners read them back with toString and Integer.valueOf.
  		recentButton.setTag(CATEGORY_RECENT);
		recentButton.setBackgroundDrawable(AppHelper.getDrawableByName("ic_emoji_bg"));
		recentButton.setImageDrawable(AppHelper.getDrawableByName("ic_emoji_history"));

		gestureDetector.setIsLongpressEnabled(false);

        smileButton = (ImageButton) findViewById(R.id.btnSmile  );    	
  		smileButton.setTag(CATEGORY_SMILE);
		smileButton.setBackgroundDrawable(AppHelper.getDrawableByName("ic_emoji_bg"));
		smileButton.setImageDrawable(AppHelper.getDrawableByName("ic_emoji_smile"));
        flowerButton = (ImageButton) findViewById(R.id.btnFlower  );    	
  	    flowerButton.setTag(CATEGORY_FLOWER);
		flowerButton.setBackgroundDrawable(AppHelper.getDrawableByName("ic_emoji_bg"));
		flowerButton.setImageDrawable(AppHelper.getDrawableByName("ic_emoji_flower"));
        
        clockButton = (ImageButton) findViewById(R.id.btnRinger  );    	
  		clockButton.setTag(CATEGORY_CLOCK);
		clockButton.setBackgroundDrawable(AppHelper.getDrawableByName("ic_emoji_bg"));
		clockButton.setImageDrawable(AppHelper.getDrawableByName("ic_emoji_clock"));

        carButton = (ImageButton) findViewById(R.id.btnCar );    	
  		carButton.setTag(CATEGORY_CAR);
		carButton.setBackgroundDrawable(AppHelper.getDrawableByName("ic_emoji_bg"));
		carButton.setImageDrawable(AppHelper.getDrawableByName("ic_emoji_car"));

        symbolButton = (ImageButton) findViewById(R.id.btnSymbol  );    	
  		symbolButton.setTag(CATEGORY_SYMBOL);
		symbolButton.setBackgroundDrawable(AppHelper.getDrawableByName("ic_emoji_bg"));
		symbolButton.setImageDrawable(AppHelper.getDrawableByName("ic_emoji_sign"));

        // Only an initial state; selectCategory at the end clears every tab and selects the one
        // for startPos.
        smileButton.setSelected(true);

        recentButton.setOnTouchListener(tabTouchListener);
        smileButton.setOnTouchListener(tabTouchListener);
        flowerButton.setOnTouchListener(tabTouchListener);
        clockButton.setOnTouchListener(tabTouchListener);
        carButton.setOnTouchListener(tabTouchListener);
        symbolButton.setOnTouchListener(tabTouchListener);

        
	    RecentSmileStore sr = null;
        // Stays CATEGORY_SMILE when recent-smile is off, no keyboard record exists, or the stored
        // value does not parse.
        int startPos = CATEGORY_SMILE;
 	   	if (AppPreferences.isUsingRecentSmile(getContext())){
 	   		sr = RecentSmileStore.getInstance(getContext());
 	   		sr.load(getContext());
 	   		try{
 	   			// Only a record of this keyboard (tag "1") holds a category; the smiley pads store
 	   			// their page under the same key.
 	   			if ("1".equals(sr.getRecentSmileTag()))
 	   				startPos = Integer.valueOf(sr.getRecentSmile1());
 	   		}catch(Exception ex){}
 	   	}

        // Holding the back button keeps deleting until it is released
        backButton.setOnTouchListener(new OnTouchListener() {
        	// A down that finds a task still set only stops it; a down with none starts a new
        	// task. Up or cancel stops it. Returning false lets the button react normally.
        	DeleteRepeatTask repeatTask = null;
                   
        	@Override
			public boolean onTouch(View view, MotionEvent motionEvent) {
				int action = motionEvent.getAction();
				if (MotionEvent.ACTION_DOWN == action)
				{
					if (repeatTask != null){
						repeatTask.quit();
						repeatTask = null;
					} else
					{
						repeatTask = new DeleteRepeatTask();
						// The first deletion follows the first 250 ms sleep, and publishProgress
						// runs before stopped is checked again, so a tap released sooner still
						// deletes once.
						repeatTask.execute();
					} 
				} else if ((MotionEvent.ACTION_CANCEL == action) || (MotionEvent.ACTION_UP == action))				
				{
					if (repeatTask != null){
						repeatTask.quit();
						repeatTask = null;
					}
				}
				return false;
			}
		});
        
        // Must follow the creation of emojiPager and the buttons, whose layout params it sets.
        setLayoutMode(layoutMode);
 		selectCategory(startPos);
    }
    
    /**
     * The worker thread only sleeps and publishes progress; the deletion itself happens in
     * onProgressUpdate on the main thread, where the EditText may be edited.
     */
    class DeleteRepeatTask extends AsyncTask<Void,Void, Void>{

    	/**
    	 * Volatile so that quit, called from the main thread, is seen by the worker loop.
    	 */
    	private volatile boolean stopped = false;

    	protected void onProgressUpdate(Void[] arg) {
    		trimBindText(arg);
    	}
    	
    	public void quit(){
    		stopped = true;
    	}
    	
    	@Override
    	protected Void doInBackground(Void... arg0) {
    		while(!stopped)
    		{
    			try {
					Thread.sleep(250);
					publishProgress();
				} catch (InterruptedException e) {
					// An interrupt is only logged; the loop ends only through quit.
					e.printStackTrace();
				}
    		}
    		return null;
    	}
 
        protected void trimBindText(Void... arg0){
            // Needs the cursor at index 1 or later; at the start of the text, or with no selection
            // (-1), nothing is deleted.
            if ((getBindText() != null ) && (getBindText().getSelectionStart() >= 1 ))
            {
            	deleteEmojiBeforeCursor(getBindText());
            }   	
            super.onProgressUpdate(arg0);
        }
   	
    }

    
    private void clearSelection()
    {
        recentButton.setSelected(false);
        smileButton.setSelected(false);
        flowerButton.setSelected(false);
        clockButton.setSelected(false);
        carButton.setSelected(false);
        symbolButton.setSelected(false);
    }

    /**
     * Appends in source order, keeping duplicates.
     */
    public void addIntsTo(ArrayList<Integer> target ,int[] source)
    {
        for (int i = 0; i < source.length; i++)
            target.add(source[i]);
    }

    private ArrayList<Integer> toIntegerList(int[] kk)
    {
        ArrayList<Integer> out = new ArrayList<Integer>();
        for (int i = 0; i < kk.length; i++)
            out.add(kk[i]);
        return out;
    }

    /**
     * category must be one of the six constants, since no other case sets bb before it is used.
     * Each call rebuilds the pager from scratch and then restores a saved page.
     */
    public void selectCategory(int category)
    {
        clearSelection();

        LinearLayout layout = (LinearLayout) findViewById(R.id.llContent);

        // Old pages are cleared before the new icons are set.
        emojiPager.removeAllViews();

        List<Integer> bb = null;
        currentCategory = category;
        switch (category)
        {
            case CATEGORY_SMILE:
            	if (emojiStyle.equalsIgnoreCase("iphone"))	
            		bb = toIntegerList(EmojiData.IPHONE_SMILES);
            	else
            		bb = toIntegerList(EmojiData.ALT_SMILES);	
                smileButton.setSelected(true);
                break;

            case CATEGORY_RECENT:
            	// Cap of 21 in portrait and 18 in landscape; with 25 recent ids in portrait,
            	// indices 24 down to 21 are removed, keeping the first 21.
            	int maxCount = 21;
            	bb = toIntegerList(EmojiData.getInstance().getRecentIds());
            	if (1 == layoutMode){
            		maxCount = 18;
            	}
            	if (bb.size() >=1)	
            		for (int i = (bb.size() - 1);i >= maxCount;i--)bb.remove(i);
                recentButton.setSelected(true);
                break;

            case CATEGORY_FLOWER:
            	if (emojiStyle.equalsIgnoreCase("iphone"))	
            		bb = toIntegerList(EmojiData.IPHONE_FLOWERS);
            	else
            		bb = toIntegerList(EmojiData.ALT_FLOWERS);
                flowerButton.setSelected(true);
                break;

            case CATEGORY_CLOCK:
            	if (emojiStyle.equalsIgnoreCase("iphone"))	
            		bb = toIntegerList(EmojiData.IPHONE_CLOCKS);
            	else
            		bb = toIntegerList(EmojiData.ALT_CLOCKS);
                clockButton.setSelected(true);
                break;

            case CATEGORY_CAR:
            	if (emojiStyle.equalsIgnoreCase("iphone"))	
            		bb = toIntegerList(EmojiData.IPHONE_CARS);
            	else
            		bb = toIntegerList(EmojiData.ALT_CARS);
                carButton.setSelected(true);
                break;

            case CATEGORY_SYMBOL:
            	if (emojiStyle.equalsIgnoreCase("iphone"))	
            		bb = toIntegerList(EmojiData.IPHONE_SYMBOLS);
            	else
            		bb = toIntegerList(EmojiData.ALT_SYMBOLS);
                symbolButton.setSelected(true);
                break;

        }
        emojiPager.setIconsWithMode(bb, 3);
 
        // When the pager reports no indicator, one is built in a centred FrameLayout with a 2 dp
        // top margin and put at index 0 of llContent; otherwise the existing one is reused.
        CircleFlowIndicator f = emojiPager.getFlowIndicator();
        if (f == null)
        {
        	FrameLayout fl = new FrameLayout(getContext());
        	FrameLayout.LayoutParams lpp = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT);
        	lpp.gravity = Gravity.CENTER_HORIZONTAL;
        	fl.setLayoutParams(lpp);
        	f = new CircleFlowIndicator(getContext());
        	lpp = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
        	lpp.gravity = Gravity.CENTER_HORIZONTAL;
        	lpp.topMargin = (int)(AppHelper.getDensity()*2);
        	fl.addView(f ,lpp);
        	layout.addView(fl,0);
        }
        // Listeners are set again on every call, after the new icons.
        emojiPager.setOnChildTouchListener(pagerTouchListener);
        emojiPager.setOnChildClickListener(itemClickListener);
        emojiPager.setCircleFlowIndicator(f);
        
        if (bb.size() >0)
        {
        	// The saved page is applied to whichever category is opened and is read only when
        	// recent-smile is enabled; with 3 pages a stored 5 falls back to 0.
        	int savedPos = 0;
            if (AppPreferences.isUsingRecentSmile(getContext())){
        	    RecentSmileStore sr = RecentSmileStore.getInstance(getContext());

            	try{
            		sr.load(getContext());
            		savedPos = Integer.valueOf(sr.getRecentSmile2());
            	}catch(Exception ex){}
            }
            // Only 0 through the last page is accepted. Anything else reverts to screen 0.
            if ((savedPos >= emojiPager.getViewsCount()) || (savedPos < 0)){
            	savedPos = 0;
            }

        	emojiPager.setStaticScreen(savedPos);
        }

    }

    /**
     * Pages hold 20 ids in landscape and 21 in portrait; 45 ids in portrait give ceil(45 / 21) = 3
     * pages of 21, 21 and 3, and an empty array gives no pages.
     */
    public ArrayList<ArrayList<Integer>> splitIntoPages(int[] source, Context context)
    {
        int pSize = 0;
        if (layoutMode == MODE_LANDSCAPE)
            pSize = 20;
        else
            pSize = 21;
        ArrayList<ArrayList<Integer>> out = new ArrayList<ArrayList<Integer>>();
        int max = source.length;
        int pages = (int) Math.ceil(Double.parseDouble(String.valueOf(source.length)) / (pSize));
        for (int i = 0; i < pages; i++)
        {
            ArrayList<Integer> page = new ArrayList<Integer>();
            for (int ii = 0; ii < pSize; ii++)
            {
                int pos = i * pSize + ii;
                if (pos >= max)
                    break;
                page.add(source[pos]);
            }
            out.add(page);
        }
        return out;
    }

    /**
     * Needs emojiPager and every button set, as setStyle resizes them.
     */
    public void setLayoutMode(int newMode)
    {
        layoutMode = newMode;
        setStyle(layoutMode);
    }
    
    /**
     * One LayoutParams object is shared by all seven buttons, each with weight 1, so they share
     * the row's spare width equally.
     */
    public void setStyle(int styleId)
    {
        LinearLayout tmpLayout = (LinearLayout) findViewById(R.id.llContent);

        // Landscape: a 90 dp pager with a 12 dp right margin and 35 dp buttons.
        if (styleId == MODE_LANDSCAPE)
        {
        	LayoutParams lpp = new LayoutParams(LayoutParams.WRAP_CONTENT,(int)(LANDSCAPE_PAGER_HEIGHT *AppHelper.getDensity()));
        	lpp.rightMargin =(int)(12*AppHelper.getDensity());
        	emojiPager.setLayoutParams(lpp);
        	lpp  = new LayoutParams(LayoutParams.WRAP_CONTENT,(int)(LANDSCAPE_BUTTON_HEIGHT *AppHelper.getDensity()));
        	lpp.weight = 1;
        	backButton.setLayoutParams(lpp);
            recentButton.setLayoutParams(lpp);
            smileButton.setLayoutParams(lpp);
            flowerButton.setLayoutParams(lpp);
            clockButton.setLayoutParams(lpp);
            carButton.setLayoutParams(lpp);
            symbolButton.setLayoutParams(lpp);        	

        }
        else
        {

            	// Portrait: a 153 dp pager with 12 dp side margins and 40 dp buttons.
            	LayoutParams lpp = new LayoutParams(LayoutParams.WRAP_CONTENT,(int)(PORTRAIT_PAGER_HEIGHT *AppHelper.getDensity()));
            	lpp.leftMargin =(int)(12*AppHelper.getDensity());
            	lpp.rightMargin =(int)(12*AppHelper.getDensity());
            	emojiPager.setLayoutParams(lpp);
            	lpp  = new LayoutParams(LayoutParams.WRAP_CONTENT,(int)(PORTRAIT_BUTTON_HEIGHT *AppHelper.getDensity()));
            	lpp.weight = 1;
            	backButton.setLayoutParams(lpp);
                recentButton.setLayoutParams(lpp);
                smileButton.setLayoutParams(lpp);
                flowerButton.setLayoutParams(lpp);
                clockButton.setLayoutParams(lpp);
                carButton.setLayoutParams(lpp);
                symbolButton.setLayoutParams(lpp);        	

        }

    }

    /**
     * Fallback target; getBindText prefers the focused EditText of the hosting Activity.
     */
    public void setBindEditText(EditText editText)
    {
        bindEditText = editText;
    }

    /**
     * Removes every child of the parent, not only this view.
     */
    public void detachFromParent() {
        if (getParent() instanceof ViewGroup)
            ((ViewGroup) getParent()).removeAllViews();
    }

    /**
     * The index is first mapped to a smiley key, then to a spannable; a null spannable inserts
     * nothing. Insertion is at the selection start of the target from getBindText.
     */
    public void insertEmoji(int index)
    {

        String key = EmojiManager.getInstance(getContext(),null).getSmileyKey(index);
        CharSequence emoji = EmojiManager.getInstance(getContext(),null).toSpannable(key);

        if (emoji == null)
            return;

        if (getBindText() != null)
        {
        	getBindText().getEditableText().insert(getBindText().getSelectionStart(),emoji);

        }
    }
    
    /**
     * Deletes the union of all ImageSpans touching the range from one before the selection start
     * to the selection end, so a multi-character emoji goes in one step; a span over 4..6 with the
     * cursor at 6 deletes 4..6. Without spans one character is removed. Returns false only when
     * there is no Editable.
     */
    public boolean deleteEmojiBeforeCursor(EditText text)
    {
    	Editable txt = text.getEditableText();
    	if (txt == null)
    		return false;
    	// The batch edit groups the deletion into one change for the input connection.
    	text.beginBatchEdit();
    	ImageSpan ss []  =txt.getSpans(text.getSelectionStart() - 1, text.getSelectionEnd(),ImageSpan.class);
    	if ((ss != null) && (ss.length > 0))
    	{
    		int start = txt.getSpanStart(ss[0]);
    		int end = txt.getSpanEnd(ss[0]);
    		for (int i=0;i<ss.length;i++){
    			if (txt.getSpanStart(ss[i]) < start)
    				start = txt.getSpanStart(ss[i]);
    			if (txt.getSpanEnd(ss[i]) > end)
    				end = txt.getSpanEnd(ss[i]);
    		}
    		txt.delete(start, end);
    	} else
    	{
    		txt.delete(text.getSelectionStart() - 1, text.getSelectionStart());
    	}
    	text.endBatchEdit();
    	return true;
    }
    
    public void onScreenChanged(int screenType, int currentScreen)
    {
    }

    /**
     * Queried again on every call, so focus moving to another EditText redirects inserts and
     * deletes.
     */
    private EditText getBindText()
    {
        if (bindEditText.getContext() instanceof Activity)
        {
            Activity a = (Activity) bindEditText.getContext();
            View v = a.getCurrentFocus();
            if (v instanceof EditText)
                return (EditText) v;
        }
        return bindEditText;
    }

    /**
     * Thin wrappers over BaseInputConnection, returning -1 when there is no composing span.
     */
    public static int getComposingSpanStart(Spannable spannable)
    {
        return BaseInputConnection.getComposingSpanStart(spannable);
    }

    public static int getComposingSpanEnd(Spannable spannable)
    {
        return BaseInputConnection.getComposingSpanEnd(spannable);
    }

    /**
     * Scales the base value by density and rounds to nearest; a base of 10 at density 1.5 gives
     * (int)(15.5) = 15.
     */
    private static int getMinimumFlingVelocity(Context context)
    {
        if (mMinimumFlingVelocity < 0)
            mMinimumFlingVelocity = (int) (ViewConfiguration.getMinimumFlingVelocity() * AppHelper.getDensity() + 0.5f);
        return mMinimumFlingVelocity;
    }

    private static int getTouchSlop(Context context)
    {
        if (touchSlop < 0)
            touchSlop = (int) (ViewConfiguration.getTouchSlop() * AppHelper.getDensity() + 0.5f);
        return touchSlop;
    }

    /**
     * Looks up a non-public method by its parameter types; the result is cached only on success.
     */
    private static Method getComputeCurrentVelocityMethod()
    {
        if (computeVelocityMethod != null)
        {
            return computeVelocityMethod;
        }
        try
        {
            computeVelocityMethod = VelocityTracker.class.getDeclaredMethod("computeCurrentVelocity", new Class[] {
                    int.class, float.class });
            return computeVelocityMethod;
        }
        catch (Exception e)
        {
            return null;
        }
    }

    /**
     * Same caching pattern for the public getScaledMaximumFlingVelocity.
     */
    private static Method getScaledMaximumFlingVelocityMethod()
    {
        if (scaledMaxFlingVelocityMethod != null)
        {
            return scaledMaxFlingVelocityMethod;
        }
        try
        {
            scaledMaxFlingVelocityMethod = ViewConfiguration.class.getMethod("getScaledMaximumFlingVelocity");
            return scaledMaxFlingVelocityMethod;
        }
        catch (Exception e)
        {
            return null;
        }
    }
    
    /**
     * The detector sees every event before the children; all listener callbacks return false, so
     * normal dispatch is unchanged.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent event)
    {
        gestureDetector.onTouchEvent(event);
        return super.dispatchTouchEvent(event);
    }

    public boolean onDoubleTap(MotionEvent arg0) {
        return false;
    }

    public boolean onDoubleTapEvent(MotionEvent arg0) {
        return false;
    }
    
	@Override
	public boolean onDown(MotionEvent arg0) {
		return false;
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float v, float vv) {
			 return false;
	}

	@Override
	public void onLongPress(MotionEvent arg0) {
		
	}

	@Override
	public boolean onScroll(MotionEvent arg0, MotionEvent arg1, float arg2, float arg3) {
		return false;
	}

	@Override
	public void onShowPress(MotionEvent arg0) {
		
	}

	public boolean onSingleTapConfirmed(MotionEvent arg0) {
		return false;
	}

	@Override
	public boolean onSingleTapUp(MotionEvent arg0) {
		return false;
	}
	
	/**
	 * Maps a list of emoji ids to ImageView cells that share the pager's click and preview
	 * behaviour.
	 */
	class EmojiAdapter extends BaseAdapter
	{
		private final Context mContext;
		private final int itemLayoutRes;
		private final LayoutInflater mInflater;
		List<Integer> emojiIds;
	
		private View.OnClickListener clickListener = new View.OnClickListener() {

		        @Override
		        public void onClick(View v)
		        {
		            if (v.getTag() != null)
		            {
		                EmojiData.getInstance().addRecent((Integer.valueOf(v.getTag().toString())), mContext);
		                insertEmoji((Integer.valueOf(v.getTag().toString())));
		            }
		        }
		    };
		
		public EmojiAdapter(Context context,int layoutRes,List<Integer> icons)
		{
			mContext = context;
			itemLayoutRes = layoutRes;
			mInflater = LayoutInflater.from(mContext);	
			emojiIds = icons;
		}
		
		@Override
		public int getCount() {
			// A null list counts as empty.
			if (emojiIds == null)
				return 0;
			else
				return emojiIds.size();
		}

		@Override
		public Object getItem(int arg0) {
			return emojiIds == null? null:emojiIds.get(arg0);
		}

		@Override
		public long getItemId(int arg0) {
			return arg0;
		}

		/**
		 * Reuses convertView when given; only ImageView cells are filled in, tagged with their id
		 * for the click and preview listeners. getItem must not return null here.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null)
			{
				convertView = mInflater.inflate(itemLayoutRes,parent,false);
			}
			
			Integer id = Integer.valueOf((getItem(position).toString()));
			if (convertView instanceof ImageView)
			{
				ImageView img = (ImageView)convertView;
				img.setImageDrawable(AppHelper.getEmojiDrawable(getContext(),id));
				img.setFocusable(false);
				img.setFocusableInTouchMode(false);
	            img.setClickable(true);
	            img.setOnClickListener(clickListener);
	            img.setTag(id);
	            img.setOnTouchListener(pagerTouchListener);
			} 
			
			return convertView;
		}
		
	}
	/**
	 * Saves the category and page under tag "1"; this write is guarded by isUseNewSkinConfig,
	 * while the reads in initKeyboard and selectCategory are guarded by isUsingRecentSmile.
	 */
	public void reportPageView(int newPage)
	{
 	   if (AppPreferences.isUseNewSkinConfig(getContext())){
 		   RecentSmileStore.getInstance(getContext()).save(getContext(), "1", "" +currentCategory, "" + newPage, null, null,null);
 	   }
	}	

}
