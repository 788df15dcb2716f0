package com.ixdedor.util.image;

import android.graphics.Bitmap;

/**
 * Allows a class to process an image, e.g. for fading edges, adding padding, etc.  This is meant to be used as a callback
 */
public interface ImageProcessor
{
	/**
	 * Processes the given Bitmap in any way desired (such as cropping, scaling, fading edges, etc.)
	 */
	public Bitmap processImage(Bitmap toProcess);
}
