/*
 * Shows a single workout loaded by its id. createLink puts the id in the intent extras, the
 * fragment's initData fetches the workout through WorkoutAction and waits until the callback
 * delivers it or reports an error, and initUI then fills in the header, stats and description and
 * adds one row per workout item. The activity uses a fading action bar with a custom header, and
 * the overridden setActionBarAlpha fades the header's title text together with the bar. Rows whose
 * exercise has details open ExerciseDetailsActivity with a slide animation.
 */
package com.britemex.dakota.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixdedor.util.Callback;
import com.ixdedor.util.Logger;
import com.ixdedor.util.image.ImageFrame;
import com.britemex.dakota.R;
import com.britemex.dakota.action.WorkoutAction;
import com.britemex.dakota.data.Exercise;
import com.britemex.dakota.data.Workout;
import com.britemex.dakota.data.WorkoutItem;
import com.britemex.dakota.fragment.I2hFadingActionBarFragmentLoader;
import com.britemex.dakota.ui.HelperFunctions;
import com.britemex.dakota.ui.WorkoutButton;

public class WorkoutActivity extends SingleFragmentActivity<WorkoutActivity.WorkoutActivityFragment> {

    private static Logger logger = Logger.getLogger(WorkoutActivity.class);

    private TextView title;

    /**
     * The "ID" extra is read back by initData, where -1, the default when the extra is missing, is
     * rejected.
     */
    public static Intent createLink(Context ctx, int workoutId) {
        Intent i = new Intent(ctx, WorkoutActivity.class);
        i.putExtra("ID", workoutId);
        return i;
    }


    /**
     * Only the workout's id goes into the intent; the fragment loads the workout again by that id.
     */
    public static Intent createLink(Context ctx, Workout workout) {
        Intent i = new Intent(ctx, WorkoutActivity.class);
        i.putExtra("ID", workout.getId());
        return i;
    }

    @Override
    protected WorkoutActivityFragment createFragment() { return new WorkoutActivityFragment(); }

    @Override
    public boolean useFadingActionBar() { return true; }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Uses the "Title" argument, or an empty title when there is none.
        setTitle(getArgumentString("Title", ""));

        // The header is inflated without a parent. title must be set before setTitleAlpha, which
        // writes to it, and the header then gets a transparent background.
        View v = getLayoutInflater().inflate(R.layout.workout_ab_header, null);
        title = (TextView)v.findViewById(R.id.title);
        setTitleAlpha(0xff);
        v.setBackgroundColor(0x0);
        getActBar().setCustomView(v);
        getActBar().setDisplayShowCustomEnabled(true);
    }

    @Override
    public void setActionBarAlpha(int alpha) {
        super.setActionBarAlpha(alpha);
        // title is still null when the base onCreate calls setActionBarAlpha(0), because this
        // class assigns it only afterwards; the guard skips that early call.
        if( title != null ) {
            setTitleAlpha(alpha);
        }
    }


    public void setTitleAlpha(int alpha) {
        // Keeps the text white and changes only its alpha (0 to 255), so the title fades together
        // with the bar.
        title.setTextColor(Color.argb(alpha,255,255,255));
    }

    public void setTitleText(String text) {
        title.setText(text);
    }

    @Override
    public int getActionBarDrawableID() {
        return R.drawable.ab_background;
    }

    public static final class WorkoutActivityFragment extends I2hFadingActionBarFragmentLoader {


        @Override
        public WorkoutActivity getCtx() {
            return (WorkoutActivity) getActivity();
        }

        @Override
        protected int getLayoutID() { return R.layout.workout; }

        @Override
        protected int getHeaderLayoutID() {
            return R.id.workoutHeaderLayout;
        }

        @Override
        protected int getScrollOrListViewID() {
            return R.id.notifyingScrollView;
        }

        private TextView workoutText;
        private int targetAlpha;

        /**
         * volatile so that the polling loop in initData sees the values written by the callback.
         */
        private volatile Workout workout;
        private volatile Throwable loadError;
        private TextView textTitle;


        @Override
        protected void initData() throws Exception {
            int id = getArgumentInt("ID", -1);
            if(id == -1) throw new Exception("Invalid ID");

            // loadError is reset first, so an earlier failure does not end the wait below.
            loadError = null;
            WorkoutAction.get().getWorkout(getCtx(), id, new Callback<Workout>(getCtx()) {
                @Override
                protected void onSuccess(Workout result) throws Exception {
                    logger.debug("Result: "+result);
                    workout = result;
                    getCtx().setTitleText(workout.getName());
                }

                @Override
                public void onError(Throwable t) {
                    loadError = t;
                }
            });

            // block until the workout has been delivered by the callback, or its load has failed
            while( workout == null && loadError == null ) {
                // Polls every 10 ms; when the load fails, the stored error becomes the cause of
                // the exception thrown below.
                Thread.sleep(10);
            }
            if( workout == null ) {
                throw new Exception("workout could not be loaded", loadError);
            }
        }

        @Override
        protected void initUI() throws Exception {
            super.initUI();

            textTitle = (TextView)findViewById(R.id.textTitle);
            workoutText = (TextView)findViewById(R.id.workoutText);

            TextView numberTakers = (TextView)findViewById(R.id.numberTakers);
            TextView numberDuration = (TextView)findViewById(R.id.numberDuration);
            TextView numberDifficulty = (TextView)findViewById(R.id.numberDifficulty);
            TextView textDescription = (TextView)findViewById(R.id.textDescription);

            LinearLayout layoutWorkoutItemsContainer = (LinearLayout)findViewById(R.id.layoutWorkoutItemsContainer);

            View layoutDifficulty = findViewById(R.id.layoutDifficulty);
            // The difficulty row is hidden when the workout has no difficulty.
            layoutDifficulty.setVisibility(workout.getDifficulty() == null ? View.GONE : View.VISIBLE);

            textTitle.setText(workout.getName());

            numberTakers.setText("" + workout.getTakers());
            // Shown as minutes, e.g. a duration of 45 is displayed as "45m".
            numberDuration.setText(workout.getDuration() + "m");
            numberDifficulty.setText(workout.getDifficulty());

            numberDifficulty.setTextColor(HelperFunctions.getDifficultyTextColor(getCtx(), workout.getDifficulty()));
            // A null or empty description is replaced by the no_description string.
            textDescription.setText((workout.getDescription()==null||workout.getDescription().equals(""))?getString(R.string.no_description):workout.getDescription());

            ((WorkoutButton)findViewById(R.id.buttonWorkout)).setWorkout(workout);

            // One row is inflated per workout item, in list order. The row's root is cast to
            // LinearLayout because its first child acts as the tap target.
            for( final WorkoutItem workoutItem : workout.getWorkoutItems() ) {
                Exercise exercise = workoutItem.getExercise();
                View workOutItemView = getLayoutInflater().inflate(R.layout.workout_item_item, null);
                ((TextView)workOutItemView.findViewById(R.id.textTitle)).setText(exercise.getName());
                ((TextView)workOutItemView.findViewById(R.id.textSubText)).setText(workoutItem.getWorkoutAmountsText());
                ((ImageFrame)workOutItemView.findViewById(R.id.img)).setUrl(exercise.getAvatar().getSmall());
                layoutWorkoutItemsContainer.addView(workOutItemView);

                // Only exercises with details get a tap handler; the others lose their chevron and
                // are made unclickable.
                if( exercise.hasDetails()) {
                    ((LinearLayout) workOutItemView).getChildAt(0).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent intent = ExerciseDetailsActivity.createLink(getCtx(), workoutItem.getExercise().getId());
                            startActivity(intent);
                            getActivity().overridePendingTransition(R.anim.slideinfromright, R.anim.slideouttoleft);
                        }
                    });
                } else {
                    workOutItemView.findViewById(R.id.chevron).setVisibility(View.GONE);
                    ((LinearLayout) workOutItemView).getChildAt(0).setClickable(false);
                }
            }
        }
    }

}
