/*
 * Workout item fragment whose progress is a repetition count, entered on a picker from 0 to 1000
 * and saved together with the completion check box on every change.
 */
package com.britemex.dakota.fragment;

import com.ixdedor.util.Logger;
import com.britemex.dakota.R;
import com.britemex.dakota.data.ItemProgress;

import net.simonvt.numberpicker.NumberPicker;

public abstract class WorkoutItemRepsFragment extends WorkoutItemFragment implements NumberPicker.OnValueChangeListener {

	private static Logger logger = Logger.getLogger(WorkoutItemRepsFragment.class);

	protected NumberPicker numPickerReps;
	@Override
	protected void initData() throws Exception {
	}
	
	@Override
	protected void initUI() throws Exception{
		// Runs first so the base class has assigned checkBox before getProgress and onChange use
		// it.
		super.initUI();
		numPickerReps = (NumberPicker) findViewById(R.id.numPickerReps);
		numPickerReps.setMinValue(0);
		numPickerReps.setMaxValue(1000);
		numPickerReps.setWrapSelectorWheel(false);
		numPickerReps.setValue(0);
		numPickerReps.setFocusable(false);
		numPickerReps.setFocusableInTouchMode(false);
		numPickerReps.setOnValueChangedListener(this);
    	getProgress();
	}
	
	@Override
	protected void loadProgress(ItemProgress itemProgress) {
		logger.debug("Loading progress " + itemProgress.getAmount());
		numPickerReps.setValue(itemProgress.getAmount());
		// Set after the picker, so if this fires onCheckedChanged, the save that follows uses the
		// loaded amount.
		checkBox.setChecked(itemProgress.completed);
	}


	@Override
	protected int getLayoutID() {
		return R.layout.workout_active_reps;
	}



	@Override
	public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
		onChange();
	}
	@Override
	public void onChange() {
		if (!checkBox.isChecked()) {
			// The box is only ever checked automatically, never cleared: with a target of 10,
			// picking 10 checks it, and going back to 8 leaves it checked.
			if (numPickerReps.getValue() >= itemProgress.getTargetAmount()) {
				checkBox.setChecked(true);
			}
		}
		logger.debug("Saving Item progress: " + itemProgress.getExerciseId());
		itemProgress.setAmount(numPickerReps.getValue());
		itemProgress.completed = checkBox.isChecked();
		save(itemProgress);
	}
}
