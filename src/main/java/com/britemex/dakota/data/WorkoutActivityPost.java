/*
 * Request wrapper around a TrainingSession built from workout progress. It can also ask to save
 * the workout as a reusable one, with a name, a duration in minutes and a difficulty.
 */
package com.britemex.dakota.data;

import com.ixdedor.util.Logger;
import com.britemex.dakota.Const;

public class WorkoutActivityPost {
    private static transient Logger logger = Logger.getLogger(WorkoutActivityPost.class);

    TrainingSession training_session;
    boolean save_as_workout = false;
    String workout_name;
    String content;
    Integer workout_duration;
    String workout_difficulty;

    public WorkoutActivityPost() {}

    public WorkoutActivityPost(WorkoutProgress workoutProgress, boolean saveAsWorkout, String workoutTitle, int workoutDurationMinutes, int workoutDifficultySelection) {
        this.training_session = new TrainingSession(workoutProgress);
        // save_as_workout stays false unless saveAsWorkout is set. In that case the workout name,
        // duration and difficulty all stay null.
        save_as_workout = false;

        if (saveAsWorkout) {
            save_as_workout = true;
            workout_name = workoutTitle;
            workout_duration = workoutDurationMinutes;
            // -1 means no difficulty was chosen and leaves the field null. Any other value indexes
            // Const.DIFFICULTIES, so a value outside the array throws.
            if (workoutDifficultySelection != -1) {
                workout_difficulty = Const.DIFFICULTIES[workoutDifficultySelection];
            }
        }
    }

    public TrainingSession getTrainingSession() {
        return training_session;
    }
}
