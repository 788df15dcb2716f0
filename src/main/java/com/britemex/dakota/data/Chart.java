package com.britemex.dakota.data;

import java.util.ArrayList;
import java.util.List;

/**
 * One chart of a progress response ({"data":[{Data},...]}): its points, one per day, oldest
 * first.
 */
public class Chart {

    private List<Data> data;

    public Chart() {
        data = new ArrayList<Data>();
    }

    public List<Data> getData() {
        return data;
    }
}
