/*
 * Edits and posts a finished workout session. initData loads or creates the stored activity detail
 * record named by the WorkoutProgress argument, and initUI relies on both objects it sets. The
 * date, title, duration and difficulty panels each open a dialog whose listener updates a field
 * and its label. saveTempWorkoutData writes those fields to the shared data store under Post*
 * keys, and initUI reads them back only when the saved PostCommentID equals the current record's
 * id. postActivity passes everything, including the outgoing date string, to ActivityAction and
 * then opens the activity list.
 */
package com.britemex.dakota.fragment;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.ixdedor.util.Callback;
import com.ixdedor.util.GenUtils;
import com.ixdedor.util.Logger;
import com.ixdedor.util.ui.ImageSwitch;
import com.britemex.dakota.App;
import com.britemex.dakota.Const;
import com.britemex.dakota.R;
import com.britemex.dakota.action.ActivityAction;
import com.britemex.dakota.activity.ActivityActivity;
import com.britemex.dakota.activity.PhotoViewActivity;
import com.britemex.dakota.activity.WorkoutSummaryActivity;
import com.britemex.dakota.data.ActivityDetailLocal;
import com.britemex.dakota.data.WorkoutProgress;
import com.britemex.dakota.preferences.CustomPreferenceDialog;
import com.britemex.dakota.preferences.DatePickerDialog;
import com.britemex.dakota.preferences.DifficultyDialog;
import com.britemex.dakota.preferences.EditTextDialog;
import com.britemex.dakota.preferences.TimeNumberPickerDialog;
import com.britemex.dakota.ui.ConfirmDialog;
import com.britemex.dakota.ui.HelperFunctions;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class PostWorkoutActivityFragment extends PostActivityFragment {
	/**
	 * Request code for the photo screen started by camerButtonClick.
	 */
	private static final int ACTION_CAMERA = 101;
	private static Logger logger = Logger.getLogger(PostWorkoutActivityFragment.class);

	/**
	 * Chosen date as outgoingFormat text; this string is the one saved and posted, and it stays
	 * empty until setWorkoutDate runs.
	 */
	private String outgoingDate = "";
	/**
	 * -1 means no difficulty has been picked; any other value is used as an index into
	 * Const.DIFFICULTIES.
	 */
	private int difficulty = -1;
	/**
	 * Seconds, as shown through secondsToString; 0 counts as unset when saved values are restored.
	 */
	private int duration = 0;
	private String title = "";

	private TextView dateValue, titleValue, durationValue, difficultyValue;

	private Date dateWorkout;

	/**
	 * visualformatter adds the weekday for display only. Restoring parses with outgoingFormat, so
	 * saved dates must use that exact pattern.
	 */
	SimpleDateFormat visualformatter = new SimpleDateFormat("EEEE dd MMM yyyy");
	SimpleDateFormat outgoingFormat = new SimpleDateFormat("dd MMM yyyy");

	private WorkoutProgress workoutProgress;

	@Override
	protected void initData() throws Exception {
		workoutProgress = getArguments().getParcelable("WorkoutProgress");

		if (workoutProgress == null)
			throw new Exception("No activity detail id found!");

		// An adlID of -1 means no record exists yet. The id generated by create is written back
		// into workoutProgress, so the same progress object handed on by confirmResume points at
		// this record.
		if (workoutProgress.adlID == -1) {
			// Need to build new ActivityDetailLocal Object
			details = new ActivityDetailLocal();
			App.get().getDatabase().getDb(ActivityDetailLocal.class)
					.create(details);
			workoutProgress.adlID = details.getId();
			logger.debug("Creating new ActivityDetailLocal: " + workoutProgress.adlID);
		} else {
			logger.debug("Restoring ActivityDetailLocal " + workoutProgress.adlID);
			details = App.get().getDatabase()
					.getActivityDetail(workoutProgress.adlID);
			if (details == null)
				throw new Exception("No activity details found with id "
						+ workoutProgress.adlID);
		}
	}

	@Override
	protected void initUI() throws Exception {
		super.initUI();
		logger.debug("initUI");

		// Location and sport rows are hidden. Save-as-workout is offered only when the progress
		// has no workout id above 0.
		findViewById(R.id.locationLayout).setVisibility(View.GONE);
		findViewById(R.id.locationLayoutHR).setVisibility(View.GONE);
		findViewById(R.id.sportPanel).setVisibility(View.GONE);
		findViewById(R.id.datePanel).setVisibility(View.VISIBLE);
		findViewById(R.id.saveAsWorkoutPanel).setVisibility(
				workoutProgress.getWorkoutID() > 0 ? View.GONE : View.VISIBLE);

		dateValue = (TextView) findViewById(R.id.dateValue);

		findViewById(R.id.datePanel).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showDateDialog();
			}
		});

		// Defaults to the current moment; a restored PostDate below can replace it.
		dateWorkout = new Date();
		setWorkoutDate(dateWorkout);

		saveAsWorkoutSwitch.setOnClickListener(new ImageSwitch.OnClickListener() {
			@Override
			public void onClick(ImageSwitch imgSwitch) {
				boolean checked = imgSwitch.isChecked();
				saveAsWorkoutSwitch.setChecked(checked);
				// The info panel is shown only while the switch is checked.
				saveAsWorkoutInfoPanel.setVisibility(checked ? View.VISIBLE
						: View.GONE);
			}
		});

		View titlePanel = findViewById(R.id.titlePanel);
		View durationPanel = findViewById(R.id.durationPanel);
		View difficultyPanel = findViewById(R.id.difficultyPanel);

		titleValue = (TextView) findViewById(R.id.titleValue);
		durationValue = (TextView) findViewById(R.id.durationValue);
		difficultyValue = (TextView) findViewById(R.id.difficultyValue);

		titlePanel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				final EditTextDialog d = new EditTextDialog();
				// The title dialog always opens empty rather than showing the current title.
				d.setValue("");
				d.setOnValueChangedListener(new CustomPreferenceDialog.OnValueChangedListener() {

					@Override
					public void onValueChanged(Object value) {
						title = (String) value;

						logger.debug("EditTextDialog Got new value: " + title);

						titleValue.setText(title);
					}
				});
				d.setTitle(R.string.post_activity_title_hint);
				d.setHintText(getString(R.string.hint_set_title));
				d.setNoAction(R.string.cancel);
				d.show(getFragManager());
			}
		});

		durationPanel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				final TimeNumberPickerDialog d = new TimeNumberPickerDialog();
				d.setValue(duration);
				d.setOnValueChangedListener(new CustomPreferenceDialog.OnValueChangedListener() {

					@Override
					public void onValueChanged(Object value) {
						// The picker returns an Integer in seconds.
						duration = (Integer) value;

						logger.debug("TimeNumberPickerDialog Got new value: "
								+ duration);

						durationValue.setText(HelperFunctions
								.secondsToString(duration));
					}
				});
				d.setTitle(R.string.post_activity_duration_hint);
				d.setNoAction(R.string.cancel);
				d.show(getFragManager());
			}
		});

		difficultyPanel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				final DifficultyDialog d = new DifficultyDialog();
				d.setValue(difficulty);
				d.setOnValueChangedListener(new CustomPreferenceDialog.OnValueChangedListener() {

					@Override
					public void onValueChanged(Object value) {
						difficulty = (Integer) value;

						logger.debug("DifficultyDialog Got new value: "
								+ difficulty);

						// The dialog's value must be a valid index into Const.DIFFICULTIES.
						difficultyValue.setText(Const.DIFFICULTIES[difficulty]);
					}
				});
				d.setTitle(R.string.post_activity_difficulty_hint);
				d.setNoAction(R.string.cancel);
				d.show(getFragManager());
			}
		});

		// IMPORTANT - these have to go near the end of initUI()
		int savedId = getData().getInt("PostCommentID", -1);
		// Saved values are applied only when PostCommentID matches this record's id, so values
		// stored for a different record are ignored.
		logger.debug("Loading: " + savedId + " " + details.getId());
		if (savedId == details.getId()) {
			comment.setText(getData().getString("PostComment", ""));
			boolean saveAsWorkout = getData().is("PostSaveAsWorkout", false);
			title = getData().getString("PostTitle", "");
			// The fallback is the current value, -1, so a missing key keeps the row unset.
			difficulty = getData().getInt("PostDifficulty", difficulty);
			duration = getData().getInt("PostDuration", 0);
			// An empty string keeps today's date; otherwise it is parsed with outgoingFormat, the
			// same form saveTempWorkoutData stored.
			String date = getData().getString("PostDate", "");
			if (!date.equals(""))
				setWorkoutDate(date);

			saveAsWorkoutSwitch.setChecked(saveAsWorkout);
			saveAsWorkoutInfoPanel.setVisibility(saveAsWorkout ? View.VISIBLE : View.GONE);
			if (!title.equals(""))
				titleValue.setText(title);
			// These guards keep the defaults (empty title, -1, 0) from overwriting the labels, and
			// they also avoid indexing DIFFICULTIES with -1.
			if (difficulty != -1)
				difficultyValue.setText(Const.DIFFICULTIES[difficulty]);
			if (duration != 0)
				durationValue.setText(HelperFunctions
						.secondsToString(duration));
		}
	}
	

	@Override
	public void deleteButtonClick() {
		// confirmResume picks its own title from the workout id, so only the message ID changes
		// the dialog.
		confirmResume(R.string.workout_delete_title,
				R.string.workout_delete_message);
	}

	@Override
	public void camerButtonClick() {
		// The photo screen is linked to this record's id, so photos attach to the same detail
		// record that is later posted.
		Intent intent = PhotoViewActivity.createLink(getCtx(), details.getId());
		startActivityForResult(intent, ACTION_CAMERA);
	}

	@Override
	public void confirmResume(int titleID, int msgID) {
		ConfirmDialog d = new ConfirmDialog();
		d.setTitle(workoutProgress.getWorkoutID() > 0 ? getString(R.string.resume_workout) : getString(R.string.resume_activity));
		d.setMessage(msgID);
		d.setYesAction(R.string.gps_stop_save, null);
		// Delete closes the host activity without posting.
		d.setMaybeAction(R.string.gps_stop_delete, new Runnable() {
			@Override
			public void run() {
				getCtx().finish();
			}
		});
		d.setNoAction(R.string.gps_stop_resume, new Runnable() {
			@Override
			public void run() {
				if (logger.isDebug())
					logger.debug("Resume WorkoutSummaryActivity...");
				// The temporary data is saved before leaving, so returning to this screen with the
				// same record restores the entries. The summary then reopens with the same
				// workoutProgress, including its adlID.
				saveTempWorkoutData();

				Intent intent = WorkoutSummaryActivity.createLink(getCtx(),
						workoutProgress);
				startActivity(intent);

				getCtx().finish();
			}
		});

		d.show(getFragManager());
	}

	@Override
	public void saveTempWorkoutData() {
		// The base class stores the common fields. The keys written here must match the ones
		// initUI reads back.
		super.saveTempWorkoutData();
		logger.debug("Saving temporary workout data");
		getData().set("PostSaveAsWorkout", saveAsWorkoutSwitch.isChecked());
		getData().set("PostTitle", title);
		getData().set("PostDuration", duration);
		getData().set("PostDifficulty", difficulty);
		// Stores the text form, which is why initUI restores it through the String overload of
		// setWorkoutDate.
		getData().set("PostDate", outgoingDate);
	}

	@Override
	public void postActivity() {
		// Blocks double posting. The flag is set inside the runnable and cleared by the callback's
		// onFinish or by the catch block.
		if (postInProgress) {
			App.get().log("Post in progress - ignoring second click...", getCtx());
			return;
		}

		App.get().run(new Runnable() {
			@Override
			public void run() {
				try {
					postInProgress = true;
					if (logger.isDebug())
						logger.trace("loaded details: " + details);

					// The comment is copied into the record before it is handed to the post call.
					details.setComment(comment.getText().toString());

					GenUtils.hideKeyboard(comment);

					boolean saveAsWorkoutFlag = saveAsWorkoutSwitch
							.isChecked();

					// The callback only logs, tracks success and clears postInProgress. Navigation
					// below does not wait for it.
					Callback<String> callback = new Callback<String>(getCtx()) {
						@Override
						protected void onSuccess(String result) {
							if (logger.isDebug())
								logger.debug("PostActivity.postWorkoutSession result: "
										+ result);

							App.track(getActivity(), "post", "Activity", "success",
									null);
						}

						@Override
						public void onFinish() {
							if (logger.isDebug())
								logger.debug("PostActivity.onFinish");

							postInProgress = false;
						}
					};

					ActivityAction.get().postWorkoutSession(details,
							workoutProgress, privacySwitch.isChecked(), twitterSwitch
									.isChecked(),
							fbSwitch
									.isChecked(), locationSwitch.isChecked(),
							saveAsWorkoutFlag, 
							title, 
							duration,
							difficulty, 
							comment.getText().toString(), 
							outgoingDate, callback);

					// The activity list opens and this screen finishes straight after the post
					// call returns, without waiting for the result.
					startActivity(ActivityActivity.createLink(getCtx()));

					getCtx().finish();

				} catch (Exception e) {
					// Clearing the flag lets the user try again after the error is shown.
					postInProgress = false;
					showError(e);
				}
			}
		});
	}

	/**
	 * If parsing fails, the error is logged and the current date and labels stay as they were.
	 */
	private void setWorkoutDate(String dateString) {
		try {
			Date date = outgoingFormat.parse(dateString);
			dateWorkout = date;
			setWorkoutDate(date);
		} catch (ParseException e) {
			logger.error("Exception", e);
		}
	}

	/**
	 * Updates the label and outgoingDate but not dateWorkout, so each caller assigns dateWorkout
	 * itself.
	 */
	private void setWorkoutDate(Date date) {
		String visualDate = visualformatter.format(date);
		outgoingDate = outgoingFormat.format(date);
		dateValue.setText(visualDate);
	}

	private void showDateDialog() {
		final DatePickerDialog d = new DatePickerDialog();
		// The picker uses its own formatter, so the date is converted through Date in both
		// directions.
		String dateStringNow = DatePickerDialog.formatter().format(dateWorkout);
		d.setValue(dateStringNow);
		d.setOnValueChangedListener(new CustomPreferenceDialog.OnValueChangedListener() {

			@Override
			public void onValueChanged(Object value) {
				try {
					dateWorkout = DatePickerDialog.formatter().parse(
							(String) value);
					setWorkoutDate(dateWorkout);
				} catch (ParseException e) {
					logger.error("Exception", e);
				}
			}
		});
		d.setTitle(getString(R.string.select_date));
		d.setNoAction(getString(R.string.cancel));
		d.show(getFragManager());
	}
}
