/*
 * Builds ViewPager pages for a list of workouts, showing name, difficulty, number of takers and
 * duration. The whole page is clickable and opens WorkoutActivity for its workout. Each page view
 * is returned as its own key, so destroyItem removes it directly and isViewFromObject compares by
 * identity.
 */
package com.britemex.dakota.adapter;

import android.content.Intent;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.britemex.dakota.R;
import com.britemex.dakota.activity.BriteMexActivity;
import com.britemex.dakota.activity.WorkoutActivity;
import com.britemex.dakota.data.Workout;

import java.util.ArrayList;

public class WorkoutPagerAdapter extends PagerAdapter {

    private final BriteMexActivity ctx;
    private final ArrayList<Workout> workoutList;

    public WorkoutPagerAdapter(BriteMexActivity ctx, ArrayList<Workout> workoutList) {
        this.ctx = ctx;
        this.workoutList = workoutList;
    }

    @Override
    public int getCount() {
        return workoutList.size();
    }

    @Override
    public View instantiateItem(ViewGroup container, final int position) {
        View v = ctx.getLayoutInflater().inflate(R.layout.workout_page, null);

        // Final so the click listener keeps this page's workout.
        final Workout workout = workoutList.get(position);

        TextView textWorkoutName = (TextView) v.findViewById(R.id.textWorkoutName);

        textWorkoutName.setText(workout.getName() + " ");

        TextView difficultyText = (TextView) v.findViewById(R.id.difficultyText);
        difficultyText.setText(workout.getDifficulty());

        TextView noTakersText = (TextView) v.findViewById(R.id.noTakersText);
        // Takers get locale grouping separators, so 1500 may show as "1,500". The duration below
        // is shown as a plain number string.
        noTakersText.setText(String.format("%,d", workout.getTakers()));

        TextView noMinutesText = (TextView) v.findViewById(R.id.noMinutesText);
        noMinutesText.setText("" + workout.getDuration());

        v.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                Intent intent = WorkoutActivity.createLink(ctx, workout);
                ctx.startActivity(intent);

            }
        });

        // Inflated with a null parent, so the page is attached at full size here.
        container.addView(v, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        return v;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public boolean isViewFromObject(View v, Object object) {
        return v == object;
    }


}
