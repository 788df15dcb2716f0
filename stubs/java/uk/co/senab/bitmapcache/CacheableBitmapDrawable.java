/*
 * Replacement for CacheableBitmapDrawable of the Android-BitmapCache library
 * (uk.co.senab.bitmapcache), in the forked form com.ixdedor.util was written against: besides the
 * URL it carries the inSampleSize it was decoded with and the image's original size as a
 * com.ixdedor.util.data.XY. Written from the calls in com.ixdedor.util.image (ImageCache,
 * Dimensions, AsyncImageView, ImageFrame); only those members exist. Instances are made by
 * BitmapLruCache.
 */
package uk.co.senab.bitmapcache;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;

import com.ixdedor.util.data.XY;

public class CacheableBitmapDrawable extends BitmapDrawable {

	private final String mUrl;
	private final int mInSampleSize;
	private final XY mOriginalDimensions;

	CacheableBitmapDrawable(String url, Resources resources, Bitmap bitmap, int inSampleSize, XY originalDimensions) {
		super(resources, bitmap);
		mUrl = url;
		mInSampleSize = inSampleSize;
		mOriginalDimensions = originalDimensions;
	}

	/**
	 * The URL this bitmap was cached under.
	 */
	public String getUrl() {
		return mUrl;
	}

	/**
	 * The inSampleSize the bitmap was decoded with (1 = full size).
	 */
	public int getInSampleSize() {
		return mInSampleSize;
	}

	/**
	 * The size of the image before it was sampled down.
	 */
	public XY getOriginalDimensions() {
		return mOriginalDimensions;
	}

	@Override
	public String toString() {
		Bitmap bitmap = getBitmap();
		return "CacheableBitmapDrawable{url=" + mUrl
				+ ", bitmap=" + (bitmap == null ? null : bitmap.getWidth() + "x" + bitmap.getHeight())
				+ ", original=" + mOriginalDimensions
				+ ", inSampleSize=" + mInSampleSize + "}";
	}
}
