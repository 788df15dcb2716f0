package com.ixdedor.util.android;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.util.LruCache;
import android.widget.Toast;

import com.ixdedor.util.GenUtils;
import com.ixdedor.util.Logger;
import com.ixdedor.util.MyList;
import com.ixdedor.util.data.Data;
import com.ixdedor.util.ui.ConfirmDialog;

import java.util.Collection;
import java.util.Map;

/**
 * base activity that provides helpers for toasts, error dialogs and intent arguments, and keeps a cache of fragments by key
 */
public abstract class I2hFragmentActivity<K, F extends IFragment> extends ActionBarActivity implements IActivity {

	private static Logger logger = Logger.getLogger("I2hFragmentActivity");

	protected Handler h = new Handler();

	/**
	 * Created lazily on the first getData() call and reused after that.
	 */
	Data d;

	/**
	 * Null until the first cache() call, so every reader checks for null.
	 */
	LruCache<K, F> fragmentCache;

	/**
	 * Only dialogs passed to showDialog are tracked here. Error dialogs from showError are not
	 * dismissed in onPause.
	 */
	ConfirmDialog confirmDialog;

	/**
	 * Get a reference to this activity's support FragmentManager
	 * 
	 * @see android.support.v4.app.FragmentActivity#getSupportFragmentManager()
	 */
	public FragmentManager getFragManager() {
		return super.getSupportFragmentManager();
	}

	/**
	 * get the support action bar of this activity
	 */
	public ActionBar getActBar() {
		return super.getSupportActionBar();
	}

	@Override
	protected void onStart() {
		super.onStart();
		I2hApplication.get(this).logActivityStart(this);
	}

	@Override
	protected void onStop() {
		super.onStop();
		I2hApplication.get(this).logActivityStop(this);
	}

	@Override
	public void toast(final CharSequence message) {
		logger.info("toast(" + message + ")");

		// Toasts may be requested from background threads, so showing them is posted to the UI
		// thread.
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				Toast.makeText(I2hFragmentActivity.this, message, Toast.LENGTH_SHORT).show();
			}
		});
	}

	@Override
	public void toast(Exception e) {
		if (!GenUtils.isBlank(e.getMessage())) {
			toast(e.getMessage());
		} else {
			toast(e.toString());
		}
	}

	public boolean handleException(Throwable e) {
		return false;
	}

	@Override
	public void showError(Throwable e) {
		showError(ErrorMsg.create(e));
	}

	@Override
	public void showError(String err) {
		showError(ErrorMsg.create(err));
	}

	@Override
	public void showError(ErrorMsg em) {
		if (em.hasException()) {
			logger.error(em.getException());
		}
		ConfirmDialog cd = new ConfirmDialog();
		cd.setTitle("Error");
		cd.setMessage(em.getMessage());
		cd.setYesAction("Ok", em.getOkAction());
		cd.show(getFragManager());
		// Remote logging happens only when the message asks for it. Local logging above happens
		// whenever there is an exception.
		if (em.shouldLogError()) {
			I2hApplication.getI2hApplication().logException(em);
		}
	}

	public void showDialog(ConfirmDialog cd) {
		this.confirmDialog = cd;
		confirmDialog.show(getFragManager());
	}

	@Override
	protected void onPause() {
		// A tracked dialog that is visible is dismissed and forgotten on pause. One that is not
		// visible stays referenced.
		if (confirmDialog != null && confirmDialog.isVisible()) {
			confirmDialog.dismiss();
			confirmDialog = null;
		}
		super.onPause();
	}

	@Override
	public Activity getCtx() {
		return this;
	}

	@Override
	public IActivity getiCtx() {
		return this;
	}

	@Override
	public Data getData() {
		if (d == null) {
			d = new Data(this);
		}
		return d;
	}

	/**
	 * get the width of the activity
	 */
	@SuppressWarnings("deprecation")
	public int getWidth() {
		return getWindowManager().getDefaultDisplay().getWidth();
	}

	/**
	 * get the height of the activity
	 */
	@SuppressWarnings("deprecation")
	public int getHeight() {
		return getWindowManager().getDefaultDisplay().getHeight();
	}

	protected boolean isFragmentCacheEnabled() {
		return true;
	}

	/**
	 * caches a newly created fragment by it's key so it can be retrieved from the lruCache
	 */
	protected void cache(K key, F fragment) {
		if (isFragmentCacheEnabled()) {
			if (fragmentCache == null) {
				// The cache size is read once, at creation. Later changes to
				// getFragmentCacheSize() have no effect.
				fragmentCache = new LruCache<K, F>(getFragmentCacheSize());
			}
			fragmentCache.put(key, fragment);
		}
	}

	/**
	 * gets the fragment for the given key. will try to retrieve a cached version of the fragment or will create one should no such version exist
	 */
	protected F getFragment(K key) {
		IFragment result;
		if (!isFragmentCacheEnabled()) {
			result = createFragment(key);
		} else {
			result = getCachedFragment(key);
			// LruCache rejects null values, so createFragment must not return null while caching
			// is enabled.
			if (result == null) {
				result = createFragment(key);
				// With the default size of 10, an 11th distinct key evicts the least recently used
				// fragment.
				cache(key, (F) result);
			}
		}
		return (F) result;
	}

	/**
	 * gets the cached fragment for the given key
	 */
	protected F getCachedFragment(K key) {
		return (fragmentCache == null ? null : fragmentCache.get(key));
	}

	/**
	 * removes the cached fragment that is associated with the given key
	 */
	protected void uncacheFragment(K key) {
		if (fragmentCache != null) {
			fragmentCache.remove(key);
		}
	}

	/**
	 * create and return a fragment for the given key
	 */
	protected abstract F createFragment(K key);

	/**
	 * get the size for the fragment cache
	 */
	protected int getFragmentCacheSize() {
		return 10;
	}

	/**
	 * get all the values currently in the cache
	 */
	protected Collection<F> getCacheContents() {
		Collection<F> contents;
		if (fragmentCache == null) {
			// Returns an empty list instead of null, so callers can always iterate.
			contents = new MyList<F>();
		} else {
			// The snapshot is a copy ordered from least to most recently used. Later cache changes
			// do not affect it.
			Map<K, F> snapshot = fragmentCache.snapshot();
			contents = snapshot.values();
		}
		return contents;
	}

	/**
	 * clear the cache by evicting all
	 */
	protected void clearFragmentCache() {
		if (fragmentCache != null) {
			fragmentCache.evictAll();
		}
	}

	@Override
	public void onLowMemory() {
		logger.warn("low on memory - clearing fragment cache for this: " + this);
		clearFragmentCache();
		super.onLowMemory();
	}

	public Bundle getArguments() {
		// Null when the intent has no extras; every getter below handles a null bundle.
		return getIntent().getExtras();
	}

	public String getArgumentString(String key) {
		return getArgumentString(key, null);
	}

	public String getArgumentString(String key, String defValue) {
		String result = null;
		Bundle bundle = getArguments();
		if (bundle != null && bundle.containsKey(key)) {
			result = bundle.getString(key);
		}
		// Unlike the fragment version, a blank or null stored string also falls back to defValue.
		return (!GenUtils.isBlank(result) ? result : defValue);
	}

	public int getArgumentInt(String key, int defValue) {
		int result;
		Bundle bundle = getArguments();
		if (bundle != null && bundle.containsKey(key)) {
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

	@Override
	public int getScreenWidth() {
		return GenUtils.getScreenWidth(this);
	}

	@Override
	public int getScreenHeight() {
		return GenUtils.getScreenHeight(this);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		try {
			// Failures in the framework's state saving are logged and swallowed, so the state may
			// be saved only in part.
			super.onSaveInstanceState(outState);
		} catch (Exception e) {
			logger.warn("onSaveInstanceState issue: " + e.toString(), e);
		}
	}
}
