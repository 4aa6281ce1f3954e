/*
 * Single-method hook that is called when some piece of work has finished.
 */
package com.velrodex.sms;

public interface Completable {
    void onFinished();
}
