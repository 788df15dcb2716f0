/*
 * Hosts a single fragment that lists activity entries for either the current user or another user.
 * The Intent from createLink carries a Title and, for a specific profile, a Username; onCreate
 * falls back to the activity string when the title is blank. The profile menu is inflated only for
 * the user's own feed and cleared in onPrepareOptionsMenu for anyone else's. The nested fragment
 * reads the username from its arguments, enables local items and swipe-to-dismiss only for the own
 * feed, deletes swiped uploaded items on the server and puts them back on failure. A spinner is
 * shown when the fragment view is created and hidden once the list has loaded.
 */
package com.britemex.dakota.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.ixdedor.util.Callback;
import com.ixdedor.util.GenUtils;
import com.ixdedor.util.Logger;
import com.britemex.dakota.R;
import com.britemex.dakota.action.ActivityAction;
import com.britemex.dakota.action.UserAction;
import com.britemex.dakota.data.IActivityDetail;
import com.britemex.dakota.data.Profile;
import com.britemex.dakota.fragment.ActivityFragment;
import com.britemex.dakota.fragment.I2hPagedListFragmentAsync;
import com.britemex.dakota.ui.HelperFunctions;

public class ActivityActivity extends SingleFragmentActivity<ActivityActivity.ActivityFragmentImp>{

	private static Logger logger = Logger.getLogger(ActivityActivity.class);
	
	/**
	 * No Username extra is set, so the fragment treats this as the user's own feed.
	 */
	public static Intent createLink(Context ctx) {
		Intent i = new Intent(ctx, ActivityActivity.class);
		i.putExtra("Title", ctx.getString(R.string.activity));
		return i;
	}
	
	public static Intent createLink(Context ctx, Profile p) {
		// Delegates with empty filters.
		return createLink(ctx, p, ""); 
	}
	
	public static Intent createLink(Context ctx, Profile p, String filters) {
		Intent i = new Intent(ctx, ActivityActivity.class);
		i.putExtra("Username", p.getUsername());
		// The user's own profile gets the plain title; other profiles get getApostrohpySString of
		// the short name, followed by the activity string.
		if (UserAction.get().userIsSelf(p.getUsername())) {
			i.putExtra("Title", ctx.getString(R.string.activity));
		} else {
			i.putExtra("Title", HelperFunctions.getApostrohpySString(p.getShortName())+" "+ctx.getString(R.string.activity));
		}
		return i;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A missing or blank title falls back to the activity string resource.
		if (GenUtils.isBlank(getArgumentString("Title"))) {
			setTitle(R.string.activity);
		} else {
			setTitle(getArgumentString("Title"));
		}
	}
	
	@Override
	protected ActivityFragmentImp createFragment() {
		return new ActivityFragmentImp();
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// With no Username argument this defaults to the user's own name, so a generic link counts
		// as the user's own feed.
		String username = getArgumentString("Username", UserAction.get().getOwnUserName());
		if (UserAction.get().userIsSelf(username)) {
			getMenuInflater().inflate(R.menu.profile, menu); 
		}
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	  
	  switch (item.getItemId()) {
	  
		case R.id.profile_add:
			// The profile_add item opens HomeAddActivity.
			startActivity(new Intent(getCtx(), HomeAddActivity.class));
			return true;
		default:
			return super.onOptionsItemSelected(item);
		} 
		
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		logger.debug("prepare options menu: "+getFragment().getUsername());
		// A null username means the user's own feed and keeps the menu; for another user's feed
		// the menu is cleared so profile actions are hidden.
		if (getFragment().getUsername() != null && !UserAction.get().userIsSelf(getFragment().getUsername())) {
			menu.clear();
		}
		
		return super.onPrepareOptionsMenu(menu);
	}
	
	public static final class ActivityFragmentImp extends ActivityFragment {

		@Override
		protected void initData() throws Exception {  
		}
		
		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			View view = super.onCreateView(inflater, container, savedInstanceState);
			((BriteMexActivity) getActivity()).showActivitySpinner(true);
			return view;
		}
			
		@Override
		protected boolean useFadingActionBar() {
			return false; 
		}
		
		@Override
		public BriteMexActivity getCtx() {
			return (BriteMexActivity) super.getCtx();
		}
		
		@Override
		public String getUsername() {
			return getArgumentString("Username"); 
		}
		
		@Override
		public boolean isLocalVisible() { 
			// A null username is treated as the user's own feed.
			return getUsername() == null || UserAction.get().userIsSelf(getUsername());
		}
		
		@Override
		public boolean useSwipeToDismiss() {
			// Swipe-to-dismiss is enabled only on the user's own feed.
			return getUsername() == null || UserAction.get().userIsSelf(getUsername());
		}
		
		@Override
		public String getType() {
			return null;
		}
		
		@Override
		protected void onItemSwipeDeleted(final IActivityDetail item, final int finalPosition) {
			// The item has already been swiped out of the list, so every early return below leaves
			// it removed locally without a server call.
			if (item == null) {
				logger.error("Item is null, cannot delete");
				return;
			}
			
			if (item.isUploaded()) { //uploaded items must also be deleted on the server
				logger.debug("Final delete of item: "+item.getId() + " "+item.getText());
				// Without links no delete URL is available; the error is logged and nothing is
				// sent.
				if (item.getLinks() == null) {
					logger.error("Item links is null, cannot delete");
				} else {
					if (item.getLinks().getDeleteURL() == null || GenUtils.isBlank(item.getLinks().getDeleteURL()) ) {
						logger.error("Delete url is null or empty, cannot delete "+item.getLinks().getDeleteURL());
						return;
					} else {
						// Success needs no action because the item is already gone from the
						// adapter.
						ActivityAction.get().deleteActivity(getCtx(), item.getLinks().getDeleteURL(), new Callback<String>(getCtx()) {

							@Override
							protected void onSuccess(String result) throws Exception {
							}

							@Override
							protected void onError(Throwable e) {
								// On failure the user sees an alert, the error is logged, and the
								// item is reinserted at its old position so the list again matches
								// the server.
								ActivityFragmentImp.this.getCtx().croutonAlert(R.string.error_deleting_item);
								logger.error(ActivityFragmentImp.this.getString(R.string.error_deleting_item)); 
								
								//we'll add it back in
								((I2hPagedListFragmentAsync.Adapter) ActivityFragmentImp.this.getAdapter()).insert(item, finalPosition);
							}
							
					 		@Override
					 		public void onFinish() {
					 		}
						});
					}
				}
			} 
		}

		@Override
		protected String swipeToDeleteUndoText() {
			return getString(R.string.swipe_deleted_text_act);
		}
		
		@Override
		protected String swipeToDeleteUndoMultipleText() {
			return getString(R.string.swipe_deleted_text_multiple_act);
		}
		
		@Override
		public View getHeaderView() { 
			return null;
		} 

		
		@Override
		public void onLoadListFinished() {
			// The spinner update is posted to handler h, and the getActivity check skips it when
			// the fragment is no longer attached.
			h.post(new Runnable() {
				@Override
				public void run() {
					if (getActivity() != null) {
						ActivityFragmentImp.this.getCtx().showActivitySpinner(false);
					}
				}
			});
		}
		
		@Override
		public void onRefreshStarted(View view) {
			super.onRefreshStarted(view);
		}
	}
	
}
