/*
 * Loads message content from files on a shared executor and keeps the results in a soft-reference
 * cache keyed by request key. loadVCard returns a cached entry while it is still reachable.
 * Otherwise it queues a VCardLoadTask, at most one per request URL, which reads and parses the
 * file named by the request tag, caches the result and reports to the request's callback on the
 * main thread. onFinished cancels tasks, empties the cache and drops the singleton, so the next
 * getInstance builds a fresh one.
 */
package com.velrodex.sms;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.velrodex.hcsmspad.HcSmsPadApp;

import java.lang.ref.ReferenceQueue;
import java.lang.ref.SoftReference;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ExecutorService;

public class VCardCache implements Completable {
    private static VCardCache instance;
    private Context context = HcSmsPadApp.getContext();
    /**
     * Holds tasks keyed by request URL. An entry stays until its task finishes or is cancelled,
     * and while it is present no second task starts for that URL.
     */
    private Hashtable<String, Runnable> runningTasks = new Hashtable<String, Runnable>();
    private Hashtable<String, CacheEntry> cacheMap = new Hashtable<String, CacheEntry>();
    /**
     * The garbage collector enqueues CacheEntry references here once their content is cleared, and
     * purgeClearedEntries uses them to drop stale map entries.
     */
    private ReferenceQueue<MessageContent> cacheQueue = new ReferenceQueue<MessageContent>();
    private static final String TAG = "eo";
    private ExecutorService executor ;

    private VCardCache() {
        executor = TaskLockManager.getInstance().getExecutor();
    }

    class VCardLoadTask extends ImageTask {

        public VCardLoadTask(Context context, ProcessRequest request) {
            super(context, request);
        }

        @Override
        public ImageRequest getRequest() {
            return getRequest2();
        }

        public ProcessRequest getRequest2() {
            return (ProcessRequest) super.getRequest();
        }

        @Override
        public void run() {
            super.run();
            // Here active comes from ImageTask; a cancelled task returns at this point without any
            // callback.
            if (!active) {
                return;
            }
            MessageContent content = null;
            ProcessRequest request = getRequest2();
            String fileName = getRequest2().getTag();
            if (AppHelper.fileExists(fileName)) {
                String content2 = AppHelper.readFileText(fileName);
                // The callback may transform the raw file text before it is parsed.
                if (request.getCallback() != null)
                    content2 = request.getCallback().resolveKey(content2, request);

                content = new MessageContent(VCardCache.this.context,
                        content2);
                // Empty text still yields an unparsed MessageContent that is delivered but not
                // cached, so a later load for the same key reads the file again.
                if (!TextUtils.isEmpty(content2)) {

                    content.parse();
                    putCache(content, getRequest2().getKey());
                }
            } else {
                // For a missing file, content stays null, so onResult later receives null after
                // onError.
                if(request.getCallback()!=null){
                    request.getCallback().onError(request.getTag());
                }
            }
            // The result goes through a main-looper handler so that onResult runs on the UI
            // thread. The callback is read from the task's request at delivery time, so a request
            // swapped in by enqueueDownload receives the result.
            Message m = handler.obtainMessage(2, content);
            handler.sendMessage(m);
            // Removing the entry lets the next load for this URL start a new task.
            runningTasks.remove(urlOf(getRequest2()));
        }

        private Handler handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                if (getRequest2().getCallback()!=null && msg.what == 2)
                    getRequest2()
                            .getCallback()
                            .onResult(msg.obj != null?(MessageContent) msg.obj:null,
                                    getRequest2());
            }
        };
    }

    public void cancelAllTasks() {
        // Hashtable methods synchronize on the table itself, so holding its lock keeps other calls
        // from changing it during the loop.
        synchronized (runningTasks) {
        Iterator<Map.Entry<String, Runnable>> iterator = runningTasks
                .entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, Runnable> entry = iterator
                    .next();

            ((ImageTask) entry.getValue()).cancel();

        }
        runningTasks.clear();
        }

    }


    @Override
    public void onFinished() {
        cancelAllTasks();
        clearCache();
        instance = null;
    }

    /**
     * Only URLs that still have a running task are affected; unknown URLs are skipped.
     */
    public void cancelTasks(String[] urls) {
        for (int index = 0; index < urls.length; index++) {
            ImageTask mapWork = (ImageTask) runningTasks
                    .get(urls[index]);
            if (mapWork != null) {
                mapWork.cancel();
                runningTasks.remove(urls[index]);
            }
        }

    }

    public static VCardCache getInstance() {
        // Created on first use, and created again after onFinished has set instance to null.
        if (instance == null) {
            instance = new VCardCache();
        }

        return instance;
    }


    public ProcessRequest newRequest(boolean canBeIntercepted) {
        return new ProcessRequest(canBeIntercepted);
    }

    class CacheEntry extends SoftReference<MessageContent> {
        private String key = "0";

        public CacheEntry(MessageContent bitmap,
                          ReferenceQueue<MessageContent> queue, String key) {
            super(bitmap, queue);
            this.key = key;
        }
    }

    public void putCache(MessageContent msg, String key) {
        // Purging before each insert keeps the map from filling with keys whose content has
        // already been reclaimed.
        purgeClearedEntries();
        CacheEntry cacheEntry = new CacheEntry(msg, cacheQueue, key);
        // A newer entry for the same key replaces the old one. The old reference may still be
        // enqueued later, and purgeClearedEntries ignores it.
        cacheMap.put(key, cacheEntry);

    }

    public MessageContent getCached(String key) {
        // Returns null both for an unknown key and for a key whose content was reclaimed but not
        // yet purged.
        return (!cacheMap.isEmpty() && cacheMap.containsKey(key)) ? cacheMap
                .get(key).get() : null;
    }


    private void purgeClearedEntries() {
        CacheEntry entry;
        while ((entry = (CacheEntry) cacheQueue.poll()) != null) {
            synchronized (cacheMap) {
                // The identity check skips stale references whose key now maps to a newer entry,
                // so fresh content is not dropped.
                if (cacheMap.get(entry.key) == entry) {
                    cacheMap.remove(entry.key);
                }
            }
        }
    }

    public void clearCache() {
        purgeClearedEntries();
        cacheMap.clear();
        // After clearing, a collection and a finalization pass are requested; the JVM may ignore
        // the gc request.
        System.gc();
        System.runFinalization();
    }


    public MessageContent loadVCard(ProcessRequest request) {
        String key = request.getKey();
        MessageContent cached = getCached(key);
        // A cache hit returns at once with no callback. On a miss, null is returned and the result
        // arrives later through the request's callback.
        if (cached != null) return cached;
        Logger2.logMessage(TAG, "loadVcard~ before loadVcard,cache null key:" + key);
        enqueueDownload(request);
        return null;
    }

    private void enqueueDownload(ProcessRequest request) {
        // Deduplicates by URL: a second request for a URL that is already loading is handed to
        // that task with setRequest instead of starting another read.
        if (!runningTasks.containsKey(urlOf(request))) {
            VCardLoadTask task = new VCardLoadTask(context,
                    request);
            runningTasks
                    .put((String) urlOf(request), task);

            executor.submit(task);

        } else {
            ((ImageTask) runningTasks.get(urlOf(request))).setRequest(request);
        }
        Logger2.logMessage(TAG,"downLoadVCardQueue size runnableHash:" + runningTasks.size());

    }


    private Object urlOf(ImageRequest request) {
        return request.getUrl();
    }

    public String keyOf(ImageRequest image) {
        return image.getKey();
    }

}
