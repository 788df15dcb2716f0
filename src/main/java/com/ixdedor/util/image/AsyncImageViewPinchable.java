package com.ixdedor.util.image;

import android.content.Context;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import com.ixdedor.util.Logger;

import uk.co.senab.photoview.PhotoViewAttacher;

/**
 * An AsyncImageView that can be pinch-zoomed and panned, through PhotoView's PhotoViewAttacher.
 * The attacher keeps the ImageView's own scale type at MATRIX, so a scale type set on this view
 * goes to the attacher.
 */
public class AsyncImageViewPinchable extends AsyncImageView
{
	private static Logger logger = Logger.getLogger("AsyncImageViewPinchable", 4);

	private PhotoViewAttacher attacher;

	public AsyncImageViewPinchable(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		attacher = new PhotoViewAttacher(this);
	}

	@Override
	protected void onAttachedToWindow()
	{
		super.onAttachedToWindow();
		// Registered once per attachment; the attacher keeps its zoom and settings meanwhile.
		getViewTreeObserver().removeGlobalOnLayoutListener(attacher);
		getViewTreeObserver().addOnGlobalLayoutListener(attacher);
	}

	@Override
	protected void onDetachedFromWindow()
	{
		getViewTreeObserver().removeGlobalOnLayoutListener(attacher);
		super.onDetachedFromWindow();
	}

	/**
	 * Taps on the photo; the coordinates given are relative to the photo's size (0..1).
	 */
	public void setOnPhotoTapListener(PhotoViewAttacher.OnPhotoTapListener listener)
	{
		attacher.setOnPhotoTapListener(listener);
	}

	public void setMaxScale(float maxScale)
	{
		attacher.setMaximumScale(maxScale);
	}

	public void setMidScale(float midScale)
	{
		attacher.setMediumScale(midScale);
	}

	/**
	 * Zooms so that the image is shown the given number of pixels wide.
	 */
	public void zoomToWidth(int width)
	{
		RectF rect = attacher.getDisplayRect();
		if (rect == null || rect.width() <= 0)
		{
			logger.warn("cannot zoom to width(" + width + ") - no image is shown yet");
			return;
		}
		attacher.setScale(attacher.getScale() * width / rect.width());
	}

	@Override
	public float getScale()
	{
		return attacher.getScale();
	}

	/**
	 * True while the zoomed image reaches past the view's edge in that direction (negative: left,
	 * otherwise right), so a ViewPager holding this view leaves the drag to it until the image's
	 * edge is reached.
	 */
	@Override
	public boolean canScrollHorizontally(int direction)
	{
		RectF rect = attacher.getDisplayRect();
		if (rect == null)
			return false;
		if (direction < 0)
			return Math.round(rect.left) < 0;
		return Math.round(rect.right) > getWidth();
	}

	@Override
	public void setScaleType(ScaleType scaleType)
	{
		// null until the constructor has made the attacher: ImageView's own constructor sets the
		// scale type from the attributes.
		if (attacher != null)
			attacher.setScaleType(scaleType);
		else
			super.setScaleType(scaleType);
	}

	@Override
	public void setImageDrawable(Drawable drawable)
	{
		super.setImageDrawable(drawable);
		// The attacher fits a new image to the view afresh.
		if (attacher != null)
			attacher.update();
	}

	@Override
	public void setImageResource(int resId)
	{
		super.setImageResource(resId);
		if (attacher != null)
			attacher.update();
	}
}
