/*
 * ImageRequest whose target is a LoadCallback, which can be stored in the inherited SaveCallback
 * field. getTarget and getLoadTarget read it back through a cast, so a plain SaveCallback set
 * through the inherited setter makes them throw ClassCastException.
 */
package com.velrodex.sms;

public class DyRequest extends ImageRequest {
    @Override
    public SaveCallback getTarget() {
        return this.getLoadTarget();
    }

    public DyRequest(boolean skipCache) {
        super(skipCache);
    }

    public LoadCallback getLoadTarget() {
        return (LoadCallback) this.target;
    }

    public DyRequest setTarget(LoadCallback target) {
        this.target = target;
        return this;
    }
}
