package com.ixdedor.util.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.ixdedor.util.Callback;
import com.ixdedor.util.GenUtils;
import com.ixdedor.util.Logger;
import com.ixdedor.util.Pair;
import com.ixdedor.util.android.Cacher;
import com.ixdedor.util.android.I2hApplication;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;

import uk.co.senab.bitmapcache.BitmapLruCache;
import uk.co.senab.bitmapcache.CacheableBitmapDrawable;

/**
 * Wraps a BitmapLruCache with a memory tier and a disk tier. The disk tier lives in the directory
 * named by the given path.
 */
public class ImageCache implements Cacher
{
  private static Logger logger= Logger.getLogger("ImageCache", ImageCache.IMG_CACHE_LOG_LEVEL);

  /**
   * Each call builds a new cache. Synchronization only serializes creation.
   */
  public static synchronized ImageCache createImageCache(String appSubdirName, Context context)
  {
    return new ImageCache(appSubdirName, context);
  }

  private BitmapLruCache mCache;
  public static final int IMG_CACHE_LOG_LEVEL = 4;

  private ImageCache(String appSubdirName, Context context)
  {
    if (logger.isDebug())
      logger.debug("creating new imgCache: " + appSubdirName);
    BitmapLruCache.Builder builder = new BitmapLruCache.Builder(context);

    builder.setMemoryCacheEnabled(isLRUCacheEnabled());
    builder.setMemoryCacheMaxSizeUsingHeapSize();
    builder.setDiskCacheEnabled(true);
    File cacheLocation = createDirectory(appSubdirName);
    builder.setDiskCacheLocation(cacheLocation);

    mCache = builder.build();

    if (logger.isDebug())
      logger.debug("mem/disk enabled: (" + isLRUCacheEnabled() + "/" + isDiskCacheEnabled() + ")");
  }

  public boolean isDiskCacheEnabled()
  {
    return true;
  }

  public boolean isLRUCacheEnabled()
  {
    return true;
  }

  public void load(final String requestUrl, final BitmapFactory.Options options, final Callback<CacheableBitmapDrawable> callback)
  {
    load(requestUrl, options, false, callback);
  }

  public void load(final String requestUrl, final BitmapFactory.Options options, final boolean loadFromNetworkIfNeeded, final Callback<CacheableBitmapDrawable> callback)
  {
    Runnable r = new Runnable() {
      @Override
      public void run() {
        // No size hints, so a memory hit is judged only by the cached bitmap's own size.
        Dimensions dims = null;

        CacheableBitmapDrawable result = get(requestUrl, options, dims);

        // On a miss with network allowed, the outcome of an ImageRequest is relayed, and a
        // cancellation is reported as an error. Otherwise succeed is called even when the result
        // is null.
        if (result == null && loadFromNetworkIfNeeded) {

          ImageRequest.ImageRequestCallback imgCallback = new ImageRequest.ImageRequestCallback() {
            @Override
            public void onImageRequestStarted(ImageRequest request) {
            }

            @Override
            public void onImageRequestFailed(ImageRequest request, Throwable exception) {
              callback.error(exception);
            }

            @Override
            public void onImageRequestFinished(ImageRequest request, CacheableBitmapDrawable image) {
              callback.succeed(image);
            }

            @Override
            public void onImageRequestCancelled(ImageRequest imageRequest) {
              callback.error("Image request was cancelled");
            }
          };

          ImageRequest mRequest = new ImageRequest(requestUrl, imgCallback, options);
          mRequest.load(callback.getActivity());
        } else {
          callback.succeed(result);
        }
      }
    };
    I2hApplication.getI2hApplication().run(r);
  }

  public CacheableBitmapDrawable get(final String requestUrl, BitmapFactory.Options options, Dimensions dims)
  {
    return get(requestUrl, null, options, dims);
  }

  /**
   * memCacheOnly: null checks memory then disk, true checks memory only, false checks disk only.
   * Returns null when nothing usable is found or the disk read fails.
   */
  public CacheableBitmapDrawable get(final String requestUrl, Boolean memCacheOnly, BitmapFactory.Options options, Dimensions dims)
  {
    if (logger.isDebug())
      logger.debug("get("+requestUrl+","+memCacheOnly+")");

    CacheableBitmapDrawable result = null;

    if (isLRUCacheEnabled() && (memCacheOnly == null || memCacheOnly)) {

      result = mCache.getFromMemoryCache(requestUrl);

      if (result != null) {
        if (logger.isDebug())
          logger.trace("returned from mem cache: " + requestUrl + " isRecycled: " + result.getBitmap().isRecycled());

        if (dims == null) {
          // if there is no dims on the request, make a fake dims so we can compare input sample sizes
          dims = new Dimensions();
        }

        // This writes into the caller's Dimensions, which afterwards carries the cached bitmap's
        // original size.
        dims.setOriginalDimensions(result);

        // At this point we have a cached bitmap from mem cache. Now we should decide if the sampleSize is large enough
        // for us to use

        if (logger.isDebug())
          logger.debug("checking mem inSampleSize, cached(" + result.getInSampleSize() + ") needed(" + dims.getInSampleSize() + ") dims(" + dims + ") url: " + requestUrl);
        // A memory hit is used only if it was decoded with a sample size no larger than needed.
        // Example: cached at 4, needed 2, so it falls through to disk when disk lookup is allowed.
        if (result.getInSampleSize() <= dims.getInSampleSize()) {
          // This bitmap was loaded with an inSampleSize no larger than the one we want, so it must be big enough
          return result;
        } else {
          if (logger.isDebug())
            logger.warn("this image was cached with an inSampleSize,(" + result.getInSampleSize() + ") greater than we need(" + dims.getInSampleSize() + "). Deferring to disk cache...");
        }
      }

      if (logger.isDebug())
        logger.debug("not found in mem cache");
    }

    if (isDiskCacheEnabled() && (memCacheOnly == null || !memCacheOnly)) {
      try {

        BitmapFactory.Options determineOptions = options;

        // The disk decode always gets options. When the caller supplies some, that same object is
        // passed on.
        if (determineOptions == null)
          determineOptions = new BitmapFactory.Options();
        result = mCache.getFromDiskCache(requestUrl, determineOptions, dims);



        if (result != null && logger.isDebug()) {
          logger.trace("returned from disk cache: " + requestUrl + " isRecycled: " + result.getBitmap().isRecycled());
        }
        // A disk miss returns null here without trying anything else.
        return result;
      } catch (OutOfMemoryError me) {
        // this may leave data in a weird state, so we want to close out the cache
        logger.warn("Out of memory error - purging cache...", me);
        // After running out of memory, the application's low-memory handling runs and null is
        // returned.
        I2hApplication.getI2hApplication().onLowMemory();
      } catch (Throwable e) {
        logger.warn("Error loading image from file with url: " + requestUrl, e);
      }

      if (logger.isDebug())
        logger.debug("not found in disk cache");

    } else {
      logger.debug("didn't look in disk cache: diskCacheEnabled("+isDiskCacheEnabled()+") memCacheOnly("+memCacheOnly+")");
    }

    return null;
  }

  public void put(String requestUrl, InputStream is, Dimensions dims)
  {
    if (logger.isDebug())
      logger.debug("adding (IS) to cache: " + requestUrl);
    mCache.put(requestUrl, is, dims);
  }

  public void put(String requestUrl, Bitmap bmp)
  {
    if (logger.isDebug())
      logger.debug("adding (bmp) to cache: " + requestUrl);
    mCache.put(requestUrl, bmp);
  }

  public void remove(final String requestUrl)
  {
    mCache.remove(requestUrl);
  }

  protected File createDirectory(String appSubdirName)
  {

    File cacheLocation = new File(appSubdirName);
    if (!cacheLocation.exists()) {
      if (cacheLocation.mkdirs()) {
        if (logger.isInfo())
          logger.info("created directory (" + appSubdirName + ") successfully");
      }
      else {
        logger.error("COULDN'T MAKE DIRECTORY!! " + appSubdirName);
      }
      // .nomedia keeps Android's media scanner from indexing cached images. It is written only
      // when the directory did not exist before.
      makeNoMediaFile(appSubdirName);
    }
    else {
      if (logger.isDebug())
        logger.debug("img cache dir already exists: " + appSubdirName);
    }

    return cacheLocation;
  }

  private void makeNoMediaFile(String appSubdirName)
  {
    File f = new File(appSubdirName + "/.nomedia");
    logger.info("making file: " + f);

    OutputStreamWriter out = null;
    try {

      out = new OutputStreamWriter(new FileOutputStream(f), "UTF-8");

      out.write("");
    } catch (IOException e) {
      logger.warn(e.getMessage());
    } finally {
      if (out != null) {
        try {
          out.close();
        } catch (IOException e) {
          logger.error(e.getMessage(), e);
        }
      }
    }

  }

  /**
   * Decodes the stream through a temporary file in the app data directory and closes the stream
   * after copying. On OutOfMemoryError it retries with the same options after a purge, then with
   * default options if the caller gave some, then with inSampleSize 2. An error in that last
   * attempt propagates. The temporary file is deleted in every case.
   */
  public Bitmap createImage(InputStream inputStream, BitmapFactory.Options options) throws OutOfMemoryError, ImageDecodeException
  {
    if (logger.isDebug())
      logger.debug("createImage(InputStream,"+options+")");

    Bitmap result = null;
    boolean wasInputOptionsNonNull = options != null;

    // Store the InputStream to a temporary file rather than buffering the entire
    // inputStream in memory, which probably results in a lower peak memory usage.
    File tempLocation = null;
    try {
      tempLocation = File.createTempFile("bitmapcache_", null/*suffix*/, I2hApplication.getI2hApplication().getAppDataDirFile());

      GenUtils.copy(inputStream, tempLocation);
    } catch (IOException e) {
      e.printStackTrace();
      if (tempLocation != null) {
        tempLocation.delete();
        throw new ImageDecodeException("Couldn't copy input stream to temporary file!");
      }
    } finally {
      try {
        inputStream.close();
      } catch (IOException e) {
        // do nothing
      }
    }

    // A failure to create the temporary file leaves tempLocation null, which becomes an
    // ImageDecodeException.
    if (tempLocation == null)
      throw new ImageDecodeException("Couldn't create temporary file!");

    // Try to create the Bitmap memory, primarily relying on the options passed in,
    // unless we get an outOfMemoryError, then we'll force-clean some memory and try again
    // with a larger inSampleSize

    try {
      try {
        result = createImage(tempLocation, options);
        return result;
      } catch (OutOfMemoryError me) {

        // clean loose ends (e.g. go kill off any zombied references)
        boolean purged = purge();
        System.gc();

        if (purged) {
          logger.warn("we had an OutOfMemoryError but have purged and are trying again...");
          try {
            result = createImage(tempLocation, options);
            return result;
          } catch (OutOfMemoryError moreMe) {
            // fine - we'll go to the next step then.
          }
        }

        if (wasInputOptionsNonNull) {
          logger.warn("we had an OutOfMemoryError so we're trying with default options...");

          try {
            result = createImage(tempLocation, null);
            // This is better than nothing
            return result;
          } catch (OutOfMemoryError moreMe) {
            // fine - we'll go to the next step then.
          }
        }

        if (options == null)
          options = new BitmapFactory.Options();

        // This sets the caller's own options object when one was passed.
        options.inSampleSize = 2;
        logger.warn("we had an OutOfMemoryError so will trying a larger sample size (" + options.inSampleSize + ")");

        result = createImage(tempLocation, options);
      }
    } finally {
      if (tempLocation != null) {
        tempLocation.delete();
      }
    }

    return result;
  }

  private Bitmap createImage(File tempLocation, BitmapFactory.Options options) throws OutOfMemoryError, ImageDecodeException
  {
    if (logger.isDebug())
      logger.debug("creating image with options: " + print(options));
    Bitmap img = BitmapFactory.decodeFile(tempLocation.getAbsolutePath(), options);
    // decodeFile returns null for undecodable data, and this turns it into a checked exception.
    if (img == null) {
      throw new ImageDecodeException("Unable to decode input stream!");
    }
    return img;
  }

  private String print(BitmapFactory.Options options)
  {
    return options == null ? null : "BitmapFactory.Options{" +
        "inDither=" + options.inDither +
        ", inScaled=" + options.inScaled +
        ", inDensity=" + options.inDensity +
        ", inTargetDensity=" + options.inTargetDensity +
        ", inJustDecodeBounds=" + options.inJustDecodeBounds +
        ", inSampleSize=" + options.inSampleSize +
        '}';
  }

  /**
   * Purges the memory cache only.  This allows new allocations to take precedence over the cached items ONLY.
   * The items will still be in the caches, but there is no guarantee they aren't being used.
   * Use this when you need to allocate a large bitmap so that you should be pretty confident you aren't going
   * to get outOfMemoryExceptions.
   */
  @Override
  public boolean purge()
  {
    if (logger.isDebug())
      logger.debug("purging image cache memory cache...");
    mCache.trimMemory();
    // Always reports success, so the retry after a purge always happens.
    return true;
  }

  public void setMaxBitmapSize(Pair<Integer, Integer> maxBitmapSize)
  {
    mCache.setMax(maxBitmapSize.first, maxBitmapSize.second);
  }
}
