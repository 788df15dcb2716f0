package com.britemex.dakota.data;

/**
 * One chart point: the day ("yyyy-MM-dd") and its total, in the exercise's base unit.
 */
public class Data {

    private String date;
    private float total;

    public Data() {
    }

    public String getDate() {
        return date;
    }

    public float getTotal() {
        return total;
    }
}
