package com.britemex.dakota;

import android.os.Environment;

import java.io.File;

/**
 * App-wide constants.
 */
public class Const {
	/** What the app asks Facebook for at sign-in. */
	public static final String[] PERMISSIONS = { "email" };
	/** Push registration stays off while this is null. */
	public static final String GCM_SENDER_ID = null;
	public static final int UPLOAD_ATTEMPTED_BEFORE_FAILING = 3;
	public static final int MAX_IMAGE_UPLOAD_WIDTH = 1280;
	public static final int MAX_IMAGE_UPLOAD_HEIGHT = 1280;
	/** Indexed by the difficulty picker's choice. */
	public static final String[] DIFFICULTIES = { "Easy", "Medium", "Hard" };

	/**
	 * The drawable for an activity or workout icon key, "ico_" + the key; unknown or null keys get
	 * the default icon.
	 */
	public static int getIconIdFromString(String icon) {
		int id = icon == null ? 0
				: App.get().getResources().getIdentifier("ico_" + icon.toLowerCase(), "drawable", App.get().getPackageName());
		return id == 0 ? R.drawable.ico_default : id;
	}

	public static File getBritemexGalleryDir() {
		return mkdirs(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "Britemex"));
	}

	public static File getBritemexResizedGalleryDir() {
		return mkdirs(new File(App.get().getExternalFilesDir(null), "resized"));
	}

	private static File mkdirs(File dir) {
		dir.mkdirs();
		return dir;
	}
}
