/*
 * Shows two settings tabs in a ViewPager with a TabPageIndicator: position 0 is personal settings
 * and position 1 is app settings. Pages come from the base class's getFragment, and createFragment
 * builds a new fragment for a given key. On back, if the app settings fragment reports that its
 * change needs a refresh, cached strings are cleared and the profile is reopened with CLEAR_TOP
 * and NEW_TASK.
 */
package com.britemex.dakota.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;

import com.ixdedor.util.Logger;
import com.ixdedor.util.android.IFragment;
import com.britemex.dakota.App;
import com.britemex.dakota.R;
import com.britemex.dakota.fragment.SettingsAppFragment;
import com.britemex.dakota.fragment.SettingsPersonalFragment;
import com.viewpagerindicator.TabPageIndicator;

public class SettingsActivity extends BriteMexActivity<Integer, IFragment> {
	
	
	 private static Logger logger = Logger.getLogger(SettingsActivity.class);
	
	 DemoCollectionPagerAdapter mDemoCollectionPagerAdapter;
	 ViewPager mViewPager;
	 
	 public static SettingsPersonalFragment settingsPersonalFragment = new SettingsPersonalFragment();
	 public static SettingsAppFragment settingsAppFragment = new SettingsAppFragment();
		
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Inflates into the base class's content pane instead of replacing the whole view with
		// setContentView.
		getLayoutInflater().inflate(R.layout.fragment_pager, getContentPane());
		mViewPager = (ViewPager) findViewById(R.id.pager);
		mDemoCollectionPagerAdapter = new DemoCollectionPagerAdapter(getSupportFragmentManager());
		mViewPager.setAdapter(mDemoCollectionPagerAdapter);
		
		TabPageIndicator pi =(TabPageIndicator) findViewById(R.id.tabPageIndicator);
		pi.setViewPager(mViewPager);
		
	} 
	
  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event) {
      if ((keyCode == KeyEvent.KEYCODE_BACK)) {
           // createFragment maps key 1 to SettingsAppFragment, which this cast relies on.
           SettingsAppFragment fragment = (SettingsAppFragment) getFragment(1);
           
           if (fragment.changeRequiresRefreshAndCacheClear()){
        	    App.get().getConnUtils().clearAllCachedStrings();
				
				Intent intent = ProfileActivity.createLink(getCtx());
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				
				startActivity(intent);
				// Returning true consumes the back key, so the default back handling is skipped
				// when the refresh path runs.
				return true;
           }
	  }    
	  return super.onKeyDown(keyCode, event);
  }


	@Override
	protected IFragment createFragment(Integer key) {
		if (logger.isDebug())
			logger.debug("creating fragment for key " + key);
		// Keys alternate by parity: 0 and 2 give personal, 1 and 3 give app; a negative odd key
		// gives -1 and also lands in default.
		switch (key % 2) {
		case 0:
			return new SettingsPersonalFragment();
		default:
			return new SettingsAppFragment();
		}
	}
	
	public class DemoCollectionPagerAdapter extends FragmentPagerAdapter {
        public DemoCollectionPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int i) {
            logger.debug("getting item(" + i + ")");
            return (Fragment) getFragment(i); 
        }

        @Override
        public int getCount() {
            // Fixed at two, matching the two titles below and the two fragment types.
            return 2;
        }

        @Override
        public CharSequence getPageTitle(int position) {
        	String title;
        	switch (position) {
			case 0:
				title =  getString(R.string.settings_personal);
				break;
			default:
				title = getString(R.string.settings_app);
				break;
			}
            return title;
        }
    }
}
