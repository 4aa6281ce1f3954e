/*
 * Keeps a process-wide memory cache of GIF file bytes, held through soft references and keyed by
 * request key, and loads missing entries by reading the file named by the request tag on a shared
 * executor. loadBitmap serves a cache hit straight to the GifDecoderView; on a miss it shows the
 * placeholder and submitLoad starts an ImageLoadTask for the URL unless one is already recorded in
 * loadingTasks. The task reads the file, puts the bytes in the view and the cache, then posts the
 * result to the main thread. There deliverBytes animates the view, or shows the error drawable,
 * only if the view's tag still matches the request. onFinished cancels the tasks, empties the
 * cache and drops the singleton.
 */
package com.velrodex.sms;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.velrodex.hcsmspad.HcSmsPadApp;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.lang.ref.ReferenceQueue;
import java.lang.ref.SoftReference;
import java.util.Hashtable;
import java.util.Map;
import java.util.concurrent.ExecutorService;

public class ImageCache implements Completable {
    private static final String TAG = "ea";
    /**
     * Created lazily by getInstance and set back to null by onFinished, so the next getInstance
     * call builds a fresh cache.
     */
    private static ImageCache instance;
    private Context context = HcSmsPadApp.getContext();
    private ExecutorService executor = TaskLockManager.getInstance().getExecutor();
    /**
     * Maps the request key to a soft reference to that key's bytes; the collector may clear an
     * entry's bytes under memory pressure while the key stays mapped.
     */
    private Hashtable<String, SoftFileRef> memoryCache = new Hashtable<>();
    //用来存储已经回收的soft引用，队列中的SoftFileRef已经分开根据key回收了内存
    private ReferenceQueue<byte[]> referenceQueue = new ReferenceQueue<>();
    /**
     * Maps the request URL (see getTaskKey) to its running ImageLoadTask; each task removes its
     * own entry when run ends.
     */
    private Hashtable<String, Runnable> loadingTasks = new Hashtable<>();

    private ImageCache() {
    }

    public void cancelAll() {

        // Iterates over a copy of the values, so entries that finishing tasks remove on executor
        // threads do not affect this loop.
        for (Runnable value : this.loadingTasks.values().toArray(new Runnable[0])) {
            ImageLoadTask task = (ImageLoadTask) value;
            task.cancel();
        }
        loadingTasks.clear();
    }

    @Override
    public void onFinished() {
        cancelAll();
        clearCache();
        // Clearing the singleton means later callers get a new, empty instance instead of this
        // one.
        instance = null;
    }

    //取消对应key的某些加载任务，不影响其他界面请求
    public void cancelTasks(String[] groupKeys) {
        // Looks up each given key in loadingTasks and cancels any task found, without removing its
        // entry; run removes it when it ends.
        for (int i = 0; i < groupKeys.length; i++) {
            ImageLoadTask task = (ImageLoadTask) loadingTasks.get(groupKeys[i]);
            if (task != null)
                task.cancel();
        }
    }

    public static ImageCache getInstance() {
        if (instance == null)
            instance = new ImageCache();
        return instance;
    }

    public GifRequest newRequest(boolean bForceNew) {
        return new GifRequest(bForceNew);
    }

    public void putToCache(byte[] bytes, String key) {
        // Purging first keeps entries whose bytes were already collected from building up as new
        // entries are added.
        this.cleanReleasedRefs();

        // Registering with referenceQueue means that once the collector clears these bytes, the
        // reference is queued and the next cleanReleasedRefs drops the key.
        SoftFileRef fileRef = new SoftFileRef(bytes, this.referenceQueue, key);
        // A second put for the same key replaces the old entry; the identity check in
        // cleanReleasedRefs then keeps the old reference from removing the new one.
        this.memoryCache.put(key, fileRef);
    }

    public byte[] getFromCache(String key) {
        if (!this.memoryCache.isEmpty() && this.memoryCache.containsKey(key)) {
            SoftFileRef cache = this.memoryCache.get(key);
            // Returns null when the collector has already cleared the bytes, the same as for a
            // missing key.
            byte[] bytes = cache.get();
            return bytes;
        } else {
            return null;
        }
    }

    class SoftFileRef extends SoftReference<byte[]> {
        /**
         * Always overwritten by the constructor; it is read back when the reference comes off the
         * queue, to find which cache key to drop.
         */
        private String cacheKey = "0";

        public SoftFileRef(byte[] bytes, ReferenceQueue<byte[]> referenceQueue, String key) {
            super(bytes, referenceQueue);
            this.cacheKey = key;
        }
    }

    // Drops cache entries whose soft references the garbage collector has already cleared
    private void cleanReleasedRefs() {
        while (true) {
            // Each polled entry's byte array has already been collected, so its key is dropped
            // only while it still maps to that entry.
            SoftFileRef fileRef = (SoftFileRef) this.referenceQueue.poll();
            if (fileRef == null) {
                return;
            }

            synchronized (this.memoryCache) {
                // Without this check, a collected older reference could delete a newer entry that
                // putToCache stored under the same key.
                if (this.memoryCache.get(fileRef.cacheKey) == fileRef) {
                    this.memoryCache.remove(fileRef.cacheKey);
                }
            }
        }
    }

    public void clearCache() {
        this.cleanReleasedRefs();
        this.memoryCache.clear();
        // Asks the collector to run after the map is emptied, so the released byte arrays can be
        // reclaimed.
        System.gc();
        System.runFinalization();
    }

    public void loadBitmap(final GifRequest request) {
        final GifDecoderView imageView = (GifDecoderView) request.getImageView();
        String cacheKey = request.getKey();
        if (this.getFromCache(cacheKey) != null) {
            // Tagging the view with the group key lets deliverBytes later tell whether the view
            // still shows this request.
            imageView.setTag(this.getGroupKey(request));
            imageView.setBytes(this.getFromCache(cacheKey));
            imageView.startAnimation();
        } else {
            Logger2.logMessage(TAG, "loadBitmap~ before loadBitmap,cache null " + "key:" + cacheKey);
            imageView.setTag(this.getGroupKey(request));
            // The placeholder stays until the loaded bytes reach the view or deliverBytes shows
            // the error drawable.
            imageView.setBackgroundDrawable(request.getPlaceholder());
            this.submitLoad(request);
        }
    }

    private void submitLoad(GifRequest request) {
        ImageLoadTask task;
        // Requests for the same URL share one task: only the first starts a load, and later ones
        // just point the running task at their image view.
        if (!this.loadingTasks.containsKey(this.getTaskKey(request))) {
            if (request.getLoadingDrawable() != null) {
                request.getImageView().setImageDrawable(request.getLoadingDrawable());
            }
            if (request.getCallback() != null) {
                // Notifies the callback only when a new task is started, not when an existing one
                // is reused.
                request.getCallback().load(request.getUrl(), request.getTag(), request.getImageView());
            }
            task = new ImageLoadTask(request);
            loadingTasks.put((String) this.getTaskKey(request), task);
            executor.submit(task);
        } else {
            task = (ImageLoadTask) loadingTasks.get(this.getTaskKey(request));
            // Retargets the running task, so its result goes to the newest view that asked for
            // this URL.
            task.getBitmapRequest().setImageView(request.getImageView());

        }
        Logger2.logMessage(TAG, "loadBitmap~loadBitmap size runnableHash:" + this.loadingTasks.size());
    }

    private Object getTaskKey(GifRequest request) {
        return request.getUrl();
    }

    public String getGroupKey(GifRequest request) {
        return request.getKey();
    }

    class ImageLoadTask extends ImageTask {
        @Override
        public ImageRequest getRequest() {
            return getBitmapRequest();
        }

        public ImageLoadTask(GifRequest request) {
            super(ImageCache.this.context, request);
        }

        public GifRequest getBitmapRequest() {
            return (GifRequest) super.getRequest();
        }

        final Handler uiHandler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                GifRequest request = getBitmapRequest();
                // What 3 carries the loaded bytes, or null when the load failed or was cut short.
                // What 1 triggers the callback's load notice.
                switch (msg.what) {
                    case 3:
                        if (request.isCacheable()) {
                            deliverBytes((byte[]) msg.obj);
                        }

                        if (request.getCallback() != null) {
                            // The callback receives the bytes even when they are null, so it also
                            // hears about failed loads.
                            request.getCallback().onGifDecoded((GifDecoderView) request.getImageView(), (byte[]) msg.obj);
                        }
                        break;
                    case 1:
                        if (request.getCallback() != null) {
                            request.getCallback().load(request.getUrl(), request.getTag(), request.getImageView());
                        }
                        break;

                }

            }
        };

        @Override
        public void run() {
            super.run();
            GifRequest request = this.getBitmapRequest();

            byte[] result = null;
            Message msg;
            FileInputStream is = null;
            File file = null;

            try {
                // A task that is not active returns at once, but the finally block still posts
                // what 3 with null and removes the task from loadingTasks.
                if (!this.active) {
                    return;
                }

                if (!AppHelper.fileExists(request.getTag())) {
                    if (request.getCallback() != null) {
                        // The missing-file error is reported here on the executor thread; the
                        // finally block still sends the null result to the main thread.
                        request.getCallback().onError(request.getTag());
                    }
                    return;
                }

                file = new File(request.getTag());

                try {
                    is = new FileInputStream(file);
                    ByteArrayOutputStream bao = new ByteArrayOutputStream();
                    // Reads the file in 16 KB chunks. An empty file reaches -1 on the first read,
                    // so the progress division never runs for it.
                    byte[] buffer = new byte[16384];
                    int dataSize = 0;
                    int main_buffer = (int) file.length();

                    int i;
                    while ((i = is.read(buffer, 0, buffer.length)) != -1) {
                        dataSize += i;
                        bao.write(buffer, 0, i);
                        if (request.getCompletionListener() != null && request.getCompletionListener().enabled) {
                            // Reports the percentage read so far: for a 40000-byte file, the first
                            // 16384-byte chunk gives 1638400 / 40000, which is 40.
                            request.getCompletionListener().reportProgress(dataSize * 100 / main_buffer);
                        }
                    }

                    bao.flush();
                    result = bao.toByteArray();

                } catch (IOException e) {
                    // A read error leaves result null, so the main thread still gets a message,
                    // with null bytes.
                    Logger2.logWarn(TAG, "Error reading data from stream", e);
                } finally {
                    if (is != null) {
                        // An IOException from close reaches the outer Exception handler, which
                        // sets result to null.
                        is.close();
                    }

                }

                try {
                    if (request.isCacheEnabled() && result != null) {
                        ((GifDecoderView) request.getImageView()).setBytes(result);
                        // The bytes go to the view before they are cached, which lets deliverBytes
                        // only start the animation.
                        putToCache(result, request.getKey());
                    }
                } catch (final OutOfMemoryError e) {
                    // Failing to store the bytes turns the whole load into a failure, so the main
                    // thread receives null.
                    result = null;
                    Logger2.logMessage(TAG, "loadBitmap~found a out of memory when load image");
                } catch (final Exception e) {
                    result = null;
                    Logger2.logMessage(TAG, "loadBitmap~" + e.toString());
                }

            } catch (final OutOfMemoryError e) {
                result = null;
                Logger2.logMessage(TAG, "loadBitmap~found a out of memory when load image");
            } catch (final Exception e) {
                result = null;
                Logger2.logMessage(TAG, "loadBitmap~" + e.toString());
            } finally {
                // Runs on every path, even after an early return, so the main thread always gets a
                // completion message and the URL's task entry is removed.
                msg = this.uiHandler.obtainMessage(3, result);
                this.uiHandler.sendMessage(msg);
                loadingTasks.remove(getTaskKey(request));
            }


        }

        private void deliverBytes(byte[] bytes) {
            GifRequest request = this.getBitmapRequest();
            if (request.getImageView() != null) {
                Logger2.logMessage(TAG, "loadBitmap~ what is imageView tag when onload finish?" + ((CharSequence) request.getImageView().getTag()) + "; group key:" + request.getKey());
                // A view reused for another request carries a different tag, so a late result for
                // the old request leaves it untouched.
                if (TextUtils.equals((CharSequence) request.getImageView().getTag(), getGroupKey(request))) {
                    if (bytes != null) {
                        ((GifDecoderView) request.getImageView()).startAnimation();
                    } else if (bytes == null && request.getErrorDrawable() != null) {
                        request.showDrawable(request.getErrorDrawable());
                    }
                }
            }

        }
    }
}
