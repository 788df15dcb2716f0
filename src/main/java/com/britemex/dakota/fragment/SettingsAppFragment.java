/*
 * Shows the app settings list and reacts to changes of the units, post privacy and automatic
 * upload preferences. The metric flag is kept in getData under BOOL_METRIC: initData copies it
 * into the units preference as text, and onPreferenceChange writes it back and sends it to the
 * server through UserAction. imperialMetricChange records that the units were changed while this
 * fragment was alive and is exposed through changeRequiresRefreshAndCacheClear.
 */
package com.britemex.dakota.fragment;

import android.content.Intent;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.view.View;

import com.ixdedor.util.Callback;
import com.ixdedor.util.Logger;
import com.ixdedor.util.android.I2hPreferenceListFragment;
import com.britemex.dakota.R;
import com.britemex.dakota.action.UserAction;
import com.britemex.dakota.activity.AboutActivity;

public class SettingsAppFragment extends I2hPreferenceListFragment implements
		Preference.OnPreferenceChangeListener {

	private static Logger logger = Logger.getLogger(SettingsAppFragment.class);
	private Preference prefUnits;
	/**
	 * Set by any units change, even back to the same value, and never reset.
	 */
	boolean imperialMetricChange = false;

	@Override
	protected void initData() throws Exception {
		// With no stored flag the app counts as metric.
		boolean metric = getData().is("BOOL_METRIC", true);
		getData()
				.set(getString(R.string.settings_key_app_units),
						getString(metric ? R.string.metric : R.string.imperial));
	};

	@Override
	protected int getLayoutID() {
		return R.layout.settings_list_fragment;
	}

	@Override
	protected int getListID() {
		return android.R.id.list;
	}

	@Override
	protected int getXMLID() {
		return R.xml.settings_app;
	}

	@Override
	protected void onBindPreference() {
	};

	@Override
	public void initUI() {
		super.initUI();

		View footerView = getLayoutInflater().inflate(R.layout.settings_footer_app,
				null);
		footerView.findViewById(R.id.btnAbout).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						startActivity(new Intent(getCtx(), AboutActivity.class));
					}
				});
		getListView().addFooterView(footerView);

		// Setup pref change listener
		prefUnits = findPreference(getString(R.string.settings_key_app_units));
		prefUnits.setOnPreferenceChangeListener(this);
		Preference prefPostPrivacy = findPreference(getString(R.string.settings_key_privacy_posts));
		prefPostPrivacy.setOnPreferenceChangeListener(this);
		Preference prefAutoUpload = findPreference(getString(R.string.settings_key_automatic_upload));
		prefAutoUpload.setOnPreferenceChangeListener(this);

		// Called directly with the stored privacy value so the title matches on opening; with no
		// stored value the public title is shown.
		onPreferenceChange(prefPostPrivacy,
				getData().is(prefPostPrivacy.getKey(), false));

		boolean isMetric = getData().is("BOOL_METRIC", true);
		prefUnits.setSummary(isMetric ? getString(R.string.metric)
				: getString(R.string.imperial));
	}

	@Override
	public boolean onPreferenceChange(Preference preference, Object newValue) {

		if (preference.getKey().equals(getString(R.string.settings_key_app_units))) {
			imperialMetricChange = true;
			// Only the exact string "Metric" counts as metric; any other value is stored as
			// imperial.
			boolean isMetric = newValue.equals("Metric");
			prefUnits.setSummary(newValue.toString());
			// Stored before the request so the flag read back as its argument is the new value.
			getData().set("BOOL_METRIC", isMetric);
			logger.debug("Pref Change: Metric " + isMetric);

			UserAction
					.get()
					.updateUserSettingMetric(
							getCtx(),
							UserAction.get()
									.getOwnUserName(),
							getData()
									.is("BOOL_METRIC",
											false),
							new Callback<String>(
									getCtx()) {
								@Override
								protected void onSuccess(
										String result) {
									logger.debug("Successfully Updated: "
											+ result);
								}

								@Override
								public void onError(
										Throwable e) {
									showError(e);
								}
							});

		}
		else if (preference.getKey().equals(getString(R.string.settings_key_privacy_posts))) {
			// The title follows the checkbox value, which is cast to Boolean.
			preference
					.setTitle((Boolean) newValue ? R.string.settings_app_privacy_posts_private
							: R.string.settings_app_privacy_posts_public);
		}
		else if (preference.getKey().equals(getString(R.string.settings_key_automatic_upload))) {
			// Every change of automatic upload, on or off, unchecks the 3G upload preference.
			CheckBoxPreference auto = (CheckBoxPreference) findPreference(getString(R.string.settings_key_upload_3g));
			auto.setChecked(false);
		}
		// Returning true lets the preference keep the new value.
		return true;
	}
	
	public boolean changeRequiresRefreshAndCacheClear(){
		return this.imperialMetricChange;
	}

}
