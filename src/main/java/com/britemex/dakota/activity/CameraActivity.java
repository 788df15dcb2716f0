/*
 * Declares a fragment activity with no content of its own: onCreate only calls the base class, and
 * createFragment returns null for every key.
 */
package com.britemex.dakota.activity;

import android.os.Bundle;

import com.ixdedor.util.Logger;
import com.ixdedor.util.android.I2hFragmentActivity;
import com.ixdedor.util.android.IFragment;

public class CameraActivity extends I2hFragmentActivity<Integer, IFragment> {
	private static Logger logger = Logger.getLogger(CameraActivity.class);


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState); 
	}



	@Override
	protected IFragment createFragment(Integer key) {
		return null;
	}
}
