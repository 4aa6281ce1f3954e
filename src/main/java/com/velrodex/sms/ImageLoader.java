/*
 * Loads images from URLs into ImageViews. display serves a bitmap from the in-memory map when it
 * can; otherwise it shows a default drawable and queues a DownloadTask on a pool of two threads.
 * Each task fetches the URL over HTTP, preferring digest authentication and optionally adding
 * credentials, then decodes the image within size limits and rounds its corners. It then removes
 * its request from the pending queue and posts onLoadFinished to the Handler of the thread that
 * queued it. onLoadFinished caches the bitmap and applies it.
 */
package com.velrodex.sms;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Handler;
import android.text.TextUtils;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.velrodex.hcsmspad.HcSmsPadApp;

import java.io.InputStream;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.auth.params.AuthPNames;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.params.AuthPolicy;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.impl.client.DefaultHttpClient;

public class ImageLoader {
	/**
	 * Keyed by URL; entries are added in onLoadFinished and never removed in this class.
	 */
	private HashMap<String, Bitmap> memoryCache;
	private boolean useCredentials = true;
	private Context context;
	private ExecutorService executor;
	/**
	 * Requests still downloading, used to avoid queuing a duplicate; every access holds lock.
	 */
	private Queue<ImageRequest> taskQueue;

	private Object lock = new Object();
	/**
	 * Shown when a download gives no bitmap, if one was set.
	 */
	private Bitmap defaultBitmap;

	private static ImageLoader sInstance;

	/**
	 * The first call creates the instance; later calls return the same one.
	 */
	public static ImageLoader getInstance() {
		if (sInstance == null)
			sInstance = new ImageLoader();
		return sInstance;
	}

	public void setDefaultBitmap(Bitmap b) {
		defaultBitmap = b;
	}

	private ImageLoader() {
		context = HcSmsPadApp.getContext();
		memoryCache = new HashMap<String, Bitmap>();
		taskQueue = new LinkedList<ImageRequest>();
		// A fixed pool of two threads, so at most two downloads run at once and the rest wait.
		executor = Executors.newFixedThreadPool(2);
	}

	public void setUseCredentials(boolean useCredentials) {
		this.useCredentials = useCredentials;
	}

	/**
	 * Runs on the Handler's thread after a download. With an adapter, the adapter is told to
	 * refresh instead of setting the view, and the redraw hits the cache. Otherwise the bitmap is
	 * applied only if the view's tag is null, empty or equal to the URL ignoring case, so a reused
	 * view that now shows another URL is not overwritten.
	 */
	private void onLoadFinished(ImageRequest request) {
		if (request != null) {
			if (request.bitmap != null) {
				if (request.cacheable)
					memoryCache.put(request.url, request.bitmap);
				if (request.imageView != null) {
					if (request.adapter != null) {
						Logger2.logMessage("", "notify dataset changed...");
						request.adapter.notifyDataSetChanged();
					} else {
						Object tag = request.imageView.getTag();
						if (tag != null) {
							// The tag must be a String here.
							String savedurl = (String) tag;
							if (!TextUtils.isEmpty(savedurl)) {
								Logger2.logMessage(
										"",
										"savedurl:" + savedurl + " group url:"
												+ request.url);
								if (savedurl
										.equalsIgnoreCase(request.url)) {
									Logger2.logMessage("",
											"url is same");
									request.applyBitmap();
								} else {
									Logger2.logMessage("",
											"url is not same");
								}
							} else {
								request.applyBitmap();
							}
						} else {
							request.applyBitmap();
						}
					}
				}
			} else {
				// A failed load shows defaultBitmap whatever the view's tag holds.
				if (defaultBitmap != null && request.imageView != null)
				{
					request.setBitmap(defaultBitmap);
				}
			}
		}
	}

	public void display(ImageView view, String url, Drawable defaultDrawable,
			BaseAdapter adapter) {
		// The defaults are: cacheable, set as the image rather than the background, at most 480
		// wide and 480 × 480 = 230400 pixels.
		display(view, url, true, false, defaultDrawable, adapter, 480, 480 * 480);
	}

	public void display(ImageView view, String url, boolean cacheable,
			boolean asBackground, Drawable defaultDrawable,
			BaseAdapter adapter, int maxWidth, int maxPixels) {
		if (view == null)
			return;
		// An empty URL clears the view, shows the default drawable and queues nothing.
		if (TextUtils.isEmpty(url)) {
			view.setTag("test");
			if (asBackground) {
				view.setBackgroundDrawable(null);
				view.setBackgroundDrawable(defaultDrawable);
			} else {
				view.setImageBitmap(null);
				view.setImageDrawable(defaultDrawable);
			}
			return;
		}

		// A cache hit is applied at once, with no tag check.
		if (memoryCache.get(url) != null) {
			Logger2.logMessage("", "cache not null:" + url);
			if (asBackground)
				view.setBackgroundDrawable(new BitmapDrawable(memoryCache
						.get(url)));
			else
				view.setImageBitmap(memoryCache.get(url));

		} else {
			// On a miss the default is shown until the download finishes.
			if (asBackground)
				view.setBackgroundDrawable(defaultDrawable);
			else
				view.setImageDrawable(defaultDrawable);
			enqueueLoad(view, url, cacheable, asBackground, adapter, maxWidth,
					maxPixels);
		}
	}

	public void enqueueLoad(ImageView view, String url, boolean cacheable,
			boolean asBackground, BaseAdapter adapter, int maxWidth,
			int maxPixels) {
		boolean isInQueue = false;
		synchronized (lock) {
			Iterator<ImageRequest> it = taskQueue.iterator();
			// With a view, a request counts as a duplicate only for the same view and the same
			// URL. With no view, any pending request for the URL counts. url must not be null when
			// a view is given.
			if (view != null) {
				while (it.hasNext()) {
					ImageRequest savedRequest = it.next();
					if (view.equals(savedRequest.imageView)
							&& url.equals(savedRequest.url)) {
						Logger2.logMessage("", "already in queue");
						isInQueue = true;
					}

				}
			} else if (url != null) {
				while (it.hasNext()) {
					ImageRequest savedRequest = it.next();
					if (savedRequest.url.equals(url)) {
						isInQueue = true;
					}
				}
			}
		}

		if (isInQueue == false) {
			ImageRequest request = new ImageRequest(view, url, null, cacheable,
					asBackground, adapter, maxWidth, maxPixels);
			synchronized (lock) {
				taskQueue.add(request);
			}
			// The task is built on this thread, so its Handler uses this thread's Looper, which
			// the calling thread must therefore have.
			executor.execute(new DownloadTask(request));
		}
	}

	class ImageRequest {
		public int state = 0;
		public ImageView imageView;
		public BaseAdapter adapter;
		public Uri uri;
		public String url;
		public Bitmap bitmap;
		public boolean cacheable;
		public boolean asBackground;
		public int maxWidth;
		public int maxPixels;

		/**
		 * The downloaded body, kept on the request after decoding.
		 */
		public byte[] rawData;

		public ImageRequest(ImageView imageView, String url, Bitmap bitmap,
				boolean cacheable, boolean asBackground, BaseAdapter adapter,
				int maxWidth, int maxPixels) {
			this.imageView = imageView;
			this.url = url;
			this.bitmap = bitmap;
			this.cacheable = cacheable;
			this.asBackground = asBackground;
			this.adapter = adapter;
			this.maxWidth = maxWidth;
			this.maxPixels = maxPixels;
		}

		/**
		 * applyBitmap and setBitmap differ only in which bitmap they set; asBackground decides
		 * between background and image.
		 */
		public void applyBitmap() {
			if (asBackground) {
				imageView.setBackgroundDrawable(new BitmapDrawable(bitmap));
			} else {
				imageView.setImageBitmap(bitmap);
			}
		}

		public void setBitmap(Bitmap b) {
			if (asBackground) {
				imageView.setBackgroundDrawable(new BitmapDrawable(b));
			} else {
				imageView.setImageBitmap(b);
			}
		}
	}

	class DownloadTask implements Runnable {
		public ImageRequest request;
		final Handler handler = new Handler();
		final Runnable updateRunnable = new Runnable() {
			public void run() {
				onLoadFinished(request);
			}
		};
		private DefaultHttpClient httpClient = null;

		public DownloadTask(ImageRequest request) {
			this.request = request;
		}

		public void run() {
			InputStream is = null;
			httpClient = null;
			try {
				HttpGet httpGet = null;
				// If the URL cannot be turned into a URI, httpGet stays null and execute fails
				// below. The outer catch logs that failure, bitmap stays null and the default is
				// applied.
				try {
					URL url = new URL(request.url);
					Logger2.logMessage("", "url:" + url.toString());
					httpGet = new HttpGet(url.toURI());

				} catch (URISyntaxException e) {
					Logger2.logMessage("", e.toString());
				}

				httpClient = new DefaultHttpClient();
				if (useCredentials) {
					// Credentials apply only to the FileUtil host, port and realm, and are built
					// from AppPreferences values.
					httpClient.getCredentialsProvider().setCredentials(
							new AuthScope(FileUtil.HOST,
									FileUtil.httpPort,
									FileUtil.authRealm),
							new UsernamePasswordCredentials(AppPreferences
									.getAccountName(context),
									AppPreferences.getUsername(context)));
				}
				// Digest is listed as the preferred scheme for the target server.
				List<String> authpref = new ArrayList<String>();
				authpref.add(AuthPolicy.DIGEST);

				httpClient.getParams().setParameter(AuthPNames.TARGET_AUTH_PREF,
						authpref);

				HttpResponse response = httpClient.execute(httpGet);
				HttpEntity entity = response.getEntity();
				// Buffers the whole body so the stream below can be read in full.
				BufferedHttpEntity bufHttpEntity = new BufferedHttpEntity(
						entity);

				is = bufHttpEntity.getContent();

				request.rawData = AppHelper.readAllBytes(is);

				if (request.rawData != null) {

					try {
						// Decoding is bounded by maxWidth and maxPixels; an OutOfMemoryError here
						// leaves bitmap null instead of ending the thread.
						Bitmap bm = BitmapUtil.decodeBitmapBytes(
								request.rawData, request.maxWidth,
								request.maxPixels);
						request.bitmap = AppHelper.roundCorners(bm);
					} catch (OutOfMemoryError e) {
						Logger2.logMessage("",
								"found a out of memory when load image");
						request.bitmap = null;
					}

				} else {
					request.bitmap = null;
				}
				// Shuts down on success; the second call below then does nothing, because
				// httpClient is null.
				disconnect();
				httpClient = null;

			} catch (Exception e) {

				Logger2.logMessage("", e.toString());

			}

			try {
				if (is != null)
					is.close();
			} catch (Exception e) {

				Logger2.logMessage("", e.toString());
			}

			// Also shuts down the client when an exception skipped the earlier call.
			disconnect();
			httpClient = null;

			// Removing the request lets a later enqueueLoad for the same view and URL start a new
			// download.
			if (taskQueue != null) {
				synchronized (lock) {
					taskQueue.remove(request);
				}
			}

			// onLoadFinished must touch views, so it runs on the Handler's thread and not on the
			// pool thread.
			handler.post(updateRunnable);
		}

		/**
		 * Shuts down the client's connection manager; it does nothing once httpClient is null.
		 */
		public void disconnect() {
			if (httpClient != null) {
				httpClient.getConnectionManager().shutdown();
			}
		}
	}
}
