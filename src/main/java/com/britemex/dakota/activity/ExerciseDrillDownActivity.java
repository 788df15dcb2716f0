/*
 * Lists exercises, either the children of a parent ID or the matches for a search query, and hands
 * a chosen exercise back to the screen that started it. The two createLink overloads put an "ID"
 * or a "Query" extra, and the list fragment reads these to choose browse or search mode.
 * onExerciseSelected returns the exercise as an "Exercise" extra with RESULT_OK and finishes. A
 * RESULT_OK result arriving under request code 1082 is passed back the same way, and the back key
 * finishes with a reverse slide animation.
 */
package com.britemex.dakota.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;

import com.ixdedor.util.Logger;
import com.britemex.dakota.R;
import com.britemex.dakota.data.Exercise;
import com.britemex.dakota.fragment.ExerciseListFragment;

public class ExerciseDrillDownActivity extends SingleFragmentActivity<ExerciseDrillDownActivity.ExerciseListFragmentImpl> {

    private static Logger logger = Logger.getLogger(ExerciseDrillDownActivity.class);

    /**
     * With no "Query" extra, the fragment uses browse mode for this parent ID.
     */
    public static Intent createLink(Context ctx, int ID) {
        Intent i = new Intent(ctx, ExerciseDrillDownActivity.class);
        i.putExtra("ID", ID);
        return i;
    }

    /* Search terms */
    public static Intent createLink(Context ctx, String searchTerm) {
        Intent i = new Intent(ctx, ExerciseDrillDownActivity.class);
        i.putExtra("Query", searchTerm);
        return i;
    }

    @Override
    protected boolean isDrawerEnabled() {
        return false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
     
        getActBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    protected ExerciseListFragmentImpl createFragment() {
        return new ExerciseListFragmentImpl();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean handled;
        // Back finishes with the reverse slide and returns true so the default back handling does
        // not run again, while other keys go to the superclass.
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK: {
                finish();
                overridePendingTransition(R.anim.slideinfromleft,R.anim.slideouttoright);
                handled = true;
                break;
            }
            default: {
                handled = super.onKeyDown(keyCode, event);
            }
        }
        return handled;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a RESULT_OK result under request code 1082 is used, and its data intent must carry
        // an "Exercise" parcelable. Any other result is dropped without calling the superclass.
        if (requestCode == 1082) {
            if (resultCode == RESULT_OK) {
                onExerciseSelected((Exercise) data.getParcelableExtra("Exercise"));
            }

        }
    }

    public void onExerciseSelected(Exercise exercise) {
        // The chosen exercise goes back to the caller as the "Exercise" extra, ending this screen.
        Intent data = new Intent();
        data.putExtra("Exercise", exercise);
        setResult(RESULT_OK, data);
        finish();
    }

    public static final class ExerciseListFragmentImpl extends ExerciseListFragment {

        @Override
        public int getParentID() {
            // Falls back to 0 when the screen was opened from a search link.
            return getArgumentInt("ID", 0);
        }

        /**
         * An empty query string counts as no query, so createLink(ctx, "") opens browse mode with
         * parent ID 0.
         */
        @Override
        public int getType() {
          // 1 without a query, 3 when searching
          return getArgumentString("Query", "").equals("") ? EXERCISE_BROWSE : EXERCISE_SEARCH;
        }
        @Override
        public String getSearchTerm () {
          // An empty string is returned when no query was supplied.
          return getArgumentString("Query", "");
        }
        @Override
        protected boolean loadNextPage() throws Exception {
            // no paging
            return false;
        }

    }
}
