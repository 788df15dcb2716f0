/*
 * Shows one exercise's progress on its own screen. createLink packs the exercise ID, title and
 * username into extras, and the fragment reads them back by the same keys. The screen needs no
 * login, disables the drawer, shows an up button, and slides out to the right when the user goes
 * back. The title falls back to "Progress" when no "Title" extra is given.
 */
package com.britemex.dakota.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.ixdedor.util.Logger;
import com.britemex.dakota.R;
import com.britemex.dakota.fragment.ProgressFragment;

public class ProgressDetailsActivity extends SingleFragmentActivity<ProgressDetailsActivity.ProgressDetailsFragment> {
    private static Logger logger = Logger.getLogger(ProgressDetailsActivity.class);



    public static Intent createLink(Context ctx,String title, String username, int exerciseID) {
        Intent i = new Intent(ctx,ProgressDetailsActivity.class);
        i.putExtra("ID",exerciseID);
        i.putExtra("Title",title);
        i.putExtra("Username",username);
        return i;
    }

    @Override
    protected boolean requiresLogin() {
        return false;
    }

    @Override
    protected ProgressDetailsFragment createFragment() {
        return new ProgressDetailsFragment();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Called after super.onBackPressed, so the slide animation applies to the transition of
        // the finishing activity.
        overridePendingTransition(R.anim.slideinfromleft, R.anim.slideouttoright);
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(getArgumentString("Title", "Progress"));
        getActBar().setDisplayShowCustomEnabled(true);
        getActBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    protected boolean isDrawerEnabled() {
        return false;
    }

    public static final class ProgressDetailsFragment extends ProgressFragment {

        protected int getExerciseID() {
            // Returns -1 when no "ID" argument is present.
            return getArgumentInt("ID",-1) ;
        }

        protected String getUsername() {
            return getArgumentString("Username");
        }

        @Override
        protected String getTitle() {
            return getArgumentString("Title");
        }
    }
}
