/*
 * Paged, pull-to-refresh list of workouts fetched from the URL returned by getUrl; subclasses pick
 * the user and optional extras through the hook methods. loadList fetches the page held in pageNo
 * and either replaces or appends to the list. loadNextPage advances paging, and onRefreshStarted
 * starts over at page 1. pageNo, maxPageLoaded and refreshGeneration are shared between these and
 * the async callbacks, and each request remembers the generation it began in so results arriving
 * after a refresh are dropped. Tapping a row opens that workout in WorkoutActivity.
 */
package com.britemex.dakota.fragment;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.ixdedor.util.Callback;
import com.ixdedor.util.Logger;
import com.ixdedor.util.image.ImageFrame;
import com.britemex.dakota.Const;
import com.britemex.dakota.R;
import com.britemex.dakota.action.WorkoutAction;
import com.britemex.dakota.activity.DiscoverActivity;
import com.britemex.dakota.activity.WorkoutActivity;
import com.britemex.dakota.data.Workout;
import com.britemex.dakota.ui.WorkoutButton;

import java.util.ArrayList;

import uk.co.senab.actionbarpulltorefresh.library.ActionBarPullToRefresh;
import uk.co.senab.actionbarpulltorefresh.library.PullToRefreshLayout;
import uk.co.senab.actionbarpulltorefresh.library.listeners.OnRefreshListener;

public abstract class WorkoutListFragment extends I2hPagedListFragmentAsync<Workout> implements OnRefreshListener {

	private static Logger logger = Logger.getLogger(WorkoutListFragment.class);
	
	/**
	 * Holds only the most recent successful response, not the whole list; onError uses it to tell
	 * an empty load from running out of pages.
	 */
	ArrayList<Workout> workoutList = null;
    int pageNo = 1;
	int maxPageLoaded = 1;
	// Incremented by each refresh; responses to requests made before it are ignored.
	volatile int refreshGeneration = 0;
	private PullToRefreshLayout ptrLayout;
	
	
    
    /**
     * Defaults for subclasses to override: no discover footer, done counts hidden, and an empty
     * username, which makes getUrl return "/users//workouts".
     */
    public boolean shouldShowDiscoverFooter() {
    	return false;
    }
    public boolean shouldShowUserTimesDone() {
    	return false;
    }
    public String getUsername() {
    	return "";
    }
    public String getUrl() {
    	return "/users/" + getUsername() + "/workouts";
    }
	
	@Override
	protected String getEmptyListMessage() {
		return "No Workouts";
	}

    
    
    
	@Override
	protected void loadList() {
        // Copied into finals because pageNo and refreshGeneration may change before the callback
        // runs.
        final int requestedPage = pageNo;
        final int generation = refreshGeneration;
        logger.debug("Loading Workouts Page: " + requestedPage);

        WorkoutAction.get().getWorkouts(getCtx(), getUrl(), requestedPage, new Callback<ArrayList<Workout>>() {
			@Override
			protected void onSuccess(ArrayList<Workout> result) {
				if (generation != refreshGeneration)
					return;
				workoutList = result;
	        	if (requestedPage > maxPageLoaded)
	        		maxPageLoaded = requestedPage;
	            // Page 1, or a null result, goes through onListLoaded and replaces the list; any
	            // later page is appended.
	            if (workoutList != null && requestedPage != 1)
	            	WorkoutListFragment.this.onAppendToList(workoutList);
	            else
	            	WorkoutListFragment.this.onListLoaded(workoutList);
			}
			
			@Override
			public void onError(Throwable e) {
				if (generation != refreshGeneration)
					return;
	            // The error is logged only if the last response was absent or empty; in both cases
	            // the footer is hidden.
	            if (workoutList == null || workoutList.size() == 0)
	            	logger.error("Did not get any workouts!", e);
	            
	            logger.debug("No more workouts...");
                WorkoutListFragment.this.hideFooterView();
			}
			@Override
			public void onFinish() {
				// Runs without the generation check and completes the pull-to-refresh indicator;
				// ptrLayout is null when the layout has no ptr_layout.
				super.onFinish();
            	if (ptrLayout != null)
            		ptrLayout.setRefreshComplete();
			}

		});
}

	
	@Override
	protected void onListClick(Workout item, int index) {
		Intent intent = WorkoutActivity.createLink(getCtx(), item);
		startActivity(intent);
	}
	@Override
	protected int getLayoutID() {
		return R.layout.workout_list;
	}
	@Override
	protected int getListID() {
		return android.R.id.list;
	}
	@Override
	protected int getListItemLayoutID() {
		return R.layout.workout_item_basic;
	}
	
	
	
	@Override
	protected View setupListItem(View row, Workout workout, int pos) {
    	// A recycled row whose tag differs from its own view id is replaced with a fresh
    	// inflation. The tag is then set to the workout id. The empty-list row recycled here has
    	// the String tag "TAG_DISALLOW_SWIPE", so the tag is compared with equals.
    	if (row.getTag() != null && !row.getTag().equals(row.getId()))
    		row = getLayoutInflater().inflate(this.getListItemLayoutID(), null);
    	
    	row.setTag(workout.getId());
		View panelRoot = row.findViewById(R.id.panelRoot);
		
        TextView textDuration = (TextView) panelRoot.findViewById(R.id.textDuration);
        TextView textDifficulty = (TextView) panelRoot.findViewById(R.id.textDifficulty);
        TextView textPrimaryType = (TextView) panelRoot.findViewById(R.id.textPrimaryType);
        TextView textUsername = (TextView) panelRoot.findViewById(R.id.textUsername);
        TextView textBio = (TextView) panelRoot.findViewById(R.id.textBio);
        TextView textDoneCount = (TextView) panelRoot.findViewById(R.id.textDoneCount);
        WorkoutButton workoutButton = (WorkoutButton) panelRoot.findViewById(R.id.workoutButton);
        ImageFrame imageFrame = (ImageFrame) panelRoot.findViewById(R.id.img);
        imageFrame.setImageResource(Const.getIconIdFromString(workout.getIcon()));
        
        // Each optional view is filled only if this row layout contains it; textUsername receives
        // the workout's name.
        if (textUsername != null)
        	textUsername.setText(workout.getName());
        if (textBio != null)
        	textBio.setText(workout.getDescription());
        if (textDuration != null) {
        	// A duration of 0 hides both the text and its separator dot; otherwise 45 shows as
        	// "45m".
        	panelRoot.findViewById(R.id.textDurationDot).setVisibility(workout.getDuration() == 0 ? View.GONE : View.VISIBLE);
        	textDuration.setVisibility(workout.getDuration() == 0 ? View.GONE : View.VISIBLE);
        	textDuration.setText(workout.getDuration() + "m");
        }
        if (textDifficulty != null) {
        	textDifficulty.setVisibility(workout.getDifficulty() == null ? View.GONE : View.VISIBLE);
        	textDifficulty.setText(workout.getDifficulty());
        }
        if (textPrimaryType != null) {
        	textPrimaryType.setText(workout.getPrimaryExerciseType());
        }
        if (textDoneCount != null) {
        	// Shown only when the subclass opts in through shouldShowUserTimesDone.
        	textDoneCount.setVisibility(shouldShowUserTimesDone() ? View.VISIBLE : View.GONE);
        	textDoneCount.setText(workout.getTimesDone() + "");
        }
        if (workoutButton != null)
        	workoutButton.setWorkout(workout);
		
		
		return row;
	}
	
    
	@Override
	public void initUI() {
		super.initUI();
		if (shouldShowDiscoverFooter()) {
			View workoutFooter = View.inflate(getCtx(), R.layout.my_workouts_footer, null);
			workoutFooter.findViewById(R.id.discoverWorkouts).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(getCtx(), DiscoverActivity.class);
					startActivity(intent);
				}
			});
			// Added only when the subclass asks for it; its discoverWorkouts view opens
			// DiscoverActivity.
			listView.addFooterView(workoutFooter);
		}
		ptrLayout = (PullToRefreshLayout) findViewById(R.id.ptr_layout);
		// Without a ptr_layout the list still works, just without pull-to-refresh; loadList's
		// onFinish checks for this null.
		if (ptrLayout == null) {
			logger.error("Pull to refresh layout is null");
			return;
		}
        // Registers this fragment as the listener, so a pull on any child calls onRefreshStarted.
        ActionBarPullToRefresh.from(getActivity())
        .allChildrenArePullable()
        .listener(this)
        .setup(ptrLayout);
	}
	@Override
	protected boolean loadNextPage() throws Exception {
		// Continues after the highest loaded page, so no loaded page is re-fetched. A refresh
		// resets both counters to page 1.
		if (pageNo < maxPageLoaded)
			pageNo = maxPageLoaded;
		// With pageNo 3 and maxPageLoaded 3, page 4 is requested; with pageNo 2 and maxPageLoaded
		// 4, page 5 is requested.
		pageNo++;
		loadList();
		return true;
	}

	@Override
	public void onRefreshStarted(View view) {
		// loadList is started off the calling thread. If it throws, onFinish may never run, so the
		// refresh indicator is completed here instead.
		// Restarting at page 1 makes onSuccess replace the list rather than append.
		refreshGeneration++;
		pageNo = 1;
		maxPageLoaded = 1;
		new Thread(new Runnable() {
			@Override
			public void run() {
	            try {
		            loadList();
				} catch (Exception e) {
					logger.error("Exception", e);
					h.post(new Runnable() {
						@Override
						public void run() {
			            	if (ptrLayout != null)
			            		ptrLayout.setRefreshComplete();
						}
					});
				}
			}
		}).start();
	}

}
