/*
 * Tracks one exercise entry's target values and the values actually achieved, and turns them into
 * display text and colors. Items are built either from a WorkoutItem, which supplies targets, or
 * from a bare Exercise, which gets zero targets and is marked additional. In both cases the
 * achieved values start equal to the targets. The exercise's fields array decides which of amount,
 * weight, time and distance appear in the text. setWorkoutAmountsDoneText fills two TextViews from
 * getWorkoutAmountsDoneText and getWorkoutAmountsText. The Parcel constructor and writeToParcel
 * carry the whole state between components in one fixed order.
 */
package com.britemex.dakota.data;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.widget.TextView;

import com.ixdedor.util.Logger;
import com.britemex.dakota.R;
import com.britemex.dakota.action.UserAction;
import com.britemex.dakota.gps.GpsUtils;
import com.britemex.dakota.ui.HelperFunctions;

import java.util.Arrays;
import java.util.List;

/**
 * Holds the structure of an ItemProgress
 *
 */
public class ItemProgress implements Parcelable {

    private static Logger logger = Logger.getLogger(ItemProgress.class);

    /**
     * Achieved values. Both building constructors start them equal to the matching targets, and
     * isEmpty treats all four at zero as nothing recorded.
     */
    public int id;
    public float weight;
    public int amount;
    public int time;
    public float distance;

    /**
     * Target values. The Exercise constructor leaves all four at zero, which makes hasNoTargets
     * true and getWorkoutAmountsText return an empty string.
     */
    public float targetWeight;
    public int targetAmount;
    public int targetTime;
    public float targetDistance;

    private int position;
    public String name;
    public String image;
    /**
     * Names of the measured quantities; the text builders look only for "amount", "weight", "time"
     * and "distance". The array must be non-null there, because Arrays.asList throws on a null
     * array.
     */
    private String[] fields;

    /**
     * additional is true only for items built from a bare Exercise.
     */
    public boolean completed;
    public boolean additional = false;
    private boolean has_details;

    /**
     * Rebuilds items through the Parcel constructor, so it depends on the field order used by
     * writeToParcel.
     */
    public static final Creator CREATOR = new Creator() {
        public ItemProgress createFromParcel(Parcel in) {
            return new ItemProgress(in);
        }

        public ItemProgress[] newArray(int size) {
            return new ItemProgress[size];
        }
    };

    /**
     * Creates a new ItemProgress from an Exercise
     * @param position
     *          The position of the exercise
     * @param exercise
     *          Item holding the information about the exercise
     */
    public ItemProgress(int position, Exercise exercise) {
        this.position = position;
        this.id = exercise.getId();
        this.has_details = exercise.has_details;
        this.name = exercise.getName();

        // A bare exercise brings no targets, so all are zero and the achieved values copied below
        // start at zero too.
        this.targetWeight = 0;
        this.targetAmount = 0;
        this.targetTime = 0;
        this.targetDistance = 0;

        this.weight = this.targetWeight;
        this.time = this.targetTime;
        this.amount = this.targetAmount;
        this.distance = this.targetDistance;

        this.completed = false;
        this.additional = true;

        // The avatar is optional on this path and image stays null without one; this path takes
        // the medium size, while the WorkoutItem path takes the small one.
        if (exercise.getAvatar() != null) {
            this.image = exercise.getAvatar().getMedium();
        }

        this.fields = exercise.getFields();
    }

    /**
     * Creates a new ItemProgress from a WorkoutItem object
     * @param position
     *          The position of the WorkoutItem in the list.
     * @param workoutItem
     *          The WorkoutItem holding the information
     */
    public ItemProgress(int position, WorkoutItem workoutItem) {

        // getExercise().getAvatar() is dereferenced without a null check, so the exercise must
        // have an avatar. has_details is copied from the exercise.
        this.position = position;
        this.id = workoutItem.getExercise().getId();
        this.has_details = workoutItem.getExercise().has_details;
        this.name = workoutItem.getExercise().getName();

        // Targets come from the workout item and are then copied as the starting achieved values,
        // so an untouched item shows its target.
        this.targetWeight = workoutItem.getWeight();
        this.targetTime = workoutItem.getTime();
        this.targetAmount = workoutItem.getAmount();
        this.targetDistance = workoutItem.getDistance();

        this.distance = this.targetDistance;
        this.weight = this.targetWeight;
        this.time = this.targetTime;
        this.amount = this.targetAmount;
        this.completed  = false;
        this.additional = false;

        this.image = workoutItem.getExercise().getAvatar().getSmall();
        this.fields = workoutItem.getExercise().getFields();
    }

    /**
     * Required for the Parcelable class
     * @param out
     *          The parcel object we are putting info into
     * @param flags
     *          Flags for additional details
     */
    public void writeToParcel(Parcel out, int flags) {

        // The order of these writes must match the reads in the Parcel constructor exactly; a new
        // field has to go in at the same position in both. Booleans are written as the ints 1 or
        // 0.
        out.writeInt(this.id);
        out.writeFloat(this.weight);
        out.writeInt(this.amount);
        out.writeInt(this.time);
        out.writeFloat(this.distance);

        out.writeFloat(this.targetWeight);
        out.writeInt(this.targetAmount);
        out.writeInt(this.targetTime);
        out.writeFloat(this.targetDistance);

        out.writeInt(this.position);
        out.writeString(this.name);
        out.writeString(this.image);
        out.writeStringArray(this.fields);
        out.writeInt(this.completed ? 1 : 0);
        out.writeInt(this.additional ? 1 : 0);
        out.writeInt(this.has_details ? 1 : 0);
    }

    /**
     * Clone from in to this
     * @param in
     *          The ItemProgress getting cloned
     *
     */
    public ItemProgress(ItemProgress in) {

        // Copies every field one by one. The fields array reference is shared with the source item
        // rather than duplicated, so changing its elements affects both items.
        this.id = in.id;
        this.weight = in.weight;
        this.amount = in.amount;
        this.time = in.time;
        this.distance = in.distance;

        this.targetWeight = in.targetWeight;
        this.targetAmount = in.targetAmount;
        this.targetTime = in.targetTime;
        this.targetDistance = in.targetDistance;

        this.position = in.position;
        this.name = in.name;
        this.image = in.image;
        this.fields = in.fields;
        this.completed = in.completed;
        this.additional = in.additional;
        this.has_details = in.has_details;
    }

    public ItemProgress(Parcel in) {
        this.id = in.readInt();
        this.weight = in.readFloat();
        this.amount = in.readInt();
        this.time = in.readInt();
        this.distance = in.readFloat();

        this.targetWeight = in.readFloat();
        this.targetAmount = in.readInt();
        this.targetTime = in.readInt();
        this.targetDistance = in.readFloat();

        this.position = in.readInt();
        this.name = in.readString();
        this.image = in.readString();
        this.fields = in.createStringArray();
        // Any stored value other than 1 reads back as false.
        this.completed = in.readInt() == 1;
        this.additional = in.readInt() == 1;
        this.has_details = in.readInt() == 1;
    }

    public int describeContents() {
        return 0;
    }

    /**
     * An item counts as empty when weight, amount, time and distance are all zero and completed is
     * not set.
     */
    public boolean isEmpty() {
        return this.weight == 0 && this.amount == 0 && this.time == 0 && this.distance == 0 && !this.completed;
    }

    public int getAmount() {
        return amount;
    }

    public float getWeight() {
        return weight;
    }

    public String getWeightText() {
        String weight_string = "";
        // For non-metric display, weight is multiplied by 2.20462 before formatting to one
        // decimal; for example, 10.0 becomes "22.0" followed by the label. String.format uses the
        // default locale, so the decimal separator can be a comma.
        if (UserAction.get().useMetric()) {
            weight_string = String.format("%.1f", this.weight) + " " + GpsUtils.getWeightLabel();
        } else {
            weight_string = String.format("%.1f", this.weight * 2.20462) + " " + GpsUtils.getWeightLabel();
        }
        return weight_string;
    }

    public String getDistanceText() {
        String distance_string = "";
        // Same scheme with two decimals and the factor 0.621371192; for example, a distance of 5.0
        // shows as "3.11" plus the label in non-metric mode.
        if (UserAction.get().useMetric()) {
            distance_string = String.format("%.2f", this.distance) + " " + GpsUtils.getDistanceLabel();
        } else {
            distance_string = String.format("%.2f", this.distance * 0.621371192) + " " + GpsUtils.getDistanceLabel();
        }
        return distance_string;
    }

    public int getTime() {
        return time;
    }

    public void setWeight(float weight) {
        this.weight = weight;
    }

    /**
     * The Integer is unboxed, so passing null throws a NullPointerException; setTime and
     * setDistance behave the same way.
     */
    public void setAmount(Integer amount) {
        this.amount = amount;
    }

    public void setTime(Integer time) {
        this.time = time;
    }

    public int getExerciseId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getImage() {
        return image;
    }

    public String[] getFields() {
        return fields;
    }

    public int getPosition() {
        return position;
    }

    public int getTargetAmount() {
        return targetAmount;
    }

    public float getTargetWeight() {
        return targetWeight;
    }

    public int getTargetTime() {
        return targetTime;
    }

    public float getTargetDistance(){ return targetDistance; }

    public float getDistance(){ return distance; }

    public boolean hasDetails() {
        return has_details;
    }

    /**
     * Sets the given textviews to display the amounts done/target of the exercise.
     * @param context
     * @param amountTextView Workout amount is put into this textview
     * @param amountDoneTextView Amount Done is put into this textview
     */
    public void setWorkoutAmountsDoneText(Context context, TextView amountTextView, TextView amountDoneTextView) {

        // The done text is built first because that call also colors amountDoneTextView. When
        // something was recorded, the target text becomes secondary: it is wrapped in parentheses,
        // as in "(10 x 20.0" plus the label and ")", and drawn in light_text.
        String amountDoneText = getWorkoutAmountsDoneText(context, amountDoneTextView);
        String amountText = getWorkoutAmountsText();
        if (!amountDoneText.equals("")) {
            if (!amountText.equals("")) {
                amountText = " (" + amountText + ")";
            }
            amountTextView.setTextColor(context.getResources().getColor(R.color.light_text));
        }

        amountDoneTextView.setText(amountDoneText);
        amountTextView.setText(amountText);
    }

    /**
     * Builds the target text from the fields. Amount with weight gives, for example, "10 x 20.0"
     * followed directly by the weight label. Distance with time gives the distance, its label, "
     * in " and the formatted time. Otherwise time, amount and distance are appended in that order,
     * each only if listed.
     */
    public String getWorkoutAmountsText() {
        String amountText = "";

        // All-zero targets, as on items built from an Exercise, yield an empty string.
        if (hasNoTargets()) {
            return amountText;
        }

        List<String> fields = Arrays.asList(this.getFields());
        if (fields.contains("amount") && fields.contains("weight")) {
            amountText += this.getTargetAmount() + " x " + this.getTargetWeight() + GpsUtils.getWeightLabel();
        } else if (fields.contains("distance") && fields.contains("time")) {
            amountText += this.getTargetDistance() + GpsUtils.getDistanceLabel() + " in " + HelperFunctions.secondsToString(this.getTargetTime());
        } else {
            if (fields.contains("time")) {
                amountText += HelperFunctions.secondsToString(this.getTargetTime());
            }
            if (fields.contains("amount")) {
                amountText += this.getTargetAmount();
            }
            if (fields.contains("distance")) {
                amountText += this.getTargetDistance();
            }
        }
        return amountText;
    }

    /**
     * Compares exactly with zero, so any non-zero target, however small, counts as a target.
     */
    private boolean hasNoTargets() {
        return this.targetAmount == 0 && this.targetDistance == 0 && this.targetWeight == 0 && this.targetTime == 0;
    }

    /**
     * For an empty item this returns "" and leaves the view's color alone. Otherwise it first
     * resets the color to normal_text and may then switch it to text_easy or text_hard, so the
     * passed view is changed as a side effect.
     */
    public String getWorkoutAmountsDoneText(Context context, TextView amountTextView) {

        String amountDoneText = "";

        if (!this.isEmpty()) {
            amountTextView.setTextColor(context.getResources().getColor(R.color.normal_text));
            float weight = this.getWeight();
            int amount = this.getAmount();
            int time = this.getTime();
            float distance = this.getDistance();
            List<String> fields = Arrays.asList(this.getFields());
            // With amount and weight, the result is easy when neither is below target and at least
            // one is above, and hard when either is below; both equal keeps normal. For a target
            // of 10 x 20: 12 x 20 is easy, 12 x 18 is hard, and 10 x 20 stays normal.
            if (fields.contains("amount") && fields.contains("weight")) {
                amountDoneText += amount + " x " + this.getWeightText();
                if (
                    ((amount > this.getTargetAmount()) && (weight > this.getTargetWeight())) ||
                    ((amount > this.getTargetAmount()) && (weight == this.getTargetWeight()))||
                    ((amount == this.getTargetAmount()) && (weight > this.getTargetWeight()))) {
                    amountTextView.setTextColor(context.getResources().getColor(R.color.text_easy));
                } else if (
                        (amount < this.getTargetAmount()) || (weight < this.getTargetWeight())) {
                    amountTextView.setTextColor(context.getResources().getColor(R.color.text_hard));
                }
            } else if (fields.contains("time") && fields.contains("distance")) {
                // Time with distance follows the same rule, comparing time and distance against
                // their targets.
                amountDoneText += this.getDistanceText() + " in " + HelperFunctions.secondsToString(time);
                if (
                        ((time > this.getTargetTime()) && (distance > this.getTargetDistance())) ||
                        ((time > this.getTargetTime()) && (distance == this.getTargetDistance())) ||
                        ((time == this.getTargetTime()) && (distance > this.getTargetDistance()))) {

                    amountTextView.setTextColor(context.getResources().getColor(R.color.text_easy));
                } else if (
                        (time < this.getTargetTime()) || (distance < this.getTargetDistance())) {
                    amountTextView.setTextColor(context.getResources().getColor(R.color.text_hard));
                }
            } else {
                // Otherwise each listed field is checked in turn: amount, then time, then
                // distance. A later field that differs from its target overrides the color an
                // earlier one set, and a field equal to its target leaves the color as it was.
                if (fields.contains("amount")) {
                    amountDoneText += amount;
                    if (amount > this.getTargetAmount()) {
                        amountTextView.setTextColor(context.getResources().getColor(R.color.text_easy));
                    } else if (amount < this.getTargetAmount()) {
                        amountTextView.setTextColor(context.getResources().getColor(R.color.text_hard));
                    }
                }
                if (fields.contains("time")) {
                    amountDoneText += HelperFunctions.secondsToString(time);
                    if (time > this.getTargetTime()) {
                        amountTextView.setTextColor(context.getResources().getColor(R.color.text_easy));
                    } else if (time < this.getTargetTime()) {
                        amountTextView.setTextColor(context.getResources().getColor(R.color.text_hard));
                    }
                }
                if (fields.contains("distance")) {
                    amountDoneText += this.getDistanceText();
                    if (distance > this.getTargetDistance()) {
                        amountTextView.setTextColor(context.getResources().getColor(R.color.text_easy));
                    } else if (distance < this.getTargetDistance()) {
                        amountTextView.setTextColor(context.getResources().getColor(R.color.text_hard));
                    }
                }
            }
        }
        return amountDoneText;
    }

    public void setDistance(Float distance) {
        this.distance = distance;
    }
}
