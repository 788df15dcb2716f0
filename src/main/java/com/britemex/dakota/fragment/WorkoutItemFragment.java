/*
 * Base for fragments that show and edit the progress of one workout item inside a
 * WorkoutProgressActivity. setWorkoutItem must run before initUI, which reads the workout and item
 * it stores to fill the title and the item counter. Subclasses build their own inputs and call
 * getProgress to copy the activity's stored progress for this position into them. From onChange
 * they call save, which writes the progress back at the same position. The shared check box sends
 * every toggle to onChange.
 */
package com.britemex.dakota.fragment;

import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.ixdedor.util.Logger;
import com.ixdedor.util.android.I2hFragmentLoader;
import com.britemex.dakota.R;
import com.britemex.dakota.activity.WorkoutProgressActivity;
import com.britemex.dakota.data.ItemProgress;
import com.britemex.dakota.data.Workout;

public abstract class WorkoutItemFragment extends I2hFragmentLoader implements CompoundButton.OnCheckedChangeListener {

	private static Logger logger = Logger.getLogger(WorkoutItemFragment.class);
	
	protected Workout workout;
	public ItemProgress itemProgress;
	protected int position;
	
	protected CheckBox checkBox;

	/**
	 * Called when check box or reps etc change
	 */
	protected abstract void onChange();
	
	public void getProgress() {
		// Reads from the activity rather than from the itemProgress field, so an entry stored
		// there for this position is what gets loaded; with no entry, the inputs keep their
		// defaults.
		ItemProgress itemProgress = getCtx().getWorkoutProgress().getItemProgress(position);
		logger.debug("Getting workout progress: " + position + " " + (itemProgress == null));
		if (itemProgress != null)
			this.loadProgress(itemProgress);
	}
	@Override
	public WorkoutProgressActivity getCtx() {
		return (WorkoutProgressActivity) super.getCtx();
	}
	protected abstract void loadProgress(ItemProgress itemProgress);


	@Override
	protected void initData() throws Exception {
	}


	
	@Override
	protected void initUI() throws Exception{
		if (itemProgress == null) {
			logger.error("itemProgress is null");
			return;
		}
		checkBox = (CheckBox) findViewById(R.id.checkBox);
		checkBox.setOnCheckedChangeListener(this);
		
		TextView numItem = (TextView) findViewById(R.id.numItem);
		TextView textTitle = (TextView) findViewById(R.id.textTitle);
		// Position is zero-based, so the item at position 2 of a 5-item workout shows 3, the
		// R.string.of text, then 5.
		numItem.setText((position + 1) + " " + getString(R.string.of) + " " + workout.getWorkoutItems().size());
		textTitle.setText("" + itemProgress.getName());
	}

	public void setWorkoutItem(Workout workout, ItemProgress itemProgress) {
		this.workout = workout;
		this.itemProgress = itemProgress;
		this.position = itemProgress.getPosition();
		logger.debug("set workout item Item progress: " + itemProgress.getExerciseId());
	}
	

	public void save(ItemProgress itemProgress) {
		getCtx().getWorkoutProgress().setItemProgress(position, itemProgress);
	}


	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		onChange();
	}

}
