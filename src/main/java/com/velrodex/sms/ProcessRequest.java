/*
 * ImageRequest that reports its result to a RequestCallback, held in its own field apart from the
 * inherited target.
 */
package com.velrodex.sms;

public class ProcessRequest extends ImageRequest {
    private RequestCallback callback;

    public ProcessRequest(boolean skipCache) {
        super(skipCache);
    }

    public RequestCallback getCallback() {
        return this.callback;
    }

    public ProcessRequest setCallback(RequestCallback callback) {
        this.callback = callback;
        return this;
    }
}
