/*
 * Holds progress figures for one exercise: totals for today, week, month and all time, a slug and
 * a list of charts. The no-argument constructor creates the charts list, so addChart works at
 * once, and sets exerciseID to 0. getCharts returns that same list, so changes made through it
 * show up here.
 */
package com.britemex.dakota.data;

import com.ixdedor.util.Logger;

import java.util.ArrayList;
import java.util.List;

public class Progress {
    private static Logger logger = Logger.getLogger(Progress.class);

    /**
     * Class objects
     */

    private String slug;
    private List<Chart> charts;
    private int exerciseID;
    private float today;
    private float week;
    private float month;
    private float all_time;

    /**
     * Constructors
     *
     */

    public Progress() {
        charts= new ArrayList<Chart>();
        exerciseID = 0;
    }

    /**
     * Getters
     */

    public float getToday() {
        return today;
    }

    public float getWeek() {
        return week;
    }

    public float getMonth() {
        return month;
    }

    public float getAllTime() {
        return all_time;
    }

    public String getSlug() {
        return slug;
    }

    public List<Chart> getCharts() {
        return charts;
    }

    public void addChart(Chart newChart) {
        charts.add(newChart);

    }

    /**
     * Setters
     */

    public void setExerciseID(int key) {
        this.exerciseID = key;
    }

    public int getExerciseID() {
        return exerciseID;
    }
}
