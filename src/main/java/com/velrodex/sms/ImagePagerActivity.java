/*
 * Shows a message's images full-screen in a ViewPager. In normal mode it queries the part table
 * for one message's image parts. In any other mode it takes a serialized ImageItem list and a
 * start position from the intent, and a recreated activity takes the saved position instead. The
 * adapter wraps each page in a ProgressImageView: gifs load through ImageCache via loadImage,
 * still images through BitmapLoader. Gif progress is posted to progressHandler, which updates a
 * view only if its tag still matches the request key. Pages are tracked in imageViews so selection
 * can start or stop gif animations, and onDestroy cancels downloads and stops animations.
 */
package com.velrodex.sms;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.ImageView;

import com.velrodex.app.hcsmspad.R;
import com.velrodex.sms.ConversationDb.PartTable;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

@SuppressLint("ValidFragment")
public class ImagePagerActivity extends BaseThemedActivity{
    /**
     * Bundle key for the current page. It is written on every save but read back only outside
     * normal mode.
     */
    private static final String STATE_POSITION_KEY = "STATE_POSITION";
    /**
     * Default local id when the extra is absent; the query then looks for parts with local_mid
     * "-1".
     */
    private static final int NO_VALUE = -1;
    private Context mContext;
    ViewPager viewPager;
    /**
     * Indexed by page position by the adapter, onPageSelected, loadImage and onDestroy, so all of
     * them rely on the same order.
     */
    private List<ImageItem> images;
    private int currentPosition;

    public class ExtraKeys {
        public static final String EXTRA_IMAGES = "IMAGES";
        public static final String EXTRA_IMAGE_POSITION = "IMAGE_POSITION";
        public static final String EXTRA_MSG_LOCAL_ID = "MSGLOCAL_ID";
        public static final String MODE = "mode";
    }

    public static final int MODE_NORMAL = 0;
    public static final int MODE_LOCAL = 1;
    private int mode ;
    /**
     * Created lazily by the first instantiateItem call. releaseImageViews checks it for null
     * before iterating.
     */
    private List<View> imageViews;
    protected static final String GIF_KEY = "gif_key";
    protected static final String PROGRESS_KEY = "progress";
    /**
     * Created on the thread that constructs the activity, so messages are handled on the main
     * thread. obj is the page's ProgressImageView, and the bundle carries the request key and an
     * integer percent. Progress is applied only while the image view's tag equals that key.
     */
    private Handler progressHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			ProgressImageView view = (ProgressImageView) msg.obj;
			String key = (String) msg.getData().get(GIF_KEY);
			int sendProgress = msg.getData().getInt(PROGRESS_KEY);
			if(view.getImgView().getTag().equals(key))
			{
				Logger2.logMessage(TAG,
						"local load gif sendProgress" + sendProgress);
				view.setProgress(sendProgress);
			}
		}
	};
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.img_bigshow);
        // Must run before the adapter is built, because it fills images and currentPosition and
        // sets mContext.
        loadImages(getIntent(), savedInstanceState);
        ImagePagerAdapter pagerAdapter = new ImagePagerAdapter(images,mContext);
        viewPager = (ViewPager) findViewById(R.id.vp_img);
        viewPager.setAdapter(pagerAdapter);
        // In normal mode currentPosition is never assigned, so the pager opens at page 0.
        viewPager.setCurrentItem(currentPosition);
        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i1) {
            }

            @Override
            public void onPageSelected(int position) {
                // For each tracked gif page, the view whose tag equals the selected item's
                // download URL is started and every other gif is stopped. Null entries for
                // destroyed pages are skipped.
                for(View imageView:imageViews)
				{
					ProgressImageView pImageView = (ProgressImageView) imageView;
					if (pImageView != null) {
						ImageView tv = pImageView.getImgView();
						if( tv instanceof GifDecoderView)
						{
							//gif 停止当前动画;继续下一幅的动画
							if(!TextUtils.equals(RemoteMmsHelper.buildDownloadUrl(images.get(position).data), (CharSequence) tv.getTag()))
							{
								((GifDecoderView)tv).stopAnimation();
							}
							else
								((GifDecoderView)tv).startAnimation();
						}
					}
				}
            }

            @Override
            public void onPageScrollStateChanged(int i) {
            }
        });

    }

    @Override
    protected void onDestroy()
    {
    	super.onDestroy();
    	// One download URL per image, built from the same data field the requests used, so both
    	// loaders can cancel every pending request of this screen.
    	String[] ignores=new String[images.size()];
		for(int i = 0;i<ignores.length;i++)
			ignores[i] =RemoteMmsHelper.buildDownloadUrl(images.get(i).data);
		BitmapLoader.getInstance().cancelTasks(ignores);

		ImageCache.getInstance().cancelTasks(ignores);
		//should release resource
		releaseImageViews();
    }

    private void loadImages(Intent intent, Bundle savedInstanceState) {
        mContext = this;
        Bundle bundle = intent.getExtras();
        // A missing mode extra counts as MODE_NORMAL, which reads parts from the database.
        mode=bundle.getInt(ExtraKeys.MODE,MODE_NORMAL);
        if(mode==MODE_NORMAL)//local
        {
        long localId =bundle.getLong(ExtraKeys.EXTRA_MSG_LOCAL_ID,NO_VALUE);
        images = new ArrayList<ImageItem>();
        Cursor mCursor = null;
        try {
            // Rows with seq -1 are excluded. Of the rest, only rows whose content type passes
            // isImage are kept, in cursor order.
            mCursor = mContext.getContentResolver().query(PartTable.CONTENT_URI,null,"local_mid=? And seq!=?",
                                                          new String[]{localId+"","-1"},null);
            while (mCursor != null && mCursor.moveToNext()) {
                ImageItem imageItem = new ImageItem();
                imageItem.ct = mCursor.getString(mCursor.getColumnIndex("ct"));
                if(MessagePart.isImage(imageItem.ct)){
                    imageItem.data = mCursor.getString(mCursor.getColumnIndex("_data"));
                    MessagePart tmpPart = new MessagePart();
                    tmpPart.setData(imageItem.data);
                    // A temporary MessagePart derives the local file path from the part data. That
                    // path later becomes the request tag.
                    imageItem.realSavedPath = tmpPart.getRealSavedPath();
                    images.add(imageItem);
                }
            }
        } finally {
            if(mCursor!=null)
            {
                mCursor.close();
            }
        }
        }
        else{
            // The list must have been put into the bundle as a Serializable, which is why
            // ImageItem implements it. The cast is unchecked.
            images = (List<ImageItem>) bundle.get(ExtraKeys.EXTRA_IMAGES);
            currentPosition = intent.getIntExtra(ExtraKeys.EXTRA_IMAGE_POSITION,0);
            // After recreation the saved page overrides the intent's start position; for example,
            // 3 saved beats 0 from the intent.
            if(savedInstanceState!=null)
            currentPosition = savedInstanceState.getInt(STATE_POSITION_KEY);
        }
    }

    /**
     * Serializable so a list of items can travel inside the launching intent.
     */
    public static class ImageItem implements Serializable {
        public String ct;
        public String data;
        public String realSavedPath;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Only the current page index is written; super is not called, so no other activity state
        // goes into the bundle.
        outState.putInt(STATE_POSITION_KEY, viewPager.getCurrentItem());
    }

    class ImagePagerAdapter extends PagerAdapter {
        private List<ImageItem> imageList;
        private Context mContext;
        ImagePagerAdapter(List<ImageItem> images, Context context){
            imageList = images;
            mContext = context;
        }
        @Override
        public int getCount() {
            return imageList.size();
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            View item = null;
            // Screen edges bound the still-image decode: for example, with 1920 and 1080 the width
            // limit is 1920 and the byte limit is 1920*1080 = 2073600.
            int longEdge = AppHelper.getLongEdge(mContext);
            int shortEdge = AppHelper.getShortEdge(mContext);
            int mediaType = MessagePart.getPartType(imageList.get(position).ct);
            String path = imageList.get(position).realSavedPath;
            // 3: gif, 4 and 2: still images shown through the bitmap loader
            if(mediaType == MessagePart.TYPE_GIF){
				final GifDecoderView imageView = new GifDecoderView(mContext);
				final ProgressImageView progressView = new ProgressImageView(mContext, imageView);
				item = progressView;
				// With more than one image the gif request is not cacheable (lru false); a lone
				// image is cached.
				if(imageList.size()>1)
					loadImage(progressView, position, false);
				else
					loadImage(progressView, position, true);
			}
            else if(mediaType == MessagePart.TYPE_IMAGE || mediaType == MessagePart.TYPE_JPEG){

				final BitmapImageView imageView = new BitmapImageView(mContext);
				final ProgressImageView progressView = new ProgressImageView(mContext, imageView);
				item = progressView;
    			   BitmapRequest request = (BitmapRequest)BitmapLoader.getInstance().createRequest(true);
                   request.setMaxWidth(longEdge).setMaxBytes(longEdge*shortEdge)
                          .setImageView(progressView.getImgView())
                          .setErrorDrawable(AppHelper.getDrawableById(R.string.dr_ic_pic_failure))
                          .setUrl(RemoteMmsHelper.buildDownloadUrl(imageList.get(position).data))
                          .setTag(path).setListener(new ProgressReporter(new ProgressReporter.ProgressListener() {
											@Override
											public void onProgress(double arg0) {
												// Progress is applied only while the image view's
												// tag equals this request's key, and the double is
												// truncated, so 42.9 shows as 42.
												if (progressView != null && progressView.getImgView().getTag().equals(request.getKey())) {
												progressView.setProgress((int)arg0);
												}
											}
											
											@Override
											public void onDuration(long duration) {
											}
										}));
                   BitmapLoader.getInstance().loadImage(request);
            }
            // Each page fills the pager in both directions.
            container.addView(item, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
			if(imageViews==null)
				imageViews = new ArrayList<View>();
			// Kept in the page's slot. destroyItem later sets that slot to null instead of
			// removing it, so readers of imageViews must tolerate null entries.
			while (imageViews.size() <= position)
				imageViews.add(null);
			imageViews.set(position, item);

            return item;
        }

        @Override
        public boolean isViewFromObject(View view, Object o) {
            // instantiateItem returns the page view itself, so identity with the key object is
            // plain equality.
            return view.equals(o);
        }

        @Override
        public void destroyItem(View container,int position, Object object) {
        	// A gif decoder is cleared before its view leaves the pager, using the same content
        	// type test that chose GifDecoderView at creation.
        	if(MessagePart.getPartType(imageList.get(position).ct) == MessagePart.TYPE_GIF)
				((GifDecoderView) ((ProgressImageView) object).getImgView()).clear();
			imageViews.set(position, null);
            ((ViewPager)container).removeView((View)object);
        }

        @Override
        public void finishUpdate(View view) {
        }

        @Override
        public void restoreState(Parcelable p, ClassLoader c) {
        }

        @Override
        public Parcelable saveState() {
            // Returning null means the pager keeps no adapter state across recreation; pages are
            // rebuilt from images.
            return null;
        }

        @Override
        public void startUpdate(View view) {
        }
    }

    /**
     * Builds a gif request for one position from ImageCache, with a cacheable flag of lru, the
     * local path as tag and the download URL from data. Progress is posted through progressHandler
     * instead of touching the view directly, so view updates happen on the handler's thread.
     */
    public void loadImage(final ProgressImageView progressView,int position,boolean lru){
		
		final GifRequest request = (GifRequest) ImageCache.getInstance()
				.newRequest(true).setCacheable(lru).setImageView(progressView.getImgView())
				.setErrorDrawable(AppHelper.getDrawableById(R.string.dr_ic_pic_failure)).setTag(images.get(position).realSavedPath)
				.setUrl(RemoteMmsHelper.buildDownloadUrl(images.get(position).data));
		


		request.setCompletionListener(new ProgressReporter(new ProgressReporter.ProgressListener() {

			@Override
			public void onProgress(double arg0) {
				if (progressView != null) {
					// A fresh Message carries the view as obj and the key plus truncated percent
					// in its data bundle, as handleMessage expects.
					Message message = new Message();
					message.obj = progressView;
					Bundle sendBundle = new Bundle();
					sendBundle.putInt(PROGRESS_KEY, (int)arg0);
					sendBundle.putString(GIF_KEY, request.getKey());
					message.setData(sendBundle);
					progressHandler.sendMessage(message);
				}
			
			}

			@Override
			public void onDuration(long duration) {
			}
		}));

		ImageCache.getInstance().loadBitmap(request);
	}
    
    /**
     * Stops every tracked gif animation. Null slots and non-gif pages are skipped.
     */
    private void releaseImageViews() {
		if (imageViews == null)
			return;
		for(View imageView:imageViews)
		{
			ProgressImageView pImageView = (ProgressImageView) imageView;
			if (pImageView != null) {
				ImageView tv = pImageView.getImgView();
				if( tv instanceof GifDecoderView)
				{
					((GifDecoderView)tv).stopAnimation();
				}
			}
		}
	}
    @Override
    public void finish() {
        super.finish();
        // Replaces the default closing animation with a fade.
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }


}
