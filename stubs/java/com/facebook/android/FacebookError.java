/*
 * Stand-in for the old Facebook Android SDK's FacebookError (com.facebook.android), which no
 * package registry serves at the API this app uses. An error reported by Facebook itself to a
 * Facebook.DialogListener; the app only logs it.
 */
package com.facebook.android;

public class FacebookError extends RuntimeException {

	public FacebookError(String message) {
		super(message);
	}
}
