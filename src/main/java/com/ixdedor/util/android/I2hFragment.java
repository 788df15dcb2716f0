package com.ixdedor.util.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.widget.Toast;

import com.ixdedor.util.GenUtils;
import com.ixdedor.util.Logger;
import com.ixdedor.util.Printer;
import com.ixdedor.util.data.Data;

/**
 * a Fragment abstraction for android - has some convenience methods for getting data directly from a bundle
 */
public class I2hFragment extends Fragment implements IFragment {

	private static Logger logger = Logger.getLogger("I2hFragment");

	/**
	 * a handler for posting stuff in the ui thread
	 */
	protected Handler h = new Handler();

	public I2hFragment() {
		super();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onDestroy() {
		// Runs the subclass drawable cleanup before the framework's own teardown. The default
		// unbindDrawables does nothing.
		unbindDrawables();
		super.onDestroy();
	}

	public FragmentManager getFragManager() {
		return getFragmentManager();
	}

	public void toast(int strResId) {
		final String toastString = getString(strResId);
		toast(toastString);
	}

	public void toast(int strResId, Object... params) {
		final String toastString = getString(strResId, params);
		toast(toastString);
	}

	@Override
	public void toast(final String message) {
		if (logger.isDebug()) {
			logger.debug("toast(" + message + ")");
		}

		// getActivity() is null while the fragment is detached. In that case the message is only
		// logged and no toast appears.
		if (getActivity() == null) {
			logger.warn("no activity found");
			logger.warn("toast message couldn't be shown: " + message);
		} else {
			// Posting to the UI thread lets toast be called from any thread. getActivity() is read
			// again when the runnable runs, so any failure there is logged instead of thrown.
			getActivity().runOnUiThread(new Runnable() {

				@Override
				public void run() {
					try {
						Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
					} catch (Exception e) {
						logger.error(e.getMessage(), e);
					}
				}
			});
		}

	}

	@Override
	public void toast(Throwable e) {
		// An exception with a blank message falls back to toString(), so the toast is never empty.
		if (!GenUtils.isBlank(e.getMessage())) {
			toast(e.getMessage());
		} else {
			toast(e.toString());
		}
	}

	@Override
	public int getWidth() {
		// Returns 0 when there is no activity or it is not an IActivity. The resulting cast or
		// null failure is logged, not thrown.
		int screenWidth = 0;
		try {
			IActivity ctx = (IActivity) getActivity();
			screenWidth = ctx.getScreenWidth();
		} catch (Exception e) {
			logger.warn(e.getMessage(), e);
		}
		return screenWidth;
	}

	@Override
	public Activity getCtx() {
		return getActivity();
	}

	@Override
	public IActivity getiCtx() {
		return (IActivity) getCtx();
	}

	@Override
	public Fragment toFragment() {
		return this;
	}

	@Override
	public LayoutInflater getLayoutInflater() {
		// While detached, the application's inflater is used, so callers always get an inflater.
		return (getCtx() == null ? (LayoutInflater) I2hApplication.getI2hApplication().getSystemService(Context.LAYOUT_INFLATER_SERVICE) : LayoutInflater
				.from(getCtx()));

	}

	@Override
	public boolean isSwipePossible() {
		return true;
	}

	@Override
	public boolean canScrollHorizontally(int direction) {
		// The direction is ignored; both directions follow isSwipePossible().
		return isSwipePossible();
	}

	@Override
	public final void showError(Throwable e) {
		showError(ErrorMsg.create(e));
	}

	@Override
	public void showError(String err) {
		showError(ErrorMsg.create(err));
	}

	@Override
	public void showError(ErrorMsg em) {
		// Without an IActivity there is no dialog to confirm, so the ok action runs straight after
		// the toast.
		if (getActivity() instanceof IActivity) {
			((IActivity) getActivity()).showError(em);
		} else {
			logger.warn("why is the parent activity not an IActivity? " + getActivity());
			toast(em.getMessage());
			logger.error(em.getMessage(), em.getException());
			if (em.getOkAction() != null) {
				em.getOkAction().run();
			}
		}
	}

	@Override
	public void unbindDrawables() {
	}

	/**
	 * get the String for the given key from the arguments of the fragment
	 */
	public String getArgumentString(String key) {
		return getArgumentString(key, null);
	}

	/**
	 * get the String for the given key from the arguments of the fragment or if no such key, returns the default
	 */
	public String getArgumentString(String key, String defValue) {
		String result;
		Bundle bundle = getArguments();
		// containsKey separates a missing key from a stored one. A key stored with a null string
		// returns null, not defValue.
		if (bundle != null && bundle.containsKey(key)) {
			result = bundle.getString(key);
		} else {
			result = defValue;
		}
		return result;
	}

	/**
	 * get the int for the given key from the arguments of the fragment or if no such key, returns the default
	 */
	public int getArgumentInt(String key, int defValue) {
		int result;
		Bundle bundle = getArguments();
		if (bundle != null && bundle.containsKey(key)) {
			// A key holding a value of another type yields 0 rather than defValue.
			result = bundle.getInt(key);
		} else {
			result = defValue;
		}
		return result;
	}

	public long getArgumentLong(String key, long defValue) {
		long result;
		Bundle bundle = getArguments();
		if (bundle != null && bundle.containsKey(key)) {
			result = bundle.getLong(key);
		} else {
			result = defValue;
		}
		return result;
	}

	/**
	 * get the boolean for the given key from the arguments of the fragment or if no such key, returns the default
	 */
	public boolean getArgumentBool(String key, boolean defValue) {
		boolean result;
		Bundle bundle = getArguments();
		if (bundle != null && bundle.containsKey(key)) {
			result = bundle.getBoolean(key);
		} else {
			result = defValue;
		}
		return result;
	}

	/**
	 * get the float for the given key from the arguments of the fragment or if no such key, returns the default
	 */
	public float getArgumentFloat(String key, float defValue) {
		float result;
		Bundle bundle = getArguments();
		if (bundle != null && bundle.containsKey(key)) {
			result = bundle.getFloat(key);
		} else {
			result = defValue;
		}
		return result;
	}

	/**
	 * get the actionbar height for the application
	 */
	protected int getActionBarHeight() {
		int actionBarHeight = 0;
		try {
			TypedValue tv = new TypedValue();
			Context ctx = getCtx();
			// While detached, the theme comes from the application context. Any failure, including
			// resolving resources, is logged and leaves the height at 0.
			if (ctx == null) {
				ctx = I2hApplication.getI2hApplication();
			}
			if (ctx.getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true)) {
				actionBarHeight = TypedValue.complexToDimensionPixelSize(tv.data, getResources().getDisplayMetrics());
			}
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
		}
		if (logger.isDebug()) {
			logger.debug("found actionBarHeight: " + actionBarHeight);
		}
		return actionBarHeight;
	}

	@Override
	public String toString() {
		return super.toString() + " (I2hFragment with args: " + Printer.print(getArguments()) + ")";
	}

	public Data getData() {
		IActivity ctx = getiCtx();
		// With no activity, every call creates a new Data on the application context.
		return (ctx == null ? new Data(I2hApplication.getI2hApplication()) : getiCtx().getData());
	}

	/**
	 * starts the given activity
	 */
	public void start(Class<? extends Activity> activityClazz) {
		startActivity(new Intent(getActivity(), activityClazz));
	}

	/**
	 * starts the given activity and finishes activity from which this is called
	 */
	public void startAndFinish(Class<? extends Activity> activityClazz) {
		start(activityClazz);
		// Needs an attached activity. The new activity is started before the current one is
		// finished.
		getActivity().finish();
	}

	protected final void startClearTop(Class<? extends Activity> activityClazz) {
		Intent intent = new Intent(getActivity(), activityClazz);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
	}

}
