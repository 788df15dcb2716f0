/*
 * One exercise entry in a workout, holding its planned amount, distance, weight and time. It is
 * Parcelable so it can pass between Android components, and getWorkoutAmountsText formats its
 * values as summary text. The text depends on which fields the exercise declares and on the user's
 * unit preference. Weight and distance are stored metric and converted for display; time is in
 * seconds.
 */
package com.britemex.dakota.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.ixdedor.util.Logger;
import com.britemex.dakota.action.UserAction;
import com.britemex.dakota.gps.GpsUtils;
import com.britemex.dakota.ui.HelperFunctions;

import java.util.Arrays;
import java.util.List;

public class WorkoutItem implements Parcelable {
    private static Logger logger = Logger.getLogger(WorkoutItem.class);

    private int id;
    private Exercise exercise;

    private int amount;
    private float distance;
    private float weight;
    private int time; //in seconds

    /**
     * Debug text with the numeric fields only; the exercise is left out.
     */
    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("Profile{");
        sb.append("id=").append(id);
        sb.append(", amount='").append(amount).append('\'');
        sb.append(", distance='").append(distance).append('\'');
        sb.append(", weight='").append(weight).append('\'');
        sb.append(", time='").append(time).append('\'');
        sb.append('}');
        return sb.toString();
    }

    public int getId() {
        return id;
    }

    public Exercise getExercise() {
        return exercise;
    }

    public int getAmount() {
        return amount;
    }

    @Override
    // write your object's data to the passed-in Parcel
    public void writeToParcel(Parcel out, int flags) {
        out.writeInt(id);
        out.writeInt(amount);
        out.writeFloat(distance);
        out.writeFloat(weight);
        out.writeInt(time);
        out.writeParcelable(exercise, flags);
    }

    /**
     * Android looks up this static CREATOR field to rebuild instances from a Parcel.
     */
    public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
        public WorkoutItem createFromParcel(Parcel in) {
            return new WorkoutItem(in);
        }

        public WorkoutItem[] newArray(int size) {
            return new WorkoutItem[size];
        }
    };

    // constructor that takes a Parcel and gives you an object populated with its values
    private WorkoutItem(Parcel in) {
        id= in.readInt();
        amount = in.readInt();
        distance = in.readFloat();
        weight = in.readFloat();
        time = in.readInt();
        // Exercise's class loader lets readParcelable find the Exercise CREATOR when the exercise
        // is rebuilt.
        exercise = (Exercise) in.readParcelable(Exercise.class.getClassLoader());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public float getWeight() {
        return this.weight;
    }

    public int getTime() {
        return this.time;
    }

    public float getDistance() {
        return this.distance;
    }


    /**
     * Checks run in priority order, and the first match wins: amount with weight, then time with
     * distance, then each single field; with no match the result is "". For amount 10 and weight
     * 20 in imperial, 20 * 2.20462 gives "10 x 44.09" plus the weight label. For 5 km in imperial,
     * the result is "3.11" plus the distance label, and " in" plus the time is added only when
     * time is above 0.
     */
    public String getWorkoutAmountsText() {
        String answer = "";
        // Requires a non-null exercise, since its declared field names choose the format.
        List<String> fields = Arrays.asList(this.exercise.getFields());
        if (fields.contains("amount") && fields.contains("weight")) {
            answer = "" + this.getAmount() + " x " + String.format("%.2f", UserAction.get().useMetric() ? this.getWeight() : this.getWeight() * 2.20462) + GpsUtils.getWeightLabel();
        } else if (fields.contains("time") && fields.contains("distance")) {
            answer = "" + String.format("%.2f", UserAction.get().useMetric()?this.getDistance():this.getDistance() * 0.621371192) + GpsUtils.getDistanceLabel();
            if (this.getTime() > 0)
                answer += " in " + HelperFunctions.secondsToString(this.getTime());
        } else if (fields.contains("amount")) {
            answer = "" + this.getAmount();
        } else if (fields.contains("time")) {
            answer = "" + HelperFunctions.secondsToString(this.getTime());
        } else if (fields.contains("distance")) {
            answer = "" + String.format("%.2f", UserAction.get().useMetric()?this.getDistance():this.getDistance() * 0.621371192) + GpsUtils.getDistanceLabel();
        } else if (fields.contains("weight")) {
            answer = "" + String.format("%.2f", UserAction.get().useMetric() ? this.getWeight() : this.getWeight() * 2.20462) + GpsUtils.getWeightLabel();
        }
        return answer;
    }

}
