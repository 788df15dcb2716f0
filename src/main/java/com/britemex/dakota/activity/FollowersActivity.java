/*
 * Shows the followers of one user in a single ProfileListFragment. createLink puts the username
 * and a screen title into the intent. onCreate shows that title, and FollowersFragment reads the
 * username and asks for the "followers" list type.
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
import com.britemex.dakota.ui.HelperFunctions;

public class FollowersActivity extends SingleFragmentActivity<ProfileListFragment> {
	
	private static Logger logger = Logger.getLogger(FollowersActivity.class);

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(getArgumentString("Title"));
    }	

	public static Intent createLink(Context ctx, Profile profile) {
		Intent intent = new Intent(ctx, FollowersActivity.class);
		intent.putExtra("Username", profile.getUsername());
		
		// handle custom title
		if (UserAction.get().userIsSelf(profile.getUsername())) {
			// For the signed-in user the title is just the followers label.
			intent.putExtra("Title", ctx.getString(R.string.followers));
		} else {
			// For anyone else the title is the profile's short name passed through
			// getApostrohpySString, then a space, then the label.
			String title = HelperFunctions.getApostrohpySString(profile.getShortName()) + " " +
					ctx.getString(R.string.followers);
			intent.putExtra("Title", title);
		}
		
		return intent;
	}
	
	/**
	 * Lets the caller supply the title directly, with no check for the signed-in user.
	 */
	public static Intent createLink(Context ctx, String username, String title) {
		Intent intent = new Intent(ctx, FollowersActivity.class);
		intent.putExtra("Username", username);
	
		intent.putExtra("Title", title);
		
		return intent;
	}
	
	@Override
	protected ProfileListFragment createFragment() {
		
		return new FollowersFragment();
	}

	public static class FollowersFragment extends ProfileListFragment {
			@Override
			public String getUsername(){
				// Reads the "Username" extra, which both createLink methods set.
				return getArgumentString("Username");
			}
			@Override
			public String getType() {
				// This type string selects which profile list the base fragment shows.
				return "followers";
			}
	}
}
