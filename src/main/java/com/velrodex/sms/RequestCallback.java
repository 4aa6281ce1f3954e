/*
 * Callback contract for processed requests: resolve a key, receive the resulting MessageContent,
 * or get an error message.
 */
package com.velrodex.sms;

public interface RequestCallback {
    int START = 0;
    int TYPE_NETWORK = 1;
    int TYPE_CACHED = 2;

    String resolveKey(String key, ProcessRequest request);

    void onResult(MessageContent content, ProcessRequest request);

    void onError(String message);
}
