package com.velrodex.sms;

/**
 * Decides whether queued attachment downloads may start: only while the link is online, the same
 * condition ActionTaskLoader applies before it stores incoming messages.
 */
public class DownloadPolicy {
    private static DownloadPolicy instance;

    public static synchronized DownloadPolicy getInstance() {
        if (instance == null) {
            instance = new DownloadPolicy();
        }
        return instance;
    }

    public boolean isAllowed() {
        return ConnectionState.getInstance().isOnline();
    }
}
