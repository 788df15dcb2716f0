/*
 * Loads a user's challenges from /users/{username}/challenges and returns them as Challenge
 * objects. The BriteMexCallback parses the response as a JSON array with Gson and passes the list
 * to succeed. It routes parse and network errors to error and calls finish with its own activity.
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
import com.ixdedor.util.conn.Headers;
import com.ixdedor.util.exception.NetworkException;
import com.britemex.dakota.App;
import com.britemex.dakota.data.Challenge;

import java.util.ArrayList;

public class ChallengesAction extends BaseAction {
	private static Logger logger = Logger.getLogger(ChallengesAction.class);

	public static ChallengesAction get() {
		return App.get().getAction(ChallengesAction.class);
	}

	public void getChallenges(Activity ctx, String username,
			final Callback<ArrayList<Challenge>> callback) {
		// username is concatenated into the path without encoding; e.g. "amy" gives
		// /users/amy/challenges.
		getConnUtils().getString(
				makeURL("/users/" + username + "/challenges"),
				getStandardHeaders(), new BriteMexCallback(ctx) {

					@Override
					public void onSuccess(String json, Headers headers,
							int responseCode, boolean fromCache) {
						
						try {

							Gson gson = new Gson();
							JsonParser parser = new JsonParser();
							// A non-array body makes getAsJsonArray throw IllegalStateException,
							// caught below and sent to error(e); an empty array gives an empty
							// list passed to succeed.
							JsonArray root = parser.parse(json)
									.getAsJsonArray();
							ArrayList<Challenge> challengeList = new ArrayList<Challenge>();
							for (JsonElement ob : root) {
								// Each element is logged at debug level without the isDebug check
								// used elsewhere.
								logger.debug("" + ob);
								Challenge challenge = gson
										.fromJson(ob, Challenge.class);
								challengeList.add(challenge);
							}

							callback.succeed(challengeList);
						} catch (JsonSyntaxException e) {
							App.get().log("getChallenges: JsonSyntaxException "
									+ json, e);
							error(e);
						} catch (IllegalStateException e) {
							App.get().log("getChallenges: IllegalStateException "
									+ json, e);
							error(e);
						} catch (Exception e) {
							App.get().log("getChallenges: Exception " + json, e);
							error(e);
						}
					}

					@Override
					public void onError(String errorMessage, NetworkException e,
							int responseCode) {
						// The superclass handler runs first, then the caller's callback gets the
						// message and exception.
						super.onError(errorMessage, e, responseCode);

						callback.error(errorMessage, e);
					}

					@Override
					public void onFinish() {
						callback.finish(this.getActivity());
					}

				});
	}
}
