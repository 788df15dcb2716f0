/*
 * Preference activity with shared helpers: Flurry sessions tied to onStart and onStop when the app
 * enables them, toasts posted to the UI thread, error display, lazily created Data, display size,
 * and typed reads of the launching intent's extras with defaults.
 */
package com.ixdedor.util.android;

import android.content.Intent;
import android.graphics.Point;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.view.LayoutInflater;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.ixdedor.util.GenUtils;
import com.ixdedor.util.Logger;
import com.ixdedor.util.data.Data;

public class I2hPreferenceActivity extends PreferenceActivity implements IActivity {

	private static Logger logger = Logger.getLogger("I2hPreferenceActivity");

	Data d;

	@Override
	protected void onStart() {
		super.onStart();
		I2hApplication app = I2hApplication.get(this);
		if(app.isFlurryEnabled())
			FlurryAgent.onStartSession(this, app.getFlurryKey());
	}

	@Override
	protected void onStop() {
		super.onStop();
		if(I2hApplication.get(this).isFlurryEnabled())
			FlurryAgent.onEndSession(this);
	}

	public void toast(final CharSequence message){
		if (logger.isDebug())
			logger.debug("Toast: " + message);
		// runOnUiThread lets toast be called from any thread; on the UI thread it runs at once.
		runOnUiThread(new Runnable() {
            public void run() {
                Toast.makeText(I2hPreferenceActivity.this, message, Toast.LENGTH_SHORT).show();
            }
        });
	}

	public void toast(Exception e){
		if (logger.isDebug())
			logger.debug("Toast: " + e);
		// Falls back to toString when the message is blank, so an exception without a message
		// still shows its class name.
		if (!GenUtils.isBlank(e.getMessage()))
			toast(e.getMessage());
		else
			toast(e.toString());
	}

	public I2hPreferenceActivity getCtx(){
		return this;
	}

	@Override
	public IActivity getiCtx() {
		return this;
	}

	public Data getData() {
		// Created on first use and reused on later calls.
		if (d == null)
			d = new Data(this);
		return d;
	}

	public void start(Class c) {
		startActivity(new Intent(this, c));
	}

	public void startAndFinish(Class c){
		startActivity(new Intent(this, c));
		finish();
	}

	public int getWidth() {
		Point size = new Point();
		// getSize fills the point with the display width in x and height in y.
		getWindowManager().getDefaultDisplay().getSize(size);
		return size.x;
	}

	public int getHeight() {
		Point size = new Point();
		getWindowManager().getDefaultDisplay().getSize(size);
		return size.y;
	}

	public void showError(Throwable e) {
		showError(ErrorMsg.create(e));
	}

	public void showError(String err) {
		showError(ErrorMsg.create(err));
	}

	/**
	 * The ok action, if set, runs right after the toast is shown, not when the user dismisses
	 * anything.
	 */
	public void showError(ErrorMsg em) {
		toast(em.getMessage());
		logger.error(em.getMessage(), em.getException());
		if (em.getOkAction() != null)
			em.getOkAction().run();
	}

	public LayoutInflater getLayoutInflater() {
		return getWindow().getLayoutInflater();
	}

	/**
	 * The intent's extras can be null when it carried none; the getArgument helpers below return
	 * their default in that case.
	 */
	public Bundle getArguments() {
		return getIntent().getExtras();
	}

	public String getArgumentString(String key){
		return getArgumentString(key, null);
	}

	public String getArgumentString(String key, String defValue){
		Bundle b = getArguments();
		// defValue is used when there are no extras or the key is missing.
		return b != null ? b.getString(key, defValue) : defValue;
	}

	public int getArgumentInt(String key, int defValue){
		Bundle b = getArguments();
		// Example: with no extras getArgumentInt(key, 5) returns 5, and with extras lacking the
		// key Bundle.getInt also returns 5.
		return b != null ? b.getInt(key, defValue) : defValue;
	}

	public long getArgumentLong(String key, long defValue){
		Bundle b = getArguments();
		return b != null ? b.getLong(key, defValue) : defValue;
	}

	public boolean getArgumentBool(String key, boolean defValue){
		Bundle b = getArguments();
		return b != null ? b.getBoolean(key, defValue) : defValue;
	}

	@Override
	public int getScreenWidth() {
		return GenUtils.getScreenWidth(this);
	}

	@Override
	public int getScreenHeight() {
		return GenUtils.getScreenHeight(this);
	}
}
