/*
 * Shows a user's progress entries, filtered by a type the subclass supplies, as a single-page list
 * whose rows open the details of one entry. loadList sends the asynchronous list request and hands
 * the result to onListLoaded. setupListItem fills each row with the entry's name and a click
 * handler that opens ProgressDetailsActivity for that entry and user.
 */
package com.britemex.dakota.fragment;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.ixdedor.util.Callback;
import com.ixdedor.util.Logger;
import com.britemex.dakota.R;
import com.britemex.dakota.action.ProgressAction;
import com.britemex.dakota.activity.ProgressDetailsActivity;
import com.britemex.dakota.data.ProgressResponceMenu;
import com.britemex.dakota.ui.FavouriteButton;

import java.util.ArrayList;
import java.util.List;

public abstract class ProgressListFragment extends
		I2hPagedListFragmentAsync<ProgressResponceMenu> {

	private static Logger logger = Logger.getLogger(ProgressListFragment.class);

	ArrayList<ProgressResponceMenu> exerciseList = null;

	// Abstract functions
	public abstract String getUsername();

	public abstract String getFilterType();

	
	@Override
	protected void initData() throws Exception {}


	@Override
	protected int getListItemLayoutID() {
		return R.layout.exercise_item;
	}

	@Override
	protected void onListClick(ProgressResponceMenu item, int i) {}

	

	@Override
	public View getFooterView() {
		return null;
	}
	
	@Override
	public void initUI() {
		super.initUI();
	}
	
	@Override
	protected View setupListItem(View row, ProgressResponceMenu responce,
			int i) {
		TextView textExerciseName = (TextView) row
				.findViewById(R.id.textExerciseName);
		FavouriteButton favouriteButton = (FavouriteButton) row
				.findViewById(R.id.favouriteButton);
		View chevron = row.findViewById(R.id.chevron);
		// The shared row layout carries a favourite button, which this list does not use.
		favouriteButton.setVisibility(View.GONE);

		// Set up the item
		textExerciseName.setText(responce.getName());

		// Navigation happens in this row listener; onListClick does nothing.
		row.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The entry's name and ID and the subclass's username select what the details
				// screen shows; the slide animation is applied right after the activity starts.
				Intent intent = ProgressDetailsActivity.createLink(getCtx(),
						responce.getName(), getUsername(), responce.getID());
				getCtx().startActivity(intent);
				getCtx().overridePendingTransition(R.anim.slideinfromright,
						R.anim.slideouttoleft);
			}
		});
		return row;
	}

	@Override
	protected int getListID() {
		return android.R.id.list;
	}

	/**
	 * Always false: the whole list comes from the one loadList request.
	 */
	@Override
	protected boolean loadNextPage() throws Exception {
		return false;
	}

	@Override
	protected int getLayoutID() {
		return R.layout.exercise_list;
	}

	@Override
	protected void loadList() {

		Callback<List<ProgressResponceMenu>> callback = new Callback<List<ProgressResponceMenu>>(
				getCtx()) {

			// Only success is handled here; errors go to the Callback's own handling.
			@Override
			protected void onSuccess(List<ProgressResponceMenu> result)
					throws Exception {
				onListLoaded(result);
			}

		};

		// Make the aysnc request
		ProgressAction.get().getProgressList(getCtx(), getUsername(),
				getFilterType(), callback);
	}

}
