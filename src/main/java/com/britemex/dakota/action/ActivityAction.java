/*
 * Fetches, posts and deletes training activities through the REST API. It turns Gson-parsed JSON
 * into data objects and reports through Callback objects. Reads go through getString or
 * getInputStream callbacks that convert the body and call succeed, error or finish;
 * getActivityDetailServer is the one direct read, returning its result or throwing. The two post
 * builders fill a post object from the caller's settings, serialize it and hand the JSON to
 * postSession. postSession sends it on a new thread and, depending on the outcome, updates the
 * stored ActivityDetailLocal record, queues photo uploads and publishes to the app event bus.
 */
package com.britemex.dakota.action;

import android.app.Activity;
import android.content.Intent;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;
import com.ixdedor.util.Callback;
import com.ixdedor.util.Logger;
import com.ixdedor.util.NetUtils;
import com.ixdedor.util.Url;
import com.ixdedor.util.conn.ConnUtilsCallback;
import com.ixdedor.util.conn.Headers;
import com.ixdedor.util.exception.NetworkException;
import com.britemex.dakota.App;
import com.britemex.dakota.data.ActivityDetail;
import com.britemex.dakota.data.ActivityDetailLocal;
import com.britemex.dakota.data.ActivityDetailServer;
import com.britemex.dakota.data.GpsActivityPost;
import com.britemex.dakota.data.TrainingLogAttribute;
import com.britemex.dakota.data.WorkoutActivityPost;
import com.britemex.dakota.data.WorkoutProgress;
import com.britemex.dakota.gps.GpsRecorderService;
import com.britemex.dakota.gps.GpxReader;
import com.britemex.dakota.services.UploadImageIntentService;

import java.io.InputStream;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ActivityAction extends BaseAction {
	private static Logger logger = Logger.getLogger(ActivityAction.class);
	public static boolean failFirstTime = false;
	public static boolean delay10Seconds = false;

	public static ActivityAction get() {
		return App.get().getAction(ActivityAction.class);
	}

	public void getActivity(Activity ctx, String username, int page,
			boolean allowFromCache, Callback<List<ActivityDetail>> callback) {
		// A null or empty username selects the general /activities feed; otherwise the path is
		// scoped to that user, e.g. "amy" gives /users/amy/activities. Both branches pass the
		// fixed filter "training".
		if (username == null || username.equals("")) {

			getActivity(ctx, "/activities", page, allowFromCache,
					"training", callback);

		} else {
			getActivity(ctx, "/users/" + username + "/activities", page,
					allowFromCache, "training", callback);
		}
	}

	public void getActivity(Activity ctx, String urlString, int page,
			boolean allowFromCache, String filter,
			Callback<List<ActivityDetail>> callback) {
		Url url = new Url(makeURL(urlString));

		if (logger.isDebug()) {
			logger.trace("made url(" + url + ") urlString(" + urlString + ")");
		}

		// A null or empty filter adds no filter argument, while page is always added; e.g. filter
		// "training" and page 2 give a URL with the arguments filter=training and page=2.
		if (filter != null && !filter.isEmpty()) {
			url.addArg("filter", filter);
		}
		url.addArg("page", page);

		getConnUtils().getString(url, getStandardHeaders(),
				new BriteMexCallback(ctx) {

					@Override
					public void onSuccess(String json, Headers headers,
							int responseCode, boolean fromCache) {
						try {

							Gson gson = new Gson();
							JsonParser parser = new JsonParser();
							// getAsJsonArray throws IllegalStateException when the body is not a
							// JSON array; that lands in the matching catch and is reported through
							// error(e). An empty array yields an empty list.
							JsonArray root = parser.parse(json)
									.getAsJsonArray();
							List<ActivityDetail> activityDetailList = new ArrayList<ActivityDetail>();
							for (JsonElement ob : root) {
								if (logger.isDebug()) {
									logger.trace(""+ob);
								}
								ActivityDetail activityDetail = gson.fromJson(
										ob, ActivityDetail.class);

								activityDetailList.add(activityDetail);
							}
							// With allowFromCache false, a response served from cache is parsed
							// but never delivered, so the callback succeeds only on fresh data;
							// with it true every parsed response is delivered.
							if (allowFromCache || !fromCache) {
								logger.debug("Returning result fromCache: "
										+ fromCache + " (allowFromCache:"
										+ allowFromCache + ")");
								callback.succeed(activityDetailList);
							}
						} catch (JsonSyntaxException e) {
							App.get().log("getActivity: JsonSyntaxException "
									+ json, e);
							error(e);
						} catch (IllegalStateException e) {
							App.get().log("getActivity: IllegalStateException "
									+ json, e);
							error(e);
						} catch (Exception e) {
							App.get().log("getActivity: Exception " + json, e);
							error(e);
						}
					}

					@Override
					public void onError(String errorMessage, NetworkException e,
							int responseCode) {
						callback.error(errorMessage, e);
					}

					@Override
					public void onFinish() {
						// getActivity() here is the callback's own activity, not the outer
						// getActivity method of this class.
						callback.finish(getActivity());
					}

				});

	}

	/**
	 * tcb is built once per call and used for a single request; data is captured so that on
	 * failure it can be written onto adl as its JSON data.
	 */
	public void postSession(final ActivityDetailLocal adl, final String data,
			final Callback<String> callback) {

		final BriteMexCallback tcb = new BriteMexCallback(
				callback.getActivity()) {

			@Override
			public void onSuccess(String json, Headers headers,
					int responseCode, boolean fromCache) {
				if (logger.isDebug()) {
					logger.trace("Response for post action: " + json);
				}
				try {
					if (logger.isDebug()) {
						logger.debug("PostActivity.postGpsSession result: "
								+ json);
					}
					Gson gson = new Gson();
					ActivityDetail activityDetail = gson.fromJson(
							json, ActivityDetail.class);

					// delete the post data:
					ActivityAction.this.getData().delete("PostComment");
					// The failure flag is cleared and the server id from the response is stored
					// before the update, so the database row reflects the successful post before
					// photos are queued.
					adl.setUploadedFailed(false);
					
					adl.setServerId(activityDetail.getId());
					
					App.get().getDatabase()
							.getDb(ActivityDetailLocal.class).update(adl);
						
					ArrayList<String> photos = UploadImageIntentService
							.addTrainingSessionToUploads(json, adl);
					
					// reverse the order of the photos before queueing the uploads
					Collections.reverse(photos);
					
					for (String path : photos) {
						// One service start per photo path, each carrying the file name and the
						// local id of adl.
						Intent service = new Intent(ActivityAction.this.getCtx(), UploadImageIntentService.class);
						
						service.putExtra("Filename", path);						
						service.putExtra("ID", adl.getId());
						
						ActivityAction.this.getCtx().startService(service);
					}
					if (logger.isDebug()) {
						logger.debug("erasing pending resume track because we've posted the result");
					}
					// The pending GPS track is erased only after the response parsed and the
					// record was updated; if any step above throws, the track is kept and error(e)
					// is called instead.
					GpsRecorderService.erasePendingTrack(ActivityAction.this.getCtx());
					
					// callback.succeed receives the raw response JSON, while the event bus
					// receives the parsed ActivityDetail.
					callback.succeed(json);

					logger.debug("Posting activity detail to eventbus");
					App.get().getEventBus().post(activityDetail);
				} catch (JsonSyntaxException e) {
					App.get().log("postSession: JsonSyntaxException " + json, e);
					error(e);
				} catch (IllegalStateException e) {
					App.get().log("postSession: IllegalStateException " + json, e);
					error(e);
				} catch (Exception e) {
					App.get().log("postSession: Exception " + json, e);
					error(e);
				}
			}

			@Override
			public void onFinish() {
				callback.finish(callback.getActivity());
			}

			@Override
			public void onError(String errorMessage, NetworkException e,
					int responseCode) {
				logger.warn("PostAction.onError(" + errorMessage + "," + e + ","
						+ responseCode + ")");
				
				// On failure the record is flagged and keeps the request body; a database error
				// here is only logged and does not stop the error callback or the event bus post
				// of adl.
				adl.setUploadedFailed(true);
				adl.setJSONData(data);
				try {
					App.get().getDatabase()
								.getDb(ActivityDetailLocal.class).update(adl);
				} catch (SQLException e1) {
					logger.error("Exception", e1);
				}
				logger.debug("Sending callback error message");
				callback.error(errorMessage,e);
				logger.debug("Posting activity detail to eventbus");
				App.get().getEventBus().post(adl);

			}

		};

		// The post runs on a new thread, so postSession returns before the request is sent and
		// every outcome arrives later through tcb.
		new Thread(new Runnable() {

			@Override
			public void run() {
				String url = makeURL("/training_sessions");

				getConnUtils().post(url, getStandardPostHeaders(),
						data, tcb);

			}
		}).start();

	}

	/**
	 * Builds a GPS session post from adl, applying the sharing flags (isPrivate true gives
	 * setPublic(false)) and the exercise id, then posts it through postSession.
	 */
	public void postGpsSession(ActivityDetailLocal adl, boolean isPrivate,
			boolean postToTwitter, boolean postToFacebook, boolean shareMap, int exerciseID, Callback<String> callback) {

		if (logger.isDebug()) {
			logger.trace("starting post activity...");
		}

		GpsActivityPost post = new GpsActivityPost(adl);
		post.getTrainingSession().setPostToFacebook(postToFacebook);
		post.getTrainingSession().setPostToTwitter(postToTwitter);
		post.getTrainingSession().setShowMap(shareMap);
		post.getTrainingSession().setPublic(!isPrivate);

		// update the exercise id
		TrainingLogAttribute att = post.getTrainingSession()
				.getTrainingLogAttributes().get(0);

		// The attribute above is the first in the list, which must be non-empty or get(0) throws
		// before anything is posted; adl records the same exercise id as its text.
		att.setExerciseId(exerciseID);

		adl.setText(exerciseID);
		
		// now load the gpx data
		String gpxPath = adl.getGpxPath();

		// A missing gpx path or an unreadable file is only logged: the session is still posted,
		// just without GPX data on the attribute.
		try {
			if (gpxPath != null) {
				String gpxData;

				gpxData = NetUtils.loadFileAsString(gpxPath);
				att.setGPXData(gpxData);

			} else {
				throw new Exception("No gpx path found!!");
			}
		} catch (Exception e) {
			logger.warn(e.getMessage(), e);
		}

		Gson gson = new Gson();
		String data = gson.toJson(post);		

		postSession(adl, data, callback);
	}

	/**
	 * Builds a workout session post and also updates the stored record's start time and text
	 * before posting.
	 */
	public void postWorkoutSession(ActivityDetailLocal adl,
			WorkoutProgress workoutProgress, boolean isPrivate,
			boolean postToTwitter, boolean postToFacebook, boolean shareMap,boolean saveAsWorkout,
			String title, int duration,
			int difficulty, String comment, String dateString, Callback<String> callback) {

		if (logger.isDebug()) {
			logger.trace("starting post activity...");
		}

		WorkoutActivityPost post = new WorkoutActivityPost(
				workoutProgress, saveAsWorkout, title, duration, difficulty);
		
		post.getTrainingSession().setContent(comment);
		post.getTrainingSession().setPostToFacebook(postToFacebook);
		post.getTrainingSession().setPostToTwitter(postToTwitter);
		post.getTrainingSession().setShowMap(shareMap);
		post.getTrainingSession().setPublic(!isPrivate);
		post.getTrainingSession().setDateString(dateString);		

		adl.setStartTime(workoutProgress.getStartTime());
		
		// A positive workout id labels the record from workoutProgress; zero or a negative id
		// falls back to the given title.
		if (workoutProgress.getWorkoutID() > 0) {
			adl.setText(workoutProgress);
		} else {	
			adl.setText(title);
		}

		// A failed database update is only logged; the post below goes ahead regardless.
		try {
			App.get().getDatabase().getDb(ActivityDetailLocal.class)
					.update(adl);
		} catch (SQLException e) {
			logger.error("Exception", e);
		}

		Gson gson = new Gson();
		String data = gson.toJson(post);

		postSession(adl, data, callback);

	}

	public void downloadGpx(String path, final Callback<GpxReader> callback) {
		// A null path is reported through callback.error with an exception, and no request is
		// made.
		if (path != null) {

			String url = makeURL(path);
			Headers headers = getStandardHeaders();
			// The Accept header from getStandardHeaders is replaced, so the request asks for GPX
			// XML instead of the JSON media type.
			headers.set("Accept", "application/gpx+xml");

			App.get().getConnUtils()
					.getInputStream(url, headers, new ConnUtilsCallback<InputStream>() {

						@Override
						public void onSuccess(InputStream is,
								Headers headers, int responseCode,
								boolean fromCache) {
							try {

								GpxReader reader = new GpxReader();
								reader.parse(is);
								if (logger.isDebug()) {
									logger.trace("downloaded gpx: " + reader);
								}
								callback.succeed(reader);
							} catch (Exception e) {
								// Any parse failure goes to callback.error; succeed is called only
								// after the stream parsed fully.
								callback.error(e);
							}
							
						}
						
						@Override
						public void onError(String errorMessage,
								NetworkException e, int responseCode) {
							super.onError(errorMessage, e, responseCode);
							callback.error(errorMessage, e);
						}
					});

		} else {
			try {
				throw new Exception("Path is null");
			} catch (Exception e) {
				callback.error(e);
			}
		}
	}
	
	/**
	 * Runs synchronously: it returns the full server record with the passed summary attached via
	 * setDetail, or throws NetworkException from the network read.
	 */
	public ActivityDetailServer getActivityDetailServer (ActivityDetail parceled) throws NetworkException, IllegalStateException {

		// download the complete activity from server
		String url = null;
		
		// getFeedableType must be non-null. A "TrainingSession" item is fetched from the user's
		// training sessions by feedable id, e.g. user amy and id 7 give
		// /users/amy/training_sessions/7; any other type uses /activities/ with the item's own id.
		if (parceled.getFeedableType().equals("TrainingSession")) {			
			String username = parceled.getUsername();
		
			url = makeURL("/users/" + username
					+ "/training_sessions/" + parceled.getFeedableID());
		} else {
			url = makeURL("/activities/" + parceled.getId());
		}

		// A cached body is used when present, and the network is asked only when the cache returns
		// null.
		String json = getConnUtils().getCachedString(url);
		
		if (json == null) {
			json = getConnUtils().getString(url, getStandardHeaders());
		}
		if (logger.isDebug()) {
			logger.trace("got json for training_session: " + json);
		}
			
		Gson gson = new Gson();

		ActivityDetailServer ads = gson.fromJson(json,
				ActivityDetailServer.class);

		ads.setDetail(parceled);
		
		return ads;
		
	}
	
	/**
	 * deleteURL is a relative path made absolute by makeURL; the server's result string is passed
	 * to the callback unchanged.
	 */
	public void deleteActivity(Activity ctx, String deleteURL, final Callback<String> callback) {
		getConnUtils().delete(makeURL(deleteURL), getStandardPostHeaders(), new BriteMexCallback(ctx) {
			
			@Override
			public void onSuccess(String result, Headers headers, int responseCode, boolean fromCache) {
				callback.succeed(result);
			}
			
			@Override
			public void onError(String errorMessage, NetworkException e, int responseCode) {
				callback.error(errorMessage, e);
			}
		});
	}

}
