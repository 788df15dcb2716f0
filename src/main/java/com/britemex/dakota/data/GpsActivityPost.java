/*
 * Wraps a training session built from an ActivityDetailLocal; no code here sets the workout name,
 * difficulty or duration.
 */
package com.britemex.dakota.data;

import com.ixdedor.util.Logger;

public class GpsActivityPost
{
	private static transient Logger logger = Logger.getLogger(GpsActivityPost.class);

	String workout_name;
	String workout_difficulty;
	Integer workout_duration;
	TrainingSession training_session;

	public GpsActivityPost()
	{
	}

	public GpsActivityPost(ActivityDetailLocal adl)
	{
		training_session = new TrainingSession(adl);
	}

	public TrainingSession getTrainingSession()
	{
		return training_session;
	}
}
