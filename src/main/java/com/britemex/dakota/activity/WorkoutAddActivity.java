/*
 * Lets the user enter or edit the values of one workout item and returns the edited item to the
 * calling screen. The activity builds an action-bar header with a save button. Its fragment reads
 * the ItemProgress argument, looks up the matching Exercise and adds one tappable row per field.
 * Tapping a row opens a picker dialog, and its callback writes the value into that same
 * ItemProgress, marks it completed and sets hasChanged. The save button, the home button and back
 * (when hasChanged is set) all call saveProgress, which returns the item and its original position
 * as a RESULT_OK intent.
 */
package com.britemex.dakota.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixdedor.util.Logger;
import com.ixdedor.util.TextUtils;
import com.ixdedor.util.android.I2hFragmentLoader;
import com.ixdedor.util.image.ImageFrame;
import com.britemex.dakota.App;
import com.britemex.dakota.R;
import com.britemex.dakota.action.UserAction;
import com.britemex.dakota.data.Exercise;
import com.britemex.dakota.data.ItemProgress;
import com.britemex.dakota.gps.GpsUtils;
import com.britemex.dakota.preferences.CustomPreferenceDialog;
import com.britemex.dakota.preferences.NumberFloat2dpPickerDialog;
import com.britemex.dakota.preferences.NumberFloatPickerDialog;
import com.britemex.dakota.preferences.NumberPickerDialog;
import com.britemex.dakota.preferences.TimeNumberPickerDialog;
import com.britemex.dakota.ui.HelperFunctions;

import java.util.Arrays;
import java.util.List;

public class WorkoutAddActivity extends SingleFragmentActivity<WorkoutAddActivity.WorkoutAddActivityFragment> {

	private static Logger logger = Logger.getLogger(WorkoutAddActivity.class);

	private Button saveButton;

	@Override
	protected boolean isDrawerEnabled() {
		return false;
	}

	@Override
	protected WorkoutAddActivityFragment createFragment() {
		return new WorkoutAddActivityFragment();
	}
	
	/**
	 * The position is not used here; it is passed back unchanged in saveProgress so the caller
	 * knows which entry the returned item replaces.
	 */
	public static Intent createLink(Context ctx, ItemProgress itemProgress, int position) {
		Intent intent = new Intent(ctx, WorkoutAddActivity.class);
		intent.putExtra("WorkoutItemProgress", itemProgress);
		intent.putExtra("Position", position);
		return intent;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setTitle(getArgumentString("Title", ""));
		final View header = getLayoutInflater().inflate( R.layout.workout_summary_ab_header, null );
		TextView title = (TextView) header.findViewById(R.id.title);
		ItemProgress itemProgress = (ItemProgress) getArguments().getParcelable("WorkoutItemProgress");
		// The additional flag on the item picks the header text: true shows the add-activity
		// string, false shows the edit-activity string.
		title.setText(itemProgress.additional ? getString(R.string.add_activity) : getString(R.string.edit_activity));
		saveButton = (Button) header.findViewById(R.id.saveButton);
		// Saving always happens before finish so the result intent is set while the activity is
		// still open; the slide transition replaces the default exit animation.
		saveButton.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { 
			saveProgress();
			finish();
			overridePendingTransition(R.anim.slideinfromleft, R.anim.slideouttoright);
		}});
		// Colour value 0 is fully transparent, so the action bar shows through the custom header.
		header.setBackgroundColor(0);
        getActBar().setCustomView(header);
        getActBar().setDisplayShowCustomEnabled(true);
        getActBar().setDisplayHomeAsUpEnabled(true);

	}
	
	
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back saves only when a dialog changed a value; otherwise it reports RESULT_CANCELED so
		// the caller keeps its own copy. In both cases super then does the normal back handling.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (getFragment().hasChanged) {
				saveProgress();
			} else {
				setResult(Activity.RESULT_CANCELED);		    
			}
			
		}
		
		return super.onKeyDown(keyCode, event);
	}
	
	/**
	 * The position falls back to -1 when the Position argument is absent; doSaveItem also marks
	 * the item completed.
	 */
	public void saveProgress() {
		Intent data = new Intent();
		data.putExtra("WorkoutItemProgress", getFragment().doSaveItem());
		data.putExtra("Position", getArgumentInt("Position", -1));
		setResult(Activity.RESULT_OK, data);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result;
		switch (item.getItemId()) {
		// Unlike back, the home button saves even when nothing changed.
		case android.R.id.home:
			saveProgress();
			finish();
			overridePendingTransition(R.anim.slideinfromleft, R.anim.slideouttoright);
			result = true;
			break;
		default:
			result = super.onOptionsItemSelected(item);
			break;
		}
		return result;
	}
	
	public static final class WorkoutAddActivityFragment extends I2hFragmentLoader implements android.view.View.OnClickListener {
		

		/**
		 * The one ItemProgress instance that the dialog callbacks change and that doSaveItem hands
		 * back to the activity.
		 */
		ItemProgress itemProgress;
		private Exercise exercise;
		private LinearLayout addEditItemHolder;

		/**
		 * Reset in initData, set by any value callback, and read by the activity's back handling.
		 */
		private boolean hasChanged;

		@Override
		public WorkoutAddActivity getCtx() {
			return (WorkoutAddActivity) super.getCtx();
		}
		
		@Override
		protected void initData() throws Exception {
			
			hasChanged = false;
			itemProgress = (ItemProgress) getArguments().getParcelable("WorkoutItemProgress");
			// The exercise is looked up by the item's exercise id; initUI relies on it to decide
			// whether the title row opens the exercise details.
			exercise = App.get().getDatabase().getExercise(itemProgress.getExerciseId());
			logger.debug("Loaded item: " + itemProgress.getExerciseId() + " " + itemProgress.getAmount() + " " + itemProgress.getWeight() + " " + itemProgress.getTime());
			
			if (itemProgress == null) {
				throw new NullPointerException("itemProgress cannot be null");
			}

		}

		@Override
		protected void initUI() throws Exception {
			
			// With details, the title row is routed to onClick and opens ExerciseDetailsActivity;
			// without them, the chevron is hidden and the row ignores taps.
			if (exercise.hasDetails()) {
				findViewById(R.id.addEditTitle).setOnClickListener(this);
			} else {
				findViewById(R.id.chevron).setVisibility(View.GONE);
				findViewById(R.id.addEditTitle).setClickable(false);
			}
			((TextView)findViewById(R.id.textTitle)).setText(itemProgress.getName());
			((ImageFrame)findViewById(R.id.img)).setUrl(itemProgress.getImage());
			
			addEditItemHolder = ((LinearLayout)findViewById(R.id.addEditItemHolder));
			// Rows are added in the order that getFields returns the field names.
			List<String> fields = Arrays.asList(itemProgress.getFields());
			for(String field : fields) {
				addWorkoutItemAddEditItem(field);
			}
			
			
		}

		/**
		 * The subtext shows the current value when it is nonzero and a placeholder otherwise. For
		 * example, weight 0 shows "Weight", amount 12 shows "12", and time is formatted from
		 * seconds by secondsToString.
		 */
		private void addWorkoutItemAddEditItem(final String field) {
			String title = "";
			String subText = "";
			if (field.equals("weight")) {
				title = "Weight";
				subText = "Weight";
				if (itemProgress.getWeight() != 0)
					subText = itemProgress.getWeightText();
			}
			if (field.equals("amount")) {
				title = "Amount";
				subText = "Enter Amount";
				if (itemProgress.getAmount() != 0)
					subText = itemProgress.getAmount()+"";
			}
			if (field.equals("distance")) {
				title = "Distance";
				subText = "Enter Distance";
				if (itemProgress.getDistance() != 0)
					subText = itemProgress.getDistanceText();
			}
			if (field.equals("time")) {
				title = "Time";
				subText = "Enter Time";
				if (itemProgress.getTime() != 0)
					subText = HelperFunctions.secondsToString(itemProgress.getTime())+"";
			}
			
			// "gps" gets no row. Any other unrecognised name still gets a row with empty texts,
			// and tapping it only logs an error because onPreferenceClick creates no dialog for
			// it.
			if (field.equals("gps")) {
				logger.warn("GPS field hidden");
			} else {
				View addEditItemView= getLayoutInflater().inflate( R.layout.workout_add_edit_item, addEditItemHolder, false);
				TextView titleText = ((TextView)addEditItemView.findViewById(R.id.textTitle));
				final TextView subtext = ((TextView)addEditItemView.findViewById(R.id.textSubText));
				titleText.setText(title);
				subtext.setText(subText);
				// The listener captures both the field name and this row's subtext view, so a
				// value chosen in the dialog updates this row only.
				addEditItemView.setOnClickListener(new View.OnClickListener() {			
					@Override
					public void onClick(View v) {
						onPreferenceClick(field, subtext);
					}
				});
				addEditItemHolder.addView(addEditItemView);
			}
		}

		@Override
		protected int getLayoutID() {
			return R.layout.workout_add_edit;
		}

		@Override
		public void onClick(View v) {
			// Only the title row is handled here; it is registered in initUI only when the
			// exercise has details.
			switch (v.getId()) {
			case R.id.addEditTitle: {
				Intent intent = ExerciseDetailsActivity.createLink(getCtx(), itemProgress.getExerciseId());
				startActivity(intent);
				getActivity().overridePendingTransition(R.anim.slideinfromright, R.anim.slideouttoleft);
				break;
			}
			}
		}
		
		/**
		 * Marks the item completed whether or not any value was edited.
		 */
		public ItemProgress doSaveItem() {
			
			logger.debug("saving item: " + itemProgress.getExerciseId() + " " + itemProgress.getAmount() + " " + itemProgress.getWeight() + " " + itemProgress.getTime());
			itemProgress.completed = true;
			return itemProgress;
		}



		/**
		 * Chooses a picker by field name and seeds it with the current value. Returns false,
		 * showing nothing, for a field with no picker.
		 */
		public boolean onPreferenceClick(final String field, final TextView subtext) {

			CustomPreferenceDialog dialog = null;
			if (field.equals("amount")) {
				dialog = new NumberPickerDialog();
				dialog.setValue(itemProgress.getAmount());
			} else if (field.equals("weight")) {
				dialog = new NumberFloatPickerDialog();
				// The stored weight is metric; for imperial users it is multiplied by 2.20462, so
				// 50 stored shows as about 110.23.
				dialog.setValue((float) (UserAction.get().useMetric() ? itemProgress.getWeight() : itemProgress.getWeight()*2.20462));
				((NumberFloatPickerDialog)dialog).setTextUnits(""+GpsUtils.getWeightLabel());
			} else if	(field.equals("distance")) {
				dialog = new NumberFloat2dpPickerDialog();
				// Distance is scaled the same way: 10 stored shows as about 6.21 for imperial
				// users.
				dialog.setValue((float) (UserAction.get().useMetric() ? itemProgress.getDistance(): itemProgress.getDistance()*.621371192));
				((NumberFloatPickerDialog)dialog).setTextUnits(""+GpsUtils.getDistanceLabel());
			} else if (field.equals("time")) {
				dialog = new TimeNumberPickerDialog();
				dialog.setValue(itemProgress.getTime());
			}
			
			boolean result;
			if (dialog == null) {
				logger.error("Dialog is null");
				result = false;
			} else {
				dialog.setOnValueChangedListener(new CustomPreferenceDialog.OnValueChangedListener() {			
					@Override
					public void onValueChanged(Object value) {
						hasChanged = true;
						if (field.equals("weight")) {
							float convValue = (Float) value;
							if (!UserAction.get().useMetric()) {
								// Converts the entered imperial weight back to the stored metric
								// unit: 110.23 becomes about 50.0.
								convValue=(float) (convValue*0.45359290943563974);
							}
							
							itemProgress.setWeight(convValue);
							itemProgress.completed = true;
							subtext.setText(itemProgress.getWeightText());
						} else if (field.equals("amount")) {
							// Amount and time arrive from their pickers as Integer, while weight
							// and distance arrive as Float.
							itemProgress.setAmount( (Integer) value);
							itemProgress.completed = true;
							subtext.setText(""+itemProgress.getAmount());
						} else if (field.equals("time")) {
							itemProgress.setTime((Integer) value);
							itemProgress.completed = true;
							subtext.setText(""+HelperFunctions.secondsToString(itemProgress.getTime()));
						} else if (field.equals("distance")) {
							float convValue = (Float) value;
							if (!UserAction.get().useMetric()) {
								// The reverse distance conversion: 6.21 becomes about 9.99.
								convValue=(float) (convValue*1.6093440006146922);
							}
							
							itemProgress.setDistance(convValue);
							itemProgress.completed = true;
							subtext.setText(itemProgress.getDistanceText());
						}
					}
				});
				
				dialog.setTitle(TextUtils.capitalise(field).toString());
				// The dialog only gets a cancel action; chosen values reach the item through the
				// listener above.
				dialog.setNoAction(R.string.cancel);
				dialog.show(getFragManager());
				result = true;
			}


			return result;
			
		}
	
	}

}
