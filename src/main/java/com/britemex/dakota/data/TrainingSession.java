/*
 * Builds a training session payload in one of three ways: from a workout's progress, from a
 * locally recorded activity, or empty so the setters can fill it. Each training log attribute
 * comes from one completed item or from the activity as a whole. Boolean choices are stored as 1/0
 * or as "public"/"private" strings. photos_attributes is never set in this class.
 */
package com.britemex.dakota.data;

import com.ixdedor.util.Logger;
import com.ixdedor.util.MyList;
import com.ixdedor.util.Time;

import java.util.List;

public class TrainingSession {
    private static transient Logger logger = Logger.getLogger(TrainingSession.class);

    String started_at;
    String content;
    List<TrainingLogAttribute> training_logs_attributes;
    List<TrainingPhoto> photos_attributes;
    String map_visibility;
    public String visibility;
    int post_to_facebook;
    int post_to_twitter;
    int workout_id;

    public TrainingSession() {}

    /**
     * Only completed items are copied, in their original order, and workout_id is copied too.
     * started_at and content stay null unless set later.
     */
    public TrainingSession(WorkoutProgress workoutProgress) {
        // Map all completed items of the workout to the training session
        training_logs_attributes = new MyList<>();

        workout_id = workoutProgress.getWorkoutID();

        for (ItemProgress itemProgress : workoutProgress.getItemProgresses()) {
            if (!itemProgress.completed) continue;

            TrainingLogAttribute tla = new TrainingLogAttribute();
            tla.setExerciseId(itemProgress.getExerciseId());
            tla.setAmount(itemProgress.getAmount());
            tla.setWeight(itemProgress.getWeight());
            tla.setTime(itemProgress.getTime());
            tla.setDistance(itemProgress.getDistance());

            training_logs_attributes.add(tla);
        }
    }

    /**
     * Produces exactly one attribute, with distance in kilometres and elapsed time split into
     * hours, minutes and seconds. Its exercise_id stays 0, and started_at is the start date
     * formatted as "dd MMM yyyy".
     */
    public TrainingSession(ActivityDetailLocal adl) {
        started_at = adl.getStartDate().toString("dd MMM yyyy",false);
        content = adl.getComment();

        training_logs_attributes = new MyList<>();

        TrainingLogAttribute tla = new TrainingLogAttribute();
        tla.setDistance(adl.getDistanceKm());
        Time duration = new Time(adl.getElapsedTime());
        tla.setTimeHours(duration.getHours());
        tla.setTimeMinutes(duration.getMinutes());
        tla.setTimeSeconds(duration.getSeconds());

        training_logs_attributes.add(tla);
    }

    public List<TrainingLogAttribute> getTrainingLogAttributes() {
        return training_logs_attributes;
    }

    /**
     * Both social flags are ints, so true becomes 1 and false becomes 0.
     */
    public void setPostToTwitter(boolean postToTwitter) {
        post_to_twitter = postToTwitter ? 1 : 0;
    }

    public void setPostToFacebook(boolean postToFacebook) {
        post_to_facebook = postToFacebook ? 1 : 0;
    }

    /**
     * Map visibility and session visibility are separate fields, set independently.
     */
    public void setShowMap(boolean showMap) {
        map_visibility = showMap ? "public" : "private";
    }

    public void setPublic(boolean isPublic) {
        visibility = isPublic  ? "public" : "private";
    }

    public void setContent(String content) {
        this.content = content;
    }

    public void setDateString(String dateString) {
        this.started_at = dateString;
    }
}
