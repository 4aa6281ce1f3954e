/*
 * Adds onLoaded, which reports a key with its local path, to the save callback.
 */
package com.velrodex.sms;

public interface LoadCallback extends SaveCallback {
    final static int DEFAULT_FLAG = 0;

    public void onLoaded(String key, String path);

}
