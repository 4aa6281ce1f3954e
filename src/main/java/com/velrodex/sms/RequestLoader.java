/*
 * A lazily created singleton tracks running requests in taskMap. enqueue wraps a request in a
 * RequestTask, registers it under its key and hands it to the shared executor. A task that
 * finishes while still active posts to its main-thread handler and removes its own key, so the
 * same key can be queued again. onFinished cancels all tasks, asks for garbage collection and
 * drops the singleton.
 */
package com.velrodex.sms;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.velrodex.hcsmspad.HcSmsPadApp;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Map;
import java.util.concurrent.ExecutorService;

/**
 * Runs DyRequests on the executor taken from TaskLockManager, at most one per request key,
 * and posts onLoaded to the main thread.
 */
public class RequestLoader implements Completable {

    private static final String TAG = "fz";
    private Context context;
    private ExecutorService executor;
    /**
     * Keyed by request key. cancelTasks removes the cancelled entries; cancelAll clears them.
     */
    private Hashtable<String, Runnable> taskMap;
    private static RequestLoader instance;

    private RequestLoader() {
        this.context = HcSmsPadApp.getContext();
        this.executor = TaskLockManager.getInstance().getExecutor();
        this.taskMap = new Hashtable<String, Runnable>();
    }

    public void cancelAll() {
        // Iterates over a copy of the entries, because tasks remove their own keys from the
        // Hashtable while they run.
        for (Map.Entry<String, Runnable> task : new ArrayList<Map.Entry<String, Runnable>>(taskMap.entrySet())) {

            ((ImageTask) task.getValue()).cancel();
        }
        taskMap.clear();
    }

    @Override
    public void onFinished() {
        cancelAll();
        clearCache();
        instance = null;
    }

    /**
     * Keys that have no running task are ignored.
     */
    public void cancelTasks(String[] keys) {
        ImageTask task;
        for (int i = 0; i < keys.length; i++) {

            task = (ImageTask) taskMap.get(keys[i]);
            if (task != null) {
                task.cancel();
                taskMap.remove(keys[i]);
            }
        }
    }

    public static RequestLoader getInstance() {
        if (instance == null) {
            instance = new RequestLoader();
        }
        return instance;
    }

    public DyRequest newRequest(boolean isUserGlobalCache) {
        return new DyRequest(isUserGlobalCache);
    }

    public void clearCache() {

        // Only asks the runtime to collect and finalize. No cache structure is held here.
        System.gc();
        System.runFinalization();
    }

    class RequestTask extends ImageTask {

        /**
         * Bound to the main looper, so the onLoaded callback runs on the UI thread. It is skipped
         * when the request has no target.
         */
        private Handler handler = new Handler(context.getMainLooper()) {

            @Override
            public void handleMessage(Message msg) {
                if (getCallbackRequest().getTarget() == null) {

                    return;
                }
                switch (msg.what) {
                case 0:
                    getCallbackRequest().getLoadTarget().onLoaded(getCallbackRequest().getTag(),
                            getCallbackRequest().getKey());
                    break;
                }
            }

        };

        @Override
        public ImageRequest getRequest() {
            return getCallbackRequest();
        }

        public RequestTask(Context context, DyRequest request) {
            super(context, request);
        }

        public DyRequest getCallbackRequest() {
            return (DyRequest) super.getRequest();
        }

        @Override
        public void run() {
            super.run();
            // A cancelled task posts nothing. Its key has already been removed by cancelTasks or
            // cancelAll.
            if (!active) {
                return;
            }

            Message mes = null;
            mes = handler.obtainMessage(0, null);
            handler.sendMessage(mes);
            // The key is removed only after the message is posted, so a repeat enqueue of the same
            // key becomes possible from this point on.
            taskMap.remove(getRequestKey(getCallbackRequest()));
        }
    }

    public void enqueue(final DyRequest request) {
        String key = request.getKey();
        // A second enqueue with a key that is still running, such as "12", does nothing. The first
        // request's callbacks are the only ones that fire.
        if (!taskMap.containsKey(key)) {
            ImageTask task = new RequestTask(context, request);
            taskMap.put(key, task);
            executor.execute(task);
        }
    }

    private Object getUrlKey(ImageRequest req) {
        return req.getUrl();
    }

    public String getRequestKey(ImageRequest request) {
        return request.getKey();
    }

}
