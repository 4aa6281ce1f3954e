/*
 * Lists every part of one message, except those with seq -1, in a ListView built in code. Parts
 * are read from the part table by the local message id extra. The adapter has three row kinds.
 * Image parts load through BitmapLoader and write their saved file path back to the datapath
 * column. Audio rows download through RequestLoader and show a play button once the file exists
 * locally. All other parts show as text with emoji applied. Tapping an audio row with a local file
 * opens it in an external viewer, and onDestroy cancels downloads for every part's URL.
 */
package com.velrodex.sms;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.velrodex.app.hcsmspad.R;
import com.velrodex.sms.ConversationDb.PartTable;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@SuppressLint("ValidFragment")
public class MediaListActivity extends BaseThemedActivity implements AdapterView.OnItemClickListener {
    public static final int REQUEST_LOCAL_ID = 1000;
	protected static final String GIF_KEY = "gif_key";
	protected static final String PROGRESS_KEY = "progress";
	private static final int NO_VALUE = -1;
    private Context mContext;
    private ListView listView;
    private List<MessagePart> messages;
	/**
	 * Created on the main thread by field initialization. It applies gif progress sent from
	 * loadImage only while the view's image tag equals the request key in the message.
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
    /**
     * Of these keys, only EXTRA_MSG_LOCAL_ID is read by this activity.
     */
    public class ExtraKeys {
        public static final String EXTRA_IMAGES = "IMAGES";
        public static final String EXTRA_IMAGE_POSITION = "IMAGE_POSITION";
        public static final String EXTRA_MSG_LOCAL_ID = "MSGLOCAL_ID";
        public static final String MODE = "mode";
    }

    public static final int MODE_NORMAL = 0;
    public static final int MODE_LOCAL = 1;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        loadMessages(getIntent(), savedInstanceState);
        // loadMessages must run first because it sets mContext, which every view here is built
        // with.
        LinearLayout linearLayout =new LinearLayout(mContext);
        listView = new ListView(mContext);
        listView.setAdapter(new MediaListAdapter());
        linearLayout.addView(listView);
        // Layout params are set after addView because the list view has none until it is added to
        // its parent.
        listView.getLayoutParams().height =LayoutParams.FILL_PARENT;
        listView.getLayoutParams().width =LayoutParams.FILL_PARENT;
        listView.setSelector(android.R.color.transparent);
        listView.setDivider(null);
        listView.setOnItemClickListener(this);
        this.setContentView(linearLayout);
    }

    @Override
    protected void onDestroy()
    {
    	super.onDestroy();
    	// cancelTasks receives a download URL built from each part's data, as the requests use.
    	String[] ignores=new String[messages.size()];
		for(int i = 0;i<ignores.length;i++)
			ignores[i] =RemoteMmsHelper.buildDownloadUrl(messages.get(i).getData());
		BitmapLoader.getInstance().cancelTasks(ignores);

		ImageCache.getInstance().cancelTasks(ignores);
    	
    }
    private void loadMessages(Intent intent, Bundle savedInstanceState) {
        mContext = this;
        Bundle bundle = intent.getExtras();

        // The extra may be stored under any type; its string form is parsed, so Long 42, Integer
        // 42 and "42" all give 42. A missing extra or bundle gives -1, and a non-numeric value
        // throws NumberFormatException.
        long localId =(bundle!=null&&bundle.get(ExtraKeys.EXTRA_MSG_LOCAL_ID)!=null)?Long.parseLong(""+bundle.get(ExtraKeys.EXTRA_MSG_LOCAL_ID)):NO_VALUE;
        messages = new ArrayList<MessagePart>();
        Cursor mCursor = null;
        try {
            // No sort order is given, so rows come in the provider's order.
            mCursor = mContext.getContentResolver().query(PartTable.CONTENT_URI,null,"local_mid=? And seq!=?",
                                                          new String[]{localId+"","-1"},null);
            while (mCursor != null && mCursor.moveToNext()) {
            	MessagePart m = new MessagePart();
				// Every remaining row becomes a MessagePart whatever its content type; the adapter
				// chooses the row kind later.
				m.setText(mCursor.getString(mCursor.getColumnIndex("text")));
				m.setCt(mCursor.getString(mCursor.getColumnIndex("ct")));
				m.setData(mCursor.getString(mCursor.getColumnIndex("_data")));
				m.setDataPath(mCursor.getString(mCursor.getColumnIndex("datapath")));
				m.setLocalId(mCursor.getInt(mCursor.getColumnIndex("local_id")));
				m.setLocalMidId(mCursor.getInt(mCursor.getColumnIndex("local_mid")));
				messages.add(m);
            }
        } finally {
            if(mCursor!=null)
            {
                mCursor.close();
            }
        }
        
    }

    /**
     * Left empty without calling super, so no state is saved; a recreated activity queries the
     * parts again.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
    }

	/**
	 * Only one field is filled, depending on row kind: mediaView for images, textView for audio
	 * and text.
	 */
	class MediaItemHolder {
		public ProgressImageView mediaView;
		public TextView textView;

		private MediaItemHolder() {
		}
	}

    class MediaListAdapter extends BaseAdapter{
    	/**
    	 * getViewTypeCount returns 3 to match these values. The ListView then hands back only a
    	 * convertView of the same kind, so the holder's filled field matches the row.
    	 */
    	private static final int TYPE_MEDIA = 0;
    	private static final int AUDIO = 1;
    	private static final int TYPE_TEXT = 2;

		private MediaListAdapter() {
		}
    	
		@Override
		public int getCount() {
			return messages.size();
		}

		@Override
		public Object getItem(int position) {
			return messages.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Every row reports id 0.
			return 0;
		}
		
		@Override
		public int getViewTypeCount() {
			return 3;
		}
		
		@Override
		public int getItemViewType(int position) {
			String contentType = messages.get(position).getCt();
			// media type 6 is audio, 0 is text
			if (MessagePart.isImage(contentType)) {
				return TYPE_MEDIA;
			} else if (MessagePart.getPartType(contentType) == MessagePart.TYPE_AUDIO) {
				return AUDIO;
			}else if (MessagePart.getPartType(contentType) == MessagePart.TYPE_TEXT) {
				return TYPE_TEXT;
			}else
				return TYPE_TEXT;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			int type = getItemViewType(position);
			// A row view and holder are built only when nothing is recycled. The holder is kept as
			// the row's tag for bindView.
			if (convertView == null) {
				MediaItemHolder holder = new MediaItemHolder();
				LinearLayout itemView = new LinearLayout(mContext);
				itemView.setGravity(Gravity.CENTER);//set alignment
				if(type == TYPE_MEDIA){
					ImageView iV = new ImageView(mContext);
					holder.mediaView = new ProgressImageView(mContext, iV);
					itemView.addView(holder.mediaView);
				}else if (type == TYPE_TEXT) {
					holder.textView =new TextView(mContext);
					itemView.addView(holder.textView);
					holder.textView.getLayoutParams().height =LayoutParams.FILL_PARENT;
	        		holder.textView.getLayoutParams().width =LayoutParams.FILL_PARENT;
				}else if (type == AUDIO) {
					holder.textView =new TextView(mContext);
					itemView.addView(holder.textView);
					holder.textView.getLayoutParams().height =LayoutParams.FILL_PARENT;
		    		holder.textView.getLayoutParams().width =LayoutParams.FILL_PARENT;
				}
				
				itemView.setTag(holder);
				convertView = itemView;
			} 
			final MediaItemHolder holder = (MediaItemHolder)convertView.getTag();
			
			bindView(position, convertView);
			// Padding of 10 pixels on every side is reapplied on each bind.
			convertView.setPadding(10, 10, 10, 10);
			return convertView;
		}
		
		private void bindView(int position, View view) {
			final MediaItemHolder holder = (MediaItemHolder) view.getTag();
			int type = getItemViewType(position);
			if (type == TYPE_MEDIA) {
				bindMediaItem(position, holder);
			}else if (type == TYPE_TEXT) {
				CharSequence body = EmojiPluginLoader
						.applyEmoji(messages.get(position).getText(), mContext);
				holder.textView.setText(body);
				holder.textView.getLayoutParams().height =LayoutParams.FILL_PARENT;
        		holder.textView.getLayoutParams().width =LayoutParams.FILL_PARENT;
        		holder.textView.setGravity(Gravity.CENTER);
        		holder.textView.setBackgroundDrawable(null);
        		holder.textView.setPadding(0, 0, 0, 0);
        		holder.textView.setTextSize(0, getResources().getDimension(R.dimen.textsize3));
        		holder.textView.setTextColor(AppHelper.getColorFromStringRes(R.string.col_conversation_incoming_text_color));
			}else if (type == AUDIO) {
				bindAudioItem(position,holder);
			}
		}
		 
		private void bindMediaItem(int position, MediaItemHolder holder) {
			// Cacheable only while the part has no saved datapath yet; a part already saved
			// locally is requested with lru false.
			boolean lru = TextUtils.isEmpty(messages.get(position).getDataPath())?true:false;
            // The part's local id is both the request key and the id passed back to onSaved, which
            // uses it to find the row to update.
            final String requestKey = messages.get(position).getLocalId()+"";
			final BitmapRequest request = (BitmapRequest)BitmapLoader.getInstance().createRequest(lru);
            final String realSavedPath = messages.get(position).getRealSavedPath();
            // Decoded images are limited to 1000 pixels wide.
            request.setMaxWidth(1000);
			request.setImageView(holder.mediaView.getImgView())
	                .setErrorDrawable(AppHelper.getDrawableById(R.string.dr_ic_pic_failure))
					.setUrl(RemoteMmsHelper.buildDownloadUrl(messages.get(position).getData()))
	                .setKey(requestKey).setTag(realSavedPath).setListener(new ProgressReporter(new ProgressReporter.ProgressListener() {
                @Override
                public void onProgress(double progress) {
                }

				@Override
				public void onDuration(long duration) {
				}            
            })).setTarget(new SaveCallback() {
               
            	@Override
                public void onSaved(String path,String id) {
                    ContentValues cv = new ContentValues(1);
                    cv.put("datapath", path);
                    // Writes the saved path into the part row whose local_id equals the returned
                    // id. The in-memory messages list is not updated, so getDataPath here still
                    // returns the old value until the next query.
                    MediaListActivity.this.mContext.getContentResolver().update(PartTable.CONTENT_URI,cv,"local_id="+id,null);                    
                }
            });
			BitmapLoader.getInstance().loadImage(request);
		}
		
		
		private void bindAudioItem(int position, final MediaItemHolder holder) {
			MessagePart m = messages.get(position);
			String contentUri = m.getData();
            String requestKey = m.getLocalId()+"";
            String tag = m.getRealSavedPath();

            // The row's text view remembers which part it shows, so onLoaded updates the button
            // only if the recycled row still shows this part.
            holder.textView.setTag(requestKey);
            // Called first with the expected local path, so a file already on disk shows the play
            // button before any download.
            setPlayButton(holder,tag);

            ImageRequest mRequestBuilder = RequestLoader.getInstance().newRequest(true)
                    .setUrl(RemoteMmsHelper.buildDownloadUrl(contentUri))
                    .setCacheEnabled(true).setKey(requestKey)
                    .setTag(tag);

            final DyRequest request = (DyRequest)mRequestBuilder;
            request.setTarget(new LoadCallback() {
                @Override
                public void onSaved(String path ,String id) {
                    ContentValues cv = new ContentValues(1);
                    cv.put("datapath", path);
                    mContext.getContentResolver().update(PartTable.CONTENT_URI,cv,"local_id="+id,null);
                }

                @Override
                public void onLoaded(String path, String id) {
                    // A loaded file whose id no longer matches the row's tag is ignored, because
                    // the row now shows another part.
                    if(TextUtils.equals(id,(CharSequence) holder.textView.getTag()))
                        setPlayButton(holder,path);
                }
            });

            RequestLoader.getInstance().enqueue(request);
		}
		
		
    }
	/**
	 * With an existing file, the row becomes a centered, wrap-content play button with the
	 * click-to-play label.
	 */
	void setPlayButton(MediaItemHolder holder, String path) {
		// When the file is absent the view's text and background are cleared.
		if (AppHelper.fileExists(path)) {
			holder.textView.setBackgroundDrawable(getDrawableById(R.string.dr_xml_btn_play_selector));
			holder.textView.setText(getString(R.string.click_play));
			holder.textView.setGravity(Gravity.CENTER);
			holder.textView.getLayoutParams().width = LayoutParams.WRAP_CONTENT;
			holder.textView.getLayoutParams().height = LayoutParams.WRAP_CONTENT;
			holder.textView.setTextSize(0,
					getResources().getDimension(R.dimen.textsize3));
			holder.textView.setTextColor(AppHelper.getColorFromStringRes(R.string.col_conversation_incoming_text_color));
		} else {
			holder.textView.setBackgroundDrawable(null);
			holder.textView.setText("");
		}
	}
	/**
	 * Gif loader like the one in ImagePagerActivity, but the request comes from newRequest(false).
	 * Progress goes through progressHandler with the request key, so only the view still tagged
	 * with that key is updated.
	 */
	public void loadImage(final ProgressImageView progressView, int position,boolean lru){
		
		final GifRequest request = (GifRequest) ImageCache.getInstance()
				.newRequest(false).setCacheable(lru).setImageView(progressView.getImgView())
				.setErrorDrawable(AppHelper.getDrawableById(R.string.dr_ic_pic_failure)).setTag(messages.get(position).getRealSavedPath())
				.setUrl(RemoteMmsHelper.buildDownloadUrl(messages.get(position).getData()));
		


		request.setCompletionListener(new ProgressReporter(new ProgressReporter.ProgressListener() {

			@Override
			public void onProgress(double arg0) {
				if (progressView != null) {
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
     * Replaces the default closing animation with a fade.
     */
    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
    	MessagePart m = messages.get(position);
    	// media type 6 is audio
    	if (MessagePart.getPartType(m.getCt()) == MessagePart.TYPE_AUDIO) {
    		if (AppHelper.fileExists(m.getRealSavedPath())) {
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setDataAndType(Uri.fromFile(new File(m.getRealSavedPath())), "audio/*");
				mContext.startActivity(intent);
    		}
		}
	}
}
