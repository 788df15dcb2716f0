/*
 * Sports settings screen: a preference list built from the sports settings XML in the shared
 * settings layout, with no data loading or change handling of its own.
 */
package com.britemex.dakota.fragment;

import com.ixdedor.util.android.I2hPreferenceListFragment;
import com.britemex.dakota.R;

public class SettingsSportsFragment extends I2hPreferenceListFragment {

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
		return R.xml.settings_sports;
	}

	@Override
	protected void onBindPreference() {
	};
	
	@Override
	protected void initData() throws Exception {}

}
