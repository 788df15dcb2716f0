package com.ixdedor.util.android;

import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.widget.ListView;

import com.ixdedor.util.Logger;

/**
 * A loader fragment (see I2hFragmentLoader: initData runs off the UI thread, then the layout
 * getLayoutID() is inflated and initUI runs) that shows the preferences of the XML resource
 * getXMLID() in the ListView getListID() of its layout, as the framework's PreferenceFragment does
 * for framework fragments. The preferences are stored in the default shared preferences, which Data
 * uses too.
 */
public abstract class I2hPreferenceListFragment extends I2hFragmentLoader {

	private static Logger logger = Logger.getLogger(I2hPreferenceListFragment.class);

	/**
	 * First request code of the activities that preferences start for a result.
	 */
	private static final int FIRST_REQUEST_CODE = 100;

	private PreferenceManager preferenceManager;
	private PreferenceScreen preferenceScreen;
	private ListView listView;

	/**
	 * the id of the ListView in the layout that shows the preferences
	 */
	protected abstract int getListID();

	/**
	 * the preferences XML resource
	 */
	protected abstract int getXMLID();

	/**
	 * Called at the end of initUI, once the preferences are shown.
	 */
	protected abstract void onBindPreference();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Made here, before initData runs, so that initData can already store values through it.
		preferenceManager = new PreferenceManager(getActivity(), FIRST_REQUEST_CODE);
	}

	/**
	 * Inflates the preferences and shows them in the list, then calls onBindPreference().
	 * Subclasses that override it call super.initUI() first.
	 */
	@Override
	public void initUI() {
		listView = (ListView) findViewById(getListID());
		if (logger.isDebug()) {
			logger.debug("showing preferences in list: " + listView);
		}
		preferenceScreen = preferenceManager.inflateFromResource(getCtx(), getXMLID(), null);
		preferenceScreen.bind(listView);
		onBindPreference();
	}

	public ListView getListView() {
		return listView;
	}

	public PreferenceManager getPreferenceManager() {
		return preferenceManager;
	}

	public Preference findPreference(CharSequence key) {
		return preferenceScreen.findPreference(key);
	}
}
