/*
 * Hosts a three-tab pager of exercise lists plus a search box, and hands the chosen exercise back
 * to the caller or into a new workout. Each tab page is built in createFragment as an
 * ExerciseListTabFragment whose "Type" argument is its tab position. Submitting a search opens
 * ExerciseDrillDownActivity for a result. The exercise it returns arrives in onActivityResult and
 * goes through onExerciseSelected, which sets this activity's result and finishes. The searchView
 * field exists only after onCreateOptionsMenu has run, so the page listener and the query submit
 * check it for null.
 */
package com.britemex.dakota.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.SearchView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.ixdedor.util.Logger;
import com.ixdedor.util.android.I2hFragment;
import com.ixdedor.util.android.IFragment;
import com.britemex.dakota.R;
import com.britemex.dakota.data.Exercise;
import com.britemex.dakota.data.ItemProgress;
import com.britemex.dakota.data.WorkoutProgress;
import com.britemex.dakota.fragment.ExerciseListFragment;
import com.viewpagerindicator.TabPageIndicator;

public class ExerciseSelectionActivity extends BriteMexActivity<Integer, IFragment> implements SearchView.OnQueryTextListener, SearchView.OnSuggestionListener {
	private static Logger logger = Logger.getLogger(ExerciseSelectionActivity.class);
    private ViewPager viewPager;
    private ExercisePagerAdapter exercisePagerAdapter;
    /**
     * Null until onCreateOptionsMenu has inflated the menu; every use outside that method checks
     * for null first.
     */
    private SearchView searchView;
    private MenuItem searchItem;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getLayoutInflater().inflate(R.layout.fragment_pager, getContentPane());

        viewPager = (ViewPager) findViewById(R.id.pager);
        exercisePagerAdapter = new ExercisePagerAdapter(getSupportFragmentManager());
        viewPager.setAdapter(exercisePagerAdapter);

        TabPageIndicator tabPageIndicator = (TabPageIndicator) findViewById(R.id.tabPageIndicator);
        tabPageIndicator.setViewPager(viewPager);
        tabPageIndicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageSelected(int position) {
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // Runs on every scroll step, so an open search collapses as soon as the user
                // swipes, and the hint is set again for the page position being scrolled.
                if (searchView != null) {
                    searchView.setIconified(true);
                    searchView.setQueryHint(getSearchHintText(position));
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });

        // Position 1 is the Browse tab according to getPageTitle, so the screen opens on the
        // middle tab, between Recent and Favourites.
        viewPager.setCurrentItem(1);
    }


	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)  
	{

	    // 1082 is the request code that onQueryTextSubmit passes to startActivityForResult; other
	    // codes and non-OK results are ignored. The returned data is expected to carry an
	    // "Exercise" parcelable.
	    if (requestCode == 1082) 
	    {
	        if (resultCode == RESULT_OK) 
	        {  

				Exercise ex = data.getParcelableExtra("Exercise");
				onExerciseSelected(ex);
	        } 
	    }  
	}//onActivityResult

    public void onExerciseSelected(Exercise ex) 
    {
    	// The result is set before the branch, so the caller receives the exercise even when a new
    	// workout is also started.
    	Intent data = new Intent();
		data.putExtra("Exercise", ex);
		setResult(RESULT_OK, data);
		// Reads the flag that createLink stores under "NewWorkout"; when it is absent it counts as
		// false, and the exercise is only returned.
		boolean startNewWO = getArgumentBool("NewWorkout", false);
		if (startNewWO) //then we're moving into our new workout, not returning data
		{
			// The new workout holds the chosen exercise as its single item at index 0, and the
			// summary screen opens on that workout.
			WorkoutProgress wo = new WorkoutProgress();
			wo.setItemProgress(0, new ItemProgress(0, ex));
			Intent summaryIntent = WorkoutSummaryActivity.createLink(getCtx(), wo);
			startActivity(summaryIntent);
		}
   		// Finishes in both cases, so in the new-workout path this screen does not stay on the back
   		// stack under the summary.
   		finish();

    }
    
    /**
     * Returns the same hint text for every page position.
     */
    private String getSearchHintText(int pagerItem) {
    	
    	return getString(R.string.search_exercises);
    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        getMenuInflater().inflate(R.menu.discover_people, menu);
        searchItem = menu.findItem(R.id.menu_search);
        searchView = (SearchView) MenuItemCompat.getActionView(searchItem);
        // Uses the pager's current page, which onCreate has already set.
        searchView.setQueryHint(getSearchHintText(viewPager.getCurrentItem()));
        searchView.setOnQueryTextListener(this);
        searchView.setOnSuggestionListener(this);
        
        return true;
    }

    public class ExercisePagerAdapter extends FragmentPagerAdapter {

        public ExercisePagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            if (logger.isDebug())logger.debug("getting item("+position+")");
            // Pages come from the base class getFragment by position; the fragment for a key is
            // built in createFragment below.
            return (Fragment)getFragment(position);
        }

        @Override
        public int getCount() {
            // Fixed at three tabs, matching the three titles in getPageTitle.
            return 3;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            switch (position) {
                case 0:
                    return getString(R.string.activties_recent);

                case 1:
                    return getString(R.string.activties_browse);

                // Covers position 2 and any other position.
                default:
                    return getString(R.string.activties_favourites);
            }
        }
    }

	@Override
	protected IFragment createFragment(final Integer pos) {
		if (logger.isDebug())logger.debug("creating fragment for key "+pos);
	
		I2hFragment f = new ExerciseListTabFragment();
		Bundle args = new Bundle();
		// The tab position is stored as the list type, which ExerciseListTabFragment.getType reads
		// back.
		args.putInt("Type", pos);
		f.setArguments(args);

		return f;
		
		
	}

	/**
	 * The support library recreates fragments by class name, so the tab list is a named public
	 * static class and its type travels in the arguments.
	 */
	public static class ExerciseListTabFragment extends ExerciseListFragment
	{
		/**
		 * Falls back to EXERCISE_RECENT when no "Type" argument is set.
		 */
		@Override 
		public int getType(){return getArgumentInt("Type", EXERCISE_RECENT);}

		@Override
		protected boolean loadNextPage() throws Exception {
			// Returning false means the list loads no further pages.
			return false;
		} 
	}

	/**
	 * The suggestion callbacks and onQueryTextChange return false, so SearchView keeps its default
	 * handling for them.
	 */
	@Override
	public boolean onSuggestionClick(int position) {
		return false;
	}

	@Override
	public boolean onSuggestionSelect(int position) {
		return false;
	}

	@Override
	public boolean onQueryTextChange(String query) {
		return false;
	}

	@Override
	public boolean onQueryTextSubmit(String query) {
	       if (searchView != null) {
	            searchView.setVisibility(View.INVISIBLE);
	            searchView.setVisibility(View.VISIBLE);
	        }
	    	
		Intent intent = ExerciseDrillDownActivity.createLink(getCtx(), query);
		// The drill-down screen receives the query text, and its result comes back under request
		// code 1082 in onActivityResult.
		startActivityForResult(intent, 1082);

		// Returning false also lets SearchView carry out its default submit action.
		return false;
	}
	
	public static Intent createLink(Context ctx, boolean startNewWorkout){
		Intent intent = new Intent(ctx, ExerciseSelectionActivity.class);
		// onExerciseSelected reads this flag to decide whether the chosen exercise starts a new
		// workout or is only returned.
		intent.putExtra("NewWorkout", startNewWorkout);
		return intent;
	}
}//ExerciseSelectionActivity
