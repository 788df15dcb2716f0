/*
 * Holds eight counters for one individual, such as workouts, followers and training sessions, each
 * read through its own getter. No method in the class assigns them, so each count stays 0 unless
 * other code sets it.
 */
package com.britemex.dakota.data;

import com.ixdedor.util.Logger;

/**
 * An Entitled Individual's stats
 *
 */
public class Stats {
    private static Logger logger = Logger.getLogger(Stats.class);


    private int workouts;
    private int achievements;
    private int questions;
    private int followers;
    private int challenges;
    private int tribes;
    private int following;
    private int training_sessions;

    public int getWorkouts() {
        return workouts;
    }

    public int getAchievements() {
        return achievements;
    }

    public int getQuestions() {
        return questions;
    }

    public int getFollowers() {
        return followers;
    }

    public int getChallenges() {
        return challenges;
    }

    public int getTribes() {
        return tribes;
    }

    public int getFollowing() {
        return following;
    }

    public int getTrainingSessions() {
        return training_sessions;
    }

}
