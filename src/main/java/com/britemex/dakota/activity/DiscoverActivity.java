/*
 * Shows a two-page swipeable screen of workouts and people, with a search box whose hint and
 * submit target follow the current page. onCreate wires the pager, its adapter and a tab
 * indicator, while the search view only exists once onCreateOptionsMenu has run, so code that
 * touches it checks for null first. The adapter obtains page fragments through the inherited
 * getFragment, and createFragment maps an integer key to a workout or profile list fragment. Each
 * list fragment adds a header carousel that it fills asynchronously from featured workouts or
 * users, and hides the header when the result is empty or the call fails.
 */
package com.britemex.dakota.activity;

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
import android.widget.ListView;

import com.ixdedor.util.Callback;
import com.ixdedor.util.Logger;
import com.ixdedor.util.android.IFragment;
import com.britemex.dakota.R;
import com.britemex.dakota.action.UserAction;
import com.britemex.dakota.action.WorkoutAction;
import com.britemex.dakota.adapter.ProfilePagerAdapter;
import com.britemex.dakota.adapter.WorkoutPagerAdapter;
import com.britemex.dakota.data.Profile;
import com.britemex.dakota.data.Workout;
import com.britemex.dakota.fragment.I2hPagedListFragmentAsync;
import com.britemex.dakota.fragment.ProfileListFragment;
import com.britemex.dakota.fragment.WorkoutListFragment;
import com.viewpagerindicator.CirclePageIndicator;
import com.viewpagerindicator.TabPageIndicator;

import java.util.ArrayList;

/**
 * The type arguments give the base class Integer keys and IFragment values, which is the key
 * passed to createFragment and the value it returns.
 */
public class DiscoverActivity extends BriteMexActivity<Integer, IFragment> implements SearchView.OnQueryTextListener, SearchView.OnSuggestionListener {

    private ViewPager viewPager;
    private DiscoverPagerAdapter discoveryPagerAdapter;

    /**
     * Stays null until onCreateOptionsMenu runs, so the page listener and onQueryTextSubmit must
     * check it before use.
     */
    private SearchView searchView;
    
    /**
     * Page indices shared by getSearchHintText, createFragment, getPageTitle and
     * onQueryTextSubmit, so the tab order depends on these values.
     */
    private static final int PAGE_WORKOUTS = 0;
    private static final int PAGE_PEOPLE = 1;

    private static Logger logger = Logger.getLogger(DiscoverActivity.class);
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // set the layout
        getLayoutInflater().inflate(R.layout.fragment_pager, getContentPane());

        // The pager is looked up only after fragment_pager has been inflated into the content
        // pane, because R.id.pager comes from that layout.
        viewPager = (ViewPager) findViewById(R.id.pager);

        discoveryPagerAdapter = new DiscoverPagerAdapter(getSupportFragmentManager());
        viewPager.setAdapter(discoveryPagerAdapter);

        // bind the indicator to the adapter
        TabPageIndicator tpi = (TabPageIndicator) findViewById(R.id.tabPageIndicator);
        // The listener is registered on the indicator rather than on the pager, because
        // setViewPager makes the indicator the pager's own listener and it forwards page events
        // on.
        tpi.setViewPager(viewPager);

        tpi.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // alter the search hint text accordingly
                if (searchView != null) {
                    // Each scroll step collapses the search box and resets the hint. While the
                    // user drags from page 0 towards page 1, position stays 0, so the workouts
                    // hint remains until page 1 settles.
                    searchView.setIconified(true);
                    searchView.setQueryHint(getSearchHintText(position));
                }
            }

            public void onPageSelected(int i) {
                // nothing to do
            }

            public void onPageScrollStateChanged(int i) {
                // nothing to do
            }
        });
    }

    private String getSearchHintText(int currentPage) {
        // Only page 0 gets the workouts hint, and every other index gets the people hint.
        return currentPage == PAGE_WORKOUTS ? getString(R.string.search_workouts) : getString(R.string.search_people);
    }

    public boolean onCreateOptionsMenu(Menu menu) {
        // set the menu
        getMenuInflater().inflate(R.menu.discover_people, menu);

        //initialise the search, set the hinttext depending on the current page
        MenuItem menuItem = menu.findItem(R.id.menu_search);

        searchView = (SearchView) MenuItemCompat.getActionView(menuItem);
        // This reads viewPager, so it relies on onCreate having already assigned it.
        searchView.setQueryHint(getSearchHintText(viewPager.getCurrentItem()));
        searchView.setOnQueryTextListener(this);
        searchView.setOnSuggestionListener(this);
        // Returning true makes the inflated menu visible.
        return true;
    }

    // the search item expands the search view
    public boolean onOptionsItemSelected(MenuItem item) {
        // The search item only expands the search view, and every other item goes to the
        // superclass.
        boolean handled;
        switch (item.getItemId()) {
            case R.id.menu_search: {
                searchView.setIconified(false);
                handled = true;
                break;
            }
            default: {
                handled = super.onOptionsItemSelected(item);
            }

        }

        return handled;
    }

    @Override
    protected IFragment createFragment(Integer pos) {
        if (logger.isDebug()) {
            logger.debug("creating fragment for key " + pos);
        }


        I2hPagedListFragmentAsync list;
        // Keys are reduced modulo 2, so 0 and 2 give a workout list while 1 and 3 fall through to
        // the profile list.
        switch (pos % 2) {
            case PAGE_WORKOUTS: {
                list = new WorkoutListFragmentImp();
                break;
            }
            default: {
                list = new ProfileListFragmentImp();
            }
        }

        return list;
    }

    /**
     * Fixed two-page adapter whose titles and count must stay in step with PAGE_WORKOUTS and
     * PAGE_PEOPLE.
     */
    public class DiscoverPagerAdapter extends FragmentPagerAdapter {
        // adapter for the pager with Workouts and People

        public DiscoverPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        // return the fragment for the given page
        public Fragment getItem(int i) {
            if (logger.isDebug()) {
                logger.debug("getting item(" + i + ")");
            }

            // The cast requires every IFragment produced for a page to also be a support Fragment.
            return (Fragment) getFragment(i);
        }

        @Override
        public int getCount() {
        
            return 2;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Position 0 is titled workouts, and any other position is titled people.
            return position == PAGE_WORKOUTS ? getString(R.string.workouts) : getString(R.string.people);
        }
    }

    /**
     * A public static nested class, so the fragment framework can recreate it without an enclosing
     * activity instance.
     */
    public static class WorkoutListFragmentImp extends WorkoutListFragment {

        public ViewPager pager;
        public CirclePageIndicator carouselIndicator;

        @Override
        public String getUrl() {
            return "/workouts/";
        }

        @Override
        protected void initData() throws Exception {

        }

        @Override
        protected void listViewConfig(ListView listView) {
            // add the featured workouts ViewPager
            final View headerView = getLayoutInflater().inflate(R.layout.header_featured_workouts, null);
            pager = (ViewPager) headerView.findViewById(R.id.pager);
            carouselIndicator = (CirclePageIndicator) headerView.findViewById(R.id.circlePageIndicator);
            // The request is asynchronous: the header is added to the list straight away, and the
            // callback later either fills the carousel or hides its holder.
            WorkoutAction.get().getFeaturedWorkouts(getCtx(), new Callback<ArrayList<Workout>>(getCtx()) {
                @Override
                protected void onSuccess(ArrayList<Workout> result) throws Exception {
                    // A null or empty list is treated like an error, so the featured panel is
                    // hidden instead of showing an empty carousel.
                    if (result == null || result.size() == 0) {
                        headerView.findViewById(R.id.featuredWorkoutsPagerHolder).setVisibility(View.GONE);
                        DiscoverActivity.logger.error("Failed to get featured workout info, hiding featured panel");
                    } else {
                        // Requires the fragment's context to be a BriteMexActivity.
                        WorkoutPagerAdapter adapter = new WorkoutPagerAdapter((BriteMexActivity) WorkoutListFragmentImp.this.getCtx(), result);
                        // The adapter is set before the indicator is bound, because the
                        // indicator's setViewPager needs a pager that already has an adapter.
                        pager.setAdapter(adapter);
                        carouselIndicator.setViewPager(pager);
                    }
                }

                @Override
                public void onError(Throwable t) {
                    headerView.findViewById(R.id.featuredWorkoutsPagerHolder).setVisibility(View.GONE);
                    DiscoverActivity.logger.error("Failed to get featured workout info, hiding featured panel: " + t);
                }
            });

            getListView().addHeaderView(headerView);
        }

        @Override
        protected int getListItemLayoutID() {
            return R.layout.workout_item_verbose;
        }
    }

    /**
     * Profile counterpart of the workout fragment, using its own layouts, the featured-users call
     * and the featuredPeoplePagerHolder view.
     */
    public static class ProfileListFragmentImp extends ProfileListFragment {

        public ViewPager pager;
        public CirclePageIndicator carouselIndicator;

        @Override
        public String getURL() {
            return "/users";
        }

        @Override
        protected int getLayoutID() {
            return R.layout.user_discover;
        }
        @Override
        protected int getListItemLayoutID() {
            return R.layout.user_following_item_verbose;
        }

        @Override
        protected void listViewConfig(ListView listView) {
            // add the featured people ViewPager
            final View headerView = getLayoutInflater().inflate(R.layout.header_featured_people, null);
            pager = (ViewPager) headerView.findViewById(R.id.pager);
            carouselIndicator = (CirclePageIndicator) headerView.findViewById(R.id.circlePageIndicator);
            // This works the same way as the workout header: it is added at once and then filled
            // or hidden when the callback runs.
            UserAction.get().getFeaturedUsers(getCtx(), new Callback<ArrayList<Profile>>(getCtx()) {

                @Override
                protected void onSuccess(ArrayList<Profile> result) throws Exception {
                    if (result == null || result.size() == 0) {
                        headerView.findViewById(R.id.featuredPeoplePagerHolder).setVisibility(View.GONE);
                        DiscoverActivity.logger.error("Failed to get featured users info, hiding featured panel");
                    } else {
                        // Requires the fragment's context to be a BriteMexActivity.
                        ProfilePagerAdapter adapter = new ProfilePagerAdapter((BriteMexActivity) ProfileListFragmentImp.this.getCtx(), result);
                        pager.setAdapter(adapter);
                        carouselIndicator.setViewPager(pager);
                    }

                }

                @Override
                public void onFinish() {

                }

                @Override
                public void onError(Throwable t) {
                    headerView.findViewById(R.id.featuredPeoplePagerHolder).setVisibility(View.GONE);
                    DiscoverActivity.logger.error("Failed to get featured users info, hiding featured panel: " + t);
                }
            });

            getListView().addHeaderView(headerView);
        }
    }

    public boolean onQueryTextSubmit(String s) {
        if (searchView != null) {
            searchView.setVisibility(View.INVISIBLE);
            searchView.setVisibility(View.VISIBLE);
        }
        // open the search results for the current page
        switch(viewPager.getCurrentItem()) {
            case PAGE_WORKOUTS: {
                Intent intent = WorkoutListActivity.createLinkFromQuery(getCtx(), s);
                startActivity(intent);
                break;
            }
            case PAGE_PEOPLE: {
                Intent intent = ProfileListSearchActivity.createLink(getCtx(), s);
                startActivity(intent);
                break;
            }
        }

        // Returning false tells the SearchView that the listener did not fully handle the submit,
        // so the view still performs its default action.
        return false;
    }

    /**
     * Returning false leaves typing and suggestion events to the SearchView's default handling.
     */
    public boolean onQueryTextChange(String s) {
        return false;
    }

    public boolean onSuggestionSelect(int i) {
        return false;
    }
    @Override
    public boolean onSuggestionClick(int i) {
        return false;
    }

}
