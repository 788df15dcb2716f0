/*
 * Edits a Float value with two pickers: one for the whole part, from 0 to 1000, and one for the
 * fraction, in steps set by getDecimalPlaceMultiplier, which subclasses override.
 * getPreferenceView splits the value into those parts, and getNewValue joins them back.
 */
package com.britemex.dakota.preferences;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixdedor.util.Logger;
import com.britemex.dakota.R;

import net.simonvt.numberpicker.NumberPicker;

public class NumberFloatPickerDialog extends CustomPreferenceDialog {

	private static Logger logger = Logger
			.getLogger(NumberFloatPickerDialog.class);
	public NumberPicker numberPicker;
	private TextView textUnits;
	private String units = "";
	public NumberPicker numPickerSub;
	public static float DP_MULTIPLIER_1 = 10;
	public static float DP_MULTIPLIER_2 = 100;
	

	public float getDecimalPlaceMultiplier() {
		return NumberFloatPickerDialog.DP_MULTIPLIER_1;
	}

	@Override
	public View getPreferenceView(LayoutInflater inflater, Context context) {
		View content = inflater.inflate(R.layout.dialog_number_float_picker,
				null);
		float value = (Float) getValue();
		int no = (int) Math.floor(value);
		int noDecimal = Math
				.round(getDecimalPlaceMultiplier() * (value - no));
		// With multiplier 10, 3.96 gives 3 and round(9.6) = 10. Since 10 reaches the multiplier,
		// it carries over to give 4 and 0. With multiplier 100, 2.5 gives 2 and 50.
		if (noDecimal >= getDecimalPlaceMultiplier()) {
			no++;
			noDecimal = 0;
		}
		logger.debug("Number: " + value + " " + no + " " + noDecimal + " "
				+ Math.round(getDecimalPlaceMultiplier() * (value - no)));
		numberPicker = (NumberPicker) content.findViewById(R.id.numPicker);
		numberPicker.setMinValue(0);
		numberPicker.setMaxValue(1000);
		numberPicker.setValue(no);
		numberPicker.setWrapSelectorWheel(false);
		numberPicker.requestFocus();
		numberPicker.setLayoutParams(new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT));

		numPickerSub = (NumberPicker) content.findViewById(R.id.numPickerSub);
		numPickerSub.setMinValue(0);
		// With multiplier 10 the fraction picker runs from 0 to 9. It wraps, while the
		// whole-number picker does not.
		numPickerSub.setMaxValue((int)(getDecimalPlaceMultiplier()-1));
		numPickerSub.setValue(noDecimal);
		numPickerSub.setWrapSelectorWheel(true);
		numPickerSub.requestFocus();
		numPickerSub.setLayoutParams(new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT));

		textUnits = (TextView) content.findViewById(R.id.textUnits);
		textUnits.setText(units);

		return content;
	}

	/**
	 * Can be called before or after the view exists: the text is stored and also applied to the
	 * label once the label has been found.
	 */
	public void setTextUnits(String units) {
		this.units = units;
		if (textUnits != null) {
			textUnits.setText(units);
		}
	}

	@Override
	public Object getNewValue() {
		// The multiplier is a float, so the division keeps the fraction: 4 and 5 with multiplier
		// 10 give 4.5.
		return numberPicker.getValue() + numPickerSub.getValue()
				/ getDecimalPlaceMultiplier();
	}


}
