/*
 * Base class for receiving a loaded bitmap on the UI thread along with size limits for decoding.
 * Activity-based constructors set the limits to the screen size and hold the activity only weakly;
 * the no-argument constructor instead builds a Handler on the calling thread. success records the
 * URL and picks the delivery path: the handler, the activity's runOnUiThread, or dropping the
 * bitmap when the activity is finishing. Subclasses implement onSuccess and can override onError.
 */
package com.ixdedor.util.image;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.os.Handler;

import com.ixdedor.util.GenUtils;
import com.ixdedor.util.Logger;

import java.lang.ref.WeakReference;

public abstract class ImgCacheCallback<E>
{
	private static Logger logger = Logger.getLogger("ImgCacheCallback", 4);
	String url;
	/**
	 * Defaults to true, and every constructor path that sets dimensions keeps it true.
	 */
	boolean proportional = true;
	private int maxW;
	private int maxH;

	/**
	 * Must run on a thread with a Looper, since the Handler binds to it; activityRef stays null,
	 * so success posts through h.
	 */
	public ImgCacheCallback()
	{
		h = new Handler();
	}

	public ImgCacheCallback(Activity act)
	{
		activityRef = new WeakReference<Activity>(act);
		initDimensions(act);
	}

	public ImgCacheCallback(Activity act, E tag)
	{
		activityRef = new WeakReference<Activity>(act);
		this.tag = tag;
		initDimensions(act);
	}

	/**
	 * With a null activity the limits stay 0 by 0.
	 */
	private void initDimensions(Activity act)
	{
		if (act == null)
			return;

		try
		{
			Point dims = new Point();
			act.getWindowManager().getDefaultDisplay().getSize(dims);
			setDimensions(dims.x, dims.y, true);
		}
		catch (NoSuchMethodError e)
		{
			// Older platforms lack Display.getSize, so screen width and height come from GenUtils
			// instead.
			setDimensions(GenUtils.getScreenWidth(act), GenUtils.getScreenHeight(act), true);
		}
	}

	/**
	 * Null only with the no-argument constructor; Activity constructors set it and leave h null.
	 */
	WeakReference<Activity> activityRef;
	Handler h;
	E tag;

	public abstract void onSuccess(Bitmap bmp);

	public void setDimension(int dim)
	{
		setDimensions(dim, dim, true);
	}

	/**
	 * Each limit must be at most 100000; larger values throw after both fields are already stored.
	 * For example setDimension(200) gives a 200 by 200 proportional limit.
	 */
	public void setDimensions(int maxW, int maxH, boolean proportional)
	{
		this.maxW = maxW;
		this.maxH = maxH;

		if (maxW > 100000)
			throw new RuntimeException("Why are we setting width to " + maxW + "?!");

		if (maxH > 100000)
			throw new RuntimeException("Why are we setting width to " + maxH + "?!");

		this.proportional = proportional;
	}

	public final int getMaxH()
	{
		return maxH;
	}

	public final int getMaxW()
	{
		return maxW;
	}

	public boolean isProportional()
	{
		return proportional;
	}

	public void onError(String message, Throwable e)
	{
		logger.warn("ImgCache error: " + message, e);
	}

	public E getTag()
	{
		return tag;
	}

	public String getUrl()
	{
		return url;
	}

	/**
	 * A cleared reference still counts as needed, which lets success report it through onError.
	 */
	protected boolean isStillNeeded()
	{
		Activity a = activityRef.get();

		// a cleared activity reference still counts as needed; success() reports it as an error
		return a == null || !a.isFinishing();
	}

	/**
	 * Sets url before dispatch, so onSuccess can read it through getUrl; the instant flag does not
	 * affect which path is taken.
	 */
	public void success(final Bitmap bmp, String url, boolean instant)
	{
		this.url = url;

		if (activityRef == null)
		{
			h.post(new Runnable()
			{
				public void run()
				{
					onSuccess(bmp);
				}
			});
		}
		else if (isStillNeeded())
		{
			Activity act = activityRef.get();

			// The reference can be cleared between isStillNeeded and this read, so it is checked
			// again here.
			if (act == null)
			{
				onError("Activity has been destroyed!", null);
				return;
			}

			act.runOnUiThread(new Runnable()
			{
				public void run()
				{
					onSuccess(bmp);
				}
			});
		}
		else
		{
			// A finishing activity gets neither onSuccess nor onError; the bitmap is only logged.
			logger.warn("this bitmap is no longer needed: " + url);
		}
	}
}
