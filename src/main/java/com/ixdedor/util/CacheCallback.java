/*
 * Abstract result handler whose onSuccess receives a value and whether it came from an HTTP cache.
 * succeedOnUIThread posts that call to an activity's UI thread, and succeed makes it on the
 * caller's thread. onError by default only logs, as a warning when a cached response was still
 * returned.
 */
package com.ixdedor.util;

import android.app.Activity;

public abstract class CacheCallback<T> {
    private static Logger logger = Logger.getLogger("CacheCallback");

    public abstract void onSuccess(T response, boolean fromHttpCache);

    public void succeedOnUIThread(Activity ctx, final T response, final boolean fromHttpCache) {
        ctx.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                CacheCallback.this.onSuccess(response, fromHttpCache);
            }
        });
    }

    public void succeed(T response, boolean fromHttpCache) {
        onSuccess(response, fromHttpCache);
    }


    public void onError(Exception exception, boolean cachedResponseReturned) {
        if (cachedResponseReturned) {
            logger.warn("An error ocurred, but cached response returned.", exception);
        } else {
            logger.error(exception);
        }
    }
}
