/*
 * A favourite checkbox bound to one Exercise. Checking or unchecking it sends a favourite or
 * unfavourite request, and the reply updates the box, the exercise's favourite path and the stored
 * exercise. A flag lets only one request run at a time. The callbacks write the checked state back
 * to match the server's answer or to undo the user's change.
 */
package com.britemex.dakota.ui;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.ixdedor.util.Callback;
import com.ixdedor.util.Logger;
import com.britemex.dakota.App;
import com.britemex.dakota.R;
import com.britemex.dakota.action.ExerciseAction;
import com.britemex.dakota.activity.BriteMexActivity;
import com.britemex.dakota.data.Exercise;

import org.json.JSONObject;

public class FavouriteButton extends CheckBox implements CompoundButton.OnCheckedChangeListener {
	
	private static Logger logger = Logger.getLogger(FavouriteButton.class);

	public FavouriteButton(Context context) {
		super(context);
		init(context);
	}

	public FavouriteButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}
	
	public FavouriteButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	private void init(Context ctx) {
	}
	
	/* =================================================================================
	 * =                                 State Variables                                =
	 * ================================================================================= */
	
	private Exercise exercise;
	
	/**
	 * True from the moment a request is sent until its callback runs; while it is true, check
	 * changes send nothing.
	 */
	private boolean sendingRequestActive = false;
	
	/* ================================================================================
	 * =                                  Data Fetching                                 =
	 * ================================================================================ */
	
	public void setExercise(Exercise exercise) {
		this.exercise = exercise;
		// Reads from exercise, so it must not be null.
		logger.debug("Exercise: " + exercise.getId() + " " + exercise.isFavourite() + " " + exercise.getName());
		// The listener is detached while the box mirrors the exercise's favourite state, so
		// binding an exercise never sends a request.
		this.setOnCheckedChangeListener(null);
		this.setChecked(exercise.isFavourite());
		this.setOnCheckedChangeListener(this);
	}
	
	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		if(!sendingRequestActive) {
			sendingRequestActive = true;
			if(isChecked) {
				// getContext must be an Activity, since it is cast for the request.
				ExerciseAction.get().setFavouriteExercise((Activity) getContext(), exercise, new Callback<String>() {
					@Override
					protected void onSuccess(String result) throws Exception {
						JSONObject json = new JSONObject(result);
						String path = json.getString("path");
						logger.debug("Setting fav path: " + path);
						exercise.setFavouritePath(path);
						FavouriteButton.this.setChecked(true);
						// The box is set before the flag clears, so any change event this raises
						// is ignored instead of sending another request.
						sendingRequestActive = false;
						App.get().getDatabase().updateExercise(exercise);
					}
					
					@Override
					protected void onError(Throwable e) {
						// Reverting the box raises a change event while the flag is still true, so
						// the revert sends no unfavourite request.
						FavouriteButton.this.setChecked(false);
						sendingRequestActive = false;
						if(this.getActivity() != null) {
							((BriteMexActivity) this.getActivity()).croutonAlert(R.string.favourite_failed);
						}
					}
				});
			} else {
				ExerciseAction.get().setUnfavouriteExercise((Activity) getContext(), exercise, new Callback<String>() {
					@Override
					protected void onSuccess(String result) throws Exception {
						FavouriteButton.this.setChecked(false);
						sendingRequestActive = false;
						exercise.setFavouritePath(null);
						App.get().getDatabase().updateExercise(exercise);
					}
					
					@Override
					protected void onError(Throwable e) {
						FavouriteButton.this.setChecked(true);
						sendingRequestActive = false;
						if(this.getActivity() != null) {
							((BriteMexActivity) this.getActivity()).croutonAlert(R.string.unfavourite_failed);
						}
					}
				});
			}
		}
	}
}
