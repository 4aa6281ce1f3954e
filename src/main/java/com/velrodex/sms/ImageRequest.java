/*
 * Base description of an image load: source URL, cache key, two independent cache flags, a
 * progress listener, a tag, an integer state and a SaveCallback target. Values are set through
 * setters that return this for chaining, typed as ImageRequest.
 */
package com.velrodex.sms;

import android.text.TextUtils;

public class ImageRequest {
    protected SaveCallback target;
    private String url;
    private String key;
    private ProgressReporter listener;
    /**
     * Taken from the constructor and independent of cacheEnabled; the code here never combines the
     * two flags.
     */
    private boolean skipCache = false;
    private boolean cacheEnabled = true;
    private int state = 0;
    private String tag;

    public ImageRequest(boolean skipCache) {
        this.skipCache = skipCache;
    }

    public ProgressReporter getListener() {
        return this.listener;
    }

    public ImageRequest setListener(ProgressReporter listener) {
        this.listener = listener;
        return this;
    }

    public String getUrl() {
        return this.url;
    }

    /**
     * An empty key is filled from the URL; setKey then sees a non-empty url and leaves it alone.
     * Example: on a fresh request, setUrl("u") makes both url and key "u", and a later setKey("k")
     * changes only the key.
     */
    public ImageRequest setUrl(String url) {
        this.url = url;
        if (TextUtils.isEmpty(this.getKey())) {
            this.setKey(url);
        }

        return this;
    }

    public String getKey() {
        return this.key;
    }

    /**
     * Mirror of setUrl: an empty URL is filled from the key, so a request built only with setKey
     * still has a URL.
     */
    public ImageRequest setKey(String key) {
        this.key = key;
        if (TextUtils.isEmpty(this.url)) {
            this.url = key;
        }

        return this;
    }

    public boolean isSkipCache() {
        return this.skipCache;
    }

    public ImageRequest setSkipCache(boolean skipCache) {
        this.skipCache = skipCache;
        return this;
    }

    public int getState() {
        return this.state;
    }

    public ImageRequest setState(int state) {
        this.state = state;
        return this;
    }

    public String getTag() {
        return this.tag;
    }

    public ImageRequest setTag(String tag) {
        this.tag = tag;
        return this;
    }

    public boolean isCacheEnabled() {
        return this.cacheEnabled;
    }

    public ImageRequest setCacheEnabled(boolean cacheEnabled) {
        this.cacheEnabled = cacheEnabled;
        return this;
    }

    public SaveCallback getTarget() {
        return this.target;
    }

    public ImageRequest setTarget(SaveCallback target) {
        this.target = target;
        return this;
    }
}
