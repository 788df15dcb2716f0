/*
 * Base for screens that host exactly one fragment in the contentPane view. onCreate builds it
 * through the subclass's createFragment(), copies the intent extras into its arguments and adds
 * it. The keyed getFragment and createFragment overrides are final and ignore the key, so every
 * keyed lookup reaches the single held fragment.
 */
package com.britemex.dakota.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;

import com.ixdedor.util.Logger;
import com.ixdedor.util.android.I2hFragment;
import com.ixdedor.util.android.IFragment;
import com.britemex.dakota.R;

public abstract class SingleFragmentActivity<F extends IFragment> extends BriteMexActivity<String,F>{
	private static Logger logger = Logger.getLogger(SingleFragmentActivity.class);
	private F fragment;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		fragment = createFragment();
		Fragment frag = fragment.toFragment();
		addArgs(frag);
		
		ft.add(R.id.contentPane, fragment.toFragment())
		.commit();
	}
	
	protected void addArgs(Fragment frag) {
		frag.setArguments(getIntent().getExtras());
	}

	@Override
	protected final F createFragment(String key) {
		fragment = createFragment();
		fragment.toFragment().setArguments(getArguments());
		return fragment;
	}
	
	protected F getFragment() {
		// Creates the fragment on demand when it is asked for before onCreate has set it.
		if (fragment == null)
			fragment = createFragment();
		return fragment;
	}
	
	protected I2hFragment addArgs(I2hFragment f){
		Bundle b = getIntent().getExtras();
		// Unlike addArgs(Fragment), this leaves the arguments untouched when the intent has no
		// extras.
		if (b != null){
			f.setArguments(b);
		}
		return f;
	}

	@Override
	protected final F getFragment(String key) {
		return getFragment();
	}
	
	protected abstract F createFragment(); 

}
