package com.britemex.dakota.data;

import com.ixdedor.util.Logger;

/**
 * A challenge of a user, as listed by /users/{u}/challenges.
 */
public class Challenge {
    private static transient Logger logger = Logger.getLogger(Challenge.class);

    private int id;
    private String name;
    private String description;
    private String image;
    private String starts_at;
    private String ends_at;
}
