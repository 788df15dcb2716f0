/*
 * Wraps an AsyncImageView in a frame and keeps it invisible until its load callback reports a
 * finished load, then fades it in and hides the optional progress bar. init builds the image view
 * through overridable factory hooks and reads scaleType, showProgress and background from the raw
 * XML attributes. It also routes the view's load callbacks into fadeInImage and the registered
 * OnImageLoadedListeners. setUrl and setPaused post their work through the Handler made in init,
 * so it runs later on that handler's thread. When fading is off, the fade listener's callbacks are
 * called directly, so the visibility switch still happens.
 */
package com.ixdedor.util.image;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.ixdedor.util.GenUtils;
import com.ixdedor.util.Logger;
import com.ixdedor.util.MyList;
import com.ixdedor.util.R;

import java.util.List;

import uk.co.senab.bitmapcache.CacheableBitmapDrawable;
import uk.co.senab.photoview.PhotoViewAttacher;

/**
 * <h2>
 * Loads an image by URL and shows a progress bar while the drawable is loading.
 * The image is added as a child view below the progress bar, so that when the
 * image loads it is shown and the progress bar is hidden.
 * </h2>
 * 
 */
public class ImageFrame extends FrameLayout {
	private static final Logger logger = Logger.getLogger("ImageFrame", 4);

    /**
     * Static, so one missing fade animation resource in init turns fading off for every ImageFrame
     * created afterwards.
     */
    private static boolean USE_FADE_IN = true;
	private boolean showProgressBar;
	protected AsyncImageView imageView;
	private android.view.animation.Animation fadeIn;
	private FadeListener fadeListener;
	private Handler h;
	private ProgressBar progressBar;

	/**
	 * onLoadingComplete is only called with a non-null drawable, and onLoadingFailed only with a
	 * non-null throwable; by default the failure is just logged.
	 */
	public abstract static class OnImageLoadedListener {
		public abstract void onLoadingComplete(final CacheableBitmapDrawable bitmap);

		public void onLoadingFailed(Throwable t){
			logger.error(t);
		}
	}

	/**
	 * Stays null until the first addLoadListener, which is why both firing paths check for null.
	 */
	List<OnImageLoadedListener> loadListeners;

	public ImageFrame(Context context) {
		super(context);
		// In the layout editor init is skipped, so imageView stays null; setOnClickListener checks
		// for that.
		if (!isInEditMode()) {
			init(context, null, 0);
		}
	}

	public ImageFrame(Context context, AttributeSet attrs) {
		super(context, attrs);
		if (!isInEditMode()) {
			init(context, attrs, 0);
		}
	}

	/**
	 * array of scale types for XML
	 */
	private static final ImageView.ScaleType[] sScaleTypeArray = {ImageView.ScaleType.MATRIX,
		ImageView.ScaleType.FIT_XY,
		ImageView.ScaleType.FIT_START, ImageView.ScaleType.FIT_CENTER, ImageView.ScaleType.FIT_END,
		ImageView.ScaleType.CENTER, ImageView.ScaleType.CENTER_CROP, ImageView.ScaleType.CENTER_INSIDE};

    /**
     * Only clears the drawable; the view's visibility and the progress bar are left as they are.
     */
    public void recycleImage() {
        getImageView().setImageDrawable(null);
    }

    /**
	 * override to create a pinchable imageview
	 * @return true if this ImageFrame can be pinched
	 */
	public boolean isPinchEnabled() {
		return false;
	}

	/**
	 * This method can be overridden
     */
	protected AsyncImageView createAsyncImageView(Context ctx, AttributeSet attrs, boolean isPinchable) {
        // zoomToWidth and the tap wiring in setOnClickListener depend on the pinchable type chosen
        // here.
        return isPinchable ? new AsyncImageViewPinchable(ctx, attrs) : new AsyncImageView(ctx, attrs);
	}

    protected Animation createFadeIn(Context ctx) {
        return AnimationUtils.loadAnimation(ctx, R.anim.fade_in);
    }

	/**
	 * This method can be overridden to customize initialization
     */
	protected void init(Context ctx, AttributeSet attrs, int defStyle) {
        // The frame is clickable so it can take taps while the image view is still invisible.
        setClickable(true);
        try {
            fadeIn = createFadeIn(ctx);
		} catch (Resources.NotFoundException e) {
            logger.warn("could not create fade in animation", e);
            // Loading continues without the animation; fadeInImage then calls the fade listener
            // directly.
            USE_FADE_IN = false;
		}
		// A no-arg Handler binds to the looper of the thread that constructs the view, normally
		// the UI thread.
		h = new Handler();

		// Called during construction, so subclass overrides of isPinchEnabled must not rely on
		// their own fields, which are not yet set.
		imageView = createAsyncImageView(ctx, attrs, isPinchEnabled());
		imageView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
		// Hidden until startAnimAction runs at the start of the fade.
		imageView.setVisibility(View.INVISIBLE);

		// The raw attribute value is the enum index as text, so "6" maps to CENTER_CROP through
		// getScaleType.
		String scaleType = getAttributeValue("scaleType", attrs);
		if (!GenUtils.isBlank(scaleType)) {
			setScaleType(getScaleType(scaleType));
		}

		imageView.setOnImageViewLoadListener(new AsyncImageView.OnImageViewLoadListener() {
			@Override
			public void onLoadingStarted(AsyncImageView imageView) {

			}

			@Override
			public void onLoadingFinished(AsyncImageView imageView, CacheableBitmapDrawable image) {
				if(logger.isDebug()) {
					logger.trace("Photodup", "Loading finished of bitmap(" + image + ") on imageView(" + imageView + ")");
				}
				fadeInImage(image);
			}

			@Override
			public void onLoadingFailed(AsyncImageView imageView, Throwable t) {
				// Listeners are told only when a throwable is present.
				if(loadListeners != null && t != null) {
					for(OnImageLoadedListener listener : loadListeners) {
						listener.onLoadingFailed(t);
					}
				}
				// A zero error resource means none was set, so nothing is shown; fadeInImage(null)
				// makes the view visible but fires no loaded listeners.
				if(errorImageResource != 0){
					imageView.setImageResource(errorImageResource);
					if(t != null) fadeInImage(null);
				}
			}
		});

		addView(imageView);

		String showProgress = getAttributeValue("showProgress", attrs);
		// Only the exact string "true" turns the progress bar on.
		boolean showProg = "true".equals(showProgress);
		
		String background = getAttributeValue("background", attrs);
		// A background attribute suppresses the progress bar; for example, showProgress="true"
		// plus a background gives false.
		setShowProgressBar((!showProg || background != null)? false : true, attrs);
	}

	private int errorImageResource;
	public boolean isShowProgressBar() {
		return showProgressBar;
	}

	public void setShowProgressBar(boolean showProgressBar) {
		setShowProgressBar(showProgressBar, null);
	}

	/**
	 * The bar is built only once; a later call with false only clears the flag and leaves the
	 * existing bar in the layout. The layout is added after the image view, so the bar draws on
	 * top of it.
	 */
	public void setShowProgressBar(boolean showProgressBar, AttributeSet attrs) {
		this.showProgressBar = showProgressBar;
		if (showProgressBar && progressBar == null) {
			setBackgroundDrawable(null);
			LinearLayout progressLayout = new LinearLayout(getContext());
			progressLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
			progressLayout.setGravity(Gravity.CENTER);
			progressLayout.setPadding(5, 5, 5, 5);
			progressBar = new ProgressBar(getContext(), attrs);
			progressBar.setIndeterminate(true);
			progressBar.setBackgroundDrawable(null);
			progressLayout.addView(progressBar, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			addView(progressLayout);
		}
	}

	/**
	 * Listeners fire at once with the image and do not wait for the animation to end.
	 */
	private void fadeInImage(CacheableBitmapDrawable image) {
		if (logger.isDebug()) {
			logger.trace("Photodup", "loading has finished, fade this in! " + ImageFrame.this);
		}

        if(USE_FADE_IN) {
            fadeIn();
        } else {
            getFadeListener().onAnimationStart(null);
            getFadeListener().onAnimationEnd(null);
        }
		fireImageLoaded(image);
	}

	public AsyncImageView getImageView() {
		return imageView;
	}

	private void fadeIn() {
		// reset lets the same animation object run again on each load.
		fadeIn.reset();
		fadeIn.setAnimationListener(getFadeListener());
		if (progressBar != null) {
			progressBar.setVisibility(View.INVISIBLE);
		}
		imageView.startAnimation(fadeIn);
	}

	public void setScaleType(ImageView.ScaleType scaleType) {
		imageView.setScaleType(scaleType);
	}

	private ImageView.ScaleType getScaleType(String scaleType) {
		// Non-numeric text throws NumberFormatException, and an index outside 0..7 throws
		// ArrayIndexOutOfBoundsException.
		int index = Integer.parseInt(scaleType);
		return sScaleTypeArray[index];
	}

	public void zoomToWidth(int width) {
		if(!isPinchEnabled()) {
			throw new RuntimeException("Cannot zoom - pinch is not enabled");
		}
		// The cast assumes createAsyncImageView returned an AsyncImageViewPinchable for
		// pinch-enabled frames.
		AsyncImageViewPinchable pinchable = (AsyncImageViewPinchable) this.imageView;
		pinchable.zoomToWidth(width);
	}

	/**
	 * Appends to the listeners rather than replacing earlier ones.
	 */
	public void setLoadListener(OnImageLoadedListener l) {
		addLoadListener(l);
	}

	public void addLoadListener(OnImageLoadedListener l) {
		if (loadListeners == null) {
			loadListeners = new MyList<OnImageLoadedListener>();
		}
		loadListeners.add(l);
		if(logger.isDebug()) {
			// Logs only from the second listener on.
			if (loadListeners.size() > 1) {
				logger.debug("added load listener #" + loadListeners.size() + " to " + this);
			}
		}
	}

	private void fireImageLoaded(CacheableBitmapDrawable i) {
		if (loadListeners != null && i != null) {
			for (OnImageLoadedListener l : loadListeners) {
				l.onLoadingComplete(i);
			}
		}
	}

	public void setImageProcessor(ImageProcessor i) {
		imageView.setImageProcessor(i);
	}

	/**
	 * Matches the bare attribute name with no namespace check and returns the first match; returns
	 * null when attrs is null or the name is absent.
	 */
	private String getAttributeValue(String attributeName, AttributeSet attrs) {
		if (attrs != null) {
			for (int index = 0; index < attrs.getAttributeCount(); index++) {
				String name = attrs.getAttributeName(index);
				String val = attrs.getAttributeValue(index);
				if (name.equals(attributeName)) {
					return val;
				}
			}
		}
		return null;
	}

	/**
	 * One lazily created listener is shared by every fade of this frame.
	 */
	private FadeListener getFadeListener() {
		if (fadeListener == null) {
			fadeListener = new FadeListener();
		}
		return fadeListener;
	}

	class FadeListener implements Animation.AnimationListener {
		@Override
		public void onAnimationStart(Animation animation) {
            if(logger.isDebug()) {
                logger.trace("fade animation start");
            }
			startAnimAction();
		}
		
		@Override
		public void onAnimationEnd(Animation animation) {
            if(logger.isDebug()) {
                logger.trace("fade animation end");
            }
		}
		
		@Override
		public void onAnimationRepeat(Animation animation) {
		}
	}

	private void startAnimAction() {
		try {
			// The flag is only true once setShowProgressBar has created the bar. Throwables are
			// caught and logged, so a failure here does not escape the animation callback.
			if (isShowProgressBar()) {
				progressBar.setVisibility(View.INVISIBLE);
			}
			imageView.setVisibility(View.VISIBLE);
		} catch (Throwable e) {
			logger.warn(e.getMessage(), e);
		}
	}

	public void setUrl(final CharSequence url) {
		setUrl(url, null);
	}

	public void setUrl(final CharSequence url, final Dimensions dims) {
		if (logger.isDebug()) {
			logger.trace("ImageFrame.setUrl(" + url + "," + dims + ")");
		}
		h.post(new Runnable() {
			@Override
			public void run() {
				// A blank URL is passed on as null, and the error image is shown and faded in if
				// one is set.
				imageView.setUrl(GenUtils.isBlank(url) ? null : url, dims);
                if(GenUtils.isBlank(url) && errorImageResource != 0) {
                    imageView.setImageResource(errorImageResource);
                    fadeInImage(null);
                }
			}
		});
	}

	public void setPaused(final boolean paused) {
		if (logger.isDebug()) {
			logger.trace("setting to paused(" + paused + "): " + ImageFrame.this);
		}
		h.post(new Runnable() {
			@Override
			public void run() {
				// Posted like setUrl, so pause changes keep their order relative to pending URL
				// changes.
				imageView.setPaused(paused);
			}
		});
	}

	@Override
	protected void onRestoreInstanceState(Parcelable state) {
		try {
			// Exceptions from the superclass restore are swallowed and logged only in debug mode.
			super.onRestoreInstanceState(state);
		} catch (Exception e) {
			if(logger.isDebug()) {
				logger.warn("Why is this happening? " + e.toString(), e);
			}
		}
	}

	public Drawable getDrawable() {
		return imageView.getDrawable();
	}

	public float getScale() {
		return imageView.getScale();
	}

	@Override
	public boolean canScrollHorizontally(int direction) {
		try {
			return imageView.canScrollHorizontally(direction);
		} catch (Exception e) {
			logger.warn(e.getMessage(), e);
		}
		// Answers true if the image view throws.
		return true;
	}

	public void setImageResource(int resID) {
		// Sets the frame's background, not the image view's drawable.
		setBackgroundResource(resID);
	}

    public void setErrorImage(int drawableResID) {
        this.errorImageResource = drawableResID;
    }

    @Override
    public void setOnClickListener(final View.OnClickListener l) {
        AsyncImageView aiv = getImageView();
        // The frame takes taps too: the image view gets none while it is invisible, i.e. until
        // an image loads.
        super.setOnClickListener(l);
        // Null in edit mode, because init did not run.
        if(aiv == null) {
            return;
        }

        // The pinchable view reports taps through its photo tap listener, which forwards the
        // tapped view to l.
        if(aiv instanceof AsyncImageViewPinchable) {
            ((AsyncImageViewPinchable) aiv).setOnPhotoTapListener(new PhotoViewAttacher.OnPhotoTapListener() {
                @Override
                public void onPhotoTap(View view, float x, float y) {
                    l.onClick(view);
                }
            });
        } else {
            aiv.setOnClickListener(l);
        }
    }

    public void setMaxScale(float maxScale) {
        // Only logs here; ImageFramePinchable overrides this to apply the scale.
        logger.warn("cannot setMaxScale, this ImageFrame is not pinchable");
    }

    public void setBitmapOptions(BitmapFactory.Options options) {
        imageView.setOptions(options);
    }
}
