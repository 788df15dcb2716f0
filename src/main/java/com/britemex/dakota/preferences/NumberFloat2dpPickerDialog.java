/*
 * Float picker with two decimal places: the multiplier of 100 makes the fraction picker run from 0
 * to 99.
 */
package com.britemex.dakota.preferences;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;

import net.simonvt.numberpicker.NumberPicker;

public class NumberFloat2dpPickerDialog extends NumberFloatPickerDialog {

	@Override
	public float getDecimalPlaceMultiplier() {
		return NumberFloatPickerDialog.DP_MULTIPLIER_2;
	}

	@Override
	public View getPreferenceView(LayoutInflater inflater, Context context) {
		View content = super.getPreferenceView(inflater, context);

		// This must follow the super call, which assigns numPickerSub. Two digits make 5 read as
		// 05, that is .05.
		this.numPickerSub.setFormatter(NumberPicker.getTwoDigitFormatter());

		return content;
	}

}
