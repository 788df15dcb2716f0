package com.ixdedor.util.image;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;

import com.ixdedor.util.GenUtils;
import com.ixdedor.util.Logger;
import com.ixdedor.util.android.I2hApplication;

import java.util.concurrent.Future;

import uk.co.senab.bitmapcache.CacheableBitmapDrawable;

/**
 * One asynchronous load of the image at a URL, carried out by an ImageLoader (cache, then file,
 * asset, contact photo or HTTP). The callback hears on the UI thread that the request started,
 * then that it finished or failed; or that it was cancelled, after which it hears nothing more.
 */
public class ImageRequest
{
	private static Logger logger = Logger.getLogger("ImageRequest", 4);

	public interface ImageRequestCallback
	{
		void onImageRequestStarted(ImageRequest request);

		void onImageRequestFailed(ImageRequest request, Throwable exception);

		void onImageRequestFinished(ImageRequest request, CacheableBitmapDrawable image);

		void onImageRequestCancelled(ImageRequest request);
	}

	private final String mUrl;
	private final ImageRequestCallback mCallback;
	private final BitmapFactory.Options mOptions;
	private final Dimensions mDims;
	private Future<?> mFuture;
	private boolean mCancelled;
	private boolean mDone;

	public ImageRequest(String url, ImageRequestCallback callback, BitmapFactory.Options options)
	{
		this(url, callback, options, null);
	}

	/**
	 * options and dims may be null; they are handed to the image cache for the decode.
	 */
	public ImageRequest(String url, ImageRequestCallback callback, BitmapFactory.Options options, Dimensions dims)
	{
		mUrl = url;
		mCallback = callback;
		mOptions = options;
		mDims = dims;
	}

	/**
	 * Starts the load. The context may be null, in which case the application is used. It may be
	 * called from any thread: the ImageLoader delivers its results on the thread that starts it, so
	 * it is always started on the UI thread.
	 */
	public void load(Context ctx)
	{
		final Context context = ctx != null ? ctx : I2hApplication.getI2hApplication();

		if (GenUtils.isUIThread())
		{
			start(context);
		}
		else
		{
			new Handler(Looper.getMainLooper()).post(new Runnable()
			{
				@Override
				public void run()
				{
					start(context);
				}
			});
		}
	}

	private void start(Context context)
	{
		// A request cancelled before it got this far is not started.
		if (mCancelled)
			return;

		if (logger.isDebug())
			logger.debug("loading image: " + mUrl);

		mFuture = new ImageLoader(context).loadImage(mUrl, new ImageLoader.ImageLoaderCallback()
		{
			@Override
			public void onImageLoadingStarted(ImageLoader imageLoader)
			{
				if (!mCancelled)
					mCallback.onImageRequestStarted(ImageRequest.this);
			}

			@Override
			public void onImageLoadingFinished(ImageLoader imageLoader, CacheableBitmapDrawable bitmap)
			{
				if (!mCancelled)
				{
					mDone = true;
					mCallback.onImageRequestFinished(ImageRequest.this, bitmap);
				}
			}

			@Override
			public void onImageLoadingFailed(ImageLoader imageLoader, Throwable error)
			{
				if (!mCancelled)
				{
					mDone = true;
					mCallback.onImageRequestFailed(ImageRequest.this, error);
				}
			}
		}, mOptions, mDims);
	}

	/**
	 * Cancels the request (call it on the UI thread). The loader's task is dropped if it has not
	 * started yet; if it has, it runs on but nothing it reports is passed on. The callback hears
	 * onImageRequestCancelled straight away, unless the request had already finished, failed or
	 * been cancelled.
	 */
	public void cancel()
	{
		if (mCancelled || mDone)
			return;

		mCancelled = true;

		if (mFuture != null)
			mFuture.cancel(false);

		if (logger.isDebug())
			logger.debug("cancelled image request: " + mUrl);

		mCallback.onImageRequestCancelled(this);
	}
}
