/*
 * Presents a pageable grid of smileys above a delete key and inserts the chosen item into a text
 * field. Construction runs init, which inflates the layout, adds an EmojiPagerView, wires the
 * delete key to a CaretWatcherTask and ends in applyStyle. applyStyle sizes the pager and calls
 * loadEmotions, which fills the pager, adds a page indicator and restores the saved page. Clicks
 * on pager items go through mInsertEmotionListener into the EditText chosen by getBindText, while
 * touches show the item's comment text. Page switches are persisted by saveLastPage, and the
 * static suffix is shared by every instance.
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
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.velrodex.app.hcsmspad.R;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

public class EmotionKeyboardView extends LinearLayout implements GestureDetector.OnGestureListener{

	/**
	 * Density-scaled touch slop cached across all instances; -1 means getTouchSlop has not
	 * computed it yet.
	 */
	private static int sTouchSlop = -1;
	
	/**
	 * Cached the same way as sTouchSlop, by getMinFlingVelocity; -1 means not yet computed.
	 */
	private static int mMinimumFlingVelocity = -1;
	private static int mMaximumFlingVelocity = -1;

	/**
	 * Used for mMaximumVelocity when reading the scaled maximum fling velocity through reflection
	 * fails.
	 */
	private static final int MAX_FLING_FALLBACK = 4000;

	/**
	 * Pager heights in density-independent units; setStyle multiplies them by the display density,
	 * so 153 at density 2.0 gives a 306-pixel pager.
	 */
	public final static int ITEM_HEIGHT_SMALL = 90;  
	public final static int ITEM_HEIGHT_LARGE = 153;
	
	public final static int PAGE_ROWS_A = 11; 
	public final static int PAGE_ROWS_B = 11;  
	 
	private static final int TAB_COUNT_A = 31;
	private static final int TAB_COUNT_B = 35;
	private static final int TAB_COUNT_C = 60;

	public final static int STYLE_SMALL = 1;
	public final static int STYLE_LARGE = 2;
	public final static String TYPE_EMOTION = "emotion";
	public final static String TYPE_CLASSIC_SYSTEM = "classic_system";
	public final static String TYPE_CLASSIC_ANDROID = "classic_android";
	public final static String TYPE_CLASSIC_VELRODEX = "classic_velrodex";
	
	
	public final static int DEFAULT_PAGE = 0;

	VelocityTracker mVelocityTracker = null;
	EmojiSource mPageAdapter = null;
	EmojiPagerView mEmotionPager = null;

	private int mMaximumVelocity;
	private LayoutInflater mInflater;
	ViewFlipper mViewFlipper;
 
	private GestureDetector mGestureDetector;

	private ImageButton mTabButton1;
	private ImageButton mTabButton2;
	private ImageButton mTabButton3;
	private ImageButton mTabButton4;
	private ImageButton mTabButton5;
	private ImageButton mTabButton6;

	private ImageButton mBackButton;
	
	private EditText mBindEditText;
	private TextView mCommentView ;

	/**
	 * Category passed to SmileyParser.getSmileyItems; only the five-argument constructor sets it,
	 * so the other constructors load with -1.
	 */
	private int mCategoryIndex =  -1 ;
	
	private static Method sComputeVelocityMethod;
	private static Method sMaxFlingVelocityMethod; 
 

	public int mStyle = STYLE_LARGE;
	private String mDefaultType = TYPE_EMOTION;
	private String mType = "iphone" ;
	
	/**
	 * Static, so any constructor or setSuffix call changes the suffix used by every instance's
	 * later loads and adapter images.
	 */
	private static String sSuffix ;

	public EmotionKeyboardView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(mDefaultType, getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE);
	}

	public EmotionKeyboardView(Context context, String title ,String suffix , boolean mIsLandscape, int index) {
		super(context); 
		// Index and suffix are stored before init because init ends in loadEmotions, which reads
		// both.
		mCategoryIndex = index;
		sSuffix = suffix;
		init(title, mIsLandscape);
	}
	
	public EmotionKeyboardView(Context context, String title,boolean mIsLandscape) {
		super(context);
		init(title, mIsLandscape);
	}
	
	public void setSuffix(String suffix){
		sSuffix = suffix;
	}

	protected void init(String title, boolean mIsLandscape) {
	    ViewConfiguration configuration = ViewConfiguration.get(getContext());
   
        // The method is looked up by reflection and cached; a null lookup or any exception from
        // invoke leaves MAX_FLING_FALLBACK in mMaximumVelocity.
        Method getScaledMaximumFlingVelocity = getScaledMaximumFlingVelocityMethod();
        try {
	        mMaximumVelocity= Integer.valueOf(getScaledMaximumFlingVelocity.invoke(configuration, (Object) null).toString());
        } catch (Exception e) {
	        mMaximumVelocity = MAX_FLING_FALLBACK;
        }
		mType = title;
		mInflater = (LayoutInflater) getContext().getSystemService(
				Context.LAYOUT_INFLATER_SERVICE);
		// Inflating with this view as root attaches the layout's children here, which the
		// findViewById calls below depend on.
		mInflater.inflate(R.layout.smile_keyboard, this);

		mGestureDetector = new GestureDetector(this);

		mStyle = STYLE_LARGE;
		mEmotionPager = new EmojiPagerView(getContext(), 3, 3,new View.OnTouchListener() {
			// Each listener owns its own task reference, so the pager and the delete key below
			// each track at most one running task.
			CaretWatcherTask caretTask = null;
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				int action = event.getAction();
				if ( MotionEvent.ACTION_DOWN == action)
				{
					

					// A down that finds a running task stops it instead of starting a second one.
					if ( null != caretTask) {

						caretTask.quit();
						caretTask = null;
					}
					else 
					{
						caretTask = new CaretWatcherTask();
						caretTask.execute();
						 
					
					}
					
				}
				else if (MotionEvent.ACTION_CANCEL == action || MotionEvent.ACTION_UP == action)
				{
					
					if (null != caretTask) caretTask.quit();
					caretTask = null;
				
				}
				// Returning false leaves the touch to the pager's own handling.
				return false;
			}
		});
		((LinearLayout) findViewById(R.id.llContent)).addView(mEmotionPager);
		// Every page switch is written out through saveLastPage so loadEmotions can reopen the
		// same page later.
		mEmotionPager.setOnViewSwitchListener(new PagerEvents.OnViewSwitchListener()
		{
			@Override
			public void onViewSwitched(View paramView, int paramInt)
			{	
				saveLastPage(paramInt);
			}
		
		});

		mBackButton = (ImageButton) findViewById(R.id.btnBack);
		
		mBackButton.setBackgroundDrawable(AppHelper.getDrawableByName( "emoji_delete_bg"));
		mBackButton.setImageDrawable(AppHelper.getDrawableByName( "ic_emoji_delete"));
		// Keeps the delete key at least one seventh of the screen width, scaled by density.
		int width= (int) ((AppHelper.getScreenWidth(getContext())/7)*AppHelper.getDensity());
		mBackButton.setMinimumWidth(width);
        this.mCommentView = (TextView)findViewById(R.id.tvComment);
        int smiley_button_text_color = AppHelper.getColorByName("smileys_button_text_color") ;
        this.mCommentView.setTextColor(smiley_button_text_color); 
        this.mCommentView.setBackgroundDrawable(AppHelper.getDrawableByName("ic_smile_name_bg")); 
		  
		// With long press disabled, the detector never reports onLongPress.
		mGestureDetector.setIsLongpressEnabled(false);
		 
		// holding the back button keeps deleting until it is released
		mBackButton.setOnTouchListener(new View.OnTouchListener() {
			CaretWatcherTask caretTask = null;
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				int action = event.getAction();
				// Down starts a task that deletes repeatedly; up or cancel stops it, so holding
				// the key keeps deleting.
				if ( MotionEvent.ACTION_DOWN == action)
				{
					if ( null != caretTask) {

						caretTask.quit();
						caretTask = null;
					}
					else 
					{
						caretTask = new CaretWatcherTask();
						caretTask.execute();
						 
					
					}
					
				}
				else if (MotionEvent.ACTION_CANCEL == action || MotionEvent.ACTION_UP == action)
				{
					
					// quit only sets a flag; the background loop sees it after its current sleep.
					if (null != caretTask) caretTask.quit();
					caretTask = null;
				
				}
				// Returning false lets the button's own touch handling still run.
				return false;
			}
		});
		// Must come last in init because it needs mEmotionPager, which is created above.
		applyStyle(mStyle);

	}

	/**
	 * Clears the selected state on all six tab buttons.
	 */
	private void resetTabSelection() {
		mTabButton1.setSelected(false);
		mTabButton2.setSelected(false);
		mTabButton3.setSelected(false);
		mTabButton4.setSelected(false);
		mTabButton5.setSelected(false);
		mTabButton6.setSelected(false);
	}

	/**
	 * Appends each value of array to arrayList in order, boxed as Integer.
	 */
	public void addIntArray(ArrayList<Integer> arrayList, final int[] array) {
		for (int i = 0; i < array.length; i++) {
			arrayList.add(Integer.valueOf(array[i]));
		}
	}
	
	/**
	 * Renders SmileyItems from a row layout: text buttons for the emotion type, image buttons
	 * otherwise, each tagged so the touch listener can show a comment.
	 */
	class EmotionAdapter extends BaseAdapter
	{
		 private final LayoutInflater mInflater;
	     private final int mItemLayoutRes;
	     private final Context mContext; 
	     List<SmileyItem> mItems;

	     public EmotionAdapter(Context context, int itemLayoutRes, List<SmileyItem> items) {
	         mContext = context;
	         mItemLayoutRes = itemLayoutRes ;
	         mInflater = LayoutInflater.from(context); 
	         mItems= items; 
	     }
	     
	     private OnTouchListener mCommentTouchListener = new View.OnTouchListener()
		 {
			  public boolean onTouch(View paramView, MotionEvent paramMotionEvent)
			   {
			     int i = paramMotionEvent.getAction();
			     // Actions 0 and 2 are ACTION_DOWN and ACTION_MOVE; while pressed, the part after
			     // "&&&&" in the tag is shown, and any other action clears the comment.
			     if ((i == 0) || (i == 2))
			     { 
			        if (paramView.getTag() != null)
			        {
			        	String[] arrayOfString = paramView.getTag().toString().split("&&&&");
			        	if (arrayOfString.length == 2)
			        	{
			        		mCommentView.setText(arrayOfString[1]);
			        	}
			        }
			        
			      }
			      else
			      {
			        mCommentView.setText("");
			      }
			      return false;
			    }	 			 
		 };
		 
	     public int getCount() {
	    	 // A null item list counts as empty.
	    	 return mItems == null ? 0 : mItems.size();
	     }
	 
	     public Object getItem(int position) {
	    	 return mItems == null ? null : mItems.get(position);
	     }
	 
	     public long getItemId(int position) {
	         return position;
	     }
	     
	     public View getView(int position, View convertView, ViewGroup parent) {
	         
	         View view = convertView;
	         
	         // A new row is inflated only when no recycled view is supplied.
	         if (view == null) {
	             view = mInflater.inflate(mItemLayoutRes, parent,false);
	         }
	         
	         SmileyItem item = (SmileyItem) this.getItem(position);
	          
	         // Only RelativeLayout rows are filled in; any other row is returned as inflated.
	         if (view instanceof RelativeLayout) 
	         {	     
	        	 TextView tvButton = (TextView)view.findViewById(R.id.tvButton);	 
	        	 ImageButton imgButton = (ImageButton)view.findViewById(R.id.imgButton);
	        	 if (TYPE_EMOTION.equalsIgnoreCase(mType))
	        	 {	 

	        		 tvButton.setText(item.getKey());
	        		 tvButton.setTextColor(AppHelper.getColorByName("smileys_button_text_color") );
	        		 tvButton.setBackgroundDrawable( AppHelper.getDrawableByName("ic_smile_t_bg"));
	        		 tvButton.setClickable(true); 
	        		 tvButton.setOnTouchListener(mCommentTouchListener);     		
	        		 tvButton.setTag(item.getKey());   
	        		 tvButton.setGravity(Gravity.CENTER);     		 
	        		 // This tag replaces the one set two lines above; for key "(^_^)" and value
	        		 // "smile" it becomes "(^_^)&&&&smile", so the comment listener shows smile.
	        		 tvButton.setTag(item.getKey() + "&&&&" + item.getValue()); 
	        	 }
	        	 else
	        	 { 	        		  
	        		 imgButton.setVisibility(View.VISIBLE);
	        		 // Image items need a numeric key, which selects the drawable from the
	        		 // SmileyManager configured with the current static suffix.
	        		 imgButton.setImageDrawable(SmileyManager.configure(mContext, sSuffix).getSmileyDrawable(Integer.valueOf(item.getKey())));
	        	 	 imgButton.setBackgroundDrawable( AppHelper.getDrawableByName("ic_smile_t_bg"));
	        	 	 imgButton.setOnTouchListener(mCommentTouchListener);
	        		 // The halves of the value are swapped into the tag, so a value "a&&&&b" gives
	        		 // the tag "b&&&&a" and the comment shown is a.
	        		 String[] arrayOfString = item.getValue().split("&&&&");
	        		 if (arrayOfString.length == 2)
		        	 {		        		 
	        			 imgButton.setTag(arrayOfString[1] + "&&&&" + arrayOfString[0]);
		        	 }
	        		 else
	        		 { 	
	        			 imgButton.setTag(item.getKey());
	        		 }	          	 	 
	        	 }
	         }	         
	         
	         
	         return view; 
	     }
	     
	}

	public void loadEmotions(String type) {
		Logger2.logMessage("", "test");
		LinearLayout linearList = (LinearLayout) findViewById(R.id.llContent);
		
		// Items come from SmileyParser for mCategoryIndex and the static suffix.
		ArrayList<SmileyItem> emotions =  SmileyParser.configure(getContext(), sSuffix).getSmileyItems(mCategoryIndex) ; 
		mEmotionPager.setIconsWithMode(emotions, 3  );
		mEmotionPager.setOnChildClickListener(mInsertEmotionListener);     
        mEmotionPager.setOnChildTouchListener(mCommentTouchListener);
        
		// The circle indicator sits in a full-width, wrap-height frame that is inserted at index 0
		// of llContent, above the pager.
		FrameLayout localFrameLayout = new FrameLayout(getContext());
        LinearLayout.LayoutParams localLayoutParams = new LinearLayout.LayoutParams(new LinearLayout.LayoutParams(-1, -2));
        localFrameLayout.setLayoutParams(localLayoutParams);

        CircleFlowIndicator indicator =new CircleFlowIndicator(getContext());
 
        mEmotionPager.setCircleFlowIndicator(indicator);

        FrameLayout.LayoutParams indicatorParams = new FrameLayout.LayoutParams(-2, -2); 
        // Gravity 1 is CENTER_HORIZONTAL; the top margin is two density-independent pixels.
        indicatorParams.gravity = 1;
        indicatorParams.topMargin = ((int)(2.0F * AppHelper.getDensity()));
        localFrameLayout.addView(indicator, indicatorParams);
        
        linearList.addView(localFrameLayout, 0);
		
         
		int screen = 0;
		// With recent pages enabled, the stored page is read back; a missing or non-numeric value
		// leaves page 0 because the exception is swallowed.
		if (AppPreferences.isUsingRecentSmile(getContext())) {
		   
			RecentSmileStore nStasticManager = RecentSmileStore.getInstance(getContext());  
			try {
				
				nStasticManager.load(getContext()); 
				screen = Integer.valueOf(nStasticManager.getRecentSmile1());
			} catch (Exception e) { 
			}
			
			// The saved page is checked against the page count; anything outside 0..count-1 resets
			// to 0.
			if ((screen >= mEmotionPager.getViewsCount()) || (screen < 0))
				screen = 0;
			if (nStasticManager != null) 
			{
				// The first saved field is 2 for the emotion type and 0 otherwise; the clamped
				// page is written back at once.
				int nperPage = TYPE_EMOTION.equalsIgnoreCase(mType)  ? 2 : 0;
				nStasticManager.save(getContext(),  String.valueOf(nperPage) ,  String.valueOf(screen),
						null, null, null, null);
			}
		}
		// Shows the restored page, or page 0 when recent pages are off.
		mEmotionPager.setStaticScreen(screen);
	}

	public ArrayList<ArrayList<SmileyItem>> paginate(ArrayList<SmileyItem> mItems,Context context)
	{
		// Splits items into pages of 8 in the small style and 9 otherwise. For 20 items at 9 per
		// page, ceil(20/9) is 3, giving pages of 9, 9 and 2; an empty list gives no pages.
		int pagenSize = mStyle == STYLE_SMALL ? 8:9;
		int nSize = mItems.size() ;

		
		int nPagecount = (int)Math.ceil(Double.parseDouble(String.valueOf(mItems.size())) 
				/ pagenSize);

		ArrayList<ArrayList<SmileyItem>> emotions =  new ArrayList<ArrayList<SmileyItem>>();
		for (int page = 0; page<nPagecount;page++)
		{
			ArrayList<SmileyItem> pageitems = new ArrayList<SmileyItem>();
			for (int i = 0; i < pagenSize ; i ++)
			{
				int nCurrent = page * pagenSize  + i;
				
				if (nCurrent >= nSize)
				{
					break;
				}
				pageitems.add(mItems.get(nCurrent));
			}
			
			emotions.add(pageitems);
			
		}
		return emotions;
	}
	/**
	 * Each call stores the style, resizes the pager and reloads its items.
	 */
	public void applyStyle(final int style) {
		mStyle = style;
		setStyle(mStyle);
		loadEmotions(mType);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		
	}

	 
	/**
	 * Only the pager's size changes: its width wraps content and its height is the style's item
	 * height times density.
	 */
	public void setStyle(int style) {
		LinearLayout emotionPane = (LinearLayout) findViewById(R.id.llContent);
		if (style == STYLE_SMALL) {
			mEmotionPager.setLayoutParams( new LinearLayout.LayoutParams(-2, (int) (ITEM_HEIGHT_SMALL*AppHelper.getDensity())));
		}
		else
		{
			mEmotionPager.setLayoutParams( new LinearLayout.LayoutParams(-2, (int) (ITEM_HEIGHT_LARGE*AppHelper.getDensity()) ));
			
			
		}
	}


	public void setBindEditText(EditText editText) {
		mBindEditText = editText;
		
	}
   
	/**
	 * Removes every child of the parent, including any siblings of this view, so the keyboard can
	 * be attached elsewhere.
	 */
	public void detachFromParent()
	{
		if ( getParent() instanceof ViewGroup)
		{
			ViewGroup vg = (ViewGroup )getParent();
			vg.removeAllViews(); 
		}
	}
	
	/**
	 * Looks up the key for index, converts it to spannable text and inserts it at the selection
	 * start of the field from getBindText; a null result or field skips the insert.
	 */
	public void insertEmotion(int index) {
		String text = EmojiManager.getInstance(getContext(), null)
				.getSmileyKey(index);

		
		CharSequence sequence = EmojiManager.getInstance(getContext(), null)
				.toSpannable(text);

		if (null != sequence && null != getBindText()) {
			getBindText().getEditableText().insert(
					getBindText().getSelectionStart(), sequence);
		}
	}

	/**
	 * Deletes backward by one unit. If ImageSpans overlap the range from one before the selection
	 * start to the selection end, the union of all of them is removed, so a smiley drawn over
	 * several characters goes in one step; otherwise the one character before the caret is
	 * removed. Callers must ensure the selection start is at least 1. Returns false only when the
	 * field has no editable text.
	 */
	public boolean deleteEmotion(EditText editText) {
		Editable editable = editText.getEditableText();
		if (editable == null) {
			return false;
		}

		// The batch edit groups the delete so the field reports a single change.
		editText.beginBatchEdit();

		ImageSpan[] imageSpan = editable.getSpans(
				editText.getSelectionStart() - 1, editText.getSelectionEnd(),
				ImageSpan.class);

		// With one span over 5..9 and the caret at 9, getSpans(8, 9) finds it and 5..9 is deleted.
		if (imageSpan != null && imageSpan.length > 0) {
			int start2 = editable.getSpanStart(imageSpan[0]);
			int end2 = editable.getSpanEnd(imageSpan[0]);

			for (int i = 0; i < imageSpan.length; i++) {
				int begin = editable.getSpanStart(imageSpan[i]);
				if (begin < start2)
					start2 = begin;

				int end = editable.getSpanEnd(imageSpan[i]);
				if (end > end2)
					end2 = end;

			}

			editable.delete(start2, end2);
		} else {
			editable.delete(editText.getSelectionStart() - 1,
					editText.getSelectionStart());
		}

		editText.endBatchEdit();

		return true;
	}

	/**
	 * Inserts the part before "&&&&" in the tag, or the whole tag when it does not split into
	 * exactly two parts, as plain text at the selection start.
	 */
	private EmojiPagerView.OnChildClickListener mInsertTextListener = new EmojiPagerView.OnChildClickListener()
	{		 
		@Override
		public void onChildClick(View paramView, int paramInt1, int paramInt2)
		{
			if (paramView.getTag() != null)
			{
				String str = paramView.getTag().toString();
				String[] arrayOfString = str.split("&&&&");
				if (arrayOfString.length == 2)
					str = arrayOfString[0];
				
				getBindText().getEditableText().insert(getBindText().getSelectionStart(), str); 
			}				
		}
	};
				
	
	/**
	 * Treats the tag as a decimal smiley index, inserts its spannable form and records the index
	 * as recently used; nothing happens when the tag, key or target is null.
	 */
	private EmojiPagerView.OnChildClickListener mInsertEmotionListener = new EmojiPagerView.OnChildClickListener() {
		
		@Override
		public void onChildClick(View paramView, int paramInt1, int paramInt2)
		{
			if (paramView.getTag() == null)
				return;
	     	String index = EmojiManager.getInstance(getContext(), null).getSmileyKey(Integer.parseInt(paramView.getTag().toString()));
	     	if (index != null)
	     	{
	     		CharSequence localCharSequence = EmojiManager.getInstance(getContext(),null).toSpannable(index);
	     		if ((localCharSequence != null) && (getBindText() != null))
	     		{
	     			getBindText().getEditableText().insert( getBindText().getSelectionStart(), localCharSequence);    		       			 
	     			EmojiData.getInstance().addRecent(Integer.parseInt(paramView.getTag().toString()), getContext());  
	     			
	     		}
	     	}  		 
			
		}
	};

	// shows the comment of the touched item while it is pressed
	private View.OnTouchListener mCommentTouchListener = new View.OnTouchListener()
	{
		@Override
		public boolean onTouch(View paramView, MotionEvent paramMotionEvent)
		{
			int i = paramMotionEvent.getAction();
			// A tag that does not split into exactly two parts leaves the previous comment
			// showing; returning false keeps the touched view's click handling working.
			if ((i == 0) || (i == 2))
			{
				if (paramView.getTag() != null)
				{
					String[] arrayOfString = paramView.getTag().toString().split("&&&&");
					if (arrayOfString.length == 2)
					{
						mCommentView.setText(arrayOfString[1]);
					}
				}
			}
			else
			{
				mCommentView.setText("");
			}
			return false;
		}
	};
 
	public static int getComposingSpanStart(final Spannable text) {
		return BaseInputConnection.getComposingSpanStart(text);
	}

	public static int getComposingSpanEnd(final Spannable text) {
		return BaseInputConnection.getComposingSpanEnd(text);
	}

	/**
	 * Computed once and cached in a static: the base minimum fling velocity times density, rounded
	 * by adding 0.5 before truncating.
	 */
	private static int getMinFlingVelocity(final Context context) {

        if (mMinimumFlingVelocity < 0) {
           
            mMinimumFlingVelocity = (int) (ViewConfiguration.getMinimumFlingVelocity() * AppHelper
                    .getDensity()+0.5f);
        }
        return mMinimumFlingVelocity;
    }
	
	
	/**
	 * Cached like getMinFlingVelocity; a base of 10 at density 1.5 gives 15.5, stored as 15.
	 */
	private static int getTouchSlop(final Context context) {

        if (sTouchSlop < 0) {
           
             
            sTouchSlop = (int) (ViewConfiguration.getTouchSlop() * AppHelper
                    .getDensity()+0.5f);
        }
        return sTouchSlop;
    }
    
	/**
	 * Caches the reflected method; on failure it returns null, and the next call tries again
	 * because the cache stays null.
	 */
	private static Method getComputeCurrentVelocityMethod () {
        if (sComputeVelocityMethod != null) {
            return sComputeVelocityMethod;
        }
        
        try {
            sComputeVelocityMethod = VelocityTracker.class.getDeclaredMethod(
                    "computeCurrentVelocity", Integer.TYPE, Float.TYPE);
        } catch (Exception e) {
            return null;
        }
        
        return sComputeVelocityMethod;
    }
    
	/**
	 * Same caching as getComputeCurrentVelocityMethod, but looks up the public no-argument method.
	 */
	private static Method getScaledMaximumFlingVelocityMethod(){
	    if(sMaxFlingVelocityMethod != null){
	        return sMaxFlingVelocityMethod;
	    }
	    
	    try {
	        sMaxFlingVelocityMethod= ViewConfiguration.class.getMethod("getScaledMaximumFlingVelocity");
		} catch (Exception e) {
	        return null;
		}
	    
	    return sMaxFlingVelocityMethod;
	}
    
	
	/**
	 * Prefers whichever EditText holds focus in the bound field's activity, so inserts and deletes
	 * follow the focused field; otherwise it returns the bound field. setBindEditText must have
	 * been called first.
	 */
	private EditText getBindText() {

		if (mBindEditText.getContext() instanceof Activity) {
			View activity = ((Activity) mBindEditText.getContext())
					.getCurrentFocus();

			if (activity instanceof EditText) {
				return (EditText) activity;

			}
		}

		return mBindEditText;
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		event.getAction();
		// The gesture detector sees each event before normal dispatch; its callbacks return false,
		// and the event still goes on to the children.
		mGestureDetector.onTouchEvent(event);
		return super.dispatchTouchEvent(event);
	}

	/**
	 * Persists the page only when recent pages are enabled, with the same type flag as
	 * loadEmotions.
	 */
	public void saveLastPage(int paramInt)
	{
			  if (AppPreferences.isUsingRecentSmile(getContext())) { 
				  
				   
					RecentSmileStore nStasticManager = RecentSmileStore.getInstance(getContext());
					 
					int nperPage = TYPE_EMOTION.equalsIgnoreCase(mType)  ? 2 : 0;
					
					nStasticManager.save(getContext(),  String.valueOf(nperPage) ,  String.valueOf(paramInt),
							null, null, null, null);

			  }
			    
	}
	
	
	/**
	 * Repeats deletion while a key is held: the background loop publishes progress every 250 ms,
	 * and onProgressUpdate runs on the UI thread to delete one unit. Holding for one second
	 * deletes about four times.
	 */
	class  CaretWatcherTask extends AsyncTask<Void, Void, Void> {
		/**
		 * Volatile because quit writes it on the UI thread while doInBackground reads it on the
		 * worker thread.
		 */
		private volatile boolean mQuitRequested = false ;

		protected void updateCaret(Void ... arg0)
		{
			if (null != getBindText()) {

				// Deletes only when there is a character before the caret, which deleteEmotion
				// requires.
				if (getBindText().getSelectionStart() >=1) 
				{
					deleteEmotion(getBindText());
				}
			}
		}
		@Override
		protected void onProgressUpdate(Void[] values) {
			updateCaret(values);
			super.onProgressUpdate(values);
		}
		
		public void quit()
		{
			mQuitRequested = true;
		}
		
		@Override
		protected Void doInBackground(Void... params) {
			// A quit during the sleep still lets the pending publish run once; an interrupt is
			// printed and the loop continues.
			while (!mQuitRequested)
			{
				
				try {
					Thread.sleep(250);
					publishProgress();
					
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				
			}
			return null;
		}
		
		
	}
	
    /**
     * Sent when the user taps on the screen.
     * 
     * @param e The motion event that occurred.
     * @return true if the event is consumed, else false.
     */
    public boolean onSingleTapUp(MotionEvent e) {
    	
        return false;
    }

    /**
     * Sent when the length and duration of the user motion event
     * qualifies it as a fling event.
     * 
     * @param e1 The first down motion event that started the fling.
     * @param e2 The move motion event that triggered the current onFling.
     * @param velocityX The velocity of this fling measured in pixels per second
     *     along the x axis.
     * @param velocityY The velocity of this fling measured in pixels per second
     *     along the y axis.
     * @return true if the event is consumed, else false.
     */
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
            float velocityY) {
    	
        return false;
    }

    /**
     * Sent immediately after a "down" gesture. "Down" is defined
     * as a a first scroll event where the user first places one or more 
     * fingers on the screen, as opposed to a single finger being dragged across
     * the screen.
     * 
     * @param e The motion event that occurred.
     * @return true if the event is consumed, else false.
     */
    public boolean onDown(MotionEvent e) {
    	
        return false;
    }

    /**
     * Sent when the user performs a long-click action.
     * 
     * @param e The motion event that occurred.
     */
    public void onLongPress(MotionEvent e) {
    }

    /**
     * Notified when a scroll occurs with the initial on down {@link MotionEvent}
     * and the current move {@link MotionEvent}. The distance in x and y is
     * also supplied for convenience.
     * 
     * @param e1 The first down motion event that started the scrolling.
     * @param e2 The move motion event that triggered the current onScroll.
     * @param distanceX The distance along the X axis that has been scrolled since the last
     *              call to onScroll. This is NOT the distance between
     *              {@code e1} and {@code e2}.
     * @param distanceY The distance along the Y axis that has been scrolled since the last
     *              call to onScroll. This is NOT the distance between
     *              {@code e1} and {@code e2}.
     * @return true if the event is consumed, else false.
     */
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
            float distanceY) {
    	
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
     * The user has performed a down {@link MotionEvent} and not performed
     * a move or up yet. This event is commonly used to provide visual
     * feedback to the user to let them know that their action has been
     * recognized i.e. highlight an element.
     *
     * @param e The motion event that occurred.
     */
    public void onShowPress(MotionEvent e) {
    }
	
}
