/*
 * Collects the parts of an error report through chained calls that each return the same instance:
 * a context, title, message, throwable, HTTP response code, an action to run after display, and a
 * flag asking for the error to be logged. The static create methods each start a report from one
 * of these parts. When no message is set, the throwable supplies one, and an HttpException also
 * supplies the response code. getMessage then builds the text to show from these parts.
 */
package com.ixdedor.util.android;

import android.content.Context;

import com.ixdedor.util.GenUtils;
import com.ixdedor.util.Logger;
import com.ixdedor.util.exception.HttpException;

public class ErrorMsg {

    /**
     * Used only by getMessage, to trace the text it returns when debug logging is on.
     */
    private static transient Logger logger = Logger.getLogger("ErrorMsg");

    Context ctx;
    String title, message;
    Throwable t;
    /**
     * Zero means no code, and getMessage then adds nothing for it.
     */
    int responseCode;
    Runnable okAction;
    /**
     * Set only by withLog and read back through shouldLogError.
     */
    boolean sendLog = false;


    public static ErrorMsg create(Context ctx){
        ErrorMsg result = new ErrorMsg();
        result.with(ctx);
        return result;
    }
    public static ErrorMsg create(String msg){
        ErrorMsg result = new ErrorMsg();
        result.with(msg);
        return result;
    }
    public static ErrorMsg create(Throwable e){
        ErrorMsg result = new ErrorMsg();
        result.with(e);
        return result;
    }

    public ErrorMsg withTitle(String title){
        this.title = title;
        return this;
    }

    public ErrorMsg with(Context ctx){
        this.ctx=ctx;
        return this;
    }
    public ErrorMsg with(String msg){
        this.message = msg;
        return this;
    }

    public ErrorMsg with(Runnable okAction){
        this.okAction=okAction;
        return this;
    }

    public ErrorMsg with(int responseCode){
        this.responseCode=responseCode;
        return this;
    }

    /**
     * The message is filled from the throwable only if it is blank at this moment, so an earlier
     * with(String) wins, while a later with(String) replaces the derived text. A null throwable
     * leaves everything as it was.
     */
    public ErrorMsg with(Throwable t){
        if (t != null) {
            this.t = t;
            if (GenUtils.isBlank(message)) {
                message = t.getMessage();
                if (GenUtils.isBlank(message)){
                    message = t.toString();
                }
            }
            // A response code set earlier through with(int) is replaced by the exception's own
            // code.
            if (t instanceof HttpException) {
                this.responseCode = ((HttpException) t).getResponseCode();
            }
        }
        return this;
    }

    public String getTitle() {
        return title;
    }

    /**
     * For message "Not found" and code 404 this returns "Not found (404)". If the message already
     * contains "(404)" it is returned unchanged, and a null message with code 404 gives "(404)".
     * The stored message field is never changed here.
     */
    public String getMessage() {
        String m = message;
        if(GenUtils.isBlank(m) && hasException()){
            m = t.getMessage();
            if (GenUtils.isBlank(m)){
                m = t.toString();
            }
        }
        if (responseCode != 0){
            String rc = "("+responseCode+")";
            if (m == null){
                m = rc;
            } else if (!m.contains(rc)){
                m+=" "+rc;
            }
        }
        if (logger.isDebug()) {
            logger.debug("returning m("+m+") from "+this);
        }
        return m;
    }

    public Runnable getOkAction() {
        return okAction;
    }

    public Context getCtx() {
        return ctx;
    }

    /**
     * Shows the raw message field, not the text getMessage derives.
     */
    public String getDescription() {
        final StringBuilder sb = new StringBuilder("ErrorMsg{");
        sb.append("title='").append(title).append('\'');
        sb.append(", message='").append(message).append('\'');
        sb.append(", t=").append(t);
        sb.append(", responseCode=").append(responseCode);
        sb.append('}');
        return sb.toString();
    }

    @Override
    public String toString() {
        return getDescription();
    }

    public boolean hasException() {
        return t != null;
    }

    public Throwable getException() {
        return t;
    }

    public ErrorMsg withLog() {
        this.sendLog = true;
        return this;
    }

    public boolean shouldLogError() {
        return sendLog;
    }
}
