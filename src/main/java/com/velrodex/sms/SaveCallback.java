/*
 * Receives the local path of a saved file together with its key.
 */
package com.velrodex.sms;

public interface SaveCallback {
    public void onSaved(String localPath,String key);

}
