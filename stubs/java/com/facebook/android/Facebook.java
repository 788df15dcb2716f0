/*
 * Stand-in for the old Facebook Android SDK's Facebook class (com.facebook.android), a sign-in
 * service that no package registry serves at the API this app uses (LoginActivity,
 * RegisterChoiceActivity, App.getFacebook). Nothing is asked of Facebook: authorize() signs in
 * at once the stand-in's one account, whose access token is ACCESS_TOKEN, and reports it to the
 * listener as the real sign-in dialog would. The back end is then given that token
 * (UserAction.passFacebookAuth).
 */
package com.facebook.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class Facebook {

	/** The access token of the stand-in's one Facebook account. */
	public static final String ACCESS_TOKEN = "standin-facebook-access-token";
	/** How long, in seconds, a token it hands out stays valid (60 days). */
	public static final long EXPIRES_IN = 60L * 24 * 60 * 60;

	private String accessToken;
	/** When the token expires, in ms since the epoch; 0 means never. */
	private long accessExpires;

	/** Outcome of a sign-in, reported on the thread that called authorize(). */
	public interface DialogListener {
		void onComplete(Bundle values);

		void onFacebookError(FacebookError e);

		void onError(DialogError e);

		void onCancel();
	}

	public Facebook() {
	}

	public String getAccessToken() {
		return accessToken;
	}

	public void setAccessToken(String token) {
		accessToken = token;
	}

	public long getAccessExpires() {
		return accessExpires;
	}

	public void setAccessExpires(long time) {
		accessExpires = time;
	}

	public boolean isSessionValid() {
		return accessToken != null && (accessExpires == 0 || System.currentTimeMillis() < accessExpires);
	}

	/**
	 * Signs in the stand-in's account: the token and its expiry are set on this object, then the
	 * listener's onComplete gets them as "access_token" and "expires_in" (seconds, as a string).
	 */
	public void authorize(Activity activity, String[] permissions, DialogListener listener) {
		setAccessToken(ACCESS_TOKEN);
		setAccessExpires(System.currentTimeMillis() + EXPIRES_IN * 1000L);
		Bundle values = new Bundle();
		values.putString("access_token", ACCESS_TOKEN);
		values.putString("expires_in", String.valueOf(EXPIRES_IN));
		listener.onComplete(values);
	}

	/**
	 * The result of a sign-in activity; authorize() starts none, so there is nothing to finish.
	 */
	public void authorizeCallback(int requestCode, int resultCode, Intent data) {
	}
}
