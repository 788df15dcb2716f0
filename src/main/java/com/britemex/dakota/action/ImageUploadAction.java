/*
 * Uploads photo files to the server and links uploaded photos to training sessions. uploadImage
 * picks the endpoint from the photo's session and hands off to uploadImageFile, which posts the
 * file as a multipart form and waits for the reply. addTrainingSessionToUploadedPhoto sends a PUT
 * for a photo already uploaded. Results reach the caller through a Callback.
 */
package com.britemex.dakota.action;

import com.ixdedor.util.Callback;
import com.ixdedor.util.Logger;
import com.ixdedor.util.MyList;
import com.ixdedor.util.conn.ConnUtilsCallback;
import com.ixdedor.util.conn.Headers;
import com.ixdedor.util.exception.HttpException;
import com.ixdedor.util.exception.NetworkException;
import com.koushikdutta.async.http.body.FilePart;
import com.koushikdutta.async.http.body.Part;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.Response;
import com.britemex.dakota.App;
import com.britemex.dakota.data.UploadablePhoto;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.List;

public class ImageUploadAction extends BaseAction {

	private static Logger logger = Logger.getLogger(ImageUploadAction.class);

	public static ImageUploadAction get() {
		return App.get().getAction(ImageUploadAction.class);
	}

	/**
	 * Keeps the standard POST headers but drops Content-Type, so the multipart body can set its
	 * own.
	 */
	public Headers getMultipartHeaders() {
		Headers headers = getStandardPostHeaders();
		headers.remove("Content-Type");

		return headers;
	}

	public void addTrainingSessionToUploadedPhoto(final UploadablePhoto photo, final Callback<String> callback) {
		// The session ID travels as a query parameter and the PUT body is empty. On failure only
		// the exception, not the message text, reaches the caller.
		String url = makeURL("/photos/" + photo.getUploadID() + "?training_session_id=" + photo.getTrainingSessionID());

		getConnUtils().put(url, getStandardHeaders(), "", new ConnUtilsCallback<String>() {
			public void onSuccess(String result, Headers headers, int responseCode, boolean cacheUsed) {
				callback.succeed(result);
			}

			public void onError(String errorMessage, NetworkException e, int responseCode) {
				callback.error(e);
			}
		});
	}

	public void uploadImage(UploadablePhoto photo, final Callback<String> callback) {
		String url = makeURL("/photos");

		Integer tSessionID = photo.getTrainingSessionID();
		// With a session, the photo goes to that session's photos path and is marked as sent there
		// before the upload starts.
		if (tSessionID != null) {
			url = makeURL("/training_sessions/" + photo.getTrainingSessionID() + "/photos");
			photo.setUploadedToTrainingSession();
		}

		uploadImageFile(url, photo.getPhotoPath(), callback);
	}

	/**
	 * Blocks the calling thread until the POST completes, because of the get() below. A missing
	 * file is logged and reported to the callback as an error.
	 */
	private void uploadImageFile(String url, String path, final Callback<String> callback) {
		logger.debug("Trying to upload " + path);
		File image = new File(path);

		if (! image.exists()) {
			logger.error("File does not exist");
			callback.error(new FileNotFoundException(path));
			return;
		}

		List<Part> parts = new MyList<Part>();
		String name = "photo[image]";
		// A single file part, sent under the form field name "photo[image]".
		parts.add(new FilePart(name, image));

		try {
			// get() waits on Ion's future, and any failure it raises lands in the catch below.
			Response<String> response = Ion.with(App.get())
				.load("POST", url.toString())
				.setHeader(getMultipartHeaders().toArray())
				.addMultipartParts(parts)
				.asString()
				.withResponse()
				.get();

			if (logger.isDebug()) {
				logger.trace("response: " + response);
			}

			if (logger.isDebug()) {
				logger.trace("response.headers: " + response.getHeaders());
			}

			int responseCode = response.getHeaders().code();
			if (logger.isDebug()) {
				logger.debug("response code is " + responseCode);
			}
			String result = response.getResult();

			// Only 200–204 count as success: 201 succeeds, while 205 or 500 throws an
			// HttpException carrying the body.
			if (responseCode < 200  || responseCode >= 205) {
				logger.warn("error("+ responseCode + ") sending this: " + parts);
				logger.warn("to this: " + url);
				throw new HttpException(result, responseCode);
			} else {
				logger.info("upload (" + url + ") success(" + responseCode + "): " + result);
				callback.succeed(result);
			}
		} catch (Exception e) {
			// Network failures and the HttpException above both reach the caller here.
			callback.error(e);
		}
	}
}
