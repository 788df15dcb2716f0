/*
 * Shows a drawable in an ImageViewStaticDims and tracks the URL being loaded, so that a result for
 * another URL is dropped. setUrlLoading records the URL, also as the view tag, and hides the image
 * when the new URL does not extend the current one. setDrawable posts a check-and-fade to the
 * handler. The fade listener's start callback then makes the view visible and applies the stored
 * drawable.
 */
package com.ixdedor.util.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import com.ixdedor.util.Logger;

public class ImageFrameOld extends FrameLayout {
	private static final Logger logger = Logger.getLogger("ImageFrameOld");
	
	private boolean showProgressBar;
	private ImageViewStaticDims imageView;
	Drawable drawable;
	private Animation fadeIn;
	private FadeListener fadeListener;
	private Handler h;
	private ProgressBar progressBar;
	

	public ImageFrameOld(Context context) {
		super(context);
		init(context, null, 0);
	}

	public ImageFrameOld(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context, attrs, 0);
	}

	public ImageFrameOld(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context, attrs, defStyle);
	}

	/**
	 * Any exception during setup is logged and construction continues; the fade uses the
	 * platform's own fade_in animation.
	 */
	private void init(Context ctx, AttributeSet attrs, int defStyle) {
		try {
			h = new Handler();
			fadeIn = AnimationUtils.loadAnimation(ctx, android.R.anim.fade_in);
			imageView = new ImageViewStaticDims(ctx, attrs);
			imageView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
			imageView.setVisibility(View.INVISIBLE);
			addView(imageView);

			// The background attribute is read only for logging.
			String background = getAttributeValue("background", attrs);
			if(logger.isDebug()) {
				logger.debug("background: " + background);
			}
			showProgressBar = false;
			
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
		}
	}

	private String getAttributeValue(String attributeName, AttributeSet attrs) {
		if (attrs != null) {
			for (int index = 0; index < attrs.getAttributeCount(); index++) {
				String name = attrs.getAttributeName(index);
				String val = attrs.getAttributeValue(index);
				if(logger.isDebug()) {
					logger.trace("attr[" + index + "}: name(" + name + ") val(" + val + ")");
				}
				if (name.equals(attributeName)) {
					return val;
				}
			}
		}
		return null;
	}


	/**
	 * Null means no load is being tracked; hideImage clears it.
	 */
	private String urlInProgress;
	
	public boolean needsLoad(String url) {
		// Prefix match: with "img/1" in progress, "img/1?size=2" needs no load but "img/2" does; a
		// null url throws NullPointerException.
		return (urlInProgress == null || !url.startsWith(urlInProgress));
	}
	
	public void setUrlLoading(String url) {
		if(logger.isDebug()) {
			logger.trace("setUrlLoading(" + url + ") this: " + this);
		}
	
			
		if(needsLoad(url)) {
			// hideImage clears urlInProgress before the new value is stored below; its visibility
			// changes are posted and run later.
			hideImage();
		}
		if(logger.isDebug()) {
			logger.debug("framez - setitng urlInProgress to (" + url + ") for " + this);
		}
		urlInProgress = url;
		setTag(url);
	}
	
	public void setImageBitmap(Bitmap bmp, String url) {
		if(logger.isDebug()) {
			logger.trace("setImageBitmap(" + bmp + "," + url + ") this: " + this);
		}
		// Passing the resources lets the drawable use the display density.
		setDrawable(new BitmapDrawable(getResources(), bmp), url);
	}
	
	public void hideImage() {
		if(logger.isDebug()) {
			logger.debug("hiding image: " + this);
		}
		if(logger.isDebug()) {
			logger.debug("framez - setting urlInProgress to null for " + this);
		}
		urlInProgress = null;
		h.post(new Runnable() {
			@Override public void run(){
				imageView.setVisibility(View.INVISIBLE);
				if(showProgressBar) {
				progressBar.setVisibility(View.VISIBLE);
				}
			}
		});
		
	}
	@Override
	public String toString() {
		final StringBuilder sb = new StringBuilder();
		sb.append("ImageFrame");
		sb.append("{urlInProgress='").append(urlInProgress).append('\'');
		sb.append(", super='").append(super.toString());
		sb.append('}');
		return sb.toString();
	}
	
	public void noImage(Drawable d){
		if(d == null) {
			// Hidden directly instead of being posted; a non-null drawable goes through
			// setDrawable with a null url, which skips the URL check.
			imageView.setVisibility(View.INVISIBLE);
			if(showProgressBar) {
				progressBar.setVisibility(View.INVISIBLE);
			}
		}else{
			setDrawable(d, null);
		}
	}

	/**
	 * The checks run on the handler thread against urlInProgress as it is then, so a setUrlLoading
	 * call between post and run decides the outcome.
	 */
	public void setDrawable(final Drawable d, final String url) {
		h.post(new Runnable() {
			@Override
			public void run() {
				try {
					if(d == null ) {
						throw new NullPointerException("No drawable found");
					}

					// The check is skipped when either URL is null; a url that does not start with
					// the one in progress is dropped and logged only in debug mode.
					if(urlInProgress != null && url != null && !url.startsWith(urlInProgress)) {
						throw new Exception("this url(" + url + ") doesn't match the url in progress(" + urlInProgress + ")");
					}
					// The drawable is kept only once it passed the checks above, and applied in
					// startAnimAction when the fade starts; the view is cleared here.
					drawable = d;
					imageView.setImageDrawable(null);
					fadeIn.setAnimationListener(getFadeListener());
					// The listener is set and the animation reset before starting, so each call
					// restarts the fade with startAnimAction attached.
					fadeIn.reset();
					
					imageView.startAnimation(fadeIn);
				} catch(NullPointerException ne) {
					logger.error(ne.getMessage(),ne);
				} catch(Exception e ) {
					if(logger.isDebug()) {
						logger.warn(e.getMessage(), e);
					}
				}
			}
		});
	}

	private FadeListener getFadeListener() {
		if (fadeListener == null) {
			fadeListener = new FadeListener();
		}
		return fadeListener;
	}

	
	class FadeListener implements Animation.AnimationListener {
		@Override public void onAnimationStart(Animation animation) {
			startAnimAction();
		}

		@Override public void onAnimationEnd(Animation animation) {

		}

		@Override public void onAnimationRepeat(Animation animation) {

		}
	}

	private void startAnimAction() {
		try {
			if (showProgressBar) {
				progressBar.setVisibility(View.INVISIBLE);
			}
			imageView.setVisibility(View.VISIBLE);
			// Applies the drawable stored by the last setDrawable that passed its checks.
			imageView.setImageDrawable(drawable);
		} catch(Throwable e ) {
			logger.warn(e.getMessage(), e);
		}
	}
	
	
	
}
