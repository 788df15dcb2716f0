/*
 * Handles intents that name a photo file, loads that photo's upload record from the database and,
 * depending on connectivity, failure count, upload state and training session id, either uploads
 * the image or attaches an already uploaded image to a training session through ImageUploadAction.
 * Each network step is asynchronous, so the handler sets the shared imageUploadStatus field to 0
 * and polls it every 10 ms until a callback writes success or error. Successful steps update the
 * stored record and post it on the app event bus. Static helpers record a training session id on a
 * set of photos, restart the service for each pending photo, and downsample oversized images into
 * a resized gallery file.
 */
package com.britemex.dakota.services;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.ixdedor.util.Callback;
import com.ixdedor.util.Logger;
import com.ixdedor.util.Pair;
import com.ixdedor.util.android.I2hApplication;
import com.britemex.dakota.App;
import com.britemex.dakota.Const;
import com.britemex.dakota.action.ImageUploadAction;
import com.britemex.dakota.action.UserAction;
import com.britemex.dakota.data.ActivityDetailLocal;
import com.britemex.dakota.data.ActivityDetailServer;
import com.britemex.dakota.data.Photo;
import com.britemex.dakota.data.UploadablePhoto;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class UploadImageIntentService extends IntentServiceWithQueue {

	/**
	 * Intent extra keys: ID holds the photo's local id as an int, FILENAME the photo's file path,
	 * and NEW_PHOTO a boolean that is only written to the log.
	 */
	public static final String ID = "ID";
	public static final String FILENAME = "Filename";
	public static final String NEW_PHOTO = "New_Photo";
	private static Logger logger = Logger.getLogger(UploadImageIntentService.class);

	public UploadImageIntentService() {
		super("UploadImageIntentService");
	}

	/**
	 * Values the callbacks write into imageUploadStatus, where 0 means the current step is still
	 * running. The field is volatile so that a write from whichever thread runs the callback is
	 * seen by the polling loop.
	 */
	private static final int STATUS_ERROR = -1;
	private static final int STATUS_SUCCESS = 1;
	volatile int imageUploadStatus;

	@Override
	protected void onHandleIntent(Intent intent) {
		// Each missing input ends handling with a logged error and no database change.
		if (intent == null) {
			logger.error("Intent is null");
			return;
		}

		Bundle extras = intent.getExtras();
		if (extras == null) {
			logger.error("No Extras provided");
			return;
		}

		if (false == intent.hasExtra(FILENAME)) {
			logger.error("No filename provided");
			return;
		}

		boolean isNew = false;
		if (intent.hasExtra(NEW_PHOTO)) {
			isNew = intent.getBooleanExtra(NEW_PHOTO, false);
		}

		App.get().log("File is new? " + isNew, this);

		String filename = extras.getString(FILENAME);
		App.get().log("Handling intent in service: " + filename, this);

		// Check if the file exists
		File file = new File(filename);
		if (file.exists() == false) {
			logger.error("File does not exist");
			return;
		}

		try {
			// Check if the file is already uploaded and use that
			// Does the file exist on the database
			UploadablePhoto uploadablePhoto = null;

			// When no ID extra is present, the lookup gets -1, which is also the default used when
			// the extra cannot be read as an int.
			if (intent.hasExtra(ID)) {
				logger.error("ID provided ");
				// Try to find the photo by file and ID
				uploadablePhoto = App.get().getDatabase().getUploadablePhotoByPath(filename, intent.getIntExtra(ID, -1));
			} else {
				logger.error("ID not provided");
				uploadablePhoto = App.get().getDatabase().getUploadablePhotoByPath(filename, -1);
			}

			App.get().log(
					"Photo uploaded: " + uploadablePhoto.isUploaded() + " attached:"
							+ uploadablePhoto.isAttachedToTrainingSession() + " failed count: "
							+ uploadablePhoto.failedUploadCount, this);

			// Connectivity is checked before the failure limit, so while offline a photo's record
			// is never deleted and its failure count does not grow.
			if (false == checkConnection()) {
				App.get().log("No connection, not uploading...", this);
				return;

			} else if (uploadablePhoto.failedUploadCount >= Const.UPLOAD_ATTEMPTED_BEFORE_FAILING) {
				logger.error("Upload fail count above max: " + uploadablePhoto.failedUploadCount);
				App.get().logException(
						"Failed to upload photo: " + uploadablePhoto.originalPhotoPath + " Fail Count:"
								+ uploadablePhoto.failedUploadCount);
				// Only the database record is removed here; the photo file on disk is left in
				// place.
				App.get().getDatabase().getDb(UploadablePhoto.class).delete(uploadablePhoto);
			} else {

				// Has it been uploaded yet?
				if (false == uploadablePhoto.isUploaded()) {
					if (uploadablePhoto.getTrainingSessionID() != null) {
						App.get().log("Photo is not uploaded yet and we have a training session id, uploading", this);
						doPhotoUpload(uploadablePhoto);
					} else {
						App.get().log("Photo is not uploaded yet and we do not have a training session id", this);
						if (UserAction.get().getAutomaticUploads()) {
							App.get().log("Automatic uploads are on, Uploading Photo", this);
							doPhotoUpload(uploadablePhoto);
						} else {
							App.get().log("Automatic uploads are off, not uploading Photo", this);
						}
					}

				} else if (false == uploadablePhoto.isAttachedToTrainingSession()) {
					// Photo is uploaded but not attached to a training session
					App.get().log("Photo not uploaded to training session yet", this);
					if (uploadablePhoto.getTrainingSessionID() != null) {
						App.get().log(
								"Updating photo with training session " + uploadablePhoto.getUploadID() + " "
										+ uploadablePhoto.getTrainingSessionID(), this);
						doUpdatePhotoWithTrainingSession(uploadablePhoto);
					} else {
						App.get().log("We don't have a training session attached yet", this);
					}

				} else {
					App.get().log("Not doing anything for photo as it's uploaded and attached", this);
				}
			}

		} catch (SQLException e) {
			logger.error("Exception", e);
		}

	}

	/**
	 * Starts the attach call and blocks the handler thread until its callback sets a nonzero
	 * status, then posts the photo on the event bus only on success.
	 */
	private int doUpdatePhotoWithTrainingSession(final UploadablePhoto uploadablePhoto) {
		imageUploadStatus = 0;

		updatePhotoWithTrainingSession(uploadablePhoto);

		// An interrupt is logged and the loop keeps waiting; only the callback's status write ends
		// it.
		while (imageUploadStatus == 0) {
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				logger.error("Exception", e);
			}
		}

		if (imageUploadStatus == STATUS_SUCCESS) {
			logger.debug("Posting successful upload to eventbus");
			App.get().getEventBus().post(uploadablePhoto);
		}

		return imageUploadStatus;
	}

	/**
	 * Uploads the image and blocks until a callback sets imageUploadStatus.
	 */
	private int doPhotoUpload(final UploadablePhoto uploadablePhoto) {
		// Reset before starting so that a status left over from an earlier step cannot end this
		// wait at once.
		imageUploadStatus = 0;

		ImageUploadAction.get().uploadImage(uploadablePhoto, new Callback<String>() {

			@Override
			protected void onSuccess(String result) throws Exception {
				// The new upload ID is in the "id" field of the response
				JsonParser parser = new JsonParser();
				JsonElement jsonElement = parser.parse(result);
				// For example, a response of {"id": 42} gives an upload id of 42.
				Integer id = jsonElement.getAsJsonObject().get("id").getAsInt();

				App.get().log("Uploaded Image Successfully, ID is: " + id, this);

				// Update photo information
				UploadablePhoto newUploadablePhoto = App.get().getDatabase().getUploadablePhotoByPath(uploadablePhoto);

				// Carries the attached flag from the record the upload started with over to the
				// reloaded record before it is saved.
				if (uploadablePhoto.getUploadedToTrainingSession()) {
					newUploadablePhoto.setUploadedToTrainingSession();
				}

				newUploadablePhoto.setUploadID(id);
				App.get().getDatabase().getDb(UploadablePhoto.class).update(newUploadablePhoto);
				boolean attaching = false;

				if (uploadablePhoto.getUploadedToTrainingSession() == false) {
					logger.debug("Photo was not uploaded directly to training session");
					if (newUploadablePhoto.getTrainingSessionID() != null) {
						logger.debug("But we got a training session id during upload, set it now!");
						// This attach is awaited; its callback sets the status that ends the wait
						// below.
						attaching = true;
						updatePhotoWithTrainingSession(newUploadablePhoto);
					}
				}

				if (!attaching) {
					imageUploadStatus = STATUS_SUCCESS;
				}

				logger.debug("Posting successful upload to eventbus");

				// The event is posted as soon as the upload is saved, even while an attach started
				// above is still running.
				App.get().getEventBus().post(newUploadablePhoto);
			}

			@Override
			public void onError(Throwable e) {
				logger.error("Error: Could not upload photo: ", e);
				imageUploadStatus = STATUS_ERROR;

				// now update the database so we can see it failed
				uploadablePhoto.incrementUploadError();
				try {
					App.get().getDatabase().getDb(UploadablePhoto.class).update(uploadablePhoto);
				} catch (SQLException e1) {
					logger.error("Exception", e1);
				}

			}
		});

		// busywait
		while (imageUploadStatus == 0) {
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				logger.error("Exception", e);
			}
		}

		return imageUploadStatus;
	}

	/**
	 * Only starts the request and does not wait; callers that need the result poll
	 * imageUploadStatus, which both callbacks set.
	 */
	private void updatePhotoWithTrainingSession(final UploadablePhoto uploadablePhoto) {
		ImageUploadAction.get().addTrainingSessionToUploadedPhoto(uploadablePhoto, new Callback<String>() {

			@Override
			protected void onSuccess(String result) throws Exception {
				App.get().log(
						"Updated photo " + uploadablePhoto.getUploadID() + " with training session "
								+ uploadablePhoto.getTrainingSessionID() + " " + result, this);
				// Set uploaded to training session now we have done it
				uploadablePhoto.setUploadedToTrainingSession();

				// Updated database
				App.get().getDatabase().getDb(UploadablePhoto.class).update(uploadablePhoto);

				imageUploadStatus = STATUS_SUCCESS;
			}

			@Override
			public void onError(Throwable e) {
				logger.error(
						"Error Updating photo " + uploadablePhoto.getUploadID() + " with training session "
								+ uploadablePhoto.getTrainingSessionID(), e);
				imageUploadStatus = STATUS_ERROR;

				// now update the database so we can see it failed
				uploadablePhoto.incrementUploadError();
				try {
					App.get().getDatabase().getDb(UploadablePhoto.class).update(uploadablePhoto);
				} catch (SQLException e1) {
					logger.error("Exception", e1);
				}
			}
		});

	}

	/**
	 * Allows uploads on wifi, or on mobile data only when the user's mobile upload setting is on.
	 * For example, mobile connected, wifi off and the setting off gives false.
	 */
	private boolean checkConnection() {
		boolean connected = false;

		ConnectivityManager connec = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

		NetworkInfo wifi = connec.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		NetworkInfo mobile = connec.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);

		// getNetworkInfo returns null when the device has no network of that type, which is
		// treated as not connected.
		boolean wifiConnected = (wifi == null) ? false : wifi.isConnected();
		boolean mobileConnected = (mobile == null) ? false : mobile.isConnected();
		boolean shouldUploadOnMobile = UserAction.get().getMobileUpload();

		if (wifiConnected) {
			// Run on wifi
			connected = true;
		} else if (mobileConnected && shouldUploadOnMobile) {
			connected = true;
		}

		return connected;
	}

	/**
	 * Adds a training session to the uploads and logs how many are waiting to be uploaded
	 */
	public static ArrayList<String> addTrainingSessionToUploads(String result, ActivityDetailLocal details) {
		// Every photo's original path is added whether it is uploaded or not; the two counters
		// only feed the debug logs.
		ArrayList<String> uploadedPhotos = new ArrayList<String>();
		int pendingUploads = 0;
		int uploadedPhotoCount = 0;

		try {
			Gson gson = new Gson();
			// The id parsed from the server response becomes the training session id stored on
			// every photo in the details.
			ActivityDetailServer ads = gson.fromJson(result, ActivityDetailServer.class);

			for (Photo photo : details.getPhotos()) {
				UploadablePhoto uploadablePhoto = App
						.get()
						.getDatabase()
						.getUploadablePhotoByPath(photo.getShow(),
								details.getId());
				if (uploadablePhoto.isUploaded()) {
					uploadedPhotos.add(uploadablePhoto.originalPhotoPath);
					uploadedPhotoCount++;
				} else {
					uploadedPhotos.add(uploadablePhoto.originalPhotoPath);
					pendingUploads++;
				}

				// Update the db with the training session ID
				uploadablePhoto.setTrainingSessionID(ads.getId());
				App.get().getDatabase().getDb(UploadablePhoto.class).update(uploadablePhoto);
			}

			logger.debug("We have already uploaded " + uploadedPhotoCount + " photos");
			logger.debug("We waiting to upload " + pendingUploads + " photos");

		} catch (SQLException e) {
			// An SQL error stops the loop, so the returned list then holds only the paths handled
			// before the failure.
			logger.error(e);
		}

		return uploadedPhotos;
	}

	/**
	 * Starts the service once for each photo returned by the database and passes the local id, so
	 * onHandleIntent takes its ID lookup branch. A null list starts nothing.
	 */
	public final static void refireIntentsForAllImagesNotUploadedOrAttachedYet(Context ctx) {
		List<UploadablePhoto> list = App.get().getDatabase().getAllPhotosToUpload();
		if (list != null) {
			for (UploadablePhoto u : list) {
				logger.trace("Adding intent for " + u.originalPhotoPath);
				Intent service = new Intent(ctx, UploadImageIntentService.class);
				service.putExtra(UploadImageIntentService.FILENAME, u.originalPhotoPath);
				service.putExtra(UploadImageIntentService.ID, u.getLocalID());
				ctx.startService(service);
			}
		}
	}

	/**
	 * Uses the application's maximum bitmap size as the width and height limits.
	 */
	public static String resizePhotoIfNecessary(String photoPath) {

		Pair<Integer, Integer> maxBitmap = I2hApplication.getI2hApplication().getMaxBitmapSize();
		int reqWidth = maxBitmap.first;
		int reqHeight = maxBitmap.second;
		return resizePhotoIfNecessary(photoPath, reqWidth, reqHeight);
	}

	/**
	 * Returns the original path when the file cannot be decoded or already fits, the new file's
	 * path after a resize, or null when the resized file cannot be written.
	 */
	public static String resizePhotoIfNecessary(String photoPath, int reqWidth, int reqHeight) {

		BitmapFactory.Options options = new BitmapFactory.Options();
		// A bounds-only decode fills outWidth and outHeight without loading any pixels; outWidth
		// is -1 when the file cannot be decoded.
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(photoPath, options);

		if (options.outWidth == -1) {
			logger.error("Could not decode bitmap");
		} else {
			int width = options.outWidth;
			int height = options.outHeight;
			int inSampleSize = 1;

			if (width > reqWidth || height > reqHeight) {
				logger.debug("Bitmap is too large" + width + " " + height);
				options.inJustDecodeBounds = false;
				// Calculate inSampleSize
				while (width > reqWidth || height > reqHeight) {
					inSampleSize *= 2;
					width = options.outWidth / inSampleSize;
					height = options.outHeight / inSampleSize;
				}
				options.inSampleSize = inSampleSize;

				// The computed width and height are also used in the output name, for example
				// 2000x1500_photo.jpg in the resized gallery directory.
				Bitmap sampledBitmap = BitmapFactory.decodeFile(photoPath, options);

				// Now we need to write to a file
				File inputFile = new File(photoPath);
				File outputFile = new File(Const.getBritemexResizedGalleryDir(), width + "x" + height + "_"
						+ inputFile.getName());
				logger.debug("Input file is: " + photoPath);
				logger.debug("Output file is: " + outputFile);

				try {
					FileOutputStream fOut = new FileOutputStream(outputFile);
					try {
						// The output is always JPEG at quality 95, whatever the input format was.
						sampledBitmap.compress(Bitmap.CompressFormat.JPEG, 95, fOut);
					} finally {
						fOut.close();
					}

					logger.debug("New file saved " + sampledBitmap.getWidth() + " " + sampledBitmap.getHeight() + " SampleSize "
							+ inSampleSize);

					photoPath = outputFile.toString(); // return the path of the resized photo

				} catch (IOException e) {
					logger.error("Exception", e);
					// Null tells the caller that the resized copy could not be saved.
					photoPath = null; // Could not save file
				}
			}
		}

		return photoPath;
	}
}
