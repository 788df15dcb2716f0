/*
 * Common contract for activities: toasts, error display, stored data, screen size, and access to
 * the underlying Activity.
 */
package com.ixdedor.util.android;

import android.app.Activity;

import com.ixdedor.util.data.Data;

public interface IActivity {
	void toast(final CharSequence text);

	void toast(Exception e);

	Data getData();

	void showError(ErrorMsg errorMsg);
	void showError(Throwable e);
	void showError(String errorMessage);

	int getScreenHeight();

	int getScreenWidth();

	Activity getCtx();
	IActivity getiCtx();

}
