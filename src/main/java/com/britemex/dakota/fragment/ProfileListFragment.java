/*
 * Base for paged, pull-to-refresh lists of user profiles fetched from a "/users/<username>/<type>"
 * path, with subclasses supplying the username and type. loadList requests page pageNo. Page 1 or
 * a null result goes to onListLoaded; any other page is appended. loadNextPage moves pageNo past
 * the highest page loaded so far, while a pull to refresh resets it to 1. Each row shows the
 * profile's name, optional details and counts, a follow button hidden for the user's own profile,
 * and an image that opens the profile, as a row click does.
 */
package com.britemex.dakota.fragment;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.ixdedor.util.Callback;
import com.ixdedor.util.Logger;
import com.ixdedor.util.image.ImageFrame;
import com.britemex.dakota.R;
import com.britemex.dakota.action.UserAction;
import com.britemex.dakota.activity.ProfileActivity;
import com.britemex.dakota.data.Profile;
import com.britemex.dakota.ui.FollowingButton;

import java.util.ArrayList;

import uk.co.senab.actionbarpulltorefresh.library.ActionBarPullToRefresh;
import uk.co.senab.actionbarpulltorefresh.library.PullToRefreshLayout;
import uk.co.senab.actionbarpulltorefresh.library.listeners.OnRefreshListener;

public abstract class ProfileListFragment extends I2hPagedListFragmentAsync<Profile> implements OnRefreshListener {
	private static Logger logger = Logger.getLogger(ProfileListFragment.class);

	private PullToRefreshLayout ptrLayout;

	/**
	 * Holds the most recently received page, not the whole list.
	 */
	ArrayList<Profile> profileList = null;
	/**
	 * Volatile because onRefreshStarted writes it from a newly started thread.
	 */
	volatile int pageNo = 1;
	/**
	 * Highest page received so far; loadNextPage never requests a page at or below it.
	 */
	int maxPageLoaded = 1;
	int loaded = 0;

	public String getUsername() {
		return "";
	}

	public String getType() {
		return "";
	}

	/**
	 * With the default empty username and type this yields "/users//".
	 */
	public String getURL() {
		return "/users/" + getUsername() + "/" + getType();
	}
	
	@Override
	protected void listViewConfig(ListView listView) {
	}

	@Override
	public void initData() {
	}

	@Override
	public void initUI() {
		super.initUI();
		
		ptrLayout = (PullToRefreshLayout) findViewById(R.id.ptr_layout);
	
		if (ptrLayout == null) {
			logger.error("Pull to refresh layout is null");
		} else {
			ActionBarPullToRefresh.from(getActivity())
				// Mark All Children as pullable
				.allChildrenArePullable()
				// Set the OnRefreshListener
				.listener(this)
				// Finally commit the setup to our PullToRefreshLayout
				.setup(ptrLayout);
		}
	}

	@Override
	protected void loadList() {
		// The requested page is captured, so the callback acts on it even if pageNo changes before
		// the response arrives.
		final int page = pageNo;
		logger.debug("Loading User Page: " + page);
		UserAction.get().getUserList(getCtx(), getURL(), page, new Callback<ArrayList<Profile>>(getCtx()) {
					@Override
					protected void onSuccess(ArrayList<Profile> result) {
						profileList = result;
						// Page 1 resets the maximum after a refresh; otherwise it only grows. For
						// example, with max 3, a late page 2 leaves it at 3.
						if (page > maxPageLoaded || page == 1)
							maxPageLoaded = page;

						if (profileList != null && page != 1)
							onAppendToList(profileList);
						else // First Page
							onListLoaded(profileList);
					}

					@Override
					public void onError(Throwable e) {
						// Any error is treated as the end of the list, so the loading footer is
						// hidden.
						if (profileList == null || profileList.size() == 0)
							logger.error("Did not get any profiles!", e);
						
						logger.debug("No more profiles...");
						hideFooterView();						
					}
					
					@Override
					public void onFinish() {
						super.onFinish();
						
						// Stops the pull-to-refresh indicator after both success and error.
						ptrLayout.setRefreshComplete();
					}
				});
	}

	@Override
	protected void onListClick(Profile profile, int index) {
		openProfile(profile);
	}

	@Override
	protected int getLayoutID() {
		return R.layout.user;
	}

	@Override
	protected int getListID() {
		return android.R.id.list;
	}
	
	@Override
	protected int getListItemLayoutID() {
		return R.layout.user_following_item;
	}	

	@Override
	protected View setupListItem(View convertView, final Profile profile, int position) {
			View panelRoot = convertView.findViewById(R.id.panelRoot);
		
			TextView 	textLocation, textBio, 
						textWorkouts, textChallenges, 
						textFollowers, textUsername;
			
			textLocation 	= (TextView) panelRoot.findViewById(R.id.editLocation);
			textBio 		= (TextView) panelRoot.findViewById(R.id.textBio);
			textWorkouts 	= (TextView) panelRoot.findViewById(R.id.textWorkouts);
			textChallenges 	= (TextView) panelRoot.findViewById(R.id.textChallenges);
			textFollowers 	= (TextView) panelRoot.findViewById(R.id.textFollowers);
			textUsername 	= (TextView) panelRoot.findViewById(R.id.textUsername);

			ImageFrame imageFrame = (ImageFrame) panelRoot
					.findViewById(R.id.img);
			
			FollowingButton followingButton = (FollowingButton) panelRoot.findViewById(R.id.buttonFollowing);
			// INVISIBLE rather than GONE keeps the row layout the same for the user's own profile.
			followingButton.setVisibility(UserAction.get().userIsSelf(
					profile.getUsername()) ? View.INVISIBLE : View.VISIBLE);			
			
			followingButton.setUser(profile);

			textUsername.setText(profile.getShortName());
			
			// Location, bio and count views are null-checked because the row layout might not
			// contain them, while the name, image and follow button are used directly.
			if (textLocation != null)
				textLocation.setText(profile.getLocation());
			
			if (textBio != null)
				textBio.setText(profile.getBio());
			
			// The workout count both selects the plural form and fills in the number.
			if (textWorkouts != null)
				textWorkouts.setText(
					getResources()
						.getQuantityString(
								R.plurals.workouts,
								profile.getStats().getWorkouts(), 
								profile.getStats().getWorkouts()));
						
			if (textChallenges != null)
				textChallenges.setText(
					getResources()
						.getQuantityString(
								R.plurals.challenges,
								profile.getStats().getChallenges(), 
								profile.getStats().getChallenges()));
		
			if (textFollowers != null)
				textFollowers.setText(
					getResources()
						.getQuantityString(
								R.plurals.followers,
								profile.getStats().getFollowers(), 
								profile.getStats().getFollowers()));
			
			imageFrame.setUrl(profile.getMediumImage());
			imageFrame.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					openProfile(profile);
				}
			});

		return convertView;
	}

	private void openProfile(Profile profile) {
		startActivity(ProfileActivity.createLink(getCtx(), profile));
	}

	@Override
	protected boolean loadNextPage() throws Exception {
		// For example, with pageNo 1 and maxPageLoaded 3, pageNo becomes 3 and then 4, so
		// already-loaded pages are not requested again.
		if (pageNo < maxPageLoaded)
			pageNo = maxPageLoaded;
		pageNo++;

		loadList();
		return true;
	}

	@Override
	public void onRefreshStarted(View view) {
		// The refresh runs off the main thread. pageNo 1 makes the result replace the list, and
		// maxPageLoaded drops back to 1 once that page loads.
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					pageNo = 1;
					loadList();
				} catch (Exception e) {
					// Only a synchronous failure of loadList reaches here. The indicator is
					// stopped through a posted runnable instead of directly from this thread.
					logger.error("Exception", e);
					// Notify PullToRefreshLayout that the refresh has finished
					h.post(new Runnable() {
						@Override
						public void run() {
							ptrLayout.setRefreshComplete();
						}
					});
				}
			}
		}).start();
	}	
}
