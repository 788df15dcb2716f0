/*
 * A horizontal compound view that lets the user add a workout to their own list, remove it, or
 * open its summary screen. init inflates the layout and wires three click listeners, and
 * setWorkout stores the workout and syncs the controls through setInMyWorkouts. Add and delete
 * share the sendingRequestActive flag. Each click sets the flag, hides the add button and the
 * active panel behind the progress bar, and sends a request through WorkoutAction. The callback
 * then clears the flag, updates the workout's ownership and restores the right control. setWorkout
 * must run before add or delete does anything; otherwise those clicks only log an error.
 */
package com.britemex.dakota.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.ixdedor.util.Callback;
import com.ixdedor.util.Logger;
import com.britemex.dakota.App;
import com.britemex.dakota.R;
import com.britemex.dakota.action.WorkoutAction;
import com.britemex.dakota.activity.BriteMexActivity;
import com.britemex.dakota.activity.WorkoutSummaryActivity;
import com.britemex.dakota.data.Workout;

public class WorkoutButton extends LinearLayout {
    private static Logger logger = Logger.getLogger(WorkoutButton.class);

    // Blocks further add/remove clicks while a request is in flight
    private boolean sendingRequestActive = false;

    /**
     * Null until setWorkout is called; the add and delete listeners check for this before sending
     * anything.
     */
    private Workout workout;

    private View workoutAddButton;
    private View workoutDeleteButton;
    private View workoutStartButton;
    /**
     * Outside a pending request, setInMyWorkouts keeps exactly one of this panel and
     * workoutAddButton visible: the panel when the workout is the user's, the add button when it
     * is not.
     */
    private View workoutActivePanel;

    private ProgressBar progressBar;

	public WorkoutButton(Context context) {
		super(context);
		init(context);
	}

	public WorkoutButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public WorkoutButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}
	
	/**
	 * The context must be an Activity, and a BriteMexActivity, because the request and error
	 * paths cast it to both.
	 */
	private void init(final Context ctx) {
        this.setOrientation(LinearLayout.HORIZONTAL);
        LayoutInflater mInflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The layout is inflated without a parent, so any layout params on its root are dropped;
        // addView supplies MATCH_PARENT params in their place.
        View view = mInflater.inflate(R.layout.ui_button_workout, null);
        this.addView(view, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        workoutAddButton = view.findViewById(R.id.workoutAddButton);
        workoutActivePanel = view.findViewById(R.id.workoutActivePanel);
        workoutDeleteButton = view.findViewById(R.id.workoutDeleteButton);
        workoutStartButton = view.findViewById(R.id.workoutStartButton);
        progressBar = (ProgressBar) view.findViewById(R.id.progressBar);

        // Stays hidden until an add or delete request is in flight.
        progressBar.setVisibility(View.GONE);

        workoutAddButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each early return below resets the flag, so a skipped click does not block later
                // ones.
                if(sendingRequestActive == false) {
                    sendingRequestActive = true;
                    if(workout==null) {
                        logger.error("Workout not set");
                        sendingRequestActive = false;
                        return;
                    }
                    // The workout is already the user's, so the view is resynced instead of
                    // sending a duplicate add.
                    if(workout.isMine()) {
                        setInMyWorkouts(true);
                        logger.error("Workout already in my workouts");
                        sendingRequestActive = false;
                        return;
                    }

                    // While the request runs, both controls are hidden and only the progress bar
                    // shows.
                    progressBar.setVisibility(View.VISIBLE);
                    workoutActivePanel.setVisibility(View.INVISIBLE);
                    workoutAddButton.setVisibility(View.INVISIBLE);

                    WorkoutAction.get().addWorkout((Activity) ctx, workout, new Callback<String>() {
                        @Override
                        protected void onSuccess(String result) {
                            App.track(this.getActivity(), "user_action", "workout_action", "add", null);
                            Gson gson = new Gson();
                            JsonParser p = new JsonParser();
                            // The response must be a JSON object with id and path fields; the path
                            // is saved onto the workout, which is now marked as the user's.
                            JsonObject jObject = p.parse(result).getAsJsonObject();
                            Integer id = jObject.get("id").getAsInt();
                            String path = jObject.get("path").getAsString();

                            workout.setIsMine(true);
                            workout.setPath(path);

                            setInMyWorkouts(true);
                            sendingRequestActive = false;
                            progressBar.setVisibility(View.GONE);
                        }

                        @Override
                        protected void onError(Throwable exception) {
                            // The add failed, so the workout is still not the user's; the add
                            // button comes back and an alert is shown.
                            setInMyWorkouts(false);
                            ((BriteMexActivity) ctx).croutonAlert(R.string.workout_add_error);
                            sendingRequestActive = false;
                            progressBar.setVisibility(View.GONE);
                        }
                    });
                }
            }
        });
        workoutDeleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(sendingRequestActive == false) {
                    sendingRequestActive = true;
                    if(workout==null) {
                        logger.error("Workout not set");
                        sendingRequestActive = false;
                        return;
                    }
                    // Mirrors the add guard: there is nothing to delete if the workout is not the
                    // user's.
                    if(!workout.isMine()) {
                        setInMyWorkouts(false);
                        logger.error("Workout not in my workouts");
                        sendingRequestActive = false;
                        return;
                    }

                    progressBar.setVisibility(View.VISIBLE);
                    workoutActivePanel.setVisibility(View.INVISIBLE);
                    workoutAddButton.setVisibility(View.INVISIBLE);

                    WorkoutAction.get().removeWorkout((Activity) ctx, workout, new Callback<String>() {

                        @Override
                        protected void onSuccess(String result) {
                            App.track(this.getActivity(), "user_action", "workout_action", "remove", null);
                            workout.setIsMine(false);

                            setInMyWorkouts(false);
                            sendingRequestActive = false;
                            progressBar.setVisibility(View.GONE);
                        }

                        @Override
                        protected void onError(Throwable exception) {
                            // The delete failed, so the workout stays in the user's list and the
                            // active panel is restored.
                            setInMyWorkouts(true);
                            ((BriteMexActivity) ctx).croutonAlert(R.string.workout_delete_error);
                            sendingRequestActive = false;
                            progressBar.setVisibility(View.GONE);
                        }
                    });
                }
            }
        });
        workoutStartButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the summary screen for the current workout; this click does not check
                // sendingRequestActive.
                Intent intent = WorkoutSummaryActivity.createLink(ctx, workout);
                ctx.startActivity(intent);
            }
        });
	}

    public void setWorkout(Workout workout) {
        this.workout = workout;

        // The workout must be non-null here, because isMine is called on it straight away.
        setInMyWorkouts(workout.isMine());
    }

    /**
     * Only toggles visibility and never touches workout or the request flag. For example, true
     * shows the active panel and hides the add button, and false does the reverse.
     */
    public void setInMyWorkouts(boolean inMyWorkouts) {
        if(inMyWorkouts) {
            workoutActivePanel.setVisibility(View.VISIBLE);
            workoutAddButton.setVisibility(View.INVISIBLE);
        }
        else {
            workoutActivePanel.setVisibility(View.INVISIBLE);
            workoutAddButton.setVisibility(View.VISIBLE);
        }
    }

}
