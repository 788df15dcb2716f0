/*
 * Workout item fragment whose progress is a duration in seconds, shown on minutes and seconds
 * pickers that the user can set by hand or fill from a start/pause stopwatch. The timer runnable
 * reschedules itself every second through h and writes the elapsed time into the pickers. The
 * start/pause box stops it, and on resume it shifts the start time so counting continues from
 * whatever the pickers show. onChange checks the item off once the total reaches the target time.
 */
package com.britemex.dakota.fragment;

import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.ixdedor.util.Logger;
import com.britemex.dakota.R;
import com.britemex.dakota.data.ItemProgress;

import net.simonvt.numberpicker.NumberPicker;

public class WorkoutItemTimeFragment extends WorkoutItemFragment implements NumberPicker.OnValueChangeListener{

	private NumberPicker numPickerMins;
	private NumberPicker numPickerSeconds;

	private static Logger logger = Logger.getLogger(WorkoutItemTimeFragment.class);
	@Override
	protected void initData() throws Exception {
	}

	//Time part
	Runnable timerRunnable = new Runnable() {
		@Override
		public void run() {
			// The first run after a fresh start fixes the start time; a resume has already set it
			// in the check box listener.
			if (startTimeMillis == 0)
				startTimeMillis = System.currentTimeMillis();
			long seconds = (System.currentTimeMillis() - startTimeMillis) / 1000;
			final int leftOverSeconds = (int) (seconds % 60);
			// An elapsed 125 s gives 2 minutes and 5 seconds.
			final int mins = (int) Math.floor(seconds / 60f);
			logger.debug("Time: " + mins + " " + leftOverSeconds);
			h.post(new Runnable() {
				@Override
				public void run() {
					numPickerSeconds.changeValueTo(leftOverSeconds);
					numPickerMins.changeValueTo(mins);
				}
			});
			// Reschedules itself, so it keeps ticking until removeCallbacks runs in the
			// start/pause listener or in onDestroy.
			h.postDelayed(this, 1000);
			
		}
	};
	private CheckBox startPauseCheckBox;
	long startTimeMillis = 0;
	@Override
	protected void initUI() throws Exception{
		startPauseCheckBox = (CheckBox) findViewById(R.id.startPauseCheckBox);
		startPauseCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Removed first in both cases: unchecking stops the ticks, and checking again
				// without this would run two loops at once.
				h.removeCallbacks(timerRunnable);
				if (isChecked) {
					if (startTimeMillis != 0) {
						long timeElasped = (numPickerMins.getValue() * 60 + numPickerSeconds.getValue()) * 1000;
						// Pickers at 1:30 put the start 90000 ms in the past, so the next tick
						// shows 1:30 and counts on from there.
						startTimeMillis = System.currentTimeMillis() - timeElasped;
					}
					h.post(timerRunnable);
				}
			}
		});
		
		
		numPickerMins = (NumberPicker) findViewById(R.id.numPickerMins);
		numPickerSeconds = (NumberPicker) findViewById(R.id.numPickerSeconds);
		numPickerMins.setMinValue(0);
		numPickerMins.setMaxValue(1000);
		numPickerMins.setWrapSelectorWheel(false);
		numPickerMins.setValue(0);
		numPickerMins.setFocusable(false);
		numPickerMins.setFocusableInTouchMode(false);

		numPickerSeconds.setMinValue(0);
		numPickerSeconds.setMaxValue(59);
		numPickerSeconds.setWrapSelectorWheel(true);
		numPickerSeconds.setValue(0);
		numPickerSeconds.setFocusable(false);
		numPickerSeconds.setFocusableInTouchMode(false);
		numPickerSeconds.setFormatter(NumberPicker.getTwoDigitFormatter());
		numPickerMins.setOnValueChangedListener(this);
		numPickerSeconds.setOnValueChangedListener(this);
		super.initUI();
    	getProgress();
	}
	

	@Override
	protected void loadProgress(ItemProgress itemProgress) {
		int seconds = itemProgress.getTime();
		int mins = (int) Math.floor(seconds / 60);
		seconds = seconds % 60;
		numPickerMins.setValue(mins);
		numPickerSeconds.setValue(seconds);
		checkBox.setChecked(itemProgress.completed);
	}

	@Override
	public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
		onChange();
	}
	
	@Override
	public void onChange() {
		if (!checkBox.isChecked()) {
			if ((numPickerMins.getValue() * 60 + numPickerSeconds.getValue()) >= itemProgress.getTargetTime()) {
				checkBox.setChecked(true);
			}
		}
		// The target and the saved value are both in seconds: 2 min 5 s is 125.
		int seconds = numPickerMins.getValue() * 60 + numPickerSeconds.getValue();
		itemProgress.setTime(seconds);
		itemProgress.completed = checkBox.isChecked();
		save(itemProgress);
		
	}

	@Override
	protected int getLayoutID() {
		return R.layout.workout_active_time;
	}

	@Override
	public void onDestroy() {
		h.removeCallbacks(timerRunnable);
		super.onDestroy();
	}
}
