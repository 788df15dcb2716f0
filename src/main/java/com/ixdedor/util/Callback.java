/*
 * Abstract handler that delivers either a result to onSuccess or a failure to onError and then
 * runs onFinish. These are posted to the stored activity's UI thread when one is set, and run on
 * the caller's thread when it is null. succeed and error each end by calling finish, so a subclass
 * sees onFinish after its success or error handler on either path.
 */
package com.ixdedor.util;

import android.app.Activity;

public abstract class Callback<T> {
    // activity whose UI thread runs the callbacks; may be null
    Activity ctx = null;

    private static Logger logger = Logger.getLogger("Callback");

    public Activity getActivity() {
        return ctx;
    }

    protected Callback() {
        if (logger.isInfo()) {
            Printer.printStack("Warning: callback was not passed an activity object!");
        }
    }

    protected Callback(Activity ctx) {
        this.ctx = ctx;
        if (ctx == null) {
            if (logger.isInfo()) {
                Printer.printStack("Warning: callback was passed a null activity object!");
            }
        }
    }

    public final void succeedOnUIThread(Activity ctx, final T response) {
        ctx.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // An exception from onSuccess on this path goes to onError directly rather than
                // through error, so finish is not triggered twice; onFinish comes only from the
                // finish call in succeed.
                try {
                    onSuccess(response);
                } catch (Exception e) {
                    onError(e);
                }
            }
        });
    }

    public final void succeed(T response) {
        // Returning false from isSucceedOnUIThread runs onSuccess on the caller's thread even with
        // an activity set, yet finish still posts onFinish to that activity's UI thread.
        if (ctx != null && isSucceedOnUIThread()) {
            succeedOnUIThread(ctx, response);
        } else {
            if (ctx == null) {
                logger.warn("there is no activity object set in this callback! " + this);
            }

            // If onSuccess throws, error() already runs onFinish, so finish below is skipped.
            try {
                onSuccess(response);
            } catch (Exception e) {
                error(e);
                return;
            }
        }
        finish(ctx);
    }

    public final void succeed() {
        succeed(null);
    }

    protected abstract void onSuccess(T response) throws Exception;

    protected boolean isSucceedOnUIThread() {
        return true;
    }

    protected void onError(final Throwable throwable) {
        logger.error(throwable);
    }

    public final void error(Throwable throwable) {
        if (ctx != null) {
            errorOnUIThread(ctx, throwable);
        } else {
            onError(throwable);
        }
        finish(ctx);
    }

    public final void error(String message) {
        error(message, null);
    }

    public final void error(String message, Throwable throwable) {
        // A blank message passes the throwable on unchanged; otherwise the throwable, possibly
        // null, becomes the cause of a new Exception carrying the message.
        if (GenUtils.isBlank(message)) {
            error(throwable);
        } else {
            Exception e;
            try {
                throw new Exception(message, throwable);
            } catch (Exception exc) {
                e = exc;
            }
            error(e);
        }
    }

    public final void errorOnUIThread(Activity ctx, final Throwable throwable) {
        ctx.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                onError(throwable);
            }
        });
    }

    public void onFinish() {

    }

    public final void finish(Activity ctx) {
        if (ctx == null) {
            onFinish();
        } else {
            ctx.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    onFinish();
                }
            });
        }
    }

}
