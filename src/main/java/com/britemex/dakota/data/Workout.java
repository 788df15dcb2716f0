package com.britemex.dakota.data;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

/**
 * A workout as the server sends it (Gson field names = JSON keys). Lists leave workout_items out;
 * a bare Workout(id) is filled in later with a GET of the workout. duration is in minutes.
 */
public class Workout implements Parcelable
{
	int id;
	String name;
	String description;
	int duration;
	String difficulty;
	String icon;
	String primary_exercise_type;
	int takers;
	int times_done;
	boolean mine;
	/**
	 * The path of the user's own copy, which removing it DELETEs; null when not in my workouts.
	 */
	String user_workout;
	List<WorkoutItem> workout_items;

	public Workout()
	{
	}

	public Workout(int id)
	{
		this.id = id;
	}

	public int getId()
	{
		return id;
	}

	public String getName()
	{
		return name;
	}

	public String getDescription()
	{
		return description;
	}

	public int getDuration()
	{
		return duration;
	}

	public String getDifficulty()
	{
		return difficulty;
	}

	public String getIcon()
	{
		return icon;
	}

	public String getPrimaryExerciseType()
	{
		return primary_exercise_type;
	}

	public int getTakers()
	{
		return takers;
	}

	public int getTimesDone()
	{
		return times_done;
	}

	public boolean isMine()
	{
		return mine;
	}

	public void setIsMine(boolean mine)
	{
		this.mine = mine;
	}

	public String getUserWorkout()
	{
		return user_workout;
	}

	/**
	 * The path returned when the workout is added to my workouts; getUserWorkout gives it back
	 * for the remove.
	 */
	public void setPath(String path)
	{
		this.user_workout = path;
	}

	public List<WorkoutItem> getWorkoutItems()
	{
		return workout_items;
	}

	@Override
	public String toString()
	{
		return "Workout{id=" + id + ", name='" + name + "'}";
	}

	@Override
	public int describeContents()
	{
		return 0;
	}

	/**
	 * The write order must match the Parcel constructor. A null item list stays null.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags)
	{
		dest.writeInt(id);
		dest.writeString(name);
		dest.writeString(description);
		dest.writeInt(duration);
		dest.writeString(difficulty);
		dest.writeString(icon);
		dest.writeString(primary_exercise_type);
		dest.writeInt(takers);
		dest.writeInt(times_done);
		dest.writeInt(mine ? 1 : 0);
		dest.writeString(user_workout);
		dest.writeList(workout_items);
	}

	@SuppressWarnings("unchecked")
	private Workout(Parcel in)
	{
		id = in.readInt();
		name = in.readString();
		description = in.readString();
		duration = in.readInt();
		difficulty = in.readString();
		icon = in.readString();
		primary_exercise_type = in.readString();
		takers = in.readInt();
		times_done = in.readInt();
		mine = in.readInt() == 1;
		user_workout = in.readString();
		workout_items = in.readArrayList(WorkoutItem.class.getClassLoader());
	}

	public static final Parcelable.Creator<Workout> CREATOR = new Parcelable.Creator<Workout>()
	{
		public Workout createFromParcel(Parcel in)
		{
			return new Workout(in);
		}

		public Workout[] newArray(int size)
		{
			return new Workout[size];
		}
	};
}
