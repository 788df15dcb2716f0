/*
 * Shows the details of one exercise chosen by ID. The activity places a custom header holding the
 * title and a favourite button in the action bar, and its fragment loads the exercise before
 * filling in the text fields and an image carousel. initData starts an asynchronous getExercise
 * call and then polls two volatile fields until the callback stores either the exercise or the
 * failure, so it blocks the thread it runs on. initUI reaches back into the activity's
 * favouriteButton and title, so those must already be set by the activity's onCreate.
 * setActionBarAlpha allows a faded bar only when a loaded exercise has images.
 */
package com.britemex.dakota.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixdedor.util.Callback;
import com.ixdedor.util.Logger;
import com.ixdedor.util.android.LockedAxisTouchListener;
import com.britemex.dakota.R;
import com.britemex.dakota.action.ExerciseAction;
import com.britemex.dakota.adapter.ExerciseImageAdapter;
import com.britemex.dakota.data.Exercise;
import com.britemex.dakota.fragment.I2hFadingActionBarFragmentLoader;
import com.britemex.dakota.ui.FavouriteButton;
import com.viewpagerindicator.CirclePageIndicator;

public class ExerciseDetailsActivity extends SingleFragmentActivity<ExerciseDetailsActivity.ExerciseDetailsFragment> {

    private static Logger logger = Logger.getLogger(ExerciseDetailsActivity.class);
    private FavouriteButton favouriteButton;

    /**
     * The "ID" extra is read back by the fragment, which rejects the missing value -1.
     */
    public static Intent createLink(Context ctx, int ID) {
        Intent i = new Intent(ctx, ExerciseDetailsActivity.class);
        i.putExtra("ID", ID);
        return i;
    }

    @Override
    protected ExerciseDetailsFragment createFragment() {
        return new ExerciseDetailsFragment();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // This runs after super.onBackPressed so the slide-out animation replaces the default exit
        // transition.
        overridePendingTransition(R.anim.slideinfromleft,R.anim.slideouttoright);
    }

    public boolean useFadingActionBar() {
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The title falls back to an empty string when no "Title" argument is present, and
        // setCustomTitleText later replaces it with the exercise name.
        setTitle(getArgumentString("Title", ""));
        View v = getLayoutInflater().inflate(R.layout.exercise_header, null);
        // setCustomTitleText writes through this field, so it cannot be used before onCreate has
        // run.
        this.title = (TextView) v.findViewById(R.id.title);
        title.setText(getTitle());
        favouriteButton = (FavouriteButton) v.findViewById(R.id.favouriteButton);
        v.setBackgroundColor(Color.TRANSPARENT);
        getActBar().setCustomView(v,new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.MATCH_PARENT));
        getActBar().setDisplayShowCustomEnabled(true);
        getActBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    protected boolean isDrawerEnabled() {
        return false;
    }

    private TextView title;
    public void setActionBarAlpha(int alpha) {
        // The bar is forced fully opaque while there is no fragment or exercise, or when the
        // exercise has no images. For example, a request of 0 stays 0 for an exercise with three
        // images but becomes 255 for one with none.
        super.setActionBarAlpha(getFragment() == null || getFragment().exercise == null || getFragment().exercise.getExerciseImages().size() == 0 ? 255 : alpha);
    }

    public void setCustomTitleText(String text) {
        title.setText(text);
    }

    public static final class ExerciseDetailsFragment extends I2hFadingActionBarFragmentLoader {
        /**
         * Both fields are volatile because the callback writes them while initData polls them in
         * its loop.
         */
        private volatile Exercise exercise;
        private volatile Throwable loadError;
        @Override
        protected void initData() throws Exception {
            int ID = getArgumentInt("ID", -1);
            if(ID == -1) {
                throw new IllegalArgumentException("exercise ID must be set");
            }
            // Clearing the previous error before the request keeps a stale failure from ending the
            // wait at once.
            loadError = null;
            ExerciseAction.get().getExercise(getCtx(), ID, new Callback<Exercise>(getCtx()) {
                @Override
                protected void onSuccess(Exercise result) throws Exception {
                    exercise = result;
                }
                @Override
                public void onError(Throwable t) {
                    loadError = t;
                    ((BriteMexActivity) ExerciseDetailsFragment.this.getCtx()).croutonAlert(R.string.error_loading_exercise);
                   
                }
                @Override
                public void onFinish(){
                }
            });
            // wait for the async load to deliver the exercise
            while(exercise == null && loadError == null) {
                Thread.sleep(10);
            }
            // Reaching here without an exercise means onError ended the wait, so its throwable is
            // passed on as the cause.
            if(exercise == null) {
                throw new Exception("exercise could not be loaded", loadError);
            }
            ((BriteMexActivity)getCtx()).setActionBarAlpha(0);
        }

        @Override
        protected int getHeaderLayoutID() {

            // The pager holder view id, not a layout, is returned as the header.
            return R.id.pagerHolder;
        }
        
        @Override
        protected int getScrollOrListViewID() {
            return R.id.scrollView;
        }

        @Override
        public Drawable getActionBarLogo(int alpha) {
            Drawable logo = getResources().getDrawable(R.drawable.nav_logo);
            // The logo stays fully opaque whatever alpha is passed in.
            logo.setAlpha(255);
            return logo;
        }


        @Override
        protected int getLayoutID() {
            return R.layout.exercise;
        }

        @Override
        protected void initUI() throws Exception {
            super.initUI();
            ((ExerciseDetailsActivity) getActivity()).favouriteButton.setExercise(exercise);
            ((ExerciseDetailsActivity) getActivity()).setCustomTitleText(exercise.getName());

            TextView
                textDescription = (TextView) this.findViewById(R.id.textDescription),
                textSteps = (TextView) this.findViewById(R.id.textSteps),
                textProgression = (TextView) this.findViewById(R.id.textProgression);

            textDescription.setText(exercise.getDescription());
            textSteps.setText(exercise.getSteps());
            textProgression.setText(exercise.getProgression());
            

            // Without images, hide the pager and push the details below the action bar
            if(exercise.getExerciseImages().size() == 0) {
              findViewById(R.id.pagerHolder).setVisibility(View.GONE);
              
              int actionBarHeight = 75; // fallback if the theme gives no action bar size
              TypedValue tv = new TypedValue();
              if (getActivity().getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true)) {
                  actionBarHeight = TypedValue.complexToDimensionPixelSize(tv.data,getResources().getDisplayMetrics());
              }
              logger.debug("Actionbar height: " + actionBarHeight);
              // The cast requires exerciseDetailsHolder to sit inside a LinearLayout.
              LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)findViewById(R.id.exerciseDetailsHolder).getLayoutParams();
              params.setMargins(0, actionBarHeight, 0, 0);
              findViewById(R.id.exerciseDetailsHolder).setLayoutParams(params);
            }

            ViewPager pager = (ViewPager) this.findViewById(R.id.pager);
            // Horizontal drags stop the parent from intercepting touches so the pager can swipe,
            // while vertical drags let the parent scroll. Returning false still lets the pager
            // handle each event.
            pager.setOnTouchListener(new LockedAxisTouchListener(){
                @Override
               public boolean consumeScrollEvent(View v, boolean isHorizontal, boolean isNew, MotionEvent event) {
                    if(logger.isDebug()) {
                        logger.debug("ptl: viewpager touched, isHorizontal: " + isHorizontal);
                    }
                    v.getParent().requestDisallowInterceptTouchEvent(isHorizontal);
                    return false;
                }
            });
            
            CirclePageIndicator carouselIndicator = (CirclePageIndicator) this.findViewById(R.id.circlePageIndicator);

            // hide the carousel indicator when there is only a single image
            if (exercise.getExerciseImages() == null || exercise.getExerciseImages().size() == 1 ) {
                carouselIndicator.setVisibility(View.GONE);
            }

            ExerciseImageAdapter pagerAdapter = new ExerciseImageAdapter(this.getCtx(), exercise);
            
            pager.setAdapter(pagerAdapter);
            carouselIndicator.setViewPager(pager);
            // The height is the width divided by 1.5, so a width of 1080 gives 720. The
            // FrameLayout params require the pager's parent to be a FrameLayout.
            if(pagerAdapter.getCount() >= 1) {
                float aspect = 1.5f;
                int height = (int)(getWidth() / aspect);
                logger.debug("New height: "+height + " "+ getWidth() + " " + aspect);
                pager.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height));
            }
        }

    }
}
