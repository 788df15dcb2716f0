/*
 * Reads single exercises and exercise lists from the API and toggles an exercise's favourite
 * state. Reads use BriteMexCallback handlers that parse the JSON with Gson, deliver the result to
 * succeed, send parse failures to error and call finish. Favouring posts through postAction, while
 * unfavouriting sends a DELETE to the link held on the exercise.
 */
package com.britemex.dakota.action;

import android.app.Activity;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;
import com.ixdedor.util.Callback;
import com.ixdedor.util.Logger;
import com.ixdedor.util.Url;
import com.ixdedor.util.conn.Headers;
import com.ixdedor.util.exception.NetworkException;
import com.britemex.dakota.App;
import com.britemex.dakota.data.Exercise;
import com.britemex.dakota.data.ExerciseMenu;

import java.util.ArrayList;

public class ExerciseAction extends BaseAction {
	private static Logger logger = Logger.getLogger(ExerciseAction.class);

	public static ExerciseAction get() {
		return App.get().getAction(ExerciseAction.class);
	}

	public void getExercise(Activity ctx, int id,
			final Callback<Exercise> callback) {

		// id is placed in the path, e.g. 12 gives /exercises/12; the body is parsed as a single
		// Exercise object.
		Url url = new Url(makeURL("/exercises/" + id));

		getConnUtils().getString(url, getStandardHeaders(),
				new BriteMexCallback(ctx) {

					@Override
					public void onSuccess(String json, Headers headers,
							int responseCode, boolean fromCache) {
						try {

							Gson gson = new Gson();
							Exercise exercise = gson.fromJson(json,
									Exercise.class);

							callback.succeed(exercise);
						} catch (JsonSyntaxException e) {
							App.get().log(
									"getExercise: JsonSyntaxException " + json,
									e);
							error(e);
						} catch (IllegalStateException e) {
							App.get().log(
									"getExercise: IllegalStateException " + json,
									e);
							error(e);
						} catch (Exception e) {
							App.get().log("getExercise: Exception " + json, e);
							error(e);
						}
					}

					@Override
					public void onError(String errorMessage, NetworkException e,
							int responseCode) {

						super.onError(errorMessage, e, responseCode);
						callback.error(errorMessage, e);
					}

					@Override
					public void onFinish() {
						callback.finish(this.getActivity());
					}

				});

	}

	public void getFavouriteExercises(Activity ctx,
			Callback<ArrayList<ExerciseMenu>> callback) {

		// The filter travels inside the path string, so makeURL receives
		// /exercises?filter=favorites and the query reaches the URL unchanged.
		getExercises(ctx, "/exercises?filter=favorites", callback);
	}

	public void getRecentExercises(Activity ctx,
			Callback<ArrayList<ExerciseMenu>> callback) {
		getExercises(ctx, "/exercises?filter=myrecent", callback);

	}

	/**
	 * urlPath may carry its own query string, as the favourite and recent lists do.
	 */
	public void getExercises(Activity ctx, String urlPath,
			final Callback<ArrayList<ExerciseMenu>> callback) {

		Url url = new Url(makeURL(urlPath));

		getConnUtils().getString(url, getStandardHeaders(),
				new BriteMexCallback(ctx) {

					@Override
					public void onSuccess(String json, Headers headers,
							int responseCode, boolean fromCache) {
						try {

							Gson gson = new Gson();
							JsonParser parser = new JsonParser();
							// A non-array body throws IllegalStateException, caught below; an
							// empty array gives an empty list passed to succeed.
							JsonArray root = parser.parse(json)
									.getAsJsonArray();
							ArrayList<ExerciseMenu> exerciseList = new ArrayList<ExerciseMenu>();
							for (JsonElement ob : root) {
								// Each element is parsed as an Exercise and stored in an
								// ExerciseMenu list, which compiles only because Exercise is a
								// subtype of ExerciseMenu.
								Exercise exercise = gson.fromJson(ob,
										Exercise.class);

								exerciseList.add(exercise);
							}

							callback.succeed(exerciseList);
						} catch (JsonSyntaxException e) {
							App.get().log(
									"getExercises: JsonSyntaxException " + json,
									e);
							error(e);
						} catch (IllegalStateException e) {
							App.get()
									.log("getExercises: IllegalStateException "
											+ json, e);
							error(e);
						} catch (Exception e) {
							App.get().log("getExercises: Exception " + json, e);
							error(e);
						}
					}

					@Override
					public void onError(String errorMessage, NetworkException e,
							int responseCode) {
						super.onError(errorMessage, e, responseCode);
						callback.error(errorMessage, e);
					}

					@Override
					public void onFinish() {
						callback.finish(this.getActivity());
					}

				});

	}

	public void setFavouriteExercise(Activity ctx, Exercise exercise,
			final Callback<String> callback) {

		// The POST has an empty body; the exercise id in /exercises/{id}/favorites alone names the
		// target.
		postAction(ctx,
				makeURL("/exercises/" + exercise.getId() + "/favorites"), "",
				callback);

	}

	public void setUnfavouriteExercise(Activity ctx, Exercise exercise,
			final Callback<String> callback) {

		// Without an unfavourite link the exercise is treated as not favourited: the error is
		// reported with an empty message and no request is sent.
		if (exercise.getUnfavouriteLink() == null) {
			logger.error("Exercise is not favourited");
			callback.error("");
		
		} else {
			// The unfavourite link is a relative path, made absolute by makeURL and sent with the
			// JSON post headers.
			getConnUtils().delete(makeURL(exercise.getUnfavouriteLink()),
					getStandardPostHeaders(), new BriteMexCallback(ctx) {

						@Override
						public void onSuccess(String result, Headers headers,
								int responseCode, boolean fromCache) {
							callback.succeed(result);
						}

						@Override
						public void onError(String errorMessage,
								NetworkException e, int responseCode) {
							super.onError(errorMessage, e, responseCode);
							callback.error(errorMessage, e);
						}
					});
		}

	}

}
