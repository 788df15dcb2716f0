/*
 * Holds a menu entry with an id, a name and a count, read through getters only; the class has no
 * setters and its constructor assigns nothing.
 */
package com.britemex.dakota.data;

import com.ixdedor.util.Logger;

public class ProgressResponceMenu {
    private static Logger logger = Logger.getLogger(ProgressResponceMenu.class);

    /**
     * Class objects
     */
    private int id;
    private String name;
    private int count;

    /**
     * Constructors
     */

    public ProgressResponceMenu() {
    }

    /**
     * Getters
     */
    public int getID() {
        return id;
    }

    public int getCount() {
        return count;
    }

    public String getName() {
        return name;
    }

}
