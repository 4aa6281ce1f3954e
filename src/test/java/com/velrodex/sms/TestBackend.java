package com.velrodex.sms;

import android.content.Context;

import stubs.HttpBackend;

/**
 * Shared test holder of the HTTP backend stand-in (stubs.HttpBackend): started once per JVM on a free loopback
 * port, with the realm the app's code computes (FileUtil.authRealm). Call pointAppAt(ctx) in @Before: Robolectric
 * clears the prefs and re-runs Application.onCreate for each test, which resets FileUtil's host.
 */
final class TestBackend {

    private static HttpBackend backend;

    private TestBackend() {
    }

    static synchronized HttpBackend get() {
        if (backend == null) {
            try {
                backend = new HttpBackend(FileUtil.authRealm).start(0);
            } catch (java.io.IOException e) {
                throw new IllegalStateException(e);
            }
        }
        return backend;
    }

    /** Points the app's HTTP base and config host settings at the stand-in; returns it. */
    static HttpBackend pointAppAt(Context ctx) {
        HttpBackend b = get();
        AppPreferences.setHttpHost(ctx, b.getHost());
        AppPreferences.setConfigHost(ctx, b.getHost());
        return b;
    }
}
