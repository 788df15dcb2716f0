/*
 * Extends the repetition fragment with a weight picker, so an item is auto-completed only when
 * both reps and weight reach their targets, and both values are saved on each change.
 */
package com.britemex.dakota.fragment;

import android.widget.TextView;

import com.ixdedor.util.Logger;
import com.britemex.dakota.R;
import com.britemex.dakota.activity.WorkoutProgressActivity;
import com.britemex.dakota.data.ItemProgress;
import com.britemex.dakota.gps.GpsUtils;

import net.simonvt.numberpicker.NumberPicker;

public abstract class WorkoutItemRepsWeightFragment extends WorkoutItemRepsFragment {

	private static Logger logger = Logger.getLogger(WorkoutItemRepsWeightFragment.class);
	@Override
	protected void initData() throws Exception {
	}


	@Override
	public WorkoutProgressActivity getCtx() {
		return super.getCtx();
	}

	
	@Override
	protected void initUI() throws Exception{
		TextView textUnits = (TextView) findViewById(R.id.textUnits);
		textUnits.setText(GpsUtils.getWeightLabel());
		numPickerWeight = (NumberPicker) findViewById(R.id.numPickerWeight);
		numPickerWeight.setMinValue(0);
		numPickerWeight.setMaxValue(1000);
		numPickerWeight.setWrapSelectorWheel(false);
		numPickerWeight.setValue(0);
		numPickerWeight.setFocusable(false);
		numPickerWeight.setFocusableInTouchMode(false);
		// This fragment is also the reps picker's listener, so a change on either picker leads to
		// the same onChange.
		numPickerWeight.setOnValueChangedListener(this);
		// Called only after the weight picker is built, because it runs getProgress, which
		// dispatches to this class's loadProgress and would otherwise find numPickerWeight unset.
		super.initUI();
    	getProgress();
	}
	

	@Override
	protected void loadProgress(ItemProgress itemProgress) {
		// The picker holds whole numbers, so a stored weight of 22.5 shows as 23, and the next
		// save writes 23 back.
		numPickerWeight.setValue(Math.round(itemProgress.getWeight()));
		numPickerReps.setValue(itemProgress.getAmount());
		checkBox.setChecked(itemProgress.completed);
	}
	private NumberPicker numPickerWeight;

	@Override
	public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
		onChange();
	}
	
	@Override
	public void onChange() {
		if (!checkBox.isChecked()) {
			if (numPickerReps.getValue() >= itemProgress.getTargetAmount()) {
				// Both targets must be met: 10 reps at 40 against targets of 10 reps and 50 leaves
				// the box unchecked.
				if (numPickerWeight.getValue() >= itemProgress.getTargetWeight()) {
					checkBox.setChecked(true);
				}
			}
		}
		itemProgress.setAmount(numPickerReps.getValue());
		itemProgress.setWeight(numPickerWeight.getValue());
		itemProgress.completed = checkBox.isChecked();
		save(itemProgress);
		
	}

	@Override
	protected int getLayoutID() {
		return R.layout.workout_active_reps_weight;
	}
}
