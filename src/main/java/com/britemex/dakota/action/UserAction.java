/*
 * Wraps the server's user endpoints for the app: login, registration, profiles, user lists,
 * follows, comments and settings. Each network method builds a path with makeURL, often builds a
 * JSON body with Gson's JsonObject, and hands both to getConnUtils() with an anonymous
 * BriteMexCallback. That callback parses the reply and, for most methods, passes the result to the
 * caller's Callback. Login, registration and the Facebook relay all end in saveLoginCredentials,
 * which writes the id, username, API key and profile image into the Data store from getData().
 * logout deletes some of those entries, while isUserLoggedIn, getOwnUserName and userIsSelf read
 * them back; the settings helpers at the end keep flags in the same store.
 */
package com.britemex.dakota.action;

import android.app.Activity;
import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;
import com.ixdedor.util.Callback;
import com.ixdedor.util.GenUtils;
import com.ixdedor.util.Logger;
import com.ixdedor.util.Url;
import com.ixdedor.util.conn.Base64;
import com.ixdedor.util.conn.Headers;
import com.ixdedor.util.data.Data;
import com.ixdedor.util.exception.MissingDataException;
import com.ixdedor.util.exception.NetworkException;
import com.britemex.dakota.App;
import com.britemex.dakota.R;
import com.britemex.dakota.data.Comment;
import com.britemex.dakota.data.Profile;
import com.britemex.dakota.gps.GpsUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;

/**
 * Declares no instance fields; the login state it manages lives in the Data store returned by
 * getData(), so every caller reading that store sees the same credentials.
 */
public class UserAction extends BaseAction {
	private static Logger logger = Logger.getLogger(UserAction.class);

	/**
	 * Get the UserAction from the App
	 * 
	 * @return The UserAction object
	 */
	public static UserAction get() {
		// Returns the instance App holds for this class; distanceToString also reaches the metric
		// setting through this lookup.
		return App.get().getAction(UserAction.class);
	}

	/**
	 * Try to login given username and password
	 * 
	 * @param username
	 * @param password
	 * @param callback
	 *            On success the user id and API key are saved for logging in
	 */
	public void login(final Activity ctx, String username, String password,
			final Callback<Void> callback) {
		// Only the username is logged; the password goes solely into the request body.
		if (logger.isDebug())
			logger.debug("logging in with: u(" + username + ")");
		String url = makeURL("/login");
		Headers headers = getStandardPostHeaders();
		// The body has the shape {"user":{"login":...,"password":...}}, and building it with
		// JsonObject escapes quotes or backslashes in either value.
		JsonObject root = new JsonObject();
		JsonObject user = new JsonObject();
		user.addProperty("login", username);
		user.addProperty("password", password);
		root.add("user", user);
		String data = root.toString();
		// onError is not overridden here, so network failures are handled by BriteMexCallback
		// itself rather than being forwarded to callback.error.
		getConnUtils().post(url, headers, data,
				new BriteMexCallback(ctx) {
					@Override
					public void onSuccess(String json, Headers headers,
							int responseCode, boolean fromCache) {
						try {
							if (logger.isDebug())
								logger.debug("got login response: " + json);
							try {
								Gson gson = new Gson();
								JsonParser parser = new JsonParser();
								// getAsJsonObject throws IllegalStateException when the reply is a
								// JSON array or primitive, which the second catch logs and
								// reports.
								JsonObject root = parser.parse(json)
										.getAsJsonObject();
								Profile profile = gson.fromJson(root,
										Profile.class);
								if (logger.isDebug())
									logger.debug("created response object: "
											+ profile);
								// We should get the id and API key out of the
								// (success) response
								saveLoginCredentials(profile);
								// Credentials are stored before succeed, so isUserLoggedIn and
								// getOwnUserName already reflect the new login when the caller is
								// notified.
								callback.succeed(null);
							} catch (JsonSyntaxException e) {
								App.get()
										.log("login: JsonSyntaxException "
												+ json,
												e);
								// error(e) is the BriteMexCallback handler, not the caller's
								// callback, so parse failures are reported through the base class.
								error(e);
							} catch (IllegalStateException e) {
								App.get()
										.log("login: IllegalStateException "
												+ json,
												e);
								error(e);
							} catch (Exception e) {
								App.get()
										.log("login: Exception " + json,
												e);
								error(e);
							}
						} catch (Exception e) {
							// The inner catch-all already takes any exception from parsing, so
							// this outer block only sees one thrown while logging or reporting an
							// inner failure, and passes it to the caller.
							callback.error(e);
						}
					}

					// TODO other error checks.
					@Override
					public void onFinish() {
						callback.finish(getActivity());
					}
				});
	}

	/**
	 * Posts an empty body to /photos and only logs the reply; succeed always carries null.
	 */
	public void photoTest(Activity ctx, final Callback<Void> callback) {
		String url = makeURL("/photos");
		Headers headers = getStandardPostHeaders();
		getConnUtils().post(url, headers, "",
				new BriteMexCallback(ctx) {
					@Override
					public void onSuccess(String json, Headers headers,
							int responseCode, boolean fromCache) {
						try {
							logger.info("result: " + json);
							callback.succeed(null);
						} catch (Exception e) {
							callback.error(e);
						}
					}

					// TODO other error checks.
					@Override
					public void onError(String message,
							NetworkException networkException, int responseCode) {
						callback.error(message, networkException);
					}// onError

					@Override
					public void onFinish() {
						callback.finish(getActivity());
					}
				});
	}

	public void forgotPassword(final Activity ctx, String email,
			final Callback<String> callback)
			throws UnsupportedEncodingException {
		// Posts {"user":{"email":...}} and, on success, passes the server's "message" string to
		// the callback.
		String url = makeURL("/users/password");
		Headers headers = getStandardPostHeaders();
		JsonObject root = new JsonObject();
		JsonObject user = new JsonObject();
		user.addProperty("email", email);
		root.add("user", user);
		String data = root.toString();
		getConnUtils().post(url, headers, data,
				new BriteMexCallback(ctx) {
					@Override
					public void onSuccess(String json, Headers headers,
							int responseCode, boolean fromCache) {
						try {
							logger.info("result: " + json);
							JsonParser parser = new JsonParser();

							// get("message") returns null when the field is absent, so getAsString
							// then throws NullPointerException, which the last catch logs and
							// sends to error(e).
							String message = parser.parse(json)
									.getAsJsonObject().get("message")
									.getAsString();

							callback.succeed(message);
						} catch (JsonSyntaxException e) {
							App.get().log(
									"forgotPassword: JsonSyntaxException "
											+ json, e);
							error(e);
						} catch (IllegalStateException e) {
							App.get().log(
									"forgotPassword: IllegalStateException "
											+ json, e);
							error(e);
						} catch (Exception e) {
							App.get().log(
									"forgotPassword: Exception " + json, e);
							error(e);
						}
						// TODO other error checks.
					}

					@Override
					public void onError(String message,
							NetworkException networkException, int responseCode) {
						// Unlike the parse failures above, network errors go to the caller's
						// callback together with the server message.
						callback.error(message, networkException);
					}// onError

					@Override
					public void onFinish() {
						callback.finish(getActivity());
					}
				});
	}

	/**
	 * Register a new user and log in with the returned profile
	 * 
	 * @param callback
	 *            On success the user id and API key are saved for logging in
	 */
	public void register(final Activity ctx, String username, String email,
			String firstName, String lastName, String password, String location,
			final String imageFilePath, final Callback<Void> callback) {
		if (logger.isDebug())
			logger.debug("registering with: u(" + username + ")");
		String url = makeURL("/users");
		Headers headers = getStandardPostHeaders();
		JsonObject root = new JsonObject();
		JsonObject user = new JsonObject();
		user.addProperty("username", username);
		user.addProperty("email", email);

	
		user.addProperty("first_name", firstName);
		user.addProperty("last_name", lastName);
		user.addProperty("password", password);
		user.addProperty("location", location);
		// password_confirmation is filled from the same password argument, so the two fields
		// always agree.
		user.addProperty("password_confirmation", password);
		root.add("user", user);
		
		String data = root.toString();

		getConnUtils().post(url, headers, data,
				new BriteMexCallback(ctx) {
					@Override
					public void onSuccess(String json, Headers headers,
							int responseCode, boolean fromCache) {
						try {
							logger.info("result: " + json);
							Gson gson = new Gson();
							Profile profile = null;
							JsonParser parser = new JsonParser();
							JsonObject root = parser.parse(json)
									.getAsJsonObject();
							profile = gson.fromJson(root, Profile.class);
							if (logger.isDebug())
								logger.debug("created response object: "
										+ profile);
							// We should get the id and API key out of the
							// (success) response
							saveLoginCredentials(profile);

							// The photo upload starts only after credentials are saved and succeed
							// has run, because updateProfilePhoto builds its URL from the stored
							// username; its outcome is only logged and never reaches callback.
							callback.succeed(null);

							// upload photo if valid
							if(imageFilePath != null){
								updateProfilePhoto(ctx, imageFilePath);
							}
						} catch (JsonSyntaxException e) {
							App.get().log(
									"register: JsonSyntaxException " + json,
									e);
							error(e);
						} catch (IllegalStateException e) {
							App.get().log(
									"register: IllegalStateException "
											+ json, e);
							error(e);
						} catch (Exception e) {
							App.get().log("register: Exception " + json, e);
							error(e);
						}

						// TODO other error checks.
					}

					@Override
					public void onError(String message,
							NetworkException networkException, int responseCode) {
						callback.error(message, networkException);
					}// onError

					@Override
					public void onFinish() {
						callback.finish(getActivity());
					}
				});
	}

	/**
	 * Reads the whole file into memory and returns it as one Base64 string, which
	 * updateProfilePhoto places in the JSON body.
	 */
	private static String encodeFileToBase64Binary(String fileName)
			throws IOException {

		File file = new File(fileName);
		byte[] bytes = loadFile(file);
		return Base64.encode(bytes);
	}

	private static byte[] loadFile(File file) throws IOException {
		InputStream is = new FileInputStream(file);

		// The buffer is sized once from file.length(), so the file is expected not to change size
		// while it is read.
		long length = file.length();

		byte[] bytes = new byte[(int) length];

		int offset = 0;
		int numRead = 0;
		// read may return fewer bytes than asked, so the loop advances offset until the buffer is
		// full or read returns -1 at end of stream; e.g. a 10000-byte file read in chunks of 4096,
		// 4096 and 1808 ends with offset 10000.
		while (offset < bytes.length
				&& (numRead = is.read(bytes, offset, bytes.length - offset)) >= 0) {
			offset += numRead;
		}

		// offset stays short of the length only when the stream ended early, e.g. the file shrank
		// after length() was taken.
		if (offset < bytes.length) {
			throw new IOException("Could not completely read file "
					+ file.getName());
		}

		is.close();
		return bytes;
	}

	/**
	 * Reports nothing to the caller: each early exit (null path, missing file, read failure) and
	 * each server reply is only logged.
	 */
	public void updateProfilePhoto(Context ctx, String photoPath) {
		if (photoPath == null) {
			logger.error("Photo path is null");
			return;
		}
		File photoFile = new File(photoPath);
		if (!photoFile.exists()) {
			logger.error("Photo does not exist: " + photoPath);
			return;
		}
		logger.debug("updateProfilePhoto: " + photoPath);
		// The target is the logged-in user from the Data store; with no username saved the path
		// becomes "/users/".
		String url = makeURL("/users/" + getOwnUserName());

		JsonObject root = new JsonObject();
		JsonObject user = new JsonObject();

		try {
			// The image travels as a Base64 string in {"user":{"image":...}}, sent with PUT.
			user.addProperty("image", encodeFileToBase64Binary(photoPath));
		} catch (IOException e) {
			logger.error("Exception", e);
			return;
		}

		root.add("user", user);

		getConnUtils().put(url, getStandardPostHeaders(), root.toString(),
				new BriteMexCallback((Activity) ctx) {
					@Override
					public void onSuccess(String json, Headers headers,
							int responseCode, boolean fromCache) {
						try {
							logger.info("result: " + json);
						} catch (Exception e) {
							logger.error(e);
						}
					}

					// TODO other error checks.
					@Override
					public void onError(String message,
							NetworkException networkException, int responseCode) {
						logger.error(networkException);
					}// onError

					// Left empty because this method has no caller callback to finish.
					@Override
					public void onFinish() {
					}
				});
	}

	/**
	 * Clear login data after logging out
	 */
	public void logout() {
		// Cached responses are cleared first so nothing fetched under this login is served from
		// cache later. Then the id, API key and profile image are removed; the stored username is
		// kept, yet isUserLoggedIn returns false once the id or key is gone.
		App.get().getConnUtils().clearAllCachedStrings();
		Data d = getData();
		d.delete("DATA_USER_ID");
		d.delete("DATA_API_KEY");
		d.delete("DATA_USER_PROFILE_IMAGE");
	}

	/**
	 * Save login credentials after successfully logging in
	 * 
	 * @param profile
	 *            Profile returned from the login process
	 */
	private void saveLoginCredentials(final Profile profile) {
		// Each set overwrites any earlier value, so a later login replaces the previous user's
		// entries.
		Data d = getData();
		d.set("DATA_USER_ID", profile.getId());
		d.set("DATA_USERNAME", profile.getUsername());
		d.set("DATA_API_KEY", profile.getAPIKey());
		d.set("DATA_USER_PROFILE_IMAGE", profile.getImage());

		// Also passes the username to App's logging.
		App.get().logUsername(profile.getUsername());
	}

	/*
	 * Returns the profile image saved at login, or null if none is stored
	 */
	public String getProfilePicture() {
		Data d = getData();
		// exists() is checked first, yet getString can still throw MissingDataException; that case
		// is logged and falls through to null.
		if (d.exists("DATA_USER_PROFILE_IMAGE"))
			try {
				return d.getString("DATA_USER_PROFILE_IMAGE");
			} catch (MissingDataException e) {
				logger.error("Exception", e);
			}
		return null;
	}

	public void getProfile(final Activity ctx, final String username,
			final Callback<Profile> callback) {
		// Both profile lookups share getProfileByURL and differ only in the path,
		// /users/{username} here and /me in getMyProfile.
		String url = makeURL("/users/" + username);
		getProfileByURL(ctx, url, callback);
	}

	public void getMyProfile(final Activity ctx, final Callback<Profile> callback) {
		String url = makeURL("/me");
		getProfileByURL(ctx, url, callback);
	}

	private void getProfileByURL(final Activity ctx, String url,
			final Callback<Profile> callback) {
		getConnUtils().getString(url, getStandardHeaders(),
				new BriteMexCallback(ctx) {
					@Override
					public void onSuccess(String json, Headers headers,
							int responseCode, boolean fromCache) {
						try {
							Gson gson = new Gson();
							JsonParser parser = new JsonParser();
							JsonObject root = parser.parse(json)
									.getAsJsonObject();
							Profile profile = gson.fromJson(root,
									Profile.class);
							callback.succeed(profile);
						} catch (JsonSyntaxException e) {
							App.get().log(
									"getProfileByURL: JsonSyntaxException "
											+ json, e);
							error(e);
						} catch (IllegalStateException e) {
							App.get().log(
									"getProfileByURL: IllegalStateException "
											+ json, e);
							error(e);
						} catch (Exception e) {
							App.get().log(
									"getProfileByURL: Exception " + json, e);
							error(e);
						}

						// TODO other error checks.
					}

					@Override
					public void onError(String message,
							NetworkException networkException, int responseCode) {
						// A 403 means the profile is private: the caller gets succeed(null) rather
						// than an error, so success handlers must accept a null Profile.
						if (responseCode == 403) {
							logger.debug("Profile is private");
							callback.succeed(null);
						} else {
							callback.error(message, networkException);
						}
					}// onError

					@Override
					public void onFinish() {
						callback.finish(getActivity());
					}
				});
	}

	public void getUsernameSuggestions(final Activity ctx, String firstName,
			String lastName, final Callback<String> callback)
			throws UnsupportedEncodingException {

		// Names are URL-encoded as UTF-8 so spaces or & cannot break the query; e.g. "Mary Ann"
		// becomes Mary+Ann. The raw JSON reply is handed to the callback unparsed.
		String fname = URLEncoder.encode(firstName, "utf-8");
		String lname = URLEncoder.encode(lastName, "utf-8");
		String url = makeURL("/suggested_usernames?first_name=" + fname
				+ "&last_name=" + lname);

		getConnUtils().getString(url, getStandardHeaders(),
				new BriteMexCallback(ctx) {
					@Override
					public void onSuccess(String json, Headers headers,
							int responseCode, boolean fromCache) {
						callback.succeed(json);
					}

					@Override
					public void onError(String message,
							NetworkException networkException, int responseCode) {
						// Runs the base handler first, then also notifies the caller.
						super.onError(message, networkException, responseCode);
						callback.error(message, networkException);
					}

					@Override
					public void onFinish() {
						callback.finish(getActivity());
					}
				});
	}

	public void getFeaturedUsers(final Activity ctx,
			final Callback<ArrayList<Profile>> callback) {
		// A null page means no page argument is added to the URL.
		getUsers(ctx, "/featured/users", null, callback);
	}

	public void getUserList(final Activity ctx, String urlPath, int pageNo,
			final Callback<ArrayList<Profile>> callback) {
		// The int autoboxes to a non-null Integer, so this path always adds a page argument.
		getUsers(ctx, urlPath, pageNo, callback);
	}

	public void getUsers(final Activity ctx, String urlPath, Integer pageNo,
			final Callback<ArrayList<Profile>> callback) {
		Url url = new Url(makeURL(urlPath));
		if (pageNo != null) {
			url.addArg("page", pageNo.intValue());
		}

		getConnUtils().getString(url, getStandardHeaders(),
				new BriteMexCallback(ctx) {
					@Override
					public void onSuccess(String json, Headers headers,
							int responseCode, boolean fromCache) {
						try {
							Gson gson = new Gson();
							JsonParser parser = new JsonParser();
							// The reply must be a JSON array of profiles; an object reply makes
							// getAsJsonArray throw IllegalStateException. An empty array yields an
							// empty list, which is still passed to succeed.
							JsonArray root = parser.parse(json)
									.getAsJsonArray();
							ArrayList<Profile> profileList = new ArrayList<>();
							for (JsonElement ob : root) {
								logger.debug("" + ob);
								Profile profile = gson.fromJson(ob,
										Profile.class);
								profileList.add(profile);
							}
							callback.succeed(profileList);
						} catch (JsonSyntaxException e) {
							App.get().log(
									"getUsers: JsonSyntaxException " + json,
									e);
							error(e);
						} catch (IllegalStateException e) {
							App.get().log(
									"getUsers: IllegalStateException "
											+ json, e);
							error(e);
						} catch (Exception e) {
							App.get().log("getUsers: Exception " + json, e);
							error(e);
						}

						// TODO other error checks.
					}

					@Override
					public void onError(String message,
							NetworkException networkException, int responseCode) {
						callback.error(message, networkException);
					}

					@Override
					public void onFinish() {
						callback.finish(getActivity());
					}
				});
	}

	public void followUser(final Activity ctx, String username,
			final Callback<String> callback) {
		String url = makeURL("/users/" + username + "/follow");
		// Posts an empty body; postAction in the base class handles the reply and the callback.
		postAction(ctx, url, "", callback);
	}

	public void unfollowUser(final Activity ctx, String username,
			final Callback<String> callback) {
		String url = makeURL("/users/" + username + "/unfollow");
		postAction(ctx, url, "", callback);
	}

	public void encourageActivity(final Activity ctx, long activityID,
			final Callback<String> callback) {
		String url = makeURL("/activities/" + activityID + "/encouragements");
		postAction(ctx, url, "", callback);
	}

	public void encourageActivity(final Activity ctx, String encourageURL,
			final Callback<String> callback) {
		// Takes a server path and passes it through makeURL instead of building one from an
		// activity id; both overloads reach the same postAction.
		String url = makeURL(encourageURL);
		postAction(ctx, url, "", callback);
	}

	public void commentActivity(final Activity ctx, long activityID,
			String comment, final Callback<String> callback) {
		// Comments post to the same /encouragements path as encourageActivity and differ only by
		// carrying the {"comment":{"content":...}} body.
		String url = makeURL("/activities/" + activityID + "/encouragements");
		// Built with Gson so the comment text is escaped properly
		JsonObject root = new JsonObject();
		JsonObject content = new JsonObject();
		content.addProperty("content", comment);
		root.add("comment", content);
		String commentjson = root.toString();
		postAction(ctx, url, commentjson, callback);
	}

	public void commentActivity(final Activity ctx, String commentURL,
			String comment, final Callback<String> callback) {
		String url = makeURL(commentURL);
		// Built with Gson so the comment text is escaped properly
		JsonObject root = new JsonObject();
		JsonObject content = new JsonObject();
		content.addProperty("content", comment);
		root.add("comment", content);
		String commentjson = root.toString();
		postAction(ctx, url, commentjson, callback);
	}

	public void getComments(final Activity ctx, final String commentURL,
			final Callback<ArrayList<Comment>> callback) {
		if (commentURL == null) {
			// A null URL is reported to the callback at once and nothing is sent, so finish is not
			// called on this path.
			callback.error(new NullPointerException("CommentURL is null"));
			return;
		}
		String url = makeURL(commentURL);
		getConnUtils().getString(url, getStandardHeaders(),
				new BriteMexCallback(ctx) {
					@Override
					public void onSuccess(String json, Headers headers,
							int responseCode, boolean fromCache) {
						try {
							logger.info("received comments json: " + json);
							Gson gson = new Gson();
							JsonParser parser = new JsonParser();
							JsonArray root = parser.parse(json)
									.getAsJsonArray();
							ArrayList<Comment> commentList = new ArrayList<>();
							for (JsonElement ob : root) {
								logger.debug("" + ob);
								Comment challenge = gson.fromJson(ob,
										Comment.class);
								commentList.add(challenge);
							}
							callback.succeed(commentList);
						} catch (JsonSyntaxException e) {
							App.get().log(
									"getComments: JsonSyntaxException "
											+ json, e);
							error(e);
						} catch (IllegalStateException e) {
							App.get().log(
									"getComments: IllegalStateException "
											+ json, e);
							error(e);
						} catch (Exception e) {
							App.get().log(
									"getComments: Exception " + json, e);
							error(e);
						}

						// TODO other error checks.
					}

					@Override
					public void onError(String message,
							NetworkException networkException, int responseCode) {
						super.onError(message, networkException, responseCode);
						callback.error(message, networkException);
					}

					@Override
					public void onFinish() {
						callback.finish(getActivity());
					}
				});
	}

	public void updateUserSetting(final Activity ctx, String username,
			String fieldname, String fieldvalue, final Callback<String> callback) {
		JsonObject root = new JsonObject();
		JsonObject user = new JsonObject();
		// fieldname is used as the JSON key exactly as given, e.g. ("location", "Paris") sends
		// {"user":{"location":"Paris"}}.
		user.addProperty(fieldname, fieldvalue);
		root.add("user", user);

		updateUserSetting(ctx, username, root, callback);
	}

	public void updateUserSettingMetric(final Activity ctx, String username,
			boolean isMetric, final Callback<String> callback) {
		JsonObject root = new JsonObject();
		JsonObject user = new JsonObject();
		// Metric maps to km and kg, otherwise to miles and lb, and both units go in one request.
		// Only the server setting changes; useMetric reads BOOL_METRIC locally, which this method
		// does not write.
		user.addProperty("units_distance", isMetric ? "km" : "miles");
		user.addProperty("units_weight", isMetric ? "kg" : "lb");
		root.add("user", user);

		updateUserSetting(ctx, username, root, callback);
	}

	public void updateUserSetting(final Activity ctx, String username,
			JsonObject settings, final Callback<String> callback) {
		String url = makeURL("/users/" + username);
		getConnUtils().put(url, getStandardPostHeaders(), settings.toString(),
				new BriteMexCallback(ctx) {
					@Override
					public void onSuccess(String json, Headers headers,
							int responseCode, boolean fromCache) {
						try {
							logger.info("result: " + json);
							// The reply is only logged; succeed always carries null.
							callback.succeed(null);
						} catch (Exception e) {
							callback.error(e);
						}
					}

					// TODO other error checks.
					@Override
					public void onError(String message,
							NetworkException networkException, int responseCode) {
						// Only the NetworkException is passed on, without the server message.
						callback.error(networkException);
					}// onError

					@Override
					public void onFinish() {
						callback.finish(getActivity());
					}
				});
	}

	public void passFacebookAuth(final Activity ctx, String token,
			final Callback<Profile> callback) {
		// Exchanges a Facebook access token for a server profile and, like login, saves the
		// returned credentials before handing the profile to the caller.
		String url = makeURL("/auth/relay");
		JsonObject root = new JsonObject();
		JsonObject provider = new JsonObject();
		provider.addProperty("provider", "facebook");
		provider.addProperty("token", token);
		root.add("authentication", provider);

		getConnUtils().post(url, getStandardPostHeaders(), root.toString(),
				new BriteMexCallback(ctx) {
					@Override
					public void onSuccess(String json, Headers headers,
							int responseCode, boolean fromCache) {
						try {
							logger.info("result: " + json);
							Profile profile = null;
							Gson gson = new Gson();
							JsonParser parser = new JsonParser();
							JsonObject root = parser.parse(json)
									.getAsJsonObject();
							profile = gson.fromJson(root, Profile.class);
							if (logger.isDebug())
								logger.debug("created response object: "
										+ profile);
							// We should get the id and API key out of the
							// (success) response
							saveLoginCredentials(profile);
							callback.succeed(profile);
						} catch (Exception e) {
							// Every parse failure goes straight to the caller here rather than to
							// the base-class error handler used by login.
							callback.error(e);
						}

						// TODO other error checks.
					}

					@Override
					public void onError(String message,
							NetworkException networkException, int responseCode) {
						callback.error(networkException);
					}// onError

					@Override
					public void onFinish() {
						callback.finish(getActivity());
					}
				});
	}

	// ///////////////////////////////////////////////////////////////////////////////////////
	// Utility functions
	// ///////////////////////////////////////////////////////////////////////////////////////
	public Boolean useMetric() {
		// Defaults to metric when BOOL_METRIC has never been set.
		return getData().is("BOOL_METRIC", true);
	}

	public String distanceToString(double distanceKm, int decimalPlaces) {
		double dist = distanceKm;
		// Converts from kilometres only when metric is off; e.g. 10 km becomes 6.2137119 before
		// GenUtils rounds it to decimalPlaces and GpsUtils supplies the unit label.
		if (!get().useMetric()) {
			// Convert to miles
			dist = dist * 0.62137119;
		}
		return GenUtils.formatFloat(dist, decimalPlaces)
				+ GpsUtils.getDistanceLabel();
	}

	public String getOwnUserName() {
		// Returns "" when no username is stored, e.g. before login.
		return getData().getString("DATA_USERNAME", "");
	}

	public boolean userIsSelf(String username) {
		return getData().getString("DATA_USERNAME", "").equals(username);
	}

	public boolean isUserLoggedIn() {
		// All three values must be present: a non-empty username, an id other than -1 and a
		// non-empty API key.
		String username = getData().getString("DATA_USERNAME", "");
		int id = getData().getInt("DATA_USER_ID", -1);
		String api = getData().getString("DATA_API_KEY", "");
		return !username.equals("") && id != -1 && !api.equals("");
	}

	public void setMobileUploads(boolean b) {
		// The key comes from a string resource rather than a literal; getMobileUpload reads the
		// same key.
		getData().set(
				App.get()
						.getResources()
						.getString(
								R.string.settings_key_upload_3g), b);
	}

	public boolean getMobileUpload() {
		// When the setting is unset, mobile uploads default to allowed (true).
		return getData().is(
				App.get()
						.getResources()
						.getString(
								R.string.settings_key_upload_3g), true);
	}

	public boolean getAutomaticUploads() {
		// Automatic uploads also default to on until setAutomaticallyUploads stores a value.
		return getData().is(
				App.get()
						.getResources()
						.getString(
								R.string.settings_key_automatic_upload), true);
	}

	public void setAutomaticallyUploads(boolean b) {

		getData().set(
				App.get()
						.getResources()
						.getString(
								R.string.settings_key_automatic_upload), b);
	}

	public boolean getShownAutomaticUploadDialog() {
		// Stays false until setShownAutomaticUploadDialog records it; nothing here resets it,
		// logout included.
		return getData().is("AutomaticUploadDialogShown", false);
	}

	public void setShownAutomaticUploadDialog() {
		getData().set("AutomaticUploadDialogShown", true);
	}

}// UserAction
