/*
 * Shows one of several exercise lists (recent, browse, favourites, search or GPS), with the kind
 * chosen by the subclass through getType(). loadList() fills the list in one of two ways: recent
 * and favourites come back through a shared callback from ExerciseAction, and the other kinds are
 * read from the local database. setupListItem() binds each row and sends clicks to onListClick().
 * That method opens a drill-down activity for submenu entries and hands leaf exercises to the host
 * activity. Pull-to-refresh is wired only after both initUI() has run and the fragment has become
 * visible, whichever comes last, and a refresh reruns loadList() on a new thread.
 */
package com.britemex.dakota.fragment;

import android.content.Intent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixdedor.util.Callback;
import com.ixdedor.util.Logger;
import com.britemex.dakota.App;
import com.britemex.dakota.R;
import com.britemex.dakota.action.ExerciseAction;
import com.britemex.dakota.activity.ExerciseDrillDownActivity;
import com.britemex.dakota.activity.ExerciseSelectionActivity;
import com.britemex.dakota.activity.ExerciseSelectionGPSActivity;
import com.britemex.dakota.activity.BriteMexActivity;
import com.britemex.dakota.data.Exercise;
import com.britemex.dakota.data.ExerciseMenu;
import com.britemex.dakota.ui.FavouriteButton;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import uk.co.senab.actionbarpulltorefresh.library.ActionBarPullToRefresh;
import uk.co.senab.actionbarpulltorefresh.library.PullToRefreshLayout;
import uk.co.senab.actionbarpulltorefresh.library.listeners.OnRefreshListener;

public abstract class ExerciseListFragment extends I2hPagedListFragmentAsync<ExerciseMenu> implements OnRefreshListener { 

	private static Logger logger = Logger.getLogger(ExerciseListFragment.class);
	ArrayList<Exercise> exerciseList = null;
	private PullToRefreshLayout ptrLayout;

	/**
	 * Request code used when a submenu entry opens ExerciseDrillDownActivity through
	 * startActivityForResult.
	 */
	public final static int ACTION_EXERCISE = 1082;
	/**
	 * Values returned by getType(); loadList() and shouldPullToRefresh() switch on them, and
	 * EXERCISE_BROWSE or any value not listed falls into their default branches.
	 */
	public final static int EXERCISE_RECENT = 0;
	public final static int EXERCISE_BROWSE = 1;
	public final static int EXERCISE_FAVOURITES = 2;
	public final static int EXERCISE_SEARCH = 3;
	public final static int EXERCISE_GPS = 4;

	//Different lists of exercises
	public abstract int getType();

	/**
	 * Parent menu id read by the default (browse) branch of loadList(); 0 unless a subclass
	 * overrides it.
	 */
	public int getParentID(){
		return 0;
	};

	@Override
	public View getFooterView() {
		return null;
	}

	@Override
	protected void initData() throws Exception {
	}

	/**
	 * initUI() and setUserVisibleHint() each set their own flag and check the other's, so
	 * setUpPullToRefresh() runs once both have happened, in either order.
	 */
	boolean initialised = false;
	boolean visibleToUser = false;
	@Override
	public void initUI() {
		super.initUI();
		initialised = true;
		
		logger.debug("Init ui " + getType() +" initialised: "+initialised+" "+visibleToUser);

		if (visibleToUser) setUpPullToRefresh();
	}

	public void setUpPullToRefresh(){
		ptrLayout = (PullToRefreshLayout) findViewById(R.id.ptr_layout);
		
		// If the inflated layout has no ptr_layout view, the error is logged and ptrLayout stays
		// null; the later null checks on ptrLayout cover this case.
		if (ptrLayout==null){
			logger.error("Pull to refresh layout is null");
		} else {

			ActionBarPullToRefresh.from(getActivity())
			.allChildrenArePullable()
			.listener(this)
			.setup(ptrLayout);

			// The gesture is attached in every case but enabled only for list types whose contents
			// can change.
			ptrLayout.setEnabled(shouldPullToRefresh());
		}
		
	}

	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		visibleToUser = isVisibleToUser;
		logger.debug("UserVisible ui " + getType() +" initialised: "+initialised+" "+visibleToUser);
		if (isVisibleToUser && initialised) setUpPullToRefresh();
	}

	public boolean shouldPullToRefresh(){
		// Recent, favourites and search return true; browse, GPS and any other type return false.
		switch (getType()){
		//lists that can change get updated
		case EXERCISE_RECENT: 
		case EXERCISE_FAVOURITES: 
		case EXERCISE_SEARCH: 
			return true;

		//don't update lists that don't change
		default: 
			return false;
		}

	}

	@Override
	protected void onListClick(ExerciseMenu exercise, int index) {
		logger.debug("On list click: "+exercise.getId());
		// Exercise instances are leaves and are selected directly; any other ExerciseMenu is a
		// submenu, opened by id in a new drill-down activity with a slide-in transition.
		if (exercise instanceof Exercise){
			onExerciseSelected((Exercise)exercise);
		} else {
			Intent intent;
			intent = ExerciseDrillDownActivity.createLink(getCtx(), exercise.getId());
			getActivity().startActivityForResult(intent, ACTION_EXERCISE);
			getActivity().overridePendingTransition(R.anim.slideinfromright, R.anim.slideouttoleft);
		}
	}

	/**
	 * Passed to searchExercises() by the EXERCISE_SEARCH branch of loadList(); the empty default
	 * is for subclasses that do not search.
	 */
	public String getSearchTerm(){
		return "";
	}

	

	/**
	 * The choice is handed to whichever of the three known host activities holds this fragment.
	 * Any other host gets an alert, which assumes the context is a BriteMexActivity.
	 */
	private void onExerciseSelected(Exercise exercise) {	
		if (getActivity() instanceof ExerciseSelectionActivity){
			((ExerciseSelectionActivity) getActivity()).onExerciseSelected(exercise);
		} else if (getActivity() instanceof ExerciseDrillDownActivity) {
			((ExerciseDrillDownActivity) getActivity()).onExerciseSelected(exercise);
		} else if (getActivity() instanceof ExerciseSelectionGPSActivity) {
			((ExerciseSelectionGPSActivity) getActivity()).onExerciseSelected(exercise);
		} else {
			((BriteMexActivity) getCtx()).croutonAlert( "Error: Cannot select this exercise");
		}
	}

	@Override
	protected int getLayoutID() {
		return R.layout.exercise_list;
	}


	@Override
	protected int getListID() {
		return android.R.id.list;
	}

	@Override
	protected int getListItemLayoutID() {
		return R.layout.exercise_item;
	}


	/**
	 * Recent and favourites load asynchronously through the callback. Search reads the local
	 * database and posts onListLoaded() to the UI thread. GPS and browse read the local database
	 * and call onListLoaded() directly.
	 */
	@Override
	protected void loadList() {
		List<ExerciseMenu> exerciseMenuList = new ArrayList<ExerciseMenu>();
		
		// For favourites, the received list is also written to the local database through
		// updateFavourites() before it is shown; both remote types then end the refresh indicator
		// if it was set up.
		Callback<ArrayList<ExerciseMenu>> cb = new Callback<ArrayList<ExerciseMenu>>(getCtx()) {
			@Override
			protected void onSuccess(
					ArrayList<ExerciseMenu> exerciseType) throws Exception {
				if (getType()==EXERCISE_FAVOURITES){
					App.get().getDatabase().updateFavourites(exerciseType);
				}
				onListLoaded(exerciseType);

				if (ptrLayout!=null) ptrLayout.setRefreshComplete();
			}
		};

		switch (getType()){
		case EXERCISE_RECENT: 				ExerciseAction.get().getRecentExercises(
				getCtx(), cb);
		break;
		case EXERCISE_FAVOURITES: 	ExerciseAction.get().getFavouriteExercises(
				getCtx(), cb);
		break;
		case EXERCISE_SEARCH:
			// The query runs on whatever thread called loadList(); only showing the results and
			// ending the refresh go through the posted Runnable.
			final List<ExerciseMenu> searchResults = App.get().getDatabase().searchExercises(getSearchTerm());
			h.post(new Runnable(){

				@Override
				public void run() {
					onListLoaded(searchResults);
					if (ptrLayout!=null) ptrLayout.setRefreshComplete();
				}

			});
			break;
			//popular excercises are a special header in GPS browse
		case EXERCISE_GPS:
			// GPS builds a header of popular exercises from the item layout, with the favourite
			// button and chevron hidden. Tapping one selects it directly, which casts each popular
			// entry to Exercise.
			LinearLayout view = (LinearLayout)this.getLayoutInflater().inflate(R.layout.exercise_list_gps_header, null);

			for (final ExerciseMenu exerciseMenu : App.get().getDatabase().getPopularExercises()){
				View exerciseRow = getLayoutInflater().inflate(R.layout.exercise_item, null);
				exerciseRow.findViewById(R.id.favouriteButton).setVisibility(View.GONE);
				exerciseRow.findViewById(R.id.chevron).setVisibility(View.GONE);
				((TextView)exerciseRow.findViewById(R.id.textExerciseName)).setText(exerciseMenu.getName());
				exerciseRow.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						onExerciseSelected((Exercise)exerciseMenu);
					}
				});
				// Each row is inserted at index 1, after the header's first child, so the rows end
				// up in reverse order: popular A, B, C give [first child, C, B, A].
				view.addView(exerciseRow, 1);
			}

			listView.addHeaderView(view);

			exerciseMenuList = App.get().getDatabase().getGPSExercises();

			onListLoaded(exerciseMenuList);
			break;
		default: 				
			// Browse first asks for submenus under the parent; when there are none it shows that
			// parent's exercises instead. A SQLException there is logged and no list is loaded.
			exerciseMenuList =  App.get().getDatabase().getExerciseMenu(getParentID());
			if (exerciseMenuList.size()==0){
				try {
					List<ExerciseMenu> exerciseList = App.get().getDatabase().getExercises(getParentID());

					onListLoaded(exerciseList);
				} catch (SQLException e) {
					logger.error("Exception", e);
				}
			} else {
				onListLoaded(exerciseMenuList);
			}
		}

	}

	@Override
	protected View setupListItem(View convertView, final ExerciseMenu exerciseMenu,
			final int position) {

		TextView textExerciseName = (TextView)convertView.findViewById(R.id.textExerciseName);
		FavouriteButton favouriteButton = (FavouriteButton)convertView.findViewById(R.id.favouriteButton);
		View chevron = convertView.findViewById(R.id.chevron);

		textExerciseName.setText(exerciseMenu.getName());


		// Exercise rows lose the chevron because they have no deeper level. The full record is
		// re-read by id to bind the favourite button, which is also hidden in the GPS list. Menu
		// rows keep the chevron and lose the button.
		if (exerciseMenu instanceof Exercise){
			if (getType()==EXERCISE_GPS) favouriteButton.setVisibility(View.GONE);
			chevron.setVisibility(View.GONE);
			try {
				Exercise exercise = App.get().getDatabase().getExercise(exerciseMenu.getId());
				favouriteButton.setExercise(exercise);
			} catch (SQLException e) {
				logger.error("Exception", e);
			}
		} else {
			favouriteButton.setVisibility(View.GONE);
		}

		// The listener is replaced on every bind because a recycled convertView may now show a
		// different item and position.
		convertView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				onListClick(exerciseMenu, position);
			}
		});

		return convertView;
	}

	@Override
	protected boolean loadNextPage() throws Exception {
		// There is never a next page; loadList() supplies the whole list.
		return false;
	}

	@Override
	public void onRefreshStarted(View view) {

		// Reloads off the calling thread. On an exception, the error is logged and the refresh
		// indicator is cleared through a post; successful loads clear it in their own branches.
		Thread t = new Thread(new Runnable() {

			public void run() {
				try {
					loadList();
				} catch (Exception e) {
					logger.error("Exception", e);
					h.post(new Runnable(){

						@Override
						public void run() {
							ptrLayout.setRefreshComplete();	
						}

					});
				}
			}
		});

		t.start();
	}
}
