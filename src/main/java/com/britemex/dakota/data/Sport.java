/*
 * Holds a sport's id, name, two image strings and a path in package-private fields, with no
 * methods.
 */
package com.britemex.dakota.data;

import com.ixdedor.util.Logger;

/**
 * A sport
 */
public class Sport {

    private static Logger logger = Logger.getLogger(Sport.class);
    int id;
    String name;
    String image_medium;
    String image_small;
    String path;

}
