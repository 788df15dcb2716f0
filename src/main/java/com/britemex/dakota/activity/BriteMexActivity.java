/*
 * Base screen for the app's activities. It builds a shared layout with a content pane and a left
 * navigation drawer, sends users who are not logged in back to Start, and offers crouton banners,
 * dialogs, a busy spinner and action bar fading. onCreate wires each drawer item through
 * makeOpener and open, which store the chosen screen in pendingActivityClass and close the drawer;
 * the toggle's onDrawerClosed then starts that screen and clears the field. Event bus registration
 * follows the lifecycle: Logout from onCreate to onDestroy, ToastEvent from onResume to onPause.
 * After each resume, a hockey update check runs only when the stored "LastUpdateCheck" time is
 * older than the check interval.
 */
package com.britemex.dakota.activity;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.util.TypedValue;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.analytics.tracking.android.EasyTracker;
import com.ixdedor.util.GenUtils;
import com.ixdedor.util.Logger;
import com.ixdedor.util.Printer;
import com.ixdedor.util.android.ErrorMsg;
import com.ixdedor.util.android.I2hApplication;
import com.ixdedor.util.android.I2hFragmentActivity;
import com.ixdedor.util.android.IFragment;
import com.ixdedor.util.image.ImageFrame;
import com.britemex.dakota.App;
import com.britemex.dakota.R;
import com.britemex.dakota.action.UserAction;
import com.britemex.dakota.events.Logout;
import com.britemex.dakota.events.ToastEvent;
import com.britemex.dakota.ui.CommentDialog;
import com.britemex.dakota.ui.ConfirmDialog;

import de.keyboardsurfer.android.widget.crouton.Crouton;

import net.hockeyapp.android.FeedbackManager;
import net.hockeyapp.android.UpdateManager;
import net.hockeyapp.android.UpdateManagerListener;

/**
 * Subclasses change behaviour by overriding the hooks requiresLogin, isDrawerEnabled,
 * useFadingActionBar and getActionBarDrawableID; K and F are passed straight through to
 * I2hFragmentActivity.
 */
public abstract class BriteMexActivity<K, F extends IFragment> extends I2hFragmentActivity<K,F> {

    private static Logger logger = Logger.getLogger(BriteMexActivity.class);
    private DrawerLayout drawerLayout;
    /**
     * Looked up from R.id.contentPane in onCreate, so it is null before onCreate has run.
     */
    ViewGroup contentPane;
    private ActionBarDrawerToggle drawerToggle;
    /**
     * Screen chosen in the drawer, held until the drawer has finished closing; null means there is
     * nothing to open.
     */
    Class pendingActivityClass;

    public ViewGroup getContentPane() {
        return contentPane;
    }

    /**
     * Returns an empty string when the title is blank or equals the app name, so a title that is
     * only the app name shows as empty.
     */
    public CharSequence getPageTitle() {
        CharSequence tit =  getTitle();
        if( GenUtils.isBlank(tit) || getString(R.string.app_name).equals(tit) ) {
            tit = "";
        }
        return tit;
    }

    public void setPageTitle(String title) {
        setTitle(title);
    }



    /**
     * Uses drawerLayout, which is looked up in onCreate, so this works only after onCreate has run
     * on a layout that has a drawer.
     */
    public void openNavDraw() {
        drawerLayout.openDrawer(findViewById(R.id.left_drawer));
    }



    public void closeNavDraw() {
        drawerLayout.closeDrawer(findViewById(R.id.left_drawer));
    }

    protected void logActivityOpened() {
        App.get().logEvent("Opened "+getClass().getName(), getIntent());
    }

    protected boolean isDrawerEnabled() {
        return true;
    }

    protected boolean requiresLogin() { return true; }
    /**
     * Created while the activity is constructed, so it posts to the main thread; showMessage and
     * showActivitySpinner use it so callers on other threads can still touch views.
     */
    Handler handler = new Handler();

    public boolean useFadingActionBar() { return false; }
    /**
     * Created on the first setActionBarAlpha call and reused afterwards, so later calls only
     * change its alpha.
     */
    private Drawable actionBarDrawable;

    private DrawerLayout.DrawerListener drawerListener;
    public void setDrawerListener(DrawerLayout.DrawerListener drawerListener) {
        this.drawerListener = drawerListener;
    }

    /**
     * Alpha runs from 0 to 255 as in Drawable.setAlpha. When useFadingActionBar is false the
     * requested value is ignored and 255 is used, so onCreate's setActionBarAlpha(0) still gives
     * an opaque bar. The change is applied on the UI thread, so scroll callbacks can call this
     * from any thread.
     */
    public void setActionBarAlpha(int alpha) {
        if( actionBarDrawable == null ) {
            actionBarDrawable = getActionbarDrawable();
            actionBarDrawable.setAlpha(0xff);
            getActBar().setBackgroundDrawable(actionBarDrawable);
        }
        final int finalAlpha = !useFadingActionBar() ? 0xff : alpha;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                actionBarDrawable.setAlpha(finalAlpha);
                getActBar().setBackgroundDrawable(actionBarDrawable);
            }
        });
    }

    public Drawable getActionbarDrawable() {
        // mutate() gives this drawable its own state, so changing its alpha does not change other
        // drawables loaded from the same resource.
        return getResources().getDrawable(getActionBarDrawableID()).mutate();
    }

    /**
     * Hook for subclasses; WorkoutActivity returns its own background here.
     */
    public int getActionBarDrawableID() {
        return R.drawable.header_dark;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // When login is required and no user is logged in, a Logout event is posted and Start is
        // launched with CLEAR_TOP and NEW_TASK; this screen is finished, but onCreate still builds it,
        // as subclasses go on after super.onCreate().
        if( requiresLogin() && !UserAction.get().isUserLoggedIn() ) {
            logger.debug("Posting logout event to eventbus");
            App.get().getEventBus().post(new Logout());
            Intent intent = new Intent(getCtx(), Start.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
            finish();
        }

        // This stays registered for the whole life of the screen, until onDestroy unregisters it,
        // so a logout elsewhere closes every open screen that needs a login.
        App.get().getEventBus().register(this, Logout.class);

        if( logger.isDebug() ) {
            logger.debug("starting "+getClass()+": "+ Printer.print(getIntent()));
        }
        // The view ids looked up below, including contentPane, imgProfile and the left menu items,
        // come from this layout.
        setContentView(R.layout.britemex_activity);

        contentPane = (ViewGroup)findViewById(R.id.contentPane);
        setTitle(getPageTitle());
        if (!useFadingActionBar())
            getActBar().setIcon(R.drawable.logo_naked);


        // Creates the background drawable on the first call. Fading screens start with a fully
        // transparent bar; others get 255 regardless of the value passed.
        setActionBarAlpha(0);

        setUserProfileImage();

        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        // When the layout has no drawer_layout, all drawer, toggle and menu wiring is skipped.
        if( drawerLayout != null ) {
            // A disabled drawer is locked closed and drawerToggle stays null, which is why
            // syncState and onConfigurationChanged check it for null.
            if( !isDrawerEnabled() ) {
                if( logger.isDebug() ) {
                    logger.debug("drawer disabled");
                }
                drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
            } else {
                if( logger.isDebug() ) {
                    logger.debug("drawer enabled");
                }
                drawerToggle = new ActionBarDrawerToggle(getCtx(), drawerLayout, R.string.drawer_open, R.string.drawer_close) {
                    /** Called when a drawer has settled in a completely closed state. */
                    public void onDrawerClosed(View view) {
                        if( logger.isDebug() ) {
                            logger.debug("drawer is closed");
                        }
                        // The chosen screen starts only once the drawer has settled closed, and
                        // the field is cleared so that later closes do not open it again.
                        if( pendingActivityClass != null ) {
                            startActivity(new Intent(getCtx(), pendingActivityClass));
                            pendingActivityClass = null;
                        }
                        if( drawerListener != null ) {
                            logger.debug("Draw close2");
                            drawerListener.onDrawerClosed(view);
                        }
                    }
                    /** Called when a drawer has settled in a completely open state. */
                    public void onDrawerOpened(View drawerView) {
                        if( logger.isDebug() ) {
                            logger.debug("drawer is open");
                        }

                        if( drawerListener != null ) {
                            drawerListener.onDrawerOpened(drawerView);
                        }
                    }

                    @Override
                    public void onDrawerSlide(View drawerView, float slideOffset) {
                        // The super call keeps the toggle's indicator in step with the drawer
                        // while it slides; the listener only gets a copy of the event.
                        super.onDrawerSlide(drawerView, slideOffset);
                        if( drawerListener != null ) {
                            drawerListener.onDrawerSlide(drawerView, slideOffset);
                        }
                    }


                };
                drawerLayout.setDrawerListener(drawerToggle);
            }
            // The home button is enabled in both cases: with the drawer it toggles the drawer, and
            // without it onOptionsItemSelected turns it into a back press.
            getActBar().setDisplayHomeAsUpEnabled(true);
            getActBar().setHomeButtonEnabled(true);
            // Every call passes shown as true, so all six menu items stay visible and get click
            // handlers.
            makeOpener( R.id.leftMenuProfile,true,ProfileActivity.class);
            makeOpener( R.id.leftMenuAddActivity,true,HomeAddActivity.class);
            makeOpener( R.id.leftMenuViewRecent,true,ActivityActivity.class);
            makeOpener( R.id.leftMenuDiscover,true,DiscoverActivity.class);
            makeOpener( R.id.leftMenuSettings,true, SettingsActivity.class);
            makeOpener( R.id.leftMenuProgress,true, ProgressActivity.class);

            findViewById(R.id.leftMenuFeedback).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The hockey key is registered before the feedback screen is shown.
                    FeedbackManager.register(getCtx(), App.get().getHockeyKey());
                    FeedbackManager.showFeedbackActivity(getCtx());
                }
            });

            findViewById(R.id.leftMenuLog).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    CommentDialog cd = new CommentDialog();
                    cd.setTitle("Send details");
                    cd.setMessage("Click send to submit a hockey app crash report.");
                    cd.setYesAction("Send", new CommentDialog.ConfirmTextAction() {
                        @Override
                        public void onConfirm(String comment) {
                            try {
                                // The exception is thrown and caught at once, so that a report
                                // carrying the stored username and the user's comment goes out
                                // through logException, followed by the confirmation banner.
                                throw new Exception("Log sent, user("+getData().getString("DATA_USERNAME") +") comment: "+comment);
                            } catch (Exception e) {
                                App.get().logException(e);
                                croutonConfirm("Thanks, the log has been sent.");
                            }
                        }
                    });

                    cd.setNoAction("Cancel");

                    cd.show(BriteMexActivity.this.getFragManager());

                }
            });
        }

        // Runs after the menu is wired, so that the current screen's menu entry can be marked.
        setHighLighted();

        logActivityOpened();

    }

    public void makeCruton(String text,int col) {
        // Fading screens use the overlay version of the banner layout; the view is inflated
        // without a parent because Crouton attaches it.
        final View view = getLayoutInflater().inflate(useFadingActionBar()?R.layout.crouton_in_overlay_mode:R.layout.crouton, null);
        TextView textView = (TextView)view.findViewById(R.id.textView);
        view.setBackgroundColor(col);
        textView.setText(text);
        // Shown on the UI thread, so the crouton helpers can be called from background threads.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Crouton.make(BriteMexActivity.this, view).show();
            }
        });
    }
    /**
     * A null message is shown as "Error". Alerts and confirmations differ only in their ARGB
     * background colour.
     */
    public void croutonAlert(String s) {
        makeCruton(s == null ? "Error" : s,0xffff4444);
    }

    public void croutonConfirm(String s) {
        makeCruton(s,0xff99cc00);
    }
    /**
     * The int overloads take string resource ids and resolve them with getString.
     */
    public void croutonAlert(int s) {
        makeCruton(getString(s)   ,0xffff4444);
    }
    public void croutonConfirm(int s) {
        makeCruton(getString(s)   ,0xff99cc00);
    }

    public void setUserProfileImage() {
        ImageFrame imageFrame = ((ImageFrame)findViewById(R.id.imgProfile));
        // Shows the profile picture URL from UserAction; it is refreshed only when this method is
        // called again.
        imageFrame.setUrl(UserAction.get().getProfilePicture());
    }

    /**
     * Only screens that require a login close; screens that work without one stay open after a
     * logout.
     */
    public void onEvent(Logout msg) {
        if (requiresLogin()) {
            logger.debug("Logout Message Received");
            finish();
        }
    }

    /**
     * Reached only while this screen is resumed, because the ToastEvent registration lasts from
     * onResume to onPause.
     */
    public void onEvent(ToastEvent toast) {
        if( logger.isDebug() ) {
            logger.debug("onEvent("+toast+")");
        }
        String message = toast.getMessage();
        toast(message);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        App.get().getEventBus().unregister(this, Logout.class);
    }

    @Override
    public void onResume() {
        super.onResume();
        if (!useFadingActionBar())
            setActionBarAlpha(255);
        // Toasts posted as ToastEvents (e.g. by DatePickerDialog) are shown by the screen in front
        // only, so it alone is registered for them while it is resumed.
        App.get().getEventBus().register(this, ToastEvent.class);
    }

    @Override
    protected void onPause() {
        super.onPause();
        App.get().getEventBus().unregister(this, ToastEvent.class);
    }

    /**
     * Compares the exact runtime class name with each menu target, so a subclass of one of those
     * screens gets no highlight. On fading screens the menu root is padded by the action bar
     * height, so the menu starts below the overlaid bar.
     */
    private void setHighLighted() {
        String className = getCtx().getClass().getName();
        if (useFadingActionBar()) {
            TypedValue tv = new TypedValue();
            // Fallback in pixels, used only when the theme does not resolve actionBarSize.
            int actionBarHeight =75;
            if (getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true))
            {
                actionBarHeight = TypedValue.complexToDimensionPixelSize(tv.data,getResources().getDisplayMetrics());
            }
            findViewById(R.id.leftMenuRootView).setPadding(0, actionBarHeight, 0, 0);
        }
        if( className.equals(ProfileActivity.class.getName()) ) {
            ((TextView)findViewById(R.id.leftMenuProfileText)).setTextColor(getResources().getColor(R.color.dot_on));
        } else if( className.equals(ProgressActivity.class.getName()) ) {
            ((ImageView)findViewById(R.id.leftMenuProgressIco)).setImageResource(R.drawable.menu_progress_on);
            ((TextView)findViewById(R.id.leftMenuProgressText)).setTextColor(getResources().getColor(R.color.dot_on));
        } else if( className.equals(HomeAddActivity.class.getName()) ) {
            ((ImageView)findViewById(R.id.leftMenuAddActivityIco)).setImageResource(R.drawable.menu_addactivity_on);
            ((TextView)findViewById(R.id.leftMenuAddActivityText)).setTextColor(getResources().getColor(R.color.dot_on));
        } else if( className.equals(ActivityActivity.class.getName()) ) {
            ((ImageView)findViewById(R.id.leftMenuActivityIco)).setImageResource(R.drawable.menu_activity_on);
            ((TextView)findViewById(R.id.leftMenuActivityText)).setTextColor(getResources().getColor(R.color.dot_on));
        } else if( className.equals(DiscoverActivity.class.getName()) ) {
            ((ImageView)findViewById(R.id.leftMenuDiscoverIco)).setImageResource(R.drawable.menu_discover_on);
            ((TextView)findViewById(R.id.leftMenuDiscoverText)).setTextColor(getResources().getColor(R.color.dot_on));
        } else if( className.equals(SettingsActivity.class.getName()) ) {
            ((ImageView)findViewById(R.id.leftMenuSettingsIco)).setImageResource(R.drawable.menu_settings_on);
            ((TextView)findViewById(R.id.leftMenuSettingsText)).setTextColor(getResources().getColor(R.color.dot_on));
        }

    }

    /**
     * When shown is false the item is hidden instead of wired.
     */
    private void makeOpener(int id,boolean shown,final Class activityClass) {
        if( shown ) {
            View v = findViewById(id);
            v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    open(activityClass);
                }
            });
        } else {
            findViewById(id).setVisibility(View.GONE);
        }
    }

    /**
     * Nothing starts here: closing the drawers triggers onDrawerClosed, which starts the stored
     * class.
     */
    private void open(Class activityClass) {
        pendingActivityClass = activityClass;
        drawerLayout.closeDrawers(); // this will cause an event...
    }


    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        // Exceptions from super.onPostCreate or syncState are logged rather than thrown, so
        // startup goes on.
        try {
            super.onPostCreate(savedInstanceState);
            syncState();
        } catch (Exception e) {
            logger.error(e.getMessage(),e);
        }

    }

    /**
     * Matches the toggle's indicator to the drawer's current open or closed state; it does nothing
     * when there is no toggle.
     */
    public void syncState() {
        if( drawerToggle != null ) {
            drawerToggle.syncState();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        if( logger.isDebug() ) {
            logger.debug("onMenuItemSelected(featureId(), MenuItem("+item+")");
        }
        // With the drawer enabled, the toggle gets the first chance at the item. Home that the
        // toggle does not consume is reported as handled without any action, without the drawer
        // home means back, and any other item goes to super.
        if( !isDrawerEnabled() || !drawerToggle.onOptionsItemSelected(item) ) {
            switch( item.getItemId() ) {
                case android.R.id.home: {
                    if( !isDrawerEnabled() ) {
                        onBackPressed();
                    }
                    break;
                }
                default: {
                    handled = super.onOptionsItemSelected(item);
                }
            }
        }
        return handled;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if( drawerToggle != null ) {
            drawerToggle.onConfigurationChanged(newConfig);
        }
    }

    @Override
    public void showError(ErrorMsg em) {
        // The exception, if any, is logged, the message is shown as an alert banner, and the error
        // is reported only when shouldLogError says so.
        if( em.hasException() ) {
            logger.error(em.getException());
        }
        croutonAlert(em.getMessage());
        if( em.shouldLogError() ) {
            I2hApplication.getI2hApplication().logException(em);
        }
    }

    public void showMessage(final String message) {
        logger.info("showMessage: "+message);
        // Posted to the main-thread handler, so the dialog can be requested from any thread.
        handler.post(new Runnable() {
            @Override
            public void run() {
                ConfirmDialog cd = new ConfirmDialog();
                cd.setMessage(message);
                cd.setYesAction(R.string.ok);
                cd.show(getFragManager());
            }
        });

    }

    public void showActivitySpinner(final boolean show) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                // Shows the spinner in place of the content pane, or the reverse, so the two are
                // never visible together.
                findViewById(R.id.activitySpinnerView).setVisibility(show ? View.VISIBLE : View.GONE);
                findViewById(R.id.contentPane).setVisibility(show ? View.GONE : View.VISIBLE);
            }
        });

    }

    public void logError(String msg) {
        // The message gets an error prefix and the local class name before it goes to App.log.
        log("*****ERROR: "+msg+" ("+getLocalClassName()+")");
    }

    public void log(String msg) {
        App.get().log(msg, this);
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        checkForUpdates();
    }

    protected boolean isCheckNeeded() {
        // A missing key reads as 0, so the first check is always needed. Example: with a last
        // check at time T, the next one is needed only after T + 43200000 ms.
        long lastUpdate = getData().getLong("LastUpdateCheck", 0);
        return System.currentTimeMillis() > (lastUpdate + getMsBetweenUpdateChecks());
    }

    protected long getMsBetweenUpdateChecks() {
        return 43200000L; // 12 hours
    }

    /**
     * Checks in this order: the interval first, then connectivity, and only then runUpdateCheck.
     */
    protected void checkForUpdates() {
        if( !isCheckNeeded() ) {
            if( logger.isDebug() ) {
                logger.debug("no need for update check");
            }
        } else if( !App.get().isConnected() ) {
            if( logger.isDebug() ) {
                logger.debug("we need to do an update check, but we're not connected, so never mind.");
            }
        } else {
            runUpdateCheck();
        }
    }

    protected void runUpdateCheck() {
        if( !App.get().isHockeyVersionUpdateEnabled() ) {
            if( logger.isDebug() ) {
                logger.debug("hockey update checks have been disabled");
            }
        } else {
            logger.info("checking for hockey updates...");
            // The timestamp is stored only in these two callbacks, so a check that ends any other
            // way is tried again on the next resume.
            UpdateManager.register(getCtx(), App.get().getHockeyKey(), new UpdateManagerListener() {
                @Override
                public void onNoUpdateAvailable() {
                    super.onNoUpdateAvailable();
                    logger.info("...no update available");
                    getData().set("LastUpdateCheck", System.currentTimeMillis());
                }

                @Override
                public void onUpdateAvailable() {
                    super.onUpdateAvailable();
                    logger.info("...there is an update available!");
                    getData().set("LastUpdateCheck", System.currentTimeMillis());
                }
            });
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Analytics start and stop are paired with onStart and onStop, so each visible period of
        // the screen is tracked.
        EasyTracker.getInstance(this).activityStart(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        EasyTracker.getInstance(this).activityStop(this);
    }
}
