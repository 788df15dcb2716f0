/*
 * Keeps the gender as the persisted string "male" or "female", edited in the dialog through an
 * ImageSwitch whose checked state means male. The gender field holds the value while no dialog is
 * open. onCreateDialogView seeds the switch from that field, and onDialogClosed reads the switch
 * back after a positive close. Each path that commits a value goes through setTheGender, which
 * updates the field and switch, persists the string and calls the change listener.
 */
package com.britemex.dakota.preferences;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Parcel;
import android.os.Parcelable;
import android.preference.DialogPreference;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import com.ixdedor.util.Logger;
import com.ixdedor.util.ui.ImageSwitch;
import com.britemex.dakota.R;

/**
 * A {@link DialogPreference} that allows the user to choose their gender (male
 * or female). This value is stored internally as 'male' or 'female'.
 * 
 */
public class GenderPreference extends DialogPreference {
	private static Logger logger = Logger.getLogger(ImageSwitch.class);
	private String gender;
	private ImageSwitch imageSwitch;

	public GenderPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.gender = "male";
	}

	public GenderPreference(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.gender = "male";
	}

	@Override
	protected View onCreateDialogView() {
		LinearLayout linearLayout = new LinearLayout(getContext());
		imageSwitch = new ImageSwitch(getContext());
		imageSwitch.setImages(R.drawable.switch_mf_male_on,
				R.drawable.switch_mf_female_on);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(500,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		imageSwitch.setLayoutParams(params);
		imageSwitch.setChecked("male".equals(this.gender));
		linearLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT));
		linearLayout.addView(imageSwitch);
		return linearLayout;
	}

	/**
	 * Reads the switch, not the field, so it is valid only after onCreateDialogView has created
	 * the switch.
	 */
	public String getGender() {
		return imageSwitch.isChecked() ? "male" : "female";
	}

	public void setGender(String gender) {
		logger.debug("setGender value :"+gender);
		this.gender = gender;

		if (imageSwitch != null) {
			boolean isChecked = "male".equals(gender);
			imageSwitch.setChecked(isChecked);
		}
	}

	@Override
	protected Object onGetDefaultValue(TypedArray a, int index) {
		return a.getString(index);
	}

	@Override
	protected void onSetInitialValue(boolean restoreValue, Object defaultValue) {
		logger.debug("inital value :"+defaultValue);
		if (restoreValue) {
			// The persisted string is read with the current gender as fallback, then written back
			// and passed to the change listener.
			this.gender = getPersistedString(defaultValue());
			setTheGender(gender);
		} else {
			// Both constructors set the field to "male", so it is null here only after setGender
			// was given null. In that case the default is set without persisting.
			boolean firstTime = null == this.gender;
			setGender((String) defaultValue);
			if (!firstTime) {
				persistGender(this.gender);
			}
		}
	}

	@Override
	protected Parcelable onSaveInstanceState() {
		// A persistent preference rebuilds from storage, so only a non-persistent one carries the
		// gender in SavedState.
		if (isPersistent()) {
			return super.onSaveInstanceState();
		} else {
			SavedState state = new SavedState(super.onSaveInstanceState());
			state.dateValue = this.gender;
			return state;
		}
	}

	@Override
	protected void onRestoreInstanceState(Parcelable state) {

		// The class must match exactly, so only a state written by onSaveInstanceState above is
		// unpacked.
		if (null != state
				&& state.getClass().equals(SavedState.class)) {

			SavedState s = (SavedState) state;
			super.onRestoreInstanceState(s.getSuperState());
			setTheGender(s.dateValue);
		} else {
			super.onRestoreInstanceState(state);
		}

	}

	@Override
	protected void onDialogClosed(boolean shouldSave) {
		if (shouldSave) {
			setTheGender(getGender());
		}
	}

	private void setTheGender(String s) {
		setGender(s);
		persistGender(s);
	}

	private void persistGender(String s) {
		persistString(s);
		callChangeListener(s);
	}
	
	private String defaultValue() {
		if (this.gender == null)
			setGender("male");
		return this.gender;
	}

	private static class SavedState extends Preference.BaseSavedState {
		String dateValue;

		/**
		 * Reads in the same order that writeToParcel writes: superclass state first, then the
		 * gender string.
		 */
		public SavedState(Parcel p) {
			super(p);
			dateValue = p.readString();
		}

		public SavedState(Parcelable p) {
			super(p);
		}

		@Override
		public void writeToParcel(Parcel out, int flags) {
			super.writeToParcel(out, flags);
			out.writeString(dateValue);
		}

		/**
		 * Required by Parcelable so the system can recreate SavedState from a parcel.
		 */
		public static final Parcelable.Creator<SavedState> CREATOR = new Parcelable.Creator<SavedState>() {
			public SavedState createFromParcel(Parcel in) {
				return new SavedState(in);
			}

			public SavedState[] newArray(int size) {
				return new SavedState[size];
			}
		};
	}

}
