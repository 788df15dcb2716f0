package com.ixdedor.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;

public class PhotoUtils {

	private static Logger logger = Logger.getLogger("PhotoUtils");

	public static boolean hasCamera(Context ctx) {
		return ctx.getPackageManager().hasSystemFeature(
				PackageManager.FEATURE_CAMERA);
	}

	/**
	 * Return true if storage is available
	 * 
	 * @param requireWriteAccess
	 *            - boolean set to true if you need writable, false if just
	 *            readable
	 * @return true if storage is available and false if it's not
	 */
	public static boolean hasStorage(boolean requireWriteAccess) {
		boolean ok = true;
		try {
			String state = Environment.getExternalStorageState();

			// MEDIA_MOUNTED means readable and writable. A read-only mount counts only when write
			// access is not required.
			if (Environment.MEDIA_MOUNTED.equals(state)) {
				return true;
			}
			if (!requireWriteAccess
					&& Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
				return true;
			}
			return false;
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
			ok = false;
		}
		return ok;
	}

	public static Bitmap decodeFile(String filePath) {
		// BitmapFactory returns null when the file can't be decoded, and that null is passed on to
		// the caller.
		Bitmap result = BitmapFactory.decodeFile(filePath);
		if (result == null) {
			logger.warn("error decoding file: " + filePath);
		}
		return result;
	}
}
