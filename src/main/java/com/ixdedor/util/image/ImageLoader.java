/*
 * Loads an image from a URL or local path on a shared background executor and reports progress to
 * an ImageLoaderCallback on the thread that called loadImage. Each loadImage call wraps its
 * arguments in an ImageFetcher, whose run method checks the application's image cache, then, on a
 * miss, opens a stream from a file, an asset, a contact photo or an HTTP connection, stores it in
 * the cache and reads it back. The fetcher posts ON_START and then either ON_FAIL or ON_END to an
 * ImageHandler, which turns each message into the matching callback method.
 */
package com.ixdedor.util.image;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.os.Process;
import android.provider.ContactsContract;
import android.text.TextUtils;

import com.ixdedor.util.GenUtils;
import com.ixdedor.util.Logger;
import com.ixdedor.util.android.I2hApplication;
import com.ixdedor.util.exception.HttpException;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

import uk.co.senab.bitmapcache.CacheableBitmapDrawable;

public class ImageLoader
{
	private static Logger logger = Logger.getLogger("ImageLoader", 4);

	/**
	 * Static so all loaders share one pool; it is taken from the application once, by the first
	 * constructor call.
	 */
	private static ExecutorService sExecutor;
	/**
	 * Static, but each new loader replaces it with its own context's asset manager.
	 */
	private static AssetManager sAssetManager;

	/**
	 * Message codes passed from ImageFetcher to ImageHandler in the msg.what field.
	 */
	private static final int ON_START = 256;
	private static final int ON_FAIL = 257;
	private static final int ON_END = 258;

	/**
	 * Supplies the ContentResolver for contact photo URLs.
	 */
	Context ctx;

	public ImageLoader(Context ctx)
	{
		// Share the application's executor
		if (sExecutor == null)
		{
			sExecutor = I2hApplication.getI2hApplication().getExecutor();
		}

		sAssetManager = ctx.getAssets();

		this.ctx = ctx;
	}

	/**
	 * Loads with default decode options and no target dimensions; the returned Future lets the
	 * caller cancel the pending task.
	 */
	public Future<?> loadImage(String url, final ImageLoaderCallback callback)
	{
		return loadImage(url, callback, null);
	}

	public Future<?> loadImage(String url, final ImageLoaderCallback callback, final BitmapFactory.Options options)
	{
		return sExecutor.submit(new ImageFetcher(url, callback, options, null));
	}

	public Future<?> loadImage(String url, final ImageLoaderCallback callback, final BitmapFactory.Options options, Dimensions dims)
	{
		return sExecutor.submit(new ImageFetcher(url, callback, options, dims));
	}

	/**
	 * Only 301 and 302 count as redirects; any other status, including 303 or 307, ends the
	 * redirect loop.
	 */
	private static boolean isRedirect(int responseCode)
	{
		return responseCode == HttpURLConnection.HTTP_MOVED_PERM ||
				responseCode == HttpURLConnection.HTTP_MOVED_TEMP;
	}

	/**
	 * Created inside ImageFetcher's constructor, so it is bound to the looper of the thread that
	 * called loadImage, and every callback runs there.
	 */
	private class ImageHandler extends Handler
	{

		private String mUrl;
		private ImageLoaderCallback mCallback;

		private ImageHandler(String url, ImageLoaderCallback callback)
		{
			mUrl = url;
			mCallback = callback;
		}

		@Override
		public void handleMessage(Message msg)
		{

			switch (msg.what)
			{

			case ON_START:
				if (mCallback != null)
					mCallback.onImageLoadingStarted(ImageLoader.this);
				break;

			case ON_FAIL:
				if (mCallback != null)
					mCallback.onImageLoadingFailed(ImageLoader.this, (Throwable) msg.obj);
				break;

			case ON_END:
				// ON_END is only sent with a non-null drawable as its payload.
				CacheableBitmapDrawable bitmap = (CacheableBitmapDrawable) msg.obj;

				if (logger.isDebug())
				{
					logger.debug("got bitmap(" + bitmap + ") doing callback: " + mCallback);
				}

				if (mCallback != null)
					mCallback.onImageLoadingFinished(ImageLoader.this, bitmap);
				break;

			default:
				super.handleMessage(msg);
				break;
			}
		}

	}

	/**
	 * Runs on the executor thread and does all blocking I/O; it talks to the caller only through
	 * mHandler messages.
	 */
	private class ImageFetcher implements Runnable
	{
		private String mUrl;
		private ImageHandler mHandler;
		private BitmapFactory.Options mOptions;
		private Dimensions dims;

		public ImageFetcher(String url, ImageLoaderCallback callback, BitmapFactory.Options options, Dimensions dims)
		{
			mUrl = url;
			mHandler = new ImageHandler(url, callback);
			mOptions = options;
			this.dims = dims;
		}

		public void run()
		{
			if (logger.isDebug())
				logger.debug("starting image load for " + mUrl);

			// Lowers this worker's priority so decoding and network work yield to the UI thread.
			Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);

			Handler h = mHandler;
			// Sent before any check, so even an empty URL produces ON_START followed by ON_FAIL.
			h.sendMessage(Message.obtain(h, ON_START));

			CacheableBitmapDrawable bitmapDrawable = null;
			Throwable throwable = null;

			int responseCode = -1;
			try
			{
				if (TextUtils.isEmpty(mUrl))
					throw new Exception("The given URL cannot be null or empty");

				ImageCache cache = I2hApplication.getI2hApplication().getImageCache();
				// A cache hit skips every stream source below.
				bitmapDrawable = cache.get(mUrl, mOptions, dims);

				if (bitmapDrawable != null)
				{
					if (logger.isDebug())
					{
						logger.debug("found disk-cached image...");
					}
				}
				else
				{
					if (logger.isDebug())
					{
						logger.debug("not found in disk cache, fetching image from cloud: " + mUrl);
					}

					InputStream is = null;

					// A path that exists on disk, plain or as a file:// URL, takes priority over the
					// asset, content and HTTP checks below.
					File checkIfLocalFile = new File(mUrl.startsWith("file://") ? mUrl.substring(7) : mUrl);

					if (checkIfLocalFile.exists())
					{
						is = new FileInputStream(checkIfLocalFile);
					}
					else if (mUrl.startsWith("file:///android_asset/"))
					{
						is = sAssetManager.open(mUrl.replaceFirst("file:///android_asset/", ""));
					}
					else if (mUrl.startsWith("content://"))
					{
						String id = com.ixdedor.util.TextUtils.getFirstStringBetweenDelims(mUrl, "/contacts/", "/photo");
						if (GenUtils.isBlank(id))
						{
							String sText = "/display_photo/";
							// Fallback when no "/contacts/…/photo" ID is found: for
							// ".../display_photo/17" the ID is everything after the marker, here
							// "17".
							int iPhotoIndex = mUrl.indexOf(sText);

							if (iPhotoIndex != -1)
							{
								id = mUrl.substring(iPhotoIndex + sText.length());
							}
						}

						if (GenUtils.isBlank(id))
						{

							throw new Exception("Couldn't find the ID in this url: " + mUrl);
						}

						ContentResolver cr = ctx.getContentResolver();
						// A non-numeric ID makes parseLong throw NumberFormatException, which the
						// generic catch turns into ON_FAIL.
						Uri contact = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, Long.parseLong(id));
						is = ContactsContract.Contacts.openContactPhotoInputStream(cr, contact);
					}
					else
					{
						URL url = new URL(mUrl);

						URLConnection baseConn = url.openConnection();

						if (logger.isDebug())
							logger.debug("got original conn: " + baseConn);

						// Non-HTTP schemes give a different connection type, so this cast throws
						// and the load fails through the generic catch.
						HttpURLConnection conn = (HttpURLConnection) baseConn;

						// Sends the request; the code is kept so an IOException can be reported
						// with the last status seen.
						responseCode = conn.getResponseCode();

						if (logger.isDebug())
							logger.debug("primary response code: " + responseCode);

						// Each hop closes the current connection and opens the Location header's
						// URL, continuing until a non-301/302 status.
						while (isRedirect(responseCode))
						{
							// redirect? follow it!
							String location = conn.getHeaderField("Location");

							if (logger.isDebug())
								logger.warn("disconnecting initial connection");

							conn.disconnect();

							if (logger.isDebug())
								logger.debug("connecting to new url: " + location);

							url = new URL(location);

							conn = (HttpURLConnection) url.openConnection();
							responseCode = conn.getResponseCode();

							if (logger.isDebug())
								logger.debug("secondary response code: " + responseCode);
						}

						if (logger.isDebug())
							logger.debug("getting input stream...");

						is = conn.getInputStream();
					}

					// The stream is stored under the original URL, not the redirect target, so
					// later lookups with the same URL hit the cache.
					cache.put(mUrl, is, dims);

					// Rereading from the cache applies the caller's options and dims the same way
					// a cache hit would.
					bitmapDrawable = cache.get(mUrl, mOptions, dims);

					if (logger.isDebug())
					{
						logger.debug("Photodup", "Downloaded bitmap(" + bitmapDrawable + ") for url(" + mUrl + ")");
					}

					if (logger.isDebug())
						logger.debug("Downloaded bitmap (" + bitmapDrawable + ") from " + mUrl);
				}

			}
			catch (IOException io)
			{
				if (logger.isDebug())
					logger.warn("Error while fetching image, response code: " + responseCode, io);
				// Wraps the IOException in an HttpException carrying responseCode, which stays -1
				// when the failure happened before any HTTP response, as with file, asset or
				// contact streams.
				try
				{
					throw new HttpException(io.getMessage(), responseCode, io);
				}
				catch (HttpException e)
				{
					throwable = e;
				}
			}
			catch (Exception e)
			{
				// Catches the empty URL, missing contact ID, bad number and cast failures, logged
				// regardless of debug level.
				logger.warn("Error while fetching image, response code: " + responseCode, e);
				throwable = e;
			}

			// Exactly one of ON_FAIL or ON_END follows ON_START for each run.
			if (bitmapDrawable == null)
			{
				if (throwable == null)
				{
					// Reached when no exception was thrown but the cache still returned null, for
					// example when the stored data could not be decoded.
					throwable = new Exception("Skia image decoding failed: " + mUrl);
				}
				h.sendMessage(Message.obtain(h, ON_FAIL, throwable));

				if (logger.isDebug())
					logger.warn("image loading failed: " + mUrl, throwable);
			}
			else
			{
				h.sendMessage(Message.obtain(h, ON_END, bitmapDrawable));

				if (logger.isDebug())
					logger.debug("image load success: " + mUrl);
			}
		}
	}

	/**
	 * All three methods are called on the looper thread of whoever called loadImage, never on the
	 * worker.
	 */
	public static interface ImageLoaderCallback
	{
		void onImageLoadingStarted(ImageLoader imageLoader);

		void onImageLoadingFinished(ImageLoader imageLoader, CacheableBitmapDrawable bitmap);

		void onImageLoadingFailed(ImageLoader imageLoader, Throwable error);
	}
}
