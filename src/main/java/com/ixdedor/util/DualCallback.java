package com.ixdedor.util;

import android.app.Activity;

/**
 * Implement this class when calling a method that needs to callback with the same method or an exception.
 *
 * @param <X> The first success result type
 * @param <Y> The second success result type
 */
public abstract class DualCallback<X, Y> {
	private static Logger logger = Logger.getLogger("Callback");
	
	
	Activity ctx;
	
	protected DualCallback(){
		if(logger.isInfo())
			Printer.printStack("Warning: callback was not passed an activity object!");
	}
	
	protected DualCallback(Activity ctx){
		this.ctx = ctx;
		if(ctx == null && logger.isInfo())
			Printer.printStack("Warning: callback was passed a null activity object!");
	}
	
	public Activity getActivity(){
		return ctx;
	}
	
	/**
	 * Posts onSuccess to the activity's UI thread. An exception it throws is passed to onError.
	 */
	public final void succeedOnUIThread(Activity ctx, final X result1, final Y result2){
		ctx.runOnUiThread(new Runnable(){
			public void run(){
				try{
					DualCallback.this.onSuccess(result1, result2);
				}catch(Exception e){
					DualCallback.this.onError(e);
				}
			}
		});
	}
	
	/**
	 * With an activity, success and finish are both posted to the UI thread in that order, so
	 * onFinish runs after onSuccess. Without one, both run on the caller's thread.
	 */
	public final void succeed(X result1, Y result2){
		if(ctx != null){
			succeedOnUIThread(ctx, result1, result2);
		}else{
			logger.warn("there is no activity object set in this callback! " + this);
			try{
				onSuccess(result1, result2);
			}catch(Exception e){
				onError(e);
			}
		}
		finish(ctx);
	}
	
	public final void succeed(){
		succeed(null, null);
	}
	
	protected void onError(Throwable e){
		logger.error(e);
	}
	
	public final void error(final Exception e){
		if(ctx != null){
			errorOnUIThread(ctx, e);
		}else{
			onError(e);
		}
		finish(ctx);
		
	}
	
	public final void error(String errorMessage){
		error(errorMessage, null);
	}
	
	/**
	 * A blank message passes the exception through unchanged. Otherwise it is wrapped, with the
	 * message as its text and the original as its cause.
	 */
	public final void error(String errorMessage, Exception e){
		if(GenUtils.isBlank(errorMessage))
			error(e);
		else{
			try{
				throw new Exception(errorMessage, e);
			}catch(Exception e2){
				error(e2);
			}
		}
	}
	public final void errorOnUIThread(Activity ctx, final Exception e){
		ctx.runOnUiThread(new Runnable(){
			public void run(){
				DualCallback.this.onError(e);
			}
		});
	}
	
	protected abstract void onSuccess(X result1, Y result2) throws Exception;
	
	public void onFinish(){}
	/**
	 * onFinish runs on the UI thread when an activity is given, and immediately on the calling
	 * thread otherwise.
	 */
	public final void finish(Activity ctx){
		if(ctx == null){
			onFinish();
		}else{
			ctx.runOnUiThread(new Runnable(){
				public void run(){
					DualCallback.this.onFinish();
				}
			});
		}
	}
}
