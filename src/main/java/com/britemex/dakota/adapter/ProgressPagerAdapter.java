/*
 * Builds ViewPager pages of progress figures, one per Progress entry. For each page it looks up
 * the matching Exercise in the app database, then fills the labels through setUpProgressPagerItem.
 * That method is public and static, so other code can fill the same layout from its own view.
 * Week, month and all-time totals are scaled by the exercise's conversion factor before
 * formatting. Tapping a page opens ProgressActivity for that exercise, with a title built from a
 * short name and the progress_user string.
 */
package com.britemex.dakota.adapter;

import android.content.Intent;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ixdedor.util.Logger;
import com.britemex.dakota.App;
import com.britemex.dakota.R;
import com.britemex.dakota.activity.ProfileActivity;
import com.britemex.dakota.activity.ProgressActivity;
import com.britemex.dakota.activity.BriteMexActivity;
import com.britemex.dakota.data.Exercise;
import com.britemex.dakota.data.Progress;
import com.britemex.dakota.ui.HelperFunctions;

import java.sql.SQLException;
import java.util.ArrayList;

public class ProgressPagerAdapter extends PagerAdapter {

    private static Logger logger = Logger.getLogger(ProgressPagerAdapter.class);

    private final BriteMexActivity ctx;
    private final ArrayList<Progress> progressList;
    /**
     * Passed to ProgressActivity as the user, and used as the default short name in the title.
     */
    private final String username;

    public ProgressPagerAdapter(BriteMexActivity ctx, ArrayList<Progress> progressList, String username) {
        this.ctx = ctx;
        this.progressList = progressList;
        this.username = username;
    }

    @Override
    public int getCount() {
        return progressList.size();
    }

    @Override
    public View instantiateItem(ViewGroup container, final int position) {
        View v = ctx.getLayoutInflater().inflate(R.layout.progress_page, null);


        final Progress progress = progressList.get(position);

        // get the exercise
        Exercise exercise = null;
        // A failed lookup is only logged and leaves exercise null. The setup call below then
        // throws on its first exercise access, and that error is logged too, so the page is still
        // added to the container.
        try {
            exercise = App.get().getDatabase().getExercise(progress.getExerciseID());
        } catch (SQLException e) {
            logger.error("Exception", e);
        }


        // get the UI done
        try {
            setUpProgressPagerItem(v, progress, exercise);
        } catch(Exception e) {

            logger.error("Exception setting up pager: ", e);
        }


        container.addView(v, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        // and when this is clicked
        v.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                String usershortname = username;

                // Inside a ProfileActivity, the title uses that activity's profile short name
                // instead of username. username is still passed as the first argument.
                if (ctx instanceof ProfileActivity) {
                    usershortname = ((ProfileActivity) ctx).getProfile().getShortName();
                }

                Intent intent = ProgressActivity.createLink(ctx, username,
                        HelperFunctions.getApostrohpySString(usershortname) + " " + ctx.getString(R.string.progress_user),
                        progress.getExerciseID());
                ctx.startActivity(intent);
            }
        });

        return v;
    }

    public static void setUpProgressPagerItem(View v, Progress progress, Exercise exercise) {
        setUpProgressPagerItem(v, progress, exercise, null);
    }

    /**
     * A null title falls back to the progress slug, and either way a trailing space is appended.
     * exercise must be non-null, since every figure reads from it.
     */
    public static void setUpProgressPagerItem(View v, Progress progress, Exercise exercise, String title) {
        TextView textSportName = (TextView) v.findViewById(R.id.textSportName);

        textSportName.setText(title == null ? progress.getSlug() + " " : title + " ");

        TextView textSportUnits = (TextView) v.findViewById(R.id.textSportsUnits);
        textSportUnits.setText(exercise.getUnits());

        TextView numberWeek = (TextView) v.findViewById(R.id.numberWeek);
        // Each total is multiplied by the conversion factor before formatting. For example, a week
        // value of 10 with factor 2 is formatted as 20.
        numberWeek.setText(HelperFunctions.formatExerciseNumber(exercise.getType(), progress.getWeek() * exercise.getConversionFactor()));

        TextView numberMonth = (TextView) v.findViewById(R.id.numberMonth);
        numberMonth.setText(HelperFunctions.formatExerciseNumber(exercise.getType(), progress.getMonth() * exercise.getConversionFactor()));

        TextView numberAllTime = (TextView) v.findViewById(R.id.numberAllTime);
        numberAllTime.setText(HelperFunctions.formatExerciseNumber(exercise.getType(), progress.getAllTime() * exercise.getConversionFactor()));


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
