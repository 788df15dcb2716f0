/*
 * Base receiver that keeps the context of the latest broadcast and hands the intent to the
 * subclass's onReceive(Intent), with toast helpers that use that context.
 */
package com.ixdedor.util.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.widget.Toast;

import com.ixdedor.util.GenUtils;
import com.ixdedor.util.Logger;

public abstract class I2hBroadcastReceiver extends BroadcastReceiver
{
	private static Logger logger = Logger.getLogger("I2hBroadcastReceiver");
	protected Context ctx;
	/**
	 * The no-argument Handler binds to the Looper of the thread that builds the receiver.
	 */
	Handler h = new Handler();	
	
	protected abstract void onReceive(Intent intent);
	
	@Override
	public final void onReceive(Context context, Intent intent)
	{
		// Stored before delegating so toast works while the broadcast is handled; before the first
		// broadcast the context is null.
		this.ctx = context;
		onReceive(intent);
	}
	
	public void toast(final CharSequence str)
	{
		if (logger.isDebug())
			logger.debug("Toast: " + str + " (" + getClass() + ")");
		Toast.makeText(getCtx(), str, Toast.LENGTH_SHORT).show();
	}

	public void toast(final Exception e)
	{
		if (logger.isDebug())
			logger.debug("Toast: " + e + " (" + getClass() + ")");
		// A blank message falls back to the exception's toString.
		if (!GenUtils.isBlank(e.getMessage())) {
			toast(e.getMessage());
		}
		else {
			toast(e.toString());
		}
	}	

	public Context getCtx() {
		return ctx;
	}

}
