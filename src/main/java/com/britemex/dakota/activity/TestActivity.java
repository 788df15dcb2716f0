/*
 * Hosts a single map fragment that inflates the test layout and reports mapView as its map view
 * ID. It only logs when the activity is created and when the map becomes available, and its data
 * and UI setup hooks do nothing.
 */
package com.britemex.dakota.activity;

import android.os.Bundle;

import com.google.android.gms.maps.GoogleMap;
import com.ixdedor.util.Logger;
import com.britemex.dakota.R;
import com.britemex.dakota.gps.I2hMapFragment;

public class TestActivity extends SingleFragmentActivity<TestActivity.MapFragment> {
	/**
	 * The logger is named by a string rather than by the class.
	 */
	private static transient Logger logger = Logger.getLogger("TestActivity");

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (logger.isDebug()) {
			logger.debug("created " + this);
		}
	}

	@Override
	protected MapFragment createFragment() {
		return new MapFragment();
	}

	public static class MapFragment extends I2hMapFragment {
		@Override
		public int getMapViewID() {
			return R.id.mapView;
		}

		@Override
		protected void mapFound(GoogleMap map) {
			if (logger.isDebug()) {
				logger.debug("map found");
			}
		}

		@Override
		protected void initData() throws Exception {
		}

		@Override
		protected void initUI() throws Exception {
		}

		@Override
		protected int getLayoutID() {
			return R.layout.test;
		}
	}
}
