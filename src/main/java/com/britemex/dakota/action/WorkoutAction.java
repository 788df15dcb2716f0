/*
 * Fetches workouts from the server and adds or removes a workout from the user's own list, with
 * every request going through the base class's connection utilities and reporting to the caller's
 * Callback. Single-workout responses are mapped straight to a Workout with Gson. getUserWorkout
 * and getFeaturedWorkouts only build a path and funnel into getWorkouts, which expects a JSON
 * array and maps it element by element. The single-workout and remove handlers let the base
 * callback handle an error before forwarding it, while the list handler forwards errors directly
 * and also forwards onFinish.
 */
package com.britemex.dakota.action;

import android.app.Activity;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.ixdedor.util.Callback;
import com.ixdedor.util.Logger;
import com.ixdedor.util.Url;
import com.ixdedor.util.conn.Headers;
import com.ixdedor.util.exception.NetworkException;
import com.britemex.dakota.App;
import com.britemex.dakota.data.Workout;

import java.util.ArrayList;

public class WorkoutAction extends BaseAction {

	private static Logger logger = Logger.getLogger(WorkoutAction.class); 
	
	/**
	 * Looks up the instance App holds for this class rather than constructing a new one.
	 */
	public static WorkoutAction get() {
		return App.get().getAction(WorkoutAction.class);
	}
	
	/**
	 * The whole response body is mapped to one Workout and handed to the caller.
	 */
	public void getWorkout(Activity ctx, int id, final Callback<Workout> callback) {
		Url url = new Url(makeURL("/workouts/"+id));
		getConnUtils().getString(url, getStandardHeaders(), new BriteMexCallback(ctx) {
			@Override
			public void onSuccess(String json, Headers headers, int responseCode, boolean fromCache) {
				Gson gson = new Gson(); 
			    Workout workout = gson.fromJson(json, Workout.class); 
			    callback.succeed(workout);
			}
			
			@Override
			public void onError(String errorMessage, NetworkException e, int responseCode) {
				// The base callback handles the error first, then the caller receives the same
				// message and exception.
				super.onError(errorMessage, e, responseCode);
				callback.error(errorMessage, e);
			}
		});
		
	}
	
	public void getUserWorkout(Activity ctx, String username, int pageNo, final Callback<ArrayList<Workout>> callback) {
		// For example, username "ann" and page 2 request /users/ann/workouts with a page=2
		// argument.
		getWorkouts(ctx, "/users/"+username+"/workouts", pageNo, callback);
	}
	
	
	public void getFeaturedWorkouts(Activity ctx, final Callback<ArrayList<Workout>> callback) {
		// A null page means no page argument is added to the request.
		getWorkouts(ctx, "/featured/workouts", null, callback);
	}
	
	/**
	 * Shared list fetch: the body must be a JSON array, and each element becomes one Workout, kept
	 * in the server's order.
	 */
	public void getWorkouts(Activity ctx, String urlPath, Integer pageNo, final Callback<ArrayList<Workout>> callback) {
		Url url = new Url(makeURL(urlPath));
		// The page argument is added only when a page is given; pageNo 3 adds page=3.
		if (pageNo != null) url.addArg("page", pageNo.intValue());
		
		getConnUtils().getString(url, getStandardHeaders(), new BriteMexCallback(ctx) {
			@Override
			public void onSuccess(String json, Headers headers, int responseCode, boolean fromCache) {
				
				try {   
					Gson gson = new Gson(); 
					JsonParser parser = new JsonParser();
					// getAsJsonArray throws when the root is not an array, and the catch below
					// turns that or any mapping failure into callback.error, so a successful
					// response ends in exactly one of succeed or error.
					JsonArray root = parser.parse(json).getAsJsonArray();
					ArrayList<Workout> workoutList = new ArrayList<Workout>();
					for(JsonElement ob:root){		
						logger.debug(ob + "");
						Workout workout = gson.fromJson(ob, Workout.class); 
						workoutList.add(workout);
					} 
					callback.succeed(workoutList);
				} catch (Exception e) {
		            logger.error(e);
		            callback.error(e);
		        }
				
				
			}
			
		
			@Override
			public void onError(String errorMessage, NetworkException e, int responseCode) {
				// Here super.onError is not called, so only the caller's callback sees the
				// failure.
				callback.error(errorMessage, e);
			}
			
			@Override
			public void onFinish() {
				// Passes the finish through to the caller with this callback's activity; the other
				// requests in this class do not forward onFinish.
				callback.finish(getActivity());
			}
		});
	}

	public void addWorkout(Activity ctx, Workout workout, Callback<String> callback) {
		// Adding is a POST with an empty body to the workout's user_workouts collection, and
		// postAction delivers the response string to the callback.
		postAction(ctx, makeURL("/workouts/"+workout.getId()+"/user_workouts"), "", callback); 
	}

	/**
	 * Removes this workout from the user's workouts.
	 * @param ctx
	 * @param workout
	 * @param callback
	 */
	public void removeWorkout(Activity ctx, Workout workout, final Callback<String> callback)  {
		// A workout with no user-workout link is not in the user's list, so the caller gets an
		// error at once and no request is sent.
		if (workout.getUserWorkout() == null) {
			callback.error("Workout is not in my workouts"); 
			return;
		}
		
		// The user-workout value is turned into a full URL with makeURL and deleted using the post
		// headers; the response string is passed through unchanged.
		getConnUtils().delete(makeURL(workout.getUserWorkout()), getStandardPostHeaders(), new BriteMexCallback(ctx) {

			@Override
			public void onSuccess(String result, Headers headers, int responseCode, boolean fromCache) {
				callback.succeed(result);
			}

			@Override
			public void onError(String errorMessage, NetworkException e, int responseCode) {
				super.onError(errorMessage, e, responseCode);
				callback.error(errorMessage, e);
			}
			
		});
	}
	 
	

}
