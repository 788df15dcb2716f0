package com.ixdedor.util;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Locale;

/**
 * General static helpers shared by the library and the app.
 */
public class GenUtils {

	/**
	 * True for null, empty and whitespace-only text.
	 */
	public static boolean isBlank(CharSequence s) {
		return s == null || s.toString().trim().length() == 0;
	}

	public static boolean isSame(String a, String b) {
		return TextUtils.equals(a, b);
	}

	public static boolean isUIThread() {
		return Looper.myLooper() == Looper.getMainLooper();
	}

	/**
	 * Orders nulls first; two nulls are equal.
	 */
	public static int compareNull(Object lhs, Object rhs) {
		if (lhs == null)
			return rhs == null ? 0 : -1;
		return rhs == null ? 1 : 0;
	}

	public static float convertDpToPixel(float dp, Context ctx) {
		return dp * ctx.getResources().getDisplayMetrics().densityDpi / 160f;
	}

	public static int toPixels(float dp) {
		return Math.round(dp * Resources.getSystem().getDisplayMetrics().density);
	}

	public static int toPixels(float dp, Context ctx) {
		return Math.round(convertDpToPixel(dp, ctx));
	}

	/**
	 * A fixed number of decimals with a '.' separator; 0 decimals gives no decimal point.
	 */
	public static String formatFloat(double value, int decimals) {
		return String.format(Locale.US, "%." + decimals + "f", value);
	}

	public static String readableSize(long bytes) {
		if (bytes < 1024)
			return bytes + " B";
		if (bytes < 1024 * 1024)
			return formatFloat(bytes / 1024.0, 1) + " KB";
		return formatFloat(bytes / (1024.0 * 1024), 1) + " MB";
	}

	public static String readableTime(long ms) {
		if (ms < 1000)
			return ms + " ms";
		return formatFloat(ms / 1000.0, 1) + " s";
	}

	/**
	 * Splits on a literal separator, keeping empty tokens.
	 */
	public static MyList<String> split(String s, String sep) {
		MyList<String> result = new MyList<String>();
		int start = 0;
		int i;
		while ((i = s.indexOf(sep, start)) != -1) {
			result.add(s.substring(start, i));
			start = i + sep.length();
		}
		result.add(s.substring(start));
		return result;
	}

	public static int parseInt(String s) {
		return Integer.parseInt(s.trim());
	}

	public static int getScreenWidth(Activity a) {
		return getMetrics(a).widthPixels;
	}

	public static int getScreenHeight(Activity a) {
		return getMetrics(a).heightPixels;
	}

	private static DisplayMetrics getMetrics(Activity a) {
		DisplayMetrics metrics = new DisplayMetrics();
		a.getWindowManager().getDefaultDisplay().getMetrics(metrics);
		return metrics;
	}

	/**
	 * The height that keeps the aspect ratio of w x h at the target width.
	 */
	public static int getHeightAtWidth(int w, int h, int targetWidth) {
		return (int) ((long) h * targetWidth / w);
	}

	public static void setDimensions(View v, int w, int h) {
		ViewGroup.LayoutParams params = v.getLayoutParams();
		if (params == null) {
			v.setLayoutParams(new ViewGroup.LayoutParams(w, h));
		} else {
			params.width = w;
			params.height = h;
			v.setLayoutParams(params);
		}
	}

	public static void hideKeyboard(View v) {
		InputMethodManager imm = (InputMethodManager) v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
	}

	public static void sleep(int ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	public static void copy(InputStream in, File out) throws IOException {
		OutputStream os = new FileOutputStream(out);
		try {
			byte[] buf = new byte[8192];
			int n;
			while ((n = in.read(buf)) != -1)
				os.write(buf, 0, n);
		} finally {
			os.close();
		}
	}

	/**
	 * Rotates the JPEG at path upright on disk, following its EXIF orientation.
	 */
	public static void checkRotation(Activity ctx, Uri uri, String path) throws IOException {
		int orientation = new ExifInterface(path).getAttributeInt(ExifInterface.TAG_ORIENTATION,
				ExifInterface.ORIENTATION_NORMAL);
		int degrees = orientation == ExifInterface.ORIENTATION_ROTATE_90 ? 90
				: orientation == ExifInterface.ORIENTATION_ROTATE_180 ? 180
				: orientation == ExifInterface.ORIENTATION_ROTATE_270 ? 270 : 0;
		if (degrees == 0)
			return;
		Bitmap bitmap = BitmapFactory.decodeFile(path);
		if (bitmap == null)
			throw new IOException("Cannot decode " + uri);
		Matrix matrix = new Matrix();
		matrix.postRotate(degrees);
		Bitmap rotated = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
		OutputStream os = new FileOutputStream(path);
		try {
			rotated.compress(Bitmap.CompressFormat.JPEG, 90, os);
		} finally {
			os.close();
		}
	}

	public static int getAttributeIntValue(String name, AttributeSet attrs) {
		int i = indexOf(name, attrs);
		return i == -1 ? 0 : attrs.getAttributeIntValue(i, 0);
	}

	public static String getAttributeStringValue(String name, AttributeSet attrs) {
		int i = indexOf(name, attrs);
		return i == -1 ? null : attrs.getAttributeValue(i);
	}

	private static int indexOf(String name, AttributeSet attrs) {
		for (int i = 0; i < attrs.getAttributeCount(); i++) {
			if (name.equals(attrs.getAttributeName(i)))
				return i;
		}
		return -1;
	}
}
