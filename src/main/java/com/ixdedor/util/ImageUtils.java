/*
 * Static helpers for camera and storage checks, bitmap decoding, and fitting image sizes within
 * bounds. decodeFile loads a bitmap and retries at reduced resolution if memory runs out; scale
 * decodes or takes a bitmap, shrinks it to fit maximum dimensions and can round its corners.
 * scaleTo and limit do the same size arithmetic on width and height pairs without touching pixels,
 * and createBitmap turns a drawable into a bitmap.
 */
package com.ixdedor.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Environment;

import com.ixdedor.util.image.Rounder;

import java.io.File;

public class ImageUtils {

	private static Logger logger = Logger.getLogger("ImageUtils", 3, true);

	public static boolean hasCamera(Context ctx){
	  return ctx.getPackageManager().hasSystemFeature(
	      PackageManager.FEATURE_CAMERA);
	}
	/**
	 * Mounted storage counts as available; read-only storage counts only when write access is not
	 * required, and any other state or an exception from the check counts as unavailable.
	 */
	public static boolean hasStorage(boolean requireWriteAccess) {
		boolean storageAvailable = true;
	    try {
	        String state = Environment.getExternalStorageState();

	        if (Environment.MEDIA_MOUNTED.equals(state))
	            storageAvailable = true;
	        else if (!requireWriteAccess && Environment.MEDIA_MOUNTED_READ_ONLY.equals(state))
	        	storageAvailable = true;
	        else
	        	storageAvailable = false;
	            
	    }catch (Exception e) {
	        logger.error(e.getMessage(), e);
	        storageAvailable = false;
	    }
	    return storageAvailable;
	}
	
	public static Bitmap decodeFile(String filePath){
		Bitmap bitmap;
		try{
			bitmap = BitmapFactory.decodeFile(filePath);
			if(bitmap == null)
				logger.warn("error decoding file: " + filePath);
		}catch(OutOfMemoryError e){
			logger.warn(e.getMessage(), e);
			BitmapFactory.Options o = new BitmapFactory.Options();
			o.inSampleSize = 2;
			bitmap = BitmapFactory.decodeFile(filePath, o);
		}
		return bitmap;
	}
	public static Bitmap decodeFile(File file){
		return file == null ? null : decodeFile(file.toString());
	}
	public static Bitmap scale(File bmp, int maxW, int maxH, boolean keepProportions, boolean roundedCorners){
		// The decoded bitmap belongs only to this call, so it is recycled once a scaled copy has
		// been made.
		Bitmap b = decodeFile(bmp);
		return scale(b, maxW, maxH, keepProportions, roundedCorners, true);
	}
	/**
	 * @param recycleOrig If true recycle the original bitmap after scaling it
	 */
	public static Bitmap scale(Bitmap bmp, int maxW, int maxH, boolean keepProportions, boolean roundedCorners, boolean recycleOrig){
		if(bmp == null)
			return null;
		// A non-positive maximum means no limit on that axis, because it is replaced by the
		// bitmap's own size.
		if(maxW <= 0)
			maxW = bmp.getWidth();
		if(maxH <= 0)
			maxH = bmp.getHeight();
		// check for necessity
		if (bmp.getWidth() > maxW || bmp.getHeight() > maxH) {
			// use bitmap scale
			int newWidth = bmp.getWidth();
			int newHeight = bmp.getHeight();
			// Width is fitted first, then the already reduced height is checked, both in integer
			// arithmetic. Example: 300x600 with maximum 200x200 gives height 600*200/300 = 400 at
			// width 200, and since 400 exceeds 200 the width becomes 300*200/600 = 100, ending at
			// 100x200.
			if(keepProportions){
				if(newWidth > maxW){
					newHeight = (bmp.getHeight() * maxW) / bmp.getWidth();
					newWidth = maxW;
				}
				if(newHeight > maxH){
					newWidth = (bmp.getWidth() * maxH) / bmp.getHeight();
					newHeight = maxH;
				}
			}else{
				// Without proportions each side is clamped on its own, so 300x600 in 200x200
				// becomes 200x200 and the image is stretched.
				newWidth = Math.min(newWidth, maxW);//either less than current or less than max, what's smaller
				newHeight = Math.min(newHeight, maxH);//either less than current or less than max, what's smaller
			}
			logger.info("new dimensions: " + newWidth + "x" + newHeight);
			Bitmap resizedBitmap = Bitmap.createScaledBitmap(bmp, newWidth, newHeight, false);
			// The original is recycled only when a resized copy was made; a bitmap already within
			// bounds is returned as is.
			if(recycleOrig){
				bmp.recycle();
			}
			bmp = resizedBitmap;
		}
		// Rounding applies whether or not the bitmap was scaled, and Rounder's result replaces the
		// bitmap that is returned.
		if(roundedCorners){
			Bitmap roundedBitmap = Rounder.getRoundedCornerBitmap(bmp);
			bmp = roundedBitmap;
		}
		return bmp;
	}
	
	public static Pair<Integer, Integer> scaleToWidth(Pair<Integer, Integer> dims, int targetDimension){
		return scaleTo(dims, targetDimension, true);
	}
	public static Pair<Integer, Integer> scaleToHeight(Pair<Integer, Integer> dims, int targetDimension){
		return scaleTo(dims, targetDimension, false);
	}
	public static Pair<Integer, Integer> scaleTo(Pair<Integer, Integer> dims, int targetDimension, boolean isWidth){
		if(logger.isDebug())logger.trace("scaleTo(" + dims + "," + targetDimension + "," + isWidth + ")");
		// Targeting width keeps the aspect ratio by deriving the height: 800x600 scaled to width
		// 400 gives 600*400/800 = 300, so 400x300. A zero source side in the divisor throws
		// ArithmeticException.
		if(isWidth){
			// When the side already matches, the same pair object is returned rather than a new
			// one.
			if(dims.first == targetDimension)
				return dims;
			int newHeight = (dims.second * targetDimension) / dims.first;
			Pair<Integer, Integer> result = new Pair<Integer, Integer>(targetDimension, newHeight);
			if(logger.isDebug())logger.trace("scaled dimensions: " + result);
			return result;
		}
		if(dims.second == targetDimension)
			return dims;
		int newWidth = (dims.first * targetDimension) / dims.second;
		Pair<Integer, Integer> result = new Pair<Integer, Integer>(newWidth, targetDimension);
		if(logger.isDebug())logger.trace("scaled dimensions: " + result);
		return result;
	}
	/**
	 * Limit the given dimensions to the given values. If the given values given are less than
	 * the current value then return that value, otherwise return the current value.
	 */
	public static Pair<Integer, Integer> limit(int currentW, int currentH, int targetWidth, int targetHeight){
		return limit(new Pair<Integer, Integer>(currentW, currentH), targetWidth, targetHeight);
	}
	/**
	 * Same fitting as scale with keepProportions, but on a size pair: non-positive limits are
	 * ignored, and a pair already within bounds is returned unchanged.
	 */
	public static Pair<Integer, Integer> limit(Pair<Integer, Integer> pair, int maxW, int maxH){
		if(logger.isDebug())logger.trace("limit(" + pair + "," + maxW + "," + maxH + ")");
		if(maxW <= 0)
			maxW = pair.first;
		if(maxH <= 0)
			maxH = pair.second;
		// check for necessity
		if (pair.first > maxW || pair.second > maxH) {
			// use bitmap scale
			int newWidth = pair.first;
			int newHeight = pair.second;
			if(newWidth > maxW){
				newHeight = (pair.second * maxW) / pair.first;
				newWidth = maxW;
			}
			if(newHeight > maxH){
				newWidth = (pair.first * maxH) / pair.second;
				newHeight = maxH;
			}
			if(logger.isDebug())logger.trace("new dimensions: " + newWidth + "x" + newHeight);
			pair = new Pair<Integer, Integer>(newWidth, newHeight);
		}
		return pair;
	}

	
	
	
	
    public static Bitmap createBitmap(Drawable drawable, int width, int height) {
    	 Bitmap bitmap;
      // A BitmapDrawable yields its own bitmap at its own size, ignoring width and height; any
      // other drawable is drawn onto a new ARGB_8888 bitmap of exactly width by height.
      if (drawable instanceof BitmapDrawable) {
        bitmap = ((BitmapDrawable) drawable).getBitmap();
      } else {
        final int w = width;
        final int h = height;

        bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);
      }

      return bitmap;
    }
}
