/*
 * Shows the users that one user follows in a single ProfileListFragment. createLink stores the
 * username and a title in the intent; onCreate shows the title, and FollowingFragment reads the
 * username and requests the "following" list type.
 */
package com.britemex.dakota.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.ixdedor.util.Logger;
import com.britemex.dakota.R;
import com.britemex.dakota.action.UserAction;
import com.britemex.dakota.data.Profile;
import com.britemex.dakota.fragment.ProfileListFragment;

public class FollowingActivity extends SingleFragmentActivity<ProfileListFragment> {
	
	private static Logger logger = Logger.getLogger(FollowingActivity.class);

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(getArgumentString("Title"));
    }


	public static Intent createLink(Context ctx, Profile profile) {
		Intent intent = new Intent(ctx, FollowingActivity.class);
		intent.putExtra("Username", profile.getUsername());
		
		// handle custom title
		if (UserAction.get().userIsSelf(profile.getUsername())) {
			intent.putExtra("Title", ctx.getString(R.string.following));
		} else {
			// Unlike the followers title, the label comes first here: for another user the title
			// is the following label, a space, then the short name with no further formatting.
			String title = ctx.getString(R.string.following) + " " + profile.getShortName();
			intent.putExtra("Title", title);
		}
		
		return intent;
	}
	
	/**
	 * Lets the caller supply the title directly, with no check for the signed-in user.
	 */
	public static Intent createLink(Context ctx, String username, String title) {
		Intent intent = new Intent(ctx, FollowingActivity.class);
		intent.putExtra("Username", username);
		intent.putExtra("Title", title);
		
		return intent;
	}
	
	@Override
	protected ProfileListFragment createFragment() {
		
		return new FollowingFragment();
	}

	public static class FollowingFragment extends ProfileListFragment {

			@Override
			public String getUsername() {
				return getArgumentString("Username");
			}

			@Override
			public String getType() {
				// This type string selects which profile list the base fragment shows.
				return "following";
			}
			
	}
}
