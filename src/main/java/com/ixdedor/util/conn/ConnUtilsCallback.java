/*
 * Delivers the result of an asynchronous request to the caller's success, error and finish
 * handlers, on an Android UI thread when one is available. The object carries an Activity, a
 * Handler or neither, and succeed, error and finish use these to choose between posting a task and
 * running it on the calling thread. Each succeed or error call ends by calling finish, which runs
 * onFinish the same way. The error overloads map an exception to a response code, -1 when there is
 * no HTTP status.
 */
package com.ixdedor.util.conn;

import android.app.Activity;
import android.os.Handler;

import com.ixdedor.util.Logger;
import com.ixdedor.util.exception.HttpException;
import com.ixdedor.util.exception.NetworkException;
import com.ixdedor.util.exception.TimeoutException;

import java.io.IOException;

public abstract class ConnUtilsCallback<T> {

    private static Logger logger = Logger.getLogger("ConnUtilsCallback");

    /**
     * Passed to onError when the failure carries no HTTP status; the default onError checks for -1
     * to choose its log message.
     */
    private static final int NO_RESPONSE_CODE = -1;

    protected Activity ctx;
    protected Handler h;

    protected ConnUtilsCallback() {
    }

    protected ConnUtilsCallback(Activity ctx) {
        this.ctx = ctx;
    }

    protected ConnUtilsCallback(Handler h) {
        this.h = h;
    }

    /**
     * Any other type, or null, leaves both ctx and h null, so the handlers run on the calling
     * thread.
     */
    protected ConnUtilsCallback(Object threadHandler) {
        if (threadHandler instanceof Activity) {
            ctx = (Activity) threadHandler;
        } else if (threadHandler instanceof Handler) {
            h = (Handler) threadHandler;
        }
    }

    public Activity getActivity() {
        return ctx;
    }

    public Object getThreadHandler() {
        return ctx != null ? ctx : h;
    }

    /**
     * A throw from an override is caught and reported through error(Throwable).
     */
    public abstract void onSuccess(T result, Headers headers, int responseCode,
                                   boolean fromCache) throws Exception;

    public void onError(String errorMessage, NetworkException e, int responseCode) {

        logger.info("onError - errorMessage(" + errorMessage + ") NetworkException("+e+") responseCode(" + responseCode+")");
        if (responseCode == -1) {
            logger.error(e);
        } else {
            logger.error("Http error code: " + responseCode, e);
        }

    }

    public void onFinish() {
    }

    /**
     * The try sits inside the task, so an exception from onSuccess is still reported through error
     * when the task runs later on another thread.
     */
    public final void succeedOnUIThread(final T result, final Headers headers, final int responseCode, final boolean fromCache) {
        Runnable task = new Runnable() {
            public void run() {
                try {
                    onSuccess(result, headers, responseCode, fromCache);
                } catch (Exception e) {
                    error(e);
                }
            }
        };

        run(task);
    }

    /**
     * A Handler takes precedence over an Activity; with neither, the task runs at once on the
     * current thread, after a warning.
     */
    private void run(Runnable task) {
        if (h != null) {
            h.post(task);
        } else {
            if (ctx != null) {
                ctx.runOnUiThread(task);
            } else {
                logger.warn("Running task on background thread");
                task.run();
            }
        }
    }

    public final void succeed(final T result, final Headers headers, final int responseCode, final boolean fromCache) {

        // By default the UI thread is used only when an Activity is set: with only a Handler,
        // onSuccess runs here inline while the finish task is still posted to the Handler.
        if (!isShouldSucceedOnUiThread() || (ctx == null && h == null)) {
            try {
                onSuccess(result, headers, responseCode, fromCache);
            } catch (Exception e) {
                error(e);
            }
        } else {
            succeedOnUIThread(result, headers, responseCode, fromCache);
        }
        finish();
    }

    public final void finish() {
        if (logger.isDebug()) {
            logger.trace("finish called");
        }

        Runnable task = new Runnable() {
            public void run() {
                onFinish();
            }
        };

        run(task);
    }

    public boolean isShouldSucceedOnUiThread() {
        return ctx != null;
    }

    public boolean isCacheEnabled() {
        return true;
    }

    public final void error(HttpException e) {
        error(null, e, e.getResponseCode());
    }

    public final void error(TimeoutException e) {
        error(null, e, NO_RESPONSE_CODE);
    }

    public final void error(NetworkException e) {
        error(null, e, NO_RESPONSE_CODE);
    }

    /**
     * HttpException and TimeoutException are checked before NetworkException because both are
     * passed on as NetworkException, so testing NetworkException first would drop the HTTP status.
     * Any other Throwable is wrapped and keeps its message.
     */
    public final void error(Throwable e) {
        if (e instanceof HttpException) {
            error((HttpException) e);
        } else if (e instanceof TimeoutException) {
            error((TimeoutException) e);
        } else if (e instanceof NetworkException) {
            error((NetworkException) e);
        } else {
            logger.warn("Unexpected exception type", e);
            error(e.getMessage(), new NetworkException(e), NO_RESPONSE_CODE);
        }
    }

    /**
     * Wraps the IOException and passes its message along, where the typed overloads pass null.
     */
    public final void error(IOException e) {
        try {
            throw new NetworkException(e);
        } catch (NetworkException e1) {
            error(e.getMessage(), e1, NO_RESPONSE_CODE);
        }
    }

    public final void error(final String errorMessage, final NetworkException e,
                            final int responseCode) {

        // Only an Activity moves onError to the UI thread. A Handler is not used here, so with
        // only a Handler onError runs on the calling thread while finish still posts onFinish
        // through the Handler.
        if (ctx != null) {
            errorOnUIThread(ctx, errorMessage, e, responseCode);
        } else {
            onError(errorMessage, e, responseCode);
        }

        finish();

    }

    private void errorOnUIThread(Activity ctx,
                                 final String errorMessage, final NetworkException e,
                                 final int responseCode) {
        ctx.runOnUiThread(new Runnable() {
            public void run() {
                onError(errorMessage, e, responseCode);
            }
        });
    }

}
