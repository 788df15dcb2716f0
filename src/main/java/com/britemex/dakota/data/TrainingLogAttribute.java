/*
 * Outgoing record of one exercise entry in a training session. It is set only through setters, and
 * nothing in the class reads the fields back. Time can be given either as total seconds through
 * setTime or split into hours, minutes and seconds. TrainingSession uses the first form for
 * workout items and the second for recorded activities.
 */
package com.britemex.dakota.data;

import com.ixdedor.util.Logger;

public class TrainingLogAttribute {
    private static transient Logger logger = Logger.getLogger(TrainingLogAttribute.class);

    int exercise_id;
    float amount;
    float weight;
    float distance;
    int time;
    String route_name;
    String weight_unit;
    String distance_unit;
    int time_hours;
    int time_minutes;
    int time_seconds;
    String raw_data;

    public void setAmount(float amount) {
        this.amount = amount;
    }

    public void setDistance(float distance) {
        this.distance = distance;
    }

    public void setDistanceUnit(String distance_unit) {
        this.distance_unit = distance_unit;
    }

    public void setExerciseId(int exercise_id) {
        this.exercise_id = exercise_id;
    }

    /**
     * Stores the GPX text in raw_data.
     */
    public void setGPXData(String raw_data) {
        this.raw_data = raw_data;
    }

    public void setRouteName(String route_name) {
        this.route_name = route_name;
    }

    public void setTimeHours(int time_hours) {
        this.time_hours = time_hours;
    }

    public void setTimeMinutes(int time_minutes) {
        this.time_minutes = time_minutes;
    }

    public void setTimeSeconds(int time_seconds) {
        this.time_seconds = time_seconds;
    }

    public void setWeight(float weight) {
        this.weight = weight;
    }

    public void setWeightUnit(String weight_unit) {
        this.weight_unit = weight_unit;
    }

    public void setTime(int time) {
        this.time = time;
    }
}
