/*
 * Replacement for BitmapLruCache (with its Builder) of the Android-BitmapCache library
 * (uk.co.senab.bitmapcache), in the forked form com.ixdedor.util was written against: the disk
 * tier decodes with an inSampleSize worked out from com.ixdedor.util.image.Dimensions and capped by
 * setMax, and stores streams with put(String, InputStream, Dimensions). Written from the calls in
 * com.ixdedor.util.image.ImageCache; only those members exist.
 *
 * Two tiers: a memory tier (an LruCache of decoded drawables, sized by bitmap bytes) and a disk
 * tier (com.jakewharton:disklrucache, one file per URL, holding the image data as fetched).
 */
package uk.co.senab.bitmapcache;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v4.util.LruCache;
import android.util.Log;

import com.ixdedor.util.data.XY;
import com.ixdedor.util.image.Dimensions;
import com.jakewharton.disklrucache.DiskLruCache;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class BitmapLruCache {

	private static final String TAG = "BitmapLruCache";

	/**
	 * Size of the disk tier in bytes.
	 */
	private static final long DISK_CACHE_MAX_SIZE = 10 * 1024 * 1024;

	/**
	 * setMemoryCacheMaxSizeUsingHeapSize gives the memory tier this part of the heap (1/8).
	 */
	private static final int HEAP_SHARE_DIVISOR = 8;

	private final Resources mResources;
	private final LruCache<String, CacheableBitmapDrawable> mMemoryCache;
	private final DiskLruCache mDiskCache;

	/**
	 * The largest bitmap the disk tier decodes; 0 means no limit (until setMax is called).
	 */
	private volatile int mMaxWidth;
	private volatile int mMaxHeight;

	private BitmapLruCache(Context context, LruCache<String, CacheableBitmapDrawable> memoryCache, DiskLruCache diskCache) {
		mResources = context.getResources();
		mMemoryCache = memoryCache;
		mDiskCache = diskCache;
	}

	/**
	 * Returns the drawable the memory tier holds for the URL, or null.
	 */
	public CacheableBitmapDrawable getFromMemoryCache(String url) {
		return mMemoryCache == null ? null : mMemoryCache.get(url);
	}

	/**
	 * Decodes the disk tier's entry for the URL and puts the result in the memory tier. The size of
	 * the stored image is read first and written into dims as its original dimensions; the bitmap
	 * is then decoded with the inSampleSize dims asks for (never less than the one in options), made
	 * larger while the bitmap would exceed the size given to setMax. The options are used for the
	 * decode; their inJustDecodeBounds and inSampleSize are put back afterwards. Returns null when
	 * there is no entry or it cannot be decoded.
	 */
	public CacheableBitmapDrawable getFromDiskCache(String url, BitmapFactory.Options options, Dimensions dims) {
		if (mDiskCache == null)
			return null;

		String key = keyFor(url);
		boolean callerJustDecodeBounds = options.inJustDecodeBounds;
		int callerSampleSize = options.inSampleSize;
		try {
			// First pass: the size only.
			DiskLruCache.Snapshot snapshot = mDiskCache.get(key);
			if (snapshot == null)
				return null;
			options.inJustDecodeBounds = true;
			try {
				BitmapFactory.decodeStream(snapshot.getInputStream(0), null, options);
			} finally {
				snapshot.close();
			}
			if (options.outWidth <= 0 || options.outHeight <= 0) {
				Log.w(TAG, "the disk cache entry for " + url + " is not a decodable image");
				return null;
			}

			XY original = new XY(options.outWidth, options.outHeight);
			int inSampleSize = Math.max(1, callerSampleSize);
			if (dims != null) {
				dims.setOriginalDimensions(original.getX(), original.getY());
				inSampleSize = Math.max(inSampleSize, dims.getInSampleSize());
			}
			inSampleSize = fitToMax(original, inSampleSize);

			// Second pass: the bitmap.
			snapshot = mDiskCache.get(key);
			if (snapshot == null)
				return null;
			options.inJustDecodeBounds = false;
			options.inSampleSize = inSampleSize;
			Bitmap bitmap;
			try {
				bitmap = BitmapFactory.decodeStream(snapshot.getInputStream(0), null, options);
			} finally {
				snapshot.close();
			}
			if (bitmap == null)
				return null;

			CacheableBitmapDrawable drawable = new CacheableBitmapDrawable(url, mResources, bitmap, inSampleSize, original);
			if (mMemoryCache != null)
				mMemoryCache.put(url, drawable);
			return drawable;
		} catch (IOException e) {
			Log.w(TAG, "could not read " + url + " from the disk cache", e);
			return null;
		} finally {
			options.inJustDecodeBounds = callerJustDecodeBounds;
			options.inSampleSize = callerSampleSize;
		}
	}

	/**
	 * Stores the image data read from the stream as the disk tier's entry for the URL, and closes
	 * the stream. Nothing is decoded here, so dims is not needed yet: the entry is decoded by
	 * getFromDiskCache, sized by the Dimensions and options given there. A bitmap the memory tier
	 * holds for the URL is dropped, as it was made from the data being replaced. Without a disk
	 * tier the data is not kept.
	 */
	public void put(String url, InputStream is, Dimensions dims) {
		try {
			if (mDiskCache == null) {
				Log.w(TAG, "no disk cache - the image data for " + url + " is not kept");
				return;
			}
			DiskLruCache.Editor editor = mDiskCache.edit(keyFor(url));
			if (editor == null) {
				// Another thread is writing this entry at the moment; its data is kept.
				return;
			}
			try {
				OutputStream out = editor.newOutputStream(0);
				try {
					byte[] buffer = new byte[8192];
					int n;
					while ((n = is.read(buffer)) != -1)
						out.write(buffer, 0, n);
				} finally {
					out.close();
				}
				editor.commit();
			} finally {
				editor.abortUnlessCommitted();
			}
			if (mMemoryCache != null)
				mMemoryCache.remove(url);
		} catch (IOException e) {
			Log.w(TAG, "could not write " + url + " to the disk cache", e);
		} finally {
			try {
				is.close();
			} catch (IOException e) {
				// nothing more to do with it
			}
		}
	}

	/**
	 * Puts a bitmap in both tiers: as it is in the memory tier, and as PNG data in the disk tier.
	 */
	public void put(String url, Bitmap bitmap) {
		if (mDiskCache != null) {
			ByteArrayOutputStream data = new ByteArrayOutputStream();
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, data);
			put(url, new ByteArrayInputStream(data.toByteArray()), null);
		}
		if (mMemoryCache != null)
			mMemoryCache.put(url, new CacheableBitmapDrawable(url, mResources, bitmap, 1, new XY(bitmap.getWidth(), bitmap.getHeight())));
	}

	/**
	 * Removes the URL from both tiers.
	 */
	public void remove(String url) {
		if (mMemoryCache != null)
			mMemoryCache.remove(url);
		if (mDiskCache != null) {
			try {
				mDiskCache.remove(keyFor(url));
			} catch (IOException e) {
				Log.w(TAG, "could not remove " + url + " from the disk cache", e);
			}
		}
	}

	/**
	 * Empties the memory tier; the disk tier keeps everything.
	 */
	public void trimMemory() {
		if (mMemoryCache != null)
			mMemoryCache.evictAll();
	}

	/**
	 * Sets the largest bitmap (e.g. the GL maximum texture size) the disk tier decodes: a bigger
	 * image is sampled down further until it fits.
	 */
	public void setMax(int maxWidth, int maxHeight) {
		mMaxWidth = maxWidth;
		mMaxHeight = maxHeight;
	}

	private int fitToMax(XY original, int inSampleSize) {
		int maxWidth = mMaxWidth;
		int maxHeight = mMaxHeight;
		if (maxWidth > 0 && maxHeight > 0) {
			while (original.getX() / inSampleSize > maxWidth || original.getY() / inSampleSize > maxHeight)
				inSampleSize *= 2;
		}
		return inSampleSize;
	}

	/**
	 * DiskLruCache keys may only hold [a-z0-9_-], so the disk tier keys an entry by the MD5 of its
	 * URL in hex.
	 */
	private static String keyFor(String url) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(url.getBytes("UTF-8"));
			StringBuilder key = new StringBuilder(digest.length * 2);
			for (byte b : digest) {
				key.append(Character.forDigit((b >> 4) & 0xF, 16));
				key.append(Character.forDigit(b & 0xF, 16));
			}
			return key.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	public static class Builder {

		private final Context mContext;
		private boolean mMemoryCacheEnabled;
		private int mMemoryCacheMaxSize;
		private boolean mDiskCacheEnabled;
		private File mDiskCacheLocation;

		public Builder(Context context) {
			mContext = context;
		}

		public Builder setMemoryCacheEnabled(boolean enabled) {
			mMemoryCacheEnabled = enabled;
			return this;
		}

		/**
		 * Sizes the memory tier at an eighth of the heap the VM may use.
		 */
		public Builder setMemoryCacheMaxSizeUsingHeapSize() {
			mMemoryCacheMaxSize = (int) (Runtime.getRuntime().maxMemory() / HEAP_SHARE_DIVISOR);
			return this;
		}

		public Builder setDiskCacheEnabled(boolean enabled) {
			mDiskCacheEnabled = enabled;
			return this;
		}

		public Builder setDiskCacheLocation(File location) {
			mDiskCacheLocation = location;
			return this;
		}

		/**
		 * The memory tier exists when it is enabled and has a size; the disk tier when it is enabled,
		 * has a location and its journal can be opened there.
		 */
		public BitmapLruCache build() {
			LruCache<String, CacheableBitmapDrawable> memoryCache = null;
			if (mMemoryCacheEnabled && mMemoryCacheMaxSize > 0) {
				memoryCache = new LruCache<String, CacheableBitmapDrawable>(mMemoryCacheMaxSize) {
					@Override
					protected int sizeOf(String url, CacheableBitmapDrawable drawable) {
						return drawable.getBitmap().getByteCount();
					}
				};
			}

			DiskLruCache diskCache = null;
			if (mDiskCacheEnabled && mDiskCacheLocation != null) {
				try {
					diskCache = DiskLruCache.open(mDiskCacheLocation, 1, 1, DISK_CACHE_MAX_SIZE);
				} catch (IOException e) {
					Log.w(TAG, "could not open the disk cache in " + mDiskCacheLocation, e);
				}
			}

			return new BitmapLruCache(mContext, memoryCache, diskCache);
		}
	}
}
