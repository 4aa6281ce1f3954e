/*
 * Keeps one shared queue whose single worker thread, created on the first addTask, runs download
 * tasks in the order they were submitted. release stops that thread and forgets the shared
 * instance, so the next getInstance starts a fresh queue.
 */
package com.velrodex.sms;

import android.content.Context;

import com.velrodex.hcsmspad.HcSmsPadApp;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Queue of file downloads run one at a time on a background thread. Each task fetches its URL
 * into its file path with the account's Digest credentials. release() drops what is queued.
 */
public class TaskQueue {
    private static TaskQueue instance;
    private ExecutorService executor;

    public static synchronized TaskQueue getInstance() {
        if (instance == null) {
            instance = new TaskQueue();
        }
        return instance;
    }

    public Task2 createTask(String filePath, String downloadUrl) {
        return new Task2(filePath, downloadUrl);
    }

    public synchronized void addTask(Task2 task) {
        // Created lazily, and created again after release has cleared it.
        if (executor == null) {
            executor = Executors.newSingleThreadExecutor();
        }
        executor.submit(task);
    }

    public synchronized void release() {
        if (executor != null) {
            // shutdownNow interrupts the running download's thread and discards the queued ones.
            executor.shutdownNow();
            executor = null;
        }
        instance = null;
    }

    public static class Task2 implements Runnable {
        private String filePath;
        private String downloadUrl;

        public Task2(String filePath, String downloadUrl) {
            this.filePath = filePath;
            this.downloadUrl = downloadUrl;
        }

        @Override
        public void run() {
            Context context = HcSmsPadApp.getContext();
            // Any failure is printed and ends only this task; the worker moves on to the next one.
            try {
                FileUtil.downloadFileNoProgress(downloadUrl, filePath,
                        AppPreferences.getAccountName(context), AppPreferences.getUsername(context));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
