package com.britemex.dakota.preferences;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.ixdedor.util.Logger;
import com.britemex.dakota.R;

/**
 * A dialog that allows the user to choose a difficulty from a group of radio
 * buttons.
 * <p/>
 * The value is the index of the chosen button. A negative value leaves no
 * button selected.
 * 
 */
public class DifficultyDialog extends CustomPreferenceDialog {

	private static Logger logger = Logger
			.getLogger(CustomPreferenceDialog.class);

	private RadioGroup radioGroup;

	@Override
	public View getPreferenceView(LayoutInflater inflater, Context context) {
		// The root of this layout is the RadioGroup, and its children are the buttons in index
		// order.
		this.radioGroup = (RadioGroup) inflater.inflate(R.layout.dialog_difficulty_row, null);
		if (getValue() != null) {
			int index = (Integer) getValue();
			// A non-negative value must be a valid child index. A negative value leaves every
			// button unchecked.
			if (index >= 0) {
				((RadioButton) radioGroup.getChildAt(index)).setChecked(true);
			}
		}
		return radioGroup;
	}

	@Override
	public Object getNewValue() {
		// With nothing checked, the id is -1, no view is found, and indexOfChild gives -1.
		return radioGroup.indexOfChild(radioGroup.findViewById(radioGroup
				.getCheckedRadioButtonId()));
	}

}
