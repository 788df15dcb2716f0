/*
 * Base support DialogFragment that gives subclasses toasts callable from any thread, error display
 * routed to a host activity implementing IActivity, typed argument getters with defaults, and the
 * theme's action bar height. onDestroy runs the unbindDrawables hook before the platform teardown.
 */
package com.ixdedor.util.android;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.widget.Toast;

import com.ixdedor.util.GenUtils;
import com.ixdedor.util.Logger;

public class I2hDialogFragment extends DialogFragment implements IFragment {
	private static Logger logger = Logger.getLogger("I2hDialogFragment");

	protected Handler h = new Handler(); /* handler bound to the thread that creates this fragment */

	@Override
	public void onDestroy() {
		// Runs the subclass hook while the fragment is still intact, before super.onDestroy.
		unbindDrawables();
		super.onDestroy();
	}

	public Fragment toFragment() {
		return this;
	}

	public void toast(final String str) {
		if (logger.isDebug())
			logger.debug("toast(" + str + ")");

		// When detached, the text is only logged.
		if (getActivity() == null) {
			logger.warn("no activity found");
			logger.warn("toast message couldn't be shown: " + str);
		}
		else {
			// The toast is posted to the UI thread, so toast can be called from any thread.
			// The activity is captured here, so the Runnable does not depend on getActivity later.
			final Activity activity = getActivity();
			if (activity == null) return;
			activity.runOnUiThread(new Runnable() {
				public void run() {
					Toast.makeText(activity, str, Toast.LENGTH_SHORT).show();
				}
			});
		}
	}

	public void toast(final Throwable e) {
		if (!GenUtils.isBlank(e.getMessage())) {
			toast(e.getMessage());
		}
		else {
			toast(e.toString());
		}
	}


	/**
	 * Returns 0 when the host is missing or is not an IActivity, since the resulting exception is
	 * caught and logged.
	 */
	public int getWidth() {
		int width = 0;
		try {
			IActivity ctx = (IActivity) getActivity();
			width = ctx.getScreenWidth();
		} catch (Exception e) {
			logger.warn(e.getMessage(), e);
		}
		return width;
	}

	public Activity getCtx() {
		return getActivity();
	}

	public IActivity getiCtx() {
		// Throws ClassCastException when the host activity is not an IActivity.
		return (IActivity)getCtx();
	}

	public LayoutInflater getLayoutInflater() {
		return LayoutInflater.from(getCtx());
	}

	public boolean isSwipePossible() {
		return true;
	}
	
	/**
	 * Ignores the direction and answers with isSwipePossible.
	 */
	public boolean canScrollHorizontally (int direction) {
		return isSwipePossible();
	}

	public final void showError(Throwable e) {
		showError(ErrorMsg.create(e));
	}

	public void showError(final String err) {
		showError(ErrorMsg.create(err));
	}

	/**
	 * An IActivity host shows the error itself; otherwise it is toasted and logged instead.
	 */
	public void showError(ErrorMsg em) {
		if (getActivity() instanceof IActivity) {
			((IActivity)getActivity()).showError(em);
		}
		else {
			logger.warn("why is the parent activity not an IActivity? " + getActivity());
			toast(em.getMessage());
			logger.error(em.getMessage(), em.getException());
			// run the ok action if we're not talking to the user
			if (em.getOkAction() != null) em.getOkAction().run();
		}
	}

	public void unbindDrawables() {}
	
	//============ptu<START>===========//
	public String getArgumentString(String key) {
		return getArgumentString(key, null);
	}
	
	/**
	 * The default is used only when there is no argument bundle or the key is absent; a key stored
	 * with null returns null.
	 */
	public String getArgumentString(String key, String defValue) {
		String result = defValue;
		Bundle b = getArguments();
		if (b != null && b.containsKey(key)) {
			result = b.getString(key);
		}
		return result;
	}

	/**
	 * Same rule as getArgumentString; a value stored under the key with another type reads as 0
	 * through Bundle.getInt.
	 */
	public int getArgumentInt(String key, int defValue) {
		int result = defValue;
		Bundle b = getArguments();
		if (b != null && b.containsKey(key)) {
			result = b.getInt(key);
		}
		return result;
	}

	public long getArgumentLong(String key, long defValue) {
		long result = defValue;
		Bundle b = getArguments();
		if (b != null && b.containsKey(key)) {
			result = b.getLong(key);
		}
		return result;
	}
	
	public boolean getArgumentBool(String key, boolean defValue) {
		boolean result = defValue;
		Bundle b = getArguments();
		if (b != null && b.containsKey(key)) {
			result = b.getBoolean(key);
		}
		return result;
	}
	//============ptu<END>===========//	
	

	/* height of the action bar from the theme, or 0 if it can't be resolved */
	protected int getActionBarHeight()
	{
		int actionBarHeight = 0;
		try
		{
			TypedValue tv = new TypedValue();
			// resolveAttribute succeeds only when the theme defines actionBarSize; the dimension
			// is then scaled to pixels, so 56dp at density 2.0 gives 112.
			if (getCtx().getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true))
				actionBarHeight = TypedValue.complexToDimensionPixelSize(tv.data, getResources().getDisplayMetrics());
		} catch (Exception e)
		{
			logger.error(e.getMessage(), e);
		}
		if (logger.isDebug())
			logger.debug("found actionBarHeight: " + actionBarHeight);
		return actionBarHeight;
	}
}
