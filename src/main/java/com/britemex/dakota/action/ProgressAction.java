/*
 * Fetches a user's training progress over HTTP GET and turns the JSON replies into Progress data.
 * Each method builds a URL, then passes a BriteMexCallback subclass. Its onSuccess parses the body
 * and hands the result to the caller's Callback, its onError forwards the failure, and its
 * onFinish calls the caller's finish with the activity. Any parse failure is logged through App
 * with the raw body and passed to the connection callback's error(e).
 */
package com.britemex.dakota.action;

import android.app.Activity;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;
import com.ixdedor.util.Callback;
import com.ixdedor.util.Logger;
import com.ixdedor.util.Url;
import com.ixdedor.util.conn.Headers;
import com.ixdedor.util.exception.NetworkException;
import com.britemex.dakota.App;
import com.britemex.dakota.data.Chart;
import com.britemex.dakota.data.Progress;
import com.britemex.dakota.data.ProgressResponceMenu;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ProgressAction extends BaseAction {

	private static Logger logger = Logger.getLogger(ProgressAction.class);

	public static ProgressAction get() {
		return App.get().getAction(ProgressAction.class);
	}

	/**
	 * Expects an object with a "progress" object and an optional "charts" array, and appends each
	 * chart to the parsed Progress.
	 */
	public void getProgress(Activity ctx, String username, int id, final Callback<Progress> callback) {
		Url url = new Url(makeURL("/users/" + username + "/training/" + id));
		getConnUtils().getString(url, getStandardHeaders(), new BriteMexCallback(ctx) {
			public void onSuccess(String result, Headers headers, int responseCode, boolean cacheUsed) {
				// JsonSyntaxException covers malformed JSON, IllegalStateException covers a body
				// that is not an object, and the last catch takes anything else.
				try {
					Gson gson = new Gson();
					JsonParser parser = new JsonParser();
					JsonObject json = parser.parse(result).getAsJsonObject();

					logger.debug("Got json: " + json);
					// getAsJsonObject gives null when "progress" is absent, and Gson then yields a
					// null Progress.
					JsonObject jsonProgres = json.getAsJsonObject("progress");
					logger.debug("Got jsonProgres: " + jsonProgres);
					Progress progress = gson.fromJson(jsonProgres, Progress.class);

					if (json.has("charts")) {
						logger.debug("Progress has charts: ");
						JsonArray chartsArray = json.getAsJsonArray("charts");
						for (JsonElement ob : chartsArray) {
							logger.debug("" + ob);
							Chart chart = gson.fromJson(ob, Chart.class);
							progress.addChart(chart);
						}
					}
					callback.succeed(progress);
				} catch (JsonSyntaxException e) {
					App.get().log("getProgress: JsonSyntaxException " + result, e);
					error(e);
				} catch (IllegalStateException e) {
					App.get().log("getProgress: IllegalStateException " + result, e);
					error(e);
				} catch (Exception e) {
					App.get().log("getProgress: Exception " + result, e);
					error(e);
				}
			}

			// Skips BriteMexCallback's own onError, so nothing is shown or logged there and the
			// caller alone handles the failure.
			public void onError(String errorMessage, NetworkException e, int responseCode) {
				callback.error(errorMessage, e);
			}

			public void onFinish() {
				callback.finish(getActivity());
			}
		});
	}

	/**
	 * Expects a top-level JSON array; each element becomes one ProgressResponceMenu, in array
	 * order.
	 */
	public void getProgressList(Activity ctx, String username, String filter, final Callback<List<ProgressResponceMenu>> callback) {
		Url url = new Url(makeURL("/users/" + username + "/training?type=" + filter));
		getConnUtils().getString(url, getStandardHeaders(), new BriteMexCallback(ctx) {
			public void onSuccess(String result, Headers headers, int responseCode, boolean cacheUsed) {
				try {
					Gson gson = new Gson();
					JsonParser parser = new JsonParser();
					JsonArray json = parser.parse(result).getAsJsonArray();

					ArrayList<ProgressResponceMenu> progressResponceMenus = new ArrayList<>();
					for (JsonElement ob : json) {
						logger.debug("" + ob);
						ProgressResponceMenu progressResponceMenu = gson.fromJson(ob, ProgressResponceMenu.class);
						progressResponceMenus.add(progressResponceMenu);
					}

					callback.succeed(progressResponceMenus);
				} catch (JsonSyntaxException e) {
					App.get().log("getProgressList: JsonSyntaxException " + result, e);
					error(e);
				} catch (IllegalStateException e) {
					App.get().log("getProgressList: IllegalStateException " + result, e);
					error(e);
				} catch (Exception e) {
					App.get().log("getProgressList: Exception " + result, e);
					error(e);
				}
			}

			public void onError(String errorMessage, NetworkException e, int responseCode) {
				// Unlike the other two methods, this calls the base handler first, then reports
				// the error and also delivers an empty list, so the caller gets both an error and
				// a result.
				super.onError(errorMessage, e, responseCode);
				callback.error(errorMessage, e);
				callback.succeed(new ArrayList<ProgressResponceMenu>());
			}

			public void onFinish() {
				callback.finish(getActivity());
			}
		});
	}

	/**
	 * Expects "progress" to map exercise IDs to progress objects; for example,
	 * {"progress":{"12":{...}}} gives one Progress with exercise ID 12.
	 */
	public void getProgressFeed(Activity ctx, String username, final Callback<ArrayList<Progress>> callback) {
		getConnUtils().getString(makeURL("/users/" + username + "/training"), getStandardHeaders(), new BriteMexCallback(ctx) {
			public void onSuccess(String result, Headers headers, int responseCode, boolean cacheUsed) {
				try {
					Gson gson = new Gson();
					JsonParser parser = new JsonParser();
					JsonObject json = parser.parse(result).getAsJsonObject().getAsJsonObject("progress");

					ArrayList<Progress> progressList = new ArrayList<Progress>();
					for (Map.Entry<String, JsonElement> f : json.entrySet()) {
						Progress progress = gson.fromJson(f.getValue().toString(), Progress.class);
						// A non-numeric key throws NumberFormatException, which the generic catch
						// reports.
						progress.setExerciseID(Integer.valueOf(f.getKey()));
						progressList.add(progress);
					}

					callback.succeed(progressList);
				} catch (JsonSyntaxException e) {
					App.get().log("getProgressFeed: JsonSyntaxException " + result, e);
					error(e);
				} catch (IllegalStateException e) {
					App.get().log("getProgressFeed: IllegalStateException " + result, e);
					error(e);
				} catch (Exception e) {
					App.get().log("getProgressFeed: Exception " + result, e);
					error(e);
				}
			}

			// As in getProgress, the base error display is bypassed.
			public void onError(String errorMessage, NetworkException e, int responseCode) {
				callback.error(errorMessage, e);
			}

			public void onFinish() {
				callback.finish(getActivity());
			}
		});
	}
}
