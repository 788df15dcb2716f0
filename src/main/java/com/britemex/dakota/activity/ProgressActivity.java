/*
 * Shows a tabbed pager of one user's progress. The first pages each show one fixed exercise, and
 * the rest show lists filtered by a lower-cased category name. onCreate resolves the user and
 * title, then picks the starting tab from the "ID" extra, or opens ProgressDetailsActivity when
 * that ID matches none of the fixed exercises. The adapter gets each page through getFragment by
 * position. createFragment builds each page with its position stored under ARG_POS, and the
 * fragments read their username, exercise ID or filter back from this activity's fields.
 */
package com.britemex.dakota.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;

import com.ixdedor.util.Logger;
import com.ixdedor.util.android.I2hFragment;
import com.ixdedor.util.android.IFragment;
import com.britemex.dakota.R;
import com.britemex.dakota.action.UserAction;
import com.britemex.dakota.fragment.ProgressFragment;
import com.britemex.dakota.fragment.ProgressListFragment;
import com.viewpagerindicator.TabPageIndicator;

import java.util.Arrays;

public class ProgressActivity extends BriteMexActivity<Integer,IFragment>  {
    private static Logger logger = Logger.getLogger(ProgressActivity.class);
    /**
     * Parallel to titles by index: the page at position i is titled titles[i] and loads
     * exerciseIDs[i], so both arrays must stay the same length and order.
     */
    Integer[] exerciseIDs = {68, 60, 79, 74};
    String[] titles = {"Running", "Cycling", "Walking" , "Swimming"};
    private ProgressPagerAdapter progressPagerAdapter;
    private ViewPager viewPager;

    /**
     * Names the pages that follow the fixed exercises; ProgressListFragmentImp lower-cases each
     * one to use as its filter type.
     */
    String[] titlesDynamic = {"Distance", "Weight", "Class", "Reps"};
    /**
     * Instance field, set in onCreate. Both fragment types read it from their activity instead of
     * their own arguments.
     */
    private String username;
    /**
     * Argument key shared by createFragment, which writes the page position, and both fragment
     * types, which read it.
     */
    private static final String ARG_POS = "pos";

    public static Intent createLink(Context ctx, String username, String title, int exerciseID) {
        Intent i = new Intent(ctx,ProgressActivity.class);
        i.putExtra("Username",username);
        i.putExtra("Title",title);
        i.putExtra("ID",exerciseID);
        return i;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // One's own progress gets the localized progress title; another user's uses the "Title"
        // extra.
        String title = UserAction.get().userIsSelf(getArgumentString("Username", UserAction.get().getOwnUserName())) ? getString(R.string.progress) : getArgumentString("Title");
        username = getArgumentString("Username", UserAction.get().getOwnUserName());
        logger.debug("Username " + username);
        setTitle(title);
        // The -1 default means no exercise was requested, so the pager opens on page 0.
        int exerciseID = getArgumentInt("ID", -1);
        int startPage = 0;
        if (exerciseID > -1) {
            // A known ID selects its tab: an ID of 79 has index 2, so the pager opens on
            // "Walking".
            if (Arrays.asList(exerciseIDs).contains(exerciseID)) {
                startPage = Arrays.asList(exerciseIDs).indexOf(exerciseID);
            } else {
                // An ID outside exerciseIDs has no tab here, so it opens the single-exercise
                // details screen and finishes this activity.
                Intent intent = ProgressDetailsActivity.createLink(getCtx(), title, getArgumentString("Username", UserAction.get().getOwnUserName()), exerciseID);
                startActivity(intent);
                finish();
            }

        }
        getLayoutInflater().inflate(R.layout.fragment_pager, getContentPane());
        viewPager = (ViewPager) findViewById(R.id.pager);

        progressPagerAdapter = new ProgressPagerAdapter(getSupportFragmentManager());
        viewPager.setAdapter(progressPagerAdapter);
        logger.debug("Exercise id: " + exerciseID + " start page:" + startPage);
        TabPageIndicator tabPageIndicator = (TabPageIndicator) findViewById(R.id.tabPageIndicator);
        tabPageIndicator.setViewPager(viewPager);
        tabPageIndicator.setCurrentItem(startPage);

    }


    @Override
    protected IFragment createFragment(Integer pos) {
        if (logger.isDebug())
            logger.debug("creating fragment for key " + pos);
        I2hFragment f;
        // Positions below titles.length (0 to 3) get a single-exercise page, and later positions
        // (4 to 7) get a filtered list page.
        if (pos < titles.length)
            f = new ProgressFragmentImp();
        else
            f = new ProgressListFragmentImp();
        Bundle bundle = new Bundle();
        bundle.putInt(ARG_POS,pos);
        f.setArguments(bundle);
        return f;
    }

    public static class ProgressFragmentImp extends ProgressFragment {

        protected int getExerciseID() {
            int pos = getArgumentInt(ARG_POS,0);
            // Reads the enclosing activity's array, so this works only while the fragment is
            // attached to a ProgressActivity.
            return ((ProgressActivity)getActivity()).exerciseIDs[pos];
        }

        public String getUsername() {
            ProgressActivity activity = (ProgressActivity)getActivity();
            return activity.username;
        }

        @Override
        protected String getTitle() {
            return null;
        }
    }
    public static class ProgressListFragmentImp extends ProgressListFragment {
        public String getFilterType() {
            int pos = getArgumentInt(ARG_POS,0);
            // Removes the fixed pages from the position: position 5 gives 5 - 4 = 1, so
            // titlesDynamic[1] "Weight" becomes the filter "weight".
            int dynamicIndex = pos - ((ProgressActivity)getActivity()).titles.length;
            return ((ProgressActivity)getActivity()).titlesDynamic[dynamicIndex].toLowerCase();
        }

        @Override
        public String getUsername() {
            ProgressActivity activity = (ProgressActivity)getActivity();
            return activity.username;
        }
    }

    /**
     * An inner, non-static class, so it can read the enclosing activity's title arrays and call
     * its getFragment.
     */
    public class ProgressPagerAdapter extends FragmentPagerAdapter {

        public ProgressPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            if (logger.isDebug())
                logger.debug("getting item("+position +")");
            return (Fragment) getFragment(position);
        }

        @Override
        public int getCount() {
            // Both groups together: 4 + 4 = 8 pages.
            return titles.length + titlesDynamic.length;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Uses the same split as createFragment: position 6 gives titlesDynamic[6 - 4], which
            // is "Class".
            return position < titles.length ? titles[position] : titlesDynamic[position - titles.length];
        }
    }

}
