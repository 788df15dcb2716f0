/*
 * Edits an Integer value from 0 to 1000 with a single non-wrapping picker and an optional units
 * label.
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

public class NumberPickerDialog extends CustomPreferenceDialog {

	private static Logger logger = Logger.getLogger(NumberPickerDialog.class);
	private NumberPicker numberPicker;
	private TextView textUnits;
	private String units = "";

	public NumberPickerDialog() {
		super();
	}

	@Override
	public View getPreferenceView(LayoutInflater inflater, Context context) {
		View content = inflater.inflate(R.layout.dialog_number_picker, null);

		numberPicker = (NumberPicker) content.findViewById(R.id.numPicker);
		numberPicker.setMinValue(0);
		numberPicker.setMaxValue(1000);
		// The value must be a non-null Integer in the picker's range, because it is unboxed and
		// used directly as the starting position.
		numberPicker.setValue(((Integer)getValue()));
		numberPicker.setWrapSelectorWheel(false);
		numberPicker.requestFocus();
		numberPicker.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));

		textUnits = (TextView) content.findViewById(R.id.textUnits);
		textUnits.setText(units);


		return content;
	}

	/**
	 * Works before or after the view is built: the units are kept for getPreferenceView and also
	 * set on the label if it already exists.
	 */
	public void setTextUnits(String units) {
		this.units = units;
		if (textUnits != null) {
			textUnits.setText(units);
		}
	}

	

	@Override
	public Object getNewValue() {
		return numberPicker.getValue();
	}

}
