/*
 * Shows a user's profile: a header with name, stats, bio, pictures, a follow button and a
 * swipeable progress carousel, above a list of that user's recent activity, plus an add menu on
 * one's own profile only. createLink puts the target username in the "Username" extra, and the
 * fragment reads it back, falling back to the signed-in user. refreshData sends two independent
 * requests: one for the profile, which fills the header, and one for the progress feed, which
 * fills the pager. The header and the inherited list load separately, and the headerLoaded and
 * listLoaded flags make whichever side finishes second run the finishing step.
 */
package com.britemex.dakota.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixdedor.util.Callback;
import com.ixdedor.util.Logger;
import com.ixdedor.util.android.LockedAxisTouchListener;
import com.ixdedor.util.image.ImageFrame;
import com.britemex.dakota.R;
import com.britemex.dakota.action.ProgressAction;
import com.britemex.dakota.action.UserAction;
import com.britemex.dakota.adapter.ProgressPagerAdapter;
import com.britemex.dakota.data.Profile;
import com.britemex.dakota.data.Progress;
import com.britemex.dakota.fragment.ActivityFragment;
import com.britemex.dakota.ui.ConfirmDialog;
import com.britemex.dakota.ui.FollowingButton;
import com.britemex.dakota.ui.HelperFunctions;
import com.britemex.dakota.ui.ShowCaseHelper;
import com.viewpagerindicator.CirclePageIndicator;

import java.util.ArrayList;

public class ProfileActivity extends SingleFragmentActivity<ProfileActivity.ActivityFragmentImp> {
    private static Logger logger = Logger.getLogger(ProfileActivity.class);


    /**
     * Stores the profile's username under "Username", the key that the fragment's getUserName and
     * onCreateOptionsMenu read.
     */
    public static Intent createLink(Context ctx, Profile p) {
        Intent i = new Intent(ctx, ProfileActivity.class);
        i.putExtra("Username", p.getUsername());
        return i;
    }
    /**
     * Sets no "Username" extra, so getUserName falls back to the signed-in user's name and the
     * screen shows one's own profile.
     */
    public static Intent createLink(Context ctx) {
        return new Intent(ctx, ProfileActivity.class);
    }
    public static Intent createLink(Context ctx, String username) {
        Intent i = new Intent(ctx, ProfileActivity.class);
        // A null username and the literal "me" both resolve to the signed-in user's name, so
        // createLink(ctx, "me") opens one's own profile.
        i.putExtra("Username",username == null || username.equals("me")  ? UserAction.get().getOwnUserName() : username);
        return i;
    }

    @Override
    protected ActivityFragmentImp createFragment() {
        return new ActivityFragmentImp();
    }

    /**
     * Serves as both the list fragment and the header controller, and is the click listener for
     * the four header sections.
     */
    public static final class ActivityFragmentImp extends ActivityFragment implements View.OnClickListener {

        /**
         * Null until the first successful profile response; onClick and getProfile read it, so
         * they see null before that response arrives.
         */
        private Profile profile;
        private FollowingButton buttonFollowing;
        private ViewPager pager;
        private ProgressPagerAdapter pagerAdapter ;
        private CirclePageIndicator carouselIndicator;
        private ImageFrame profilePic;
        private ImageFrame backgroundPic;
        private View headerView;
        /**
         * Handshake flags between the profile response (header) and onContentFinishedLoading
         * (list). Each side sets its own flag and runs the finishing step only if the other flag
         * is already true.
         */
        private boolean headerLoaded = false;
        private boolean listLoaded = false;

        @Override
        public int getLayoutID() {
            return R.layout.profile;
        }

        @Override
        public int getListID() {
            return android.R.id.list;
        }

        @Override
        public int getListItemLayoutID() {
            return R.layout.activity_item;
        }

        public String getUserName() {
            // With no "Username" argument, the signed-in user's own name is used.
            return getArgumentString("Username", UserAction.get().getOwnUserName());
        }

        @Override
        public boolean useSwipeToDismiss() {
            // Swipe-to-dismiss is enabled only when the viewed user is the signed-in user.
            return UserAction.get().userIsSelf(getUserName());
        }

        @Override
        public BriteMexActivity getCtx() {
            return (BriteMexActivity) super.getCtx();
        }

        protected String getEmptyListMessage() {
            return getString(R.string.no_recent_activity);
        }

        /**
         * This is the list side of the handshake. If the header is not loaded yet, the finishing
         * step waits until refreshData's profile callback sees listLoaded.
         */
        @Override
        public void onContentFinishedLoading() {
            listLoaded = true;
            logger.debug("onContentFinishedLoading");
            if (headerLoaded) {
                super.onContentFinishedLoading();
                onLoadComplete();
            }
        }
        /**
         * Runs once both the header and the list are ready. It sets alpha to 0, and a background
         * thread shows the navigation-menu showcase 750 ms later.
         */
        public void onLoadComplete() {

            setAlpha(0);
            // The delay runs on its own thread so the UI thread is not blocked. The result is
            // posted back with runOnUiThread because ShowCaseHelper works on views.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        Thread.sleep(750);
                    } catch (InterruptedException e) {
                        // An interrupted sleep is only logged; the showcase is still attempted
                        // right away.
                        logger.error("Exception",e);
                    }
                    // The fragment may have been detached during the 750 ms wait, so getActivity
                    // is checked before posting.
                    if (getActivity() != null) {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                ShowCaseHelper.showNavMenu(getCtx());
                            }
                        });
                    }
                }

            }
            ).start();
        }
        @Override
        protected void initData() throws Exception {
            // The alpha change is posted to the UI thread so it reaches views there, whatever
            // thread initData runs on.
            getCtx().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    setAlpha(255);
                }
            });
        }

        @Override
        public void initUI() {
            super.initUI();

            // The follow controls are hidden on one's own profile. onLoadListFinished applies the
            // same rule again.
            findViewById(R.id.layoutFollowing).setVisibility(UserAction.get().userIsSelf(getUsername()) ? View.GONE:View.VISIBLE);
            buttonFollowing = (FollowingButton) findViewById(R.id.buttonFollowing);



            // buttonFollowing must be assigned before this call, because the profile callback
            // binds it for other users.
            refreshData();
        }

        @Override
        public String getUsername() {
            return getUserName();
        }

        @Override
        public boolean isLocalVisible() {
            return UserAction.get().userIsSelf(getUsername());
        }

        @Override
        public String getType() {
            return null;
        }

        @Override
        public View getHeaderView() {
            // Inflated with no parent, because the list that takes the header attaches it.
            headerView = getLayoutInflater().inflate(R.layout.profile_header, null);
            headerView.findViewById(R.id.layoutWorkout).setOnClickListener(this);
            headerView.findViewById(R.id.layoutTrainingSessions).setOnClickListener(this);
            headerView.findViewById(R.id.layoutFollowersHeader).setOnClickListener(this);
            headerView.findViewById(R.id.layoutFollowingHeader).setOnClickListener(this);
            pager = (ViewPager) headerView.findViewById(R.id.pager);
            pager.setOnTouchListener(new LockedAxisTouchListener() {
                @Override
                public boolean consumeScrollEvent(View v, boolean isHorizontal, boolean isNew, MotionEvent ev) {
                    if (logger.isDebug())
                        logger.debug("ptl: viewpager touched, isHorizontal: " + isHorizontal);
                    // For a horizontal drag, this stops parent views from intercepting, so the
                    // surrounding list does not steal swipes meant for the carousel. Vertical
                    // drags let the parent scroll.
                    v.getParent().requestDisallowInterceptTouchEvent(isHorizontal);
                    // Returning false leaves the event unconsumed here, so the ViewPager still
                    // handles the swipe itself.
                    return false;
                }
            });
            carouselIndicator = (CirclePageIndicator) headerView.findViewById(R.id.circlePageIndicator);

            return headerView;
        }

        public void onLoadListFinished() {
            // Posted through h and guarded by getActivity, because the fragment may be gone when
            // the runnable runs.
            h.post(new Runnable() {
                public void run() {
                    logger.debug("onLoadListFinished");
                    if (getActivity() != null) {
                        getCtx().showActivitySpinner(false);
                        findViewById(R.id.layoutFollowing).setVisibility(UserAction.get().userIsSelf(getUsername()) ? View.GONE:View.VISIBLE);

                    }
                }
            });
        }

        @Override
        public void onRefreshStarted(View view) {
            super.onRefreshStarted(view);
            // A pull-to-refresh requests both the profile and the progress feed again and refills
            // the header.
            refreshData();

        }

        @Override
        public void onClick(View view) {
            // Each header section opens its own screen, passing the currently loaded profile.
            switch (view.getId()) {
                case R.id.layoutWorkout:
                    startActivity(WorkoutListActivity.createLinkFromProfile(getCtx(),profile));
                    break;
                case R.id.layoutTrainingSessions:
                    startActivity(ActivityActivity.createLink(getCtx(),profile,"training"));
                    break;
                case R.id.layoutFollowingHeader :
                    startActivity(FollowingActivity.createLink(getCtx(),profile));
                    break;
                case R.id.layoutFollowersHeader :
                    startActivity(FollowersActivity.createLink(getCtx(),profile));
                    break;

            }
        }
        private void setTitleText() {
            if (UserAction.get().userIsSelf(getUsername())) {
                getCtx().setTitle(getString(R.string.my_profile));
            } else if (profile == null) {
                getCtx().setTitle(getUserName());
            } else
                getCtx().setTitle(profile.getShortName());
        }
        private void refreshData() {
            // A null result is taken as a profile that cannot be shown; any other result fills
            // every header view from it.
            UserAction.get().getProfile(getCtx(),getUserName(),new Callback<Profile>(getCtx()) {
                @Override
                protected void onSuccess(Profile result) {
                    if (result == null) {
                        // The dialog cannot be cancelled, so the user can only press OK, which
                        // closes the whole activity.
                        ConfirmDialog dialogConfirm = new ConfirmDialog();
                        dialogConfirm.setTitle(R.string.user_private_title);
                        dialogConfirm.setMessage(R.string.user_private_message);
                        dialogConfirm.setYesAction(R.string.ok, new Runnable() {
                            @Override
                            public void run() {
                                getCtx().finish();
                            }
                        });
                        dialogConfirm.setCancelable(false);
                        dialogConfirm.show(getFragManager());
                    } else {


                        profile = result;
                        logger.debug("Result:" + profile.toString());
                        TextView textName = (TextView) findViewById(R.id.textName);
                        textName.setText(profile.getShortName());

                        TextView textSports = (TextView) findViewById(R.id.textSports);
                        textSports.setText(profile.getSportsList());

                        TextView textLocation = (TextView) findViewById(R.id.editLocation);
                        textLocation.setText(profile.getLocation());

                        TextView numberWorkouts = (TextView) findViewById(R.id.numberWorkouts);
                        // The four counts are formatted by HelperFunctions.formatProfileNumber
                        // before display.
                        numberWorkouts.setText(HelperFunctions.formatProfileNumber(profile.getStats().getWorkouts()));

                        TextView numberTrainingSessions = (TextView) findViewById(R.id.numberTrainingSessions);
                        numberTrainingSessions.setText(HelperFunctions.formatProfileNumber(profile.getStats().getTrainingSessions()));

                        TextView numberFollowers = (TextView) findViewById(R.id.numberFollowers);
                        numberFollowers.setText(HelperFunctions.formatProfileNumber(profile.getStats().getFollowers()));

                        TextView numberFollowing = (TextView) findViewById(R.id.numberFollowing);
                        numberFollowing.setText(HelperFunctions.formatProfileNumber(profile.getStats().getFollowing()));


                        TextView textBioTitle = (TextView) findViewById(R.id.textBioTitle);
                        textBioTitle.setText(getString(R.string.about) + " " + profile.getShortName());

                        TextView textBio = (TextView) findViewById(R.id.textBio);
                        textBio.setText(profile.getBio());

                        // Computed once and reused for the image refresh, the activity heading,
                        // the bio visibility and the follow binding.
                        boolean userIsSelf = UserAction.get().userIsSelf(getUsername());
                        if (userIsSelf) {
                            getCtx().setUserProfileImage();
                        }
                        TextView textRecentActivity =  (TextView) findViewById(R.id.textRecentActivity);
                        String userText;
                        // The heading prefix is the localized "your" string on one's own profile;
                        // for other users it depends on isUserMale.
                        if (userIsSelf)
                            userText = getString(R.string.your);
                        else  if (profile.isUserMale())
                            userText = "His"   ;
                        else
                            userText = "Her";
                        textRecentActivity.setText(userText + " " + getString(R.string.recent_activity));

                        View bioLayout = findViewById(R.id.bioLayout);
                        // The bio section shows only for another user whose bio is neither null
                        // nor empty.
                        bioLayout.setVisibility(userIsSelf || profile.getBio() == null || profile.getBio().isEmpty() ? View.GONE : View.VISIBLE);

                        // Bound only for other users, matching the follow layout that initUI hides
                        // on one's own profile.
                        if (!userIsSelf)
                            buttonFollowing.setUser(profile);

                        profilePic = (ImageFrame)findViewById(R.id.profilePic);
                        backgroundPic = (ImageFrame)findViewById(R.id.backgroundPic);
                        profilePic.setUrl(profile.getImage());
                        backgroundPic.setUrl(profile.getBackground());

                        // This is the header side of the handshake; it finishes only if the list
                        // already reported completion.
                        headerLoaded = true;
                        logger.debug("Header loaded: is listloaded: " + listLoaded);
                        if (listLoaded) {
                            // The qualified super call reaches ActivityFragment's implementation
                            // from inside the anonymous Callback. It skips this class's override,
                            // which would set listLoaded and check headerLoaded again.
                            ActivityFragmentImp.super.onContentFinishedLoading();
                            onLoadComplete();
                        }

                    }
                }

                @Override
                protected void onError(Throwable e) {
                    // The activity may be gone by the time the error arrives, so the alert is
                    // shown only while a context exists.
                    if (getCtx() != null)
                        getCtx().croutonAlert("Could not get profile");
                    logger.error("Exception getProfile", e);
                }
            });

            ProgressAction.get().getProgressFeed(getCtx(), getUserName(),new Callback<ArrayList<Progress>>(getCtx()) {
                @Override
                protected void onSuccess(ArrayList<Progress> progressList) {
                    if (progressList == null || progressList.size() == 0) {
                        // A null or empty feed collapses the pager to zero by zero, so no empty
                        // carousel takes up header space.
                        pager.setLayoutParams(new LinearLayout.LayoutParams(0,0));
                        logger.error("Failed to get progress info, hiding progress panel");
                    } else {
                        pagerAdapter = new ProgressPagerAdapter(getCtx(),progressList, getUserName());

                        pager.setAdapter(pagerAdapter);
                        // The indicator is bound after the adapter is set, so it reads the page
                        // count from the filled pager.
                        carouselIndicator.setViewPager(pager);
                    }
                }

                @Override
                protected void onError(Throwable e) {
                    logger.error("Could not get progess, hiding progress pager",e);
                    // On error, both the indicator and the pager are hidden. The empty-feed case
                    // above collapses only the pager.
                    carouselIndicator.setVisibility(View.GONE);
                    pager.setVisibility(View.GONE);
                }

            });
        }

        public Profile getProfile() {
            return profile;
        }
    }

    /**
     * Delegates to the hosted fragment, so the answer always matches the fragment's "Username"
     * fallback.
     */
    public String getUsername() {
        return getFragment().getUsername();
    }

    public Profile getProfile() {
        // Returns null until the fragment's profile request has succeeded.
        return getFragment().getProfile();
    }

    @Override
    public boolean useFadingActionBar() {
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getActBar().setLogo(R.drawable.logo_header);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Uses the same "Username" fallback to the signed-in user as the fragment, so the menu
        // agrees with the shown profile.
        String username = getArgumentString("Username",UserAction.get().getOwnUserName());
        if (UserAction.get().userIsSelf(username)) {
            MenuInflater inflater = getMenuInflater();
            inflater.inflate(R.menu.profile, menu);
        }
        // Returns true in every case, including another user's profile, where the menu stays
        // empty.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean retVal = true;
        switch (item.getItemId()) {
            case R.id.profile_add :
                startActivity(new Intent(getCtx(),HomeAddActivity.class));
                break;
            default :
                // Any item other than profile_add goes to the base class, which supplies the
                // return value.
                retVal = super.onOptionsItemSelected(item);
                break;
        }
        return retVal;
    }

}
