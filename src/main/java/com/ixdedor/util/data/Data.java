package com.ixdedor.util.data;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.ixdedor.util.exception.MissingDataException;

/**
 * The app's key-value store over the default SharedPreferences, which the preference screens
 * share. The preferences are opened on first use, as the context may not be ready when this is
 * made. Writes are committed at once, so a read on another thread sees them.
 */
public class Data {
	private final Context ctx;
	private SharedPreferences prefs;

	public Data(Context ctx) {
		this.ctx = ctx;
	}

	private SharedPreferences prefs() {
		if (prefs == null)
			prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
		return prefs;
	}

	public boolean exists(String key) {
		return prefs().contains(key);
	}

	public void delete(String key) {
		prefs().edit().remove(key).commit();
	}

	public String getString(String key) throws MissingDataException {
		if (!exists(key))
			throw new MissingDataException(key);
		return prefs().getString(key, null);
	}

	public String getString(String key, String def) {
		return prefs().getString(key, def);
	}

	public int getInt(String key, int def) {
		return prefs().getInt(key, def);
	}

	public long getLong(String key, long def) {
		return prefs().getLong(key, def);
	}

	public boolean is(String key, boolean def) {
		return prefs().getBoolean(key, def);
	}

	public void set(String key, String value) {
		prefs().edit().putString(key, value).commit();
	}

	public void set(String key, int value) {
		prefs().edit().putInt(key, value).commit();
	}

	public void set(String key, long value) {
		prefs().edit().putLong(key, value).commit();
	}

	public void set(String key, boolean value) {
		prefs().edit().putBoolean(key, value).commit();
	}
}
