/*
 * Stand-in for the old Facebook Android SDK's DialogError (com.facebook.android), which no package
 * registry serves at the API this app uses. An error of the sign-in dialog, passed to a
 * Facebook.DialogListener; the app only logs it.
 */
package com.facebook.android;

public class DialogError extends Throwable {

	public DialogError(String message) {
		super(message);
	}
}
