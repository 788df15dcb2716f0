package com.britemex.dakota.preferences;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.ixdedor.util.ui.ImageSwitch;
import com.britemex.dakota.R;

/**
 * A dialog that allows the user to choose their gender (male
 * or female). This value is stored internally as 'male' or 'female'.
 * 
 */
public class GenderPickerDialog extends CustomPreferenceDialog {

	private ImageSwitch imageSwitch;

	@Override
	public View getPreferenceView(LayoutInflater inflater, Context ctx) {
		imageSwitch = new ImageSwitch(ctx);
		imageSwitch.setImages(R.drawable.switch_mf_male_on,
				R.drawable.switch_mf_female_on);
		// The switch has a fixed width of 500 pixels.
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(500,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		imageSwitch.setLayoutParams(params);
		// The value must be non-null. Only "male" checks the switch; any other string shows
		// female.
		imageSwitch.setChecked(getValue().equals("male"));
		return imageSwitch;
	}

	@Override
	public Object getNewValue() {
		return imageSwitch.isChecked() ? "male" : "female";
	}
	

}
