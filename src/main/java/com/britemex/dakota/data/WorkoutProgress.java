/*
 * Holds a user's progress through one workout: its id, name, start time and an ordered list of
 * per-item progress entries. It moves between Android components as a Parcelable. The Workout
 * constructor creates one entry per workout item, in position order. Callers then read, replace,
 * append or remove entries, and ask whether all entries are complete or any is additional.
 * writeToParcel and the Parcel constructor must handle the fields in the same order.
 */
package com.britemex.dakota.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.ixdedor.util.Logger;

import java.util.ArrayList;

public class WorkoutProgress implements Parcelable {
    private static Logger logger = Logger.getLogger(WorkoutProgress.class);
    /**
     * Stays -1 unless a caller sets it or it is restored from a parcel.
     */
    public int adlID = -1;
	private int workoutID =0;
	private String workoutName="";
	private ArrayList<ItemProgress> itemProgresses;
	/**
	 * Starts true, and the Workout constructor keeps that; the no-argument constructor sets it to
	 * false.
	 */
	public boolean firstActivityAdded = true;
    private long startTime;

	public WorkoutProgress()
	{
		// Gives an empty progress: no entries, id 0 and an empty name from the field defaults.
		this.itemProgresses = new ArrayList<ItemProgress>();
		this.firstActivityAdded = false;
        this.startTime = System.currentTimeMillis();

	}
	
	/**
	 * Reads in exactly the order writeToParcel writes: id, adlID, name, item list, the flag as 1
	 * or 0, then start time; any mismatch shifts every later read.
	 */
	private WorkoutProgress(Parcel in) {
		this.workoutID = in.readInt();
		this.adlID = in.readInt();
		this.workoutName = in.readString();
		this.itemProgresses = new ArrayList<ItemProgress>();
		in.readList(this.itemProgresses, ItemProgress.class.getClassLoader());
		this.firstActivityAdded = in.readInt() == 1;
        this.startTime = in.readLong();
	}
	
	public WorkoutProgress(Workout workout)
	{
		this.workoutID = workout.getId();
		this.workoutName = workout.getName();
        this.startTime = System.currentTimeMillis();
		this.itemProgresses = new ArrayList<ItemProgress>(workout.getWorkoutItems().size());
		for(int i = 0; i < workout.getWorkoutItems().size(); i++)
		{
			// Each entry is given its position i, so entry order matches the workout's item order
			// at creation.
			this.itemProgresses.add(new ItemProgress(i, workout.getWorkoutItems().get(i)));
            logger.debug("New " + i + " " + itemProgresses.get(i).getAmount() +  " " + itemProgresses.get(i).getWeight() + " " + itemProgresses.get(i).getTime());
		}
	}

    public long getStartTime()
    {
        return this.startTime;
    }
	
	public int getWorkoutID()
	{
		return this.workoutID;
	}
	
	/**
	 * Returns the live list, so changes a caller makes to it alter this progress directly.
	 */
	public ArrayList<ItemProgress> getItemProgresses()
	{
		return this.itemProgresses;
	}

	public void setItemProgress(int pos, ItemProgress itemProgress)
	{

        // A position at or past the end appends instead of failing: with two entries, pos 5 puts
        // the entry at index 2, not 5.
        if(pos >= this.itemProgresses.size())
        {
            this.itemProgresses.add(itemProgress);
            logger.debug("Add " + pos + " " + itemProgress.getAmount() +  " " + itemProgress.getWeight() + " " + itemProgress.getTime());
        }
		else
        {
            this.itemProgresses.set(pos, itemProgress);
            logger.debug("Set " + pos + " " + itemProgresses.get(pos).getAmount() +  " " + itemProgresses.get(pos).getWeight() + " " + itemProgresses.get(pos).getTime());
        }
	}
	
	public ItemProgress getItemProgress(int pos)
	{
        // pos must be a valid index; an out-of-range value throws here in the log line, before the
        // return.
        logger.debug("Get " + pos + " " + itemProgresses.get(pos).getAmount() +  " " + itemProgresses.get(pos).getWeight() + " " + itemProgresses.get(pos).getTime());
		return this.itemProgresses.get(pos);
	}
	
	public void removeItemProgress(ItemProgress itemProgress)
	{
		// indexOf compares with equals, so only the first equal entry is removed, and nothing
		// happens when none matches.
		int index = this.itemProgresses.indexOf(itemProgress);
		if(index > -1)
		{
			this.itemProgresses.remove(index);
		}
	}
	
	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeInt(this.workoutID);
		out.writeInt(this.adlID);
		out.writeString(this.workoutName);
		// Matched on read by readList with ItemProgress's class loader.
		out.writeList(this.itemProgresses);
		out.writeInt(this.firstActivityAdded ? 1 : 0);
        out.writeLong(this.startTime);
		
	}

	@Override
	public int describeContents() {
		return 0;
	}

    public int size() 
    {
        return this.itemProgresses.size();
    }

    /**
     * Returns true for an empty list, because no entry can fail the check.
     */
    public boolean allDone() 
    {
        for(ItemProgress ip : itemProgresses)
        {
            if(!ip.completed)
            {
                return false;
            }
        }
        return true;
    }

    public boolean hasAdditional() 
    {
        for(ItemProgress ip: itemProgresses)
        {
            logger.debug("Item: " + ip.getName() + " " + ip.additional);
            if(ip.additional)
            {
                return true;
            }
        }
        return false;
    }
    
    // counts all items that are not additional
    public int postionFirstAdditional()
    {
        // For entries [regular, additional, regular] this returns 2, so it equals the first
        // additional position only when all additional entries come last.
        int pos = 0;
        for(ItemProgress ip: itemProgresses)
        {
            if(!ip.additional)
            {
                pos++;
            }
        }
        
        return pos;
    }

    public String getName() 
    {
        return workoutName;
    }

	/**
	 * Android uses CREATOR to rebuild instances from a parcel, and it hands off to the private
	 * Parcel constructor.
	 */
	public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
		public WorkoutProgress createFromParcel(Parcel in) {
			return new WorkoutProgress(in);
		}

		public WorkoutProgress[] newArray(int size) {
			return new WorkoutProgress[size];
		}
	};	
}
