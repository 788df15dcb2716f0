/*
 * Shows an image fetched by URL, taken from the application's image cache when possible and
 * otherwise loaded through an ImageRequest, with a configurable default image while nothing is
 * loaded. setUrl works out whether the request really changed, cancels any running request, and
 * then shows the default, reloads, or (when paused) checks only the memory cache. reload tries the
 * memory cache and, on a miss, hides the view and starts an ImageRequest with this view as its
 * callback. The callback methods clear mRequest, show the image or the default, and pass the
 * outcome to an optional OnImageViewLoadListener.
 */
package com.ixdedor.util.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;

import com.ixdedor.util.GenUtils;
import com.ixdedor.util.Logger;
import com.ixdedor.util.Printer;
import com.ixdedor.util.android.I2hApplication;

import uk.co.senab.bitmapcache.CacheableBitmapDrawable;
import uk.co.senab.bitmapcache.CacheableImageView;

public class AsyncImageView extends CacheableImageView
    implements ImageRequest.ImageRequestCallback
{
  private static Logger logger = Logger.getLogger("AsyncImageView", 4);

  /**
   * These values choose which default setDefaultImage shows; the most recent setDefaultImage* call
   * wins, and UNKNOWN clears the drawable.
   */
  private static final int IMAGE_SOURCE_UNKNOWN = -1;
  private static final int IMAGE_SOURCE_RESOURCE = 0;
  private static final int IMAGE_SOURCE_DRAWABLE = 1;
  private static final int IMAGE_SOURCE_BITMAP = 2;

  private String mUrl;
  private CacheableBitmapDrawable mBitmap;
  private int mImageSource;
  private int mDefaultResId;
  private Drawable mDefaultDrawable;
  private Bitmap mDefaultBitmap;
  private ImageRequest mRequest;
  private BitmapFactory.Options mOptions;
  private OnImageViewLoadListener mOnImageViewLoadListener;
  private boolean mPaused;
  private ImageProcessor mImageProcessor;
  /**
   * Replaced on every setUrl call and may be null until reload creates one; it carries the target
   * size used for the sample-size check.
   */
  Dimensions dims;

  public AsyncImageView(Context context)
  {
    this(context, null);
  }

  public AsyncImageView(Context context, AttributeSet attrs)
  {
    super(context, attrs);

    initializeDefaultValues();
  }

  private void initializeDefaultValues()
  {
    mImageSource = IMAGE_SOURCE_UNKNOWN;
    mPaused = false;
  }

  public CacheableBitmapDrawable getBitmap()
  {
    return mBitmap;
  }

  public boolean isLoading()
  {
    // mRequest is non-null only from the moment reload starts a network request until a finished,
    // failed or cancelled callback or stopLoading clears it.
    return mRequest != null;
  }

  public boolean isLoaded()
  {
    return mRequest == null && mBitmap != null;
  }

  public void setPaused(boolean paused)
  {
    // Only real transitions count; unpausing calls reload, which does nothing while a request is
    // running or the URL is null.
    if (mPaused != paused) {
      mPaused = paused;

      if (!paused) {
        // Unpause
        reload();
      }
    }
  }

  /**
   * Used for initialising the bitmaps in such a way that they are the correct size for the current DPI.
   *
   * @see android.graphics.BitmapFactory.Options#inTargetDensity
   */
  public void setInDensity(int inDensity)
  {
    // The defaults are applied only when no options object exists yet. inTargetDensity is the
    // screen density, so with inDensity 160 on a 320 dpi screen the decoded bitmap is scaled to
    // about twice its size.
    if (mOptions == null) {
      mOptions = new BitmapFactory.Options();
      mOptions.inDither = true;
      mOptions.inScaled = true;
      mOptions.inTargetDensity = getContext().getResources().getDisplayMetrics().densityDpi;
    }
    mOptions.inDensity = inDensity;
  }

  public void setOptions(BitmapFactory.Options options)
  {
    mOptions = options;
  }

  public void setImageProcessor(ImageProcessor ip)
  {
    mImageProcessor = ip;
  }

  public void reload()
  {
    reload(false);
  }

  public void stopLoading()
  {
    if (mRequest != null) {
      mRequest.cancel();
      mRequest = null;
    }
  }

  public void setOnImageViewLoadListener(OnImageViewLoadListener listener)
  {
    mOnImageViewLoadListener = listener;
  }

  public void setUrl(CharSequence url, Dimensions dims)
  {
    // The request is handled if the URL is null or differs, if no bitmap is shown and nothing is
    // loading, or if the shown bitmap came from another URL; the same URL with a load already
    // running is ignored.
    if (url == null || !url.equals(mUrl) || (mBitmap == null ? !isLoading() : !url.equals(mBitmap.getUrl()))) {
      // Stop any previous loads
      stopLoading();

      mUrl = url == null ? null : url.toString();
      this.dims = dims;

      if (TextUtils.isEmpty(mUrl)) {
        // If url is empty then just null the bitmap and display the default
        mBitmap = null;
        setDefaultImage();
      }
      else if (!mPaused) {
        if (logger.isDebug())
          logger.debug("Photodup", "Calling reload on AsyncImageView: " + this);
        reload();
      }
      else {
        // Passing true limits the lookup to the memory cache, so a paused view never reads from
        // disk or the network.
        mBitmap = I2hApplication.getI2hApplication().getImageCache().get(mUrl, true,mOptions, dims);
        if (mBitmap != null) {
          if (logger.isDebug())
            logger.debug("Photodup", "Found bitmap(" + mBitmap + ") in cache for url(" + url+") on AsyncImageView: " + this);
          // A cache hit goes through the same display path as a finished request, with a null
          // request.
          onImageRequestFinished(null, mBitmap);
        }
        else {
          if (logger.isDebug())
            logger.debug("Photodup", "No bitmap found, setting default image: "+this);
          setDefaultImage();
        }
      }
    }
  }

  public String getUrl()
  {
    return mUrl;
  }

  public void setDefaultImageBitmap(Bitmap bitmap)
  {
    mImageSource = IMAGE_SOURCE_BITMAP;
    mDefaultBitmap = bitmap;
    setDefaultImage();
  }

  public void setDefaultImageDrawable(Drawable drawable)
  {
    mImageSource = IMAGE_SOURCE_DRAWABLE;
    mDefaultDrawable = drawable;
    setDefaultImage();
  }

  public void setDefaultImageResource(int resId)
  {
    mImageSource = IMAGE_SOURCE_RESOURCE;
    mDefaultResId = resId;
    setDefaultImage();
  }

  public void reload(boolean ignoreBitmapCache)
  {
    if (mRequest == null && mUrl != null) {

      // A fresh Dimensions is created so the cache can compare sample sizes. Target dimensions are
      // set only once the view has a width; before layout they stay 0 and the needed sample size
      // falls back to 1.
      if (dims == null) {
        if (logger.isDebug())
          logger.debug("creating dimensions...");
        // make a new non-null dims for later determination of sample size
        dims = new Dimensions();
      }

      // At this point we should be able to calculate the value of inSampleSize...
      if (dims != null && getWidth() != 0) {
        // Don't set target dimensions if we don't have a width for the View.
        dims.setTargetDimensions(getWidth(), getHeight());

        // TODO: take into account the scale type of the ImageView (e.g. center crop)
      }

      // Cleared first so that, with ignoreBitmapCache, a network request always follows.
      mBitmap = null;

      if (!ignoreBitmapCache) {
        // A memory hit is used only if its inSampleSize is no larger than the one needed. For a
        // 1000x800 original and a 200x200 target the needed size is 2, so a copy cached at 1 or 2
        // is accepted and one cached at 4 is rejected.
        mBitmap = I2hApplication.getI2hApplication().getImageCache().get(mUrl, true, mOptions, dims);
      }

      if (mBitmap != null) {
        onImageRequestFinished(null, mBitmap);
      }
      else {
        if (logger.isDebug())
          logger.trace("Cache miss. Starting to load the image at url("+mUrl+") for AsyncImageView: " + this);
        // Hidden until onImageRequestFinished makes it visible again.
        setVisibility(View.INVISIBLE);
        mRequest = new ImageRequest(mUrl, this, mOptions, dims);
        mRequest.load(getContext());
      }
    }
  }

  private void setDefaultImage()
  {
    // A loaded bitmap always takes precedence over the default.
    if (mBitmap == null) {
      switch (mImageSource) {
        case IMAGE_SOURCE_BITMAP:
          setImageBitmap(mDefaultBitmap);
          setVisibility(View.VISIBLE);
          break;
        case IMAGE_SOURCE_DRAWABLE:
          setImageDrawable(mDefaultDrawable);
          setVisibility(View.VISIBLE);
          break;
        case IMAGE_SOURCE_RESOURCE:
          setImageResource(mDefaultResId);
          setVisibility(View.VISIBLE);
          break;
        default:
          setImageDrawable(null);
          break;
      }
    }
  }

  @Override
  public Parcelable onSaveInstanceState()
  {
    if (logger.isDebug())
      logger.debug("saving instance state: " + this);
    Bundle bundle = new Bundle();
    bundle.putParcelable("instanceState", super.onSaveInstanceState());
    // A null URL is saved as an empty string, and on restore it reaches the empty-URL branch of
    // setUrl, which shows the default.
    bundle.putString("url", mUrl == null ? "" : mUrl);
    return bundle;
  }

  @Override
  public void onRestoreInstanceState(Parcelable state)
  {
    if (logger.isDebug())
      logger.debug("restoring instance state("+ Printer.print(state)+"): " + this);

    if (state instanceof Bundle) {
      Bundle bundle = (Bundle) state;
      // Restores with null dims, so reload builds new ones from the current view size.
      setUrl(bundle.getString("url"), null);
      state = bundle.getParcelable("instanceState");
    }

    super.onRestoreInstanceState(state);
  }

  @Override
  public void onImageRequestStarted(ImageRequest request)
  {
    if (mOnImageViewLoadListener != null) {
      mOnImageViewLoadListener.onLoadingStarted(this);
    }
  }

  @Override
  public void onImageRequestFailed(ImageRequest request, Throwable exception)
  {
    mRequest = null;
    setDefaultImage();

    if (mOnImageViewLoadListener != null) {
      mOnImageViewLoadListener.onLoadingFailed(this, exception);
    }
  }

  public interface OnImageViewLoadListener
  {
    public void onLoadingStarted(AsyncImageView imageView);

    public void onLoadingFailed(AsyncImageView imageView, Throwable error);

    public void onLoadingFinished(AsyncImageView imageView, CacheableBitmapDrawable bitmap);
  }

  @Override
  public void onImageRequestFinished(ImageRequest request, CacheableBitmapDrawable image)
  {
    // If the view now wants a different URL, the delivered image is discarded without touching
    // mBitmap.
    if (!GenUtils.isSame(mUrl, image.getUrl())) {
      // Weird state/race condition where this AsyncImageView has changed to wanting a different bitmap
      // than the bitmap being returned
      if (logger.isDebug())
        logger.warn("Photodup", "Needs RELOAD! The url of the bitmap being shown(" + image.getUrl() + ") is not the same as this frame's url(" + mUrl + ") " + this);
      reload();
      return;
    }

    mBitmap = image;

    setImageDrawable(image);
    setVisibility(View.VISIBLE);

    if (mOnImageViewLoadListener != null) {
      mOnImageViewLoadListener.onLoadingFinished(this, image);
    }

    // Cleared only after the listener has run, so isLoading() still reports true inside
    // onLoadingFinished.
    mRequest = null;
  }

  public float getScale()
  {
    return 1;
  }

  @Override
  public void onImageRequestCancelled(ImageRequest imageRequest)
  {
    // A cancellation is reported to the listener as a failure with a null error.
    mRequest = null;
    setDefaultImage();

    if (mOnImageViewLoadListener != null) {
      mOnImageViewLoadListener.onLoadingFailed(this, null);
    }
  }
}
