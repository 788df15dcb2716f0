/*
 * Hosts the screen for posting a finished activity, choosing between a plain-record fragment and a
 * workout fragment based on whether a WorkoutProgress extra is present. The header's save button
 * calls the fragment's postActivity, and back is routed to the fragment's confirmResume instead of
 * closing directly.
 */
package com.britemex.dakota.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.ixdedor.util.Logger;
import com.britemex.dakota.R;
import com.britemex.dakota.data.WorkoutProgress;
import com.britemex.dakota.fragment.PostActivityFragment;
import com.britemex.dakota.fragment.PostWorkoutActivityFragment;

public class PostActivity extends SingleFragmentActivity<PostActivityFragment> {
    private static Logger logger = Logger.getLogger(PostActivity.class);


    /**
     * Passes a record ID; with no WorkoutProgress extra, createFragment picks the plain fragment.
     */
    public static Intent createLink(Context ctx, int activityRecordID, String title) {
        Intent i = new Intent(ctx, PostActivity.class);
        i.putExtra("ID", activityRecordID);
        i.putExtra("Title", title);
        return i;
    }

    /**
     * The parcelable WorkoutProgress extra makes createFragment pick the workout fragment.
     */
    public static Intent createLink(Context ctx, WorkoutProgress workoutProgress, String title) {
        Intent i = new Intent(ctx, PostActivity.class);
        i.putExtra("WorkoutProgress", workoutProgress);
        i.putExtra("Title", title);
        return i;
    }





    public static final class PostActivityFragmentImpl extends PostActivityFragment {
    }

    public static final class PostWorkoutActivityFragmentImpl extends PostWorkoutActivityFragment {
    }

    @Override
    protected PostActivityFragment createFragment() {
        // The choice rests only on whether the "WorkoutProgress" parcelable is present among the
        // arguments.
        return getArguments().getParcelable("WorkoutProgress") == null ? new PostActivityFragmentImpl(): new PostWorkoutActivityFragmentImpl();

    }

    @Override
    public BriteMexActivity getCtx() {
        return (BriteMexActivity)super.getCtx();
    }

    @Override
    protected boolean isDrawerEnabled() {
        return false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The title defaults to an empty string and is copied into the custom header.
        setTitle(getArgumentString("Title", ""));
        View v = getLayoutInflater().inflate(R.layout.post_activity_header, null);
        TextView title = (TextView) v.findViewById(R.id.title);
        title.setText(getTitle());
        Button saveButton = (Button) v.findViewById(R.id.saveButton);
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getFragment().postActivity();
            }
        });
        v.setBackgroundColor(0);
        // MATCH_PARENT makes the custom header fill the whole action bar.
        getActBar().setCustomView(v, new ActionBar.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        getActBar().setDisplayShowCustomEnabled(true);
        getActBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public void onBackPressed() {
        // Back asks the fragment to confirm with the GPS resume strings, so the fragment decides
        // whether the screen closes.
        getFragment().confirmResume(R.string.gps_resume_title, R.string.gps_resume_message);
    }

}
