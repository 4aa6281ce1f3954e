/*
 * Loads bitmaps from local files into ImageViews on a shared executor and keeps decoded results in
 * a soft-reference cache. loadImage either shows a cached bitmap at once, or tags the view, shows
 * a placeholder and starts a LoadTask. The task decodes off the main thread and posts the result
 * to a main-looper Handler, which draws it only if the view's tag still matches the request key.
 * Tasks in flight are tracked by request URL and cached bitmaps by request key. onFinished cancels
 * everything, empties the cache and drops the singleton.
 */
package com.velrodex.sms;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.widget.ImageView;

import com.velrodex.hcsmspad.HcSmsPadApp;

import java.lang.ref.ReferenceQueue;
import java.lang.ref.SoftReference;
import java.util.Hashtable;
import java.util.Map;
import java.util.concurrent.ExecutorService;

public class BitmapLoader implements Completable {

	/**
	 * Created lazily by getInstance and set back to null by onFinished, so the next getInstance
	 * starts with empty task and cache tables.
	 */
	private static BitmapLoader instance;


	private Context appContext;
	private ExecutorService executor;
    private static final String TAG = "dw";
	// loading task hash
	private Hashtable<String, Runnable> loadingTasks;

	
	// soft cache for bitmap kept in memory

	private Hashtable<String, CachedBitmap> softCache;

	
	// reference queue for cached soft references
	
	private ReferenceQueue<Bitmap> referenceQueue;

	
	private BitmapLoader() {
		appContext = HcSmsPadApp.getContext();
		executor = TaskLockManager.getInstance().getExecutor();
		loadingTasks = new Hashtable<String, Runnable>();
		softCache = new Hashtable<String, CachedBitmap>();
		referenceQueue = new ReferenceQueue<Bitmap>();
	}

	
	/**
	 * Force to cancel all the image loading tasks
	 */
	public void cancelAllTasks() {
		// Holding the table's lock blocks a finishing task's remove while the loop runs. Every
		// value is cast to LoadTask.
		synchronized (loadingTasks) {
			for (Map.Entry<String, Runnable> task : loadingTasks.entrySet()) {
				((LoadTask) task.getValue()).cancel();
			}
			loadingTasks.clear();
		}
	}

	/**
	 * Cancel the tasks if the image list is known
	 * 
	 * @param images
	 *            list of image uris that defines the tasks which will be
	 *            cancelled
	 */
	public void cancelTasks(String[] images) {
		for (int i = 0; i < images.length; i++) {
			LoadTask task = (LoadTask) loadingTasks.get(images[i]);
			if (task != null) {
				task.cancel();
				loadingTasks.remove(images[i]);
			}
		}
	}

	@Override
	public void onFinished() {
		cancelAllTasks();
		clearCache();
		instance = null;
	}

	/**
	 * Get the instance of the image loader
	 * 
	 * @return singleton of image loader
	 */
	public static BitmapLoader getInstance() {
		if (instance == null) {
			instance = new BitmapLoader();
		}
		return instance;
	}

	public ImageViewRequest createRequest(boolean isFile) {
        return new BitmapRequest(isFile);
    }
	
	/**
	 * Place the bitmap into cache of the image loader
	 * 
	 * @param bitmap
	 *            bitmap object which will be placed into cache
	 * @param id
	 *            key of the cache
	 */
	public void putBitmap(Bitmap bitmap, String id) {
		// Drains references the collector has already cleared, so dead entries do not pile up
		// between clearCache calls.
		removeClearedReferences();
		CachedBitmap cb = new CachedBitmap(bitmap, referenceQueue, id);
		softCache.put(id, cb);
	}

	/**
	 * Retrieve a bitmap from image loader by using id
	 * 
	 * @param id
	 *            key of the bitmap
	 * @return cached bitmap object
	 */
	public Bitmap getBitmap(String id) {

		Bitmap bitmap = null;

		// Returns null both when id was never cached and when the collector has cleared its
		// bitmap; callers cannot tell these cases apart.
		if (!softCache.isEmpty() && softCache.containsKey(id)) {
			CachedBitmap ref = softCache.get(id);
			bitmap = ref.get();
		}

		return bitmap;
	}

	private void removeClearedReferences() {
		CachedBitmap ref;

		while ((ref = (CachedBitmap) referenceQueue.poll()) != null) {
			synchronized (softCache) {
				// Removes the entry only if the table still holds this exact reference. If the
				// same key was put again after the old bitmap was cleared, the newer entry stays.
				if (softCache.get(ref.key) == ref) {
					softCache.remove(ref.key);
				}
			}
		}
	}

	/**
	 * Clear the bitmap cache
	 * */
	public void clearCache() {
		removeClearedReferences();
		softCache.clear();
		System.gc();
		System.runFinalization();
	}

	/**
	 * Load an image to the image view depending on request
	 * */
	public void loadImage(final BitmapRequest request) {
		final ImageView view = request.getImageView();



        final String groupkey = request.getKey();
		if(request.getBitmapCallback()!=null){
			request.getBitmapCallback().load(request.getUrl(),request.getTag(),view);
		}
		if (getBitmap(groupkey) != null) {
			// The tag records which request the view currently shows. deliverResult compares
			// against it and drops late results for a view that has since been reused for another
			// key.
			view.setTag(getCacheKey((ImageViewRequest) request));
			showBitmap(request, getBitmap(groupkey));
		} else {
			Logger2.logMessage(TAG, "loadBitmap~ before loadBitmap,cache null key:" + groupkey);
			request.getImageView().setTag(getCacheKey((ImageViewRequest) request));
			view.setBackgroundDrawable(request
					.getPlaceholder());
			startLoadTask(request);
		}
	}

	/**
	 * Show the bitmap on the image view
	 * */
	private void showBitmap(ImageViewRequest holder, Bitmap bitmap) {

		ImageView view = holder.getImageView();

		// With a failure drawable, the bitmap (or nothing) becomes the background and the failure
		// drawable is drawn over it, centred inside. Without one, the bitmap is the image and the
		// placeholder the background; a null bitmap then leaves only the placeholder.
		if (holder.getFailureDrawable() != null) {
			view.setScaleType(ImageView.ScaleType.CENTER_INSIDE);

			if (bitmap != null) {
				view.setBackgroundDrawable(new BitmapDrawable(bitmap));
			} else {
				view.setBackgroundDrawable(null);
			}

			view.setImageDrawable(holder.getFailureDrawable());
		} else {
			view.setImageBitmap(bitmap);
			view.setBackgroundDrawable(holder.getPlaceholder());
		}
	}

	/**
	 * Call the runnable to load a bitmap for the request
	 * */
	private void startLoadTask(final BitmapRequest request) {

		// Tasks are keyed by URL, so a second request for a URL already loading starts nothing
		// new. Instead the running task's request is pointed at the newer view, and only that view
		// receives the result.
		if (!loadingTasks.containsKey(getTaskKey((ImageViewRequest) request))) {
			// Show the loading drawable in the image view
			if(request.getLoadingDrawable()!=null) {
				request.getImageView().setImageDrawable(request.getLoadingDrawable());
			}
			LoadTask loadTask = new LoadTask(request);
			loadingTasks.put((String) getTaskKey((ImageViewRequest) request), loadTask);
			executor.submit(loadTask);
		}else{
			BitmapRequest target = ((LoadTask)loadingTasks.get(getTaskKey((ImageViewRequest) request))).getImageRequest();
			target.setImageView(request.getImageView());
		}
		Logger2.logMessage(TAG, "loadBitmap~loadBitmap size runnableHash:" + loadingTasks.size());
	}

	/**
	 * Tasks are keyed by URL while the cache and view tags use the request key, so two requests
	 * with one URL but different keys share a single task.
	 */
	private Object getTaskKey(ImageViewRequest request) {
		return (request.getUrl());
	}

	class LoadTask extends ImageTask {

		public LoadTask(BitmapRequest request) {
            super(appContext, request);
		}

		public BitmapRequest getImageRequest() {
            return (BitmapRequest)super.getRequest();
		}

		@Override
		public ImageRequest getRequest() {
			return getImageRequest();
		}

		/**
		 * Bound to the main looper so deliverResult and the callbacks touch views on the UI
		 * thread, whichever thread built the task.
		 */
		final Handler mainHandler = new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
					// load started
					case 1:
						if((getImageRequest().getBitmapCallback()!=null)){
							getImageRequest().getBitmapCallback().load(getImageRequest().getUrl(),getImageRequest().getTag(),getImageRequest().getImageView());
						}
						break;

					// load finished, msg.obj holds the bitmap or null
					case 3:
						deliverResult((Bitmap) msg.obj);
						if(getImageRequest().getBitmapCallback()!=null){
							getImageRequest().getBitmapCallback().onBitmapLoaded(getImageRequest().getImageView(),(Bitmap)msg.obj);
						}
						break;
				}
			}
		};

		@Override
		public void run() {
			super.run();
			// A task cancelled by now returns before the try block. It posts no result and leaves
			// its table entry to the cancel methods, which remove it themselves.
			if(!active){
				return;
			}
            Bitmap bitmap = null;
            try {
                if (AppHelper.fileExists(getImageRequest().getTag())) {
                    bitmap = BitmapUtil.decodeBitmap(getImageRequest().getTag(),getImageRequest().getMaxWidth(),getImageRequest().getMaxBytes());

                    if((getImageRequest().getBitmapCallback()!=null)){
                        // If the callback returns a different non-null bitmap, the decoded one is
                        // recycled and replaced. Returning the same bitmap or null keeps the
                        // decoded one.
                        Bitmap result = getImageRequest().getBitmapCallback().transform(bitmap);
                        if(bitmap!=result && result!=null){
                            if(bitmap!=null && !bitmap.isRecycled())
                                bitmap.recycle();
                            bitmap=result;
                        }
                    }

                    if(getImageRequest().isCacheEnabled())
                        putBitmap(bitmap, (getImageRequest().getKey()));

                }else if(getImageRequest().callback!=null){
                    getImageRequest().callback.onError(getImageRequest().getTag());
                }

            } catch (OutOfMemoryError e) {
                bitmap = null;
                Logger2.logMessage(TAG,"loadBitmap~found a out of memory when load image");
            } catch (Exception e) {
                Logger2.logMessage(TAG,"loadBitmap~"+e.toString());
                bitmap = null;
            } finally {
                // Runs on every path past the cancellation check, errors included. A result
                // message is always posted, carrying null on failure, and the URL's entry is freed
                // for a later request.
                Message msg = mainHandler.obtainMessage(3, bitmap);
                mainHandler.sendMessage(msg);
                loadingTasks.remove(getTaskKey((ImageViewRequest) getImageRequest()));
            }
		}

		private void deliverResult(Bitmap bitmap) {

                ImageViewRequest holder = getImageRequest();
                if (holder.getImageView() == null) {
                    return;
                }
                Logger2.logMessage(TAG, "loadBitmap~ what is imageView tag when onload finish?" + holder.getImageView().getTag() + "; group key:" + holder.getKey());
                // The view is updated only while its tag still equals this request's key. For
                // example, a list row tagged "a" and then reused with tag "b" ignores the late
                // result for "a".
                if (TextUtils.equals((CharSequence) holder.getImageView().getTag(), getCacheKey(holder))) {

                    if (bitmap != null) {
                        showBitmap(holder, bitmap);
                    } else if (bitmap == null) {
                        if (holder.getErrorDrawable() != null) {
                            holder.showDrawable(holder.getErrorDrawable());
                        } else {
                            showBitmap(holder, bitmap);
                        }
                    }
                }
		}

		
	}

	/**
	 * Bitmap wrapper class
	 * 
	 */
	class CachedBitmap extends SoftReference<Bitmap> {

		/**
		 * Key this reference was stored under, so removeClearedReferences can find its table entry
		 * after the bitmap is gone.
		 */
		private String key = "0";

		public CachedBitmap(Bitmap referent,
				ReferenceQueue<Bitmap> referenceQueue, String k) {
			super(referent, referenceQueue);
			key = k;
		}

	}
    public String getCacheKey(ImageViewRequest holder){
        return holder.getKey();

    }
}
