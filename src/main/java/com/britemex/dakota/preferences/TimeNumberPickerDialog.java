/*
 * Edits a duration held as an Integer count of seconds. The duration is shown on hour, minute and
 * second pickers, and getNewValue recombines them into seconds.
 */
package com.britemex.dakota.preferences;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.ixdedor.util.Logger;
import com.britemex.dakota.R;

import net.simonvt.numberpicker.NumberPicker;

public class TimeNumberPickerDialog extends CustomPreferenceDialog {

	private NumberPicker numberPickerMins;
	private NumberPicker numberPickerSeconds;
	private NumberPicker numPickerHours;
	private static Logger logger = Logger
			.getLogger(TimeNumberPickerDialog.class);

	@Override
	public View getPreferenceView(LayoutInflater inflater, Context context) {
		View content = inflater.inflate(R.layout.dialog_time_picker, null);

		numPickerHours = (NumberPicker) content.findViewById(R.id.numPickerHours);
		numPickerHours.setMinValue(0);
		// Hours run from 0 to 24 without wrapping, while minutes and seconds wrap from 59 to 0.
		numPickerHours.setMaxValue(24);
		numPickerHours.setWrapSelectorWheel(false);
		
		numberPickerSeconds = (NumberPicker) content
				.findViewById(R.id.numPickerSeconds);
		numberPickerSeconds.setMinValue(0);
		numberPickerSeconds.setMaxValue(59);
		numberPickerSeconds.setWrapSelectorWheel(true);
		numberPickerSeconds.setFormatter(NumberPicker.getTwoDigitFormatter());

		numberPickerMins = (NumberPicker) content
				.findViewById(R.id.numPickerMins);
		numberPickerMins.setMinValue(0);
		numberPickerMins.setMaxValue(59);
		numberPickerMins.setWrapSelectorWheel(true);
		numberPickerMins.requestFocus();
		numberPickerMins.setFormatter(NumberPicker.getTwoDigitFormatter());
		// A null value is treated as 0 seconds.
		int seconds = (Integer) (getValue() == null ? Integer.valueOf(0)
				: getValue());

		int mins = (int) Math.floor(seconds / 60);
		int hours = 0;
		// Example: 3725 seconds gives 62 minutes, which the loop turns into 1 hour and 2 minutes,
		// and 3725 % 60 leaves 5 seconds.
		while (mins >= 60) {
			mins -= 60;
			hours++;
		}

		numPickerHours.setValue(hours);
		numberPickerMins.setValue(mins);
		numberPickerSeconds.setValue(seconds % 60);

		content.setLayoutParams(new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT));

		return content;
	}

	@Override
	public Object getNewValue() {
		// Reverses the split: 1 * 3600 + 2 * 60 + 5 = 3725.
		return (numPickerHours.getValue() * 60 * 60) + (numberPickerMins.getValue() * 60)
				+ numberPickerSeconds.getValue();
	}

}
