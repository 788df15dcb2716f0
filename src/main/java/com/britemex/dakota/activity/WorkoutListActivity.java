/*
 * Shows a paged list of workouts in one of three modes held in the "ID" argument: the user's own
 * workouts, the workouts of a given user, or the results of a search. Each createLink factory
 * stores the mode, a "Title" and, where the mode needs it, a "Query" or "Username". The fragment
 * reads these arguments to build the server path and to turn times done, the discover footer and
 * swipe-to-delete on or off. A swipe delete calls WorkoutAction.removeWorkout; on failure it puts
 * the item back at its old position and shows an alert.
 */
package com.britemex.dakota.activity;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.ixdedor.util.Logger;
import com.britemex.dakota.R;
import com.britemex.dakota.action.UserAction;
import com.britemex.dakota.action.WorkoutAction;
import com.britemex.dakota.data.Profile;
import com.britemex.dakota.data.Workout;
import com.britemex.dakota.fragment.I2hPagedListFragmentAsync;
import com.britemex.dakota.fragment.WorkoutListFragment;
import com.britemex.dakota.ui.HelperFunctions;

public class WorkoutListActivity extends SingleFragmentActivity<WorkoutListActivity.WorkoutListFragmentImpl> {

	private static Logger logger = Logger.getLogger(WorkoutListActivity.class);

	
	/**
	 * These mode values are stored under "ID". Each switch below falls back to TYPE_MY_WORKOUTS
	 * when the argument is missing.
	 */
	public static final int TYPE_MY_WORKOUTS = 0;
	public static final int TYPE_USER = 1;
	public static final int TYPE_QUERY = 2;
	
	
	@Override
	protected WorkoutListFragmentImpl createFragment() {
        return new WorkoutListFragmentImpl();
    } 
	
	public static Intent createLink(Context ctx) {
		Intent intent = new Intent(ctx, WorkoutListActivity.class);
		intent.putExtra("ID", TYPE_MY_WORKOUTS);
		intent.putExtra("Title", ctx.getString(R.string.my_workouts));
		return intent;
	}

	public static Intent createLinkFromQuery(Context ctx, String searchTerm) {
		Intent intent = new Intent(ctx, WorkoutListActivity.class);
		intent.putExtra("Query", searchTerm);
		intent.putExtra("Title", searchTerm);
		intent.putExtra("ID", TYPE_QUERY);
		return intent;
	}
	
	
	public static Intent createLinkFromProfile(Context ctx, Profile profile) {
		Intent intent = new Intent(ctx, WorkoutListActivity.class);
		intent.putExtra("Username", profile.getUsername());

		// A profile that belongs to the current user gets the same "my workouts" title. Any other
		// profile gets the possessive form of its short name followed by the users-workouts label.
		if (UserAction.get().userIsSelf(profile.getUsername())) {
			intent.putExtra("Title", ctx.getString(R.string.my_workouts));
		} else {
			intent.putExtra("Title", HelperFunctions.getApostrohpySString(profile.getShortName())+" "+ctx.getString(R.string.users_workouts));
		}
		intent.putExtra("ID", TYPE_USER);
		return intent;
	}
	public static class WorkoutListFragmentImpl extends WorkoutListFragment {

		@Override
		protected void initData() throws Exception {

		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			View view = super.onCreateView(inflater, container, savedInstanceState);
			// The title comes from the Title argument and is applied after the parent has built
			// the view.
			getCtx().setTitle(getArgumentString("Title"));
			return view;
		}

		@Override
		public String getUrl() {
			String url;
			switch (getArgumentInt("ID", TYPE_MY_WORKOUTS)) {
			// The query is percent-encoded, so "push ups" becomes "/workouts?q=push%20ups".
			case TYPE_QUERY: url = "/workouts?q="+Uri.encode(getArgumentString("Query")); break;
			// A user link that points at the current user resolves to the same path as
			// TYPE_MY_WORKOUTS.
			case TYPE_USER: url = UserAction.get().userIsSelf(getArgumentString("Username")) ? "/workouts?mine=true" : "/users/"+getArgumentString("Username")+"/workouts";break;
			default: url ="/workouts?mine=true"; break;
			}
			return url;
		}

		@Override
		public boolean shouldShowUserTimesDone() {
			boolean result = false;
			switch (getArgumentInt("ID", TYPE_MY_WORKOUTS)) {
			case TYPE_QUERY: result = false; break;
			case TYPE_USER: result = UserAction.get().userIsSelf(getArgumentString("Username")); break;
			case TYPE_MY_WORKOUTS: result = true; break;
			default: break;
			}
			return result;
		}
		
		@Override
		public boolean shouldShowDiscoverFooter() {
			// The discover footer appears only in the TYPE_MY_WORKOUTS mode, not on a profile
			// list, even the user's own.
			boolean result = false;
			switch (getArgumentInt("ID", TYPE_MY_WORKOUTS)) {
			case TYPE_QUERY: result = false; break;
			case TYPE_USER: result = false; break;
			case TYPE_MY_WORKOUTS: result = true; break;
			default: break;
			}
			return result;
		}
		
		@Override
		public boolean useSwipeToDismiss() {
			// Swipe-to-delete is offered only where the workouts belong to the current user.
			boolean result = false;
			switch (getArgumentInt("ID", TYPE_MY_WORKOUTS)) {
			case TYPE_QUERY: result = false; break;
			case TYPE_USER: result = UserAction.get().userIsSelf(getArgumentString("Username")); break;
			case TYPE_MY_WORKOUTS: result = true; break;
			default: break;
			}
			return result;
		}
		
		@Override
		protected void onItemSwipeDeleted(final Workout item, final int finalPosition) {
			if (item == null) {
				logger.error("Item is null, cannot delete");
			} else {
				WorkoutAction.get().removeWorkout(getCtx(), item, new com.ixdedor.util.Callback<String>(getCtx()) {
					@Override
					protected void onSuccess(String result) throws Exception {
						
					}					
					@Override
					protected void onError(Throwable e) {
						logger.error("Could not delete item");
						((I2hPagedListFragmentAsync.Adapter) getAdapter()).insert(item,finalPosition);
						((BriteMexActivity)getCtx()).croutonAlert("Could not delete item");
					}
				});
			}
		}
		
		@Override
		protected String swipeToDeleteUndoText() {
			return getString(R.string.swipe_deleted_text_workout);
		}

		@Override
		protected String swipeToDeleteUndoMultipleText() {
			return getString(R.string.swipe_deleted_text_multiple_workout);
		}
	}
}
