/*
 * Defines an exercise record that ORMLite stores in the "exercise" table and that Android can pass
 * between components as a Parcelable. The type string, compared against the TYPE_ constants,
 * selects the conversion factor, unit label and number formats used to show an exercise's values.
 * Only some fields are written to a Parcel, so a copy rebuilt from one lacks the others. The id
 * and name fields come from ExerciseMenu.
 */
package com.britemex.dakota.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.britemex.dakota.action.UserAction;
import com.britemex.dakota.gps.GpsUtils;

import java.util.List;

@DatabaseTable(tableName = "exercise")
public class Exercise extends ExerciseMenu implements Parcelable
{
	public static final String NAME = "name";
	public static final String TYPE_CLASS = "ClassExercise";
	public static final String TYPE_REPS = "RepsExercise";
	public static final String TYPE_TIME = "TimeExercise";
	public static final String TYPE_WEIGHT = "WeightExercise";
	public static final String TYPE_DISTANCE = "DistanceExercise";

	public static final String ID = "id";
	public static final String FAVOURITE = "favorite";
	public static final String GPS = "gps";

	public int getDuration()
	{
		return duration;
	}

	public int getUsersDone()
	{
		return users_done;
	}

	public int getUsersDoneCount()
	{
		return users_done_count;
	}

	@DatabaseField
	String type;

	@DatabaseField
	String description;

	@DatabaseField
	String steps;

	@DatabaseField
	String progression;

	@DatabaseField
	String icon;

	List<ExerciseImage> exercise_images;
	int duration;
	@DatabaseField
	boolean recent;
	int users_done;
	int users_done_count;
	@DatabaseField
	boolean top;
	@DatabaseField
	boolean has_details;
	/**
	 * A null value means the exercise is not a favourite; when set, it holds the path returned by
	 * getUnfavouriteLink.
	 */
	@DatabaseField
	String favorite;

	@DatabaseField(dataType = DataType.SERIALIZABLE)
	Photo avatar;
	@DatabaseField(dataType = DataType.SERIALIZABLE)
	String[] fields;
	@DatabaseField
	String gps;

	public Exercise()
	{
	}


	public int getId()
	{
		return id;
	}

	public String getType()
	{
		return type;
	}

	public String getDescription()
	{
		return description;
	}

	public String getSteps()
	{
		return steps;
	}

	public String getProgression()
	{
		return progression;
	}

	public List<ExerciseImage> getExerciseImages()
	{
		return exercise_images;
	}

	public String getName()
	{
		return name;
	}

	/**
	 * Always returns 0, whatever the exercise holds.
	 */
	public int getParent()
	{
		return 0;
	}

	public Photo getAvatar()
	{
		return avatar;
	}

	public String getIcon()
	{
		return icon;
	}

	public String[] getFields()
	{
		return fields;
	}

	public boolean isFavourite()
	{
		return favorite != null;
	}



	@Override
	public int describeContents()
	{
		return 0;
	}

	public String getUnfavouriteLink()
	{
		return favorite;
	}

	public void setFavouritePath(String unfavourite)
	{
		this.favorite = unfavourite;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags)
	{
		// The read order in the Parcel constructor must match this write order exactly, or each
		// field is read from the wrong slot; booleans go in as 1 or 0 because they are written as
		// ints here.
		dest.writeInt(id);
		dest.writeString(name);
		dest.writeString(type);
		dest.writeString(icon);
		dest.writeInt(top ? 1 : 0);
		dest.writeInt(has_details ? 1 : 0);
		dest.writeString(favorite);
		dest.writeParcelable(avatar, flags);
		dest.writeStringArray(fields);
	}

	public static final Parcelable.Creator CREATOR = new Parcelable.Creator()
	{
		public Exercise createFromParcel(Parcel in)
		{
			return new Exercise(in);
		}

		public Exercise[] newArray(int size)
		{
			return new Exercise[size];
		}
	};

	// example constructor that takes a Parcel and gives you an object populated with it's values
	private Exercise(Parcel in)
	{
		id = in.readInt();
		name = in.readString();
		type = in.readString();
		icon = in.readString();
		top = in.readInt() == 1;
		has_details = in.readInt() == 1;
		favorite = in.readString();
		avatar = in.readParcelable(Photo.class.getClassLoader());
		fields = in.createStringArray();
	}

	public boolean hasDetails()
	{
		return has_details;
	}



	/**
	 * Gives the multiplier for a stored value, and type must be non-null because equals is called
	 * on it. For example, a time exercise with 90 gives 90 × 1/60 = 1.5, and a weight exercise for
	 * a non-metric user with 10 gives 22.0462. Reps, and unknown types, keep 1.
	 */
	public double getConversionFactor()
	{
		double conversionFactor = 1;

		if (!getType().equals(TYPE_REPS))
		{
			if (getType().equals(TYPE_CLASS) || getType().equals(TYPE_TIME))
			{
				// The division is done in float and then widened to double, so the factor is a
				// float approximation of one sixtieth.
				conversionFactor = 1f / 60f;
			}
			else if (getType().equals(TYPE_WEIGHT))
			{
				if (!UserAction.get().useMetric())
				{
					conversionFactor = 2.20462;
				}
			}
			else if (getType().equals(TYPE_DISTANCE))
			{
				if (!UserAction.get().useMetric())
				{
					conversionFactor = 0.621371192; // km to miles
				}
			}
		}

		return conversionFactor;
	}

	public String getUnits()
	{
		// An unrecognised type falls through every branch and yields an empty label.
		String value = "";
		if (getType().equals(TYPE_CLASS)) value = "mins";
		else if (getType().equals(TYPE_REPS)) value = "reps";
		else if (getType().equals(TYPE_TIME)) value = "mins";
		else if (getType().equals(TYPE_WEIGHT)) value = GpsUtils.getWeightLabel();
		else if (getType().equals(TYPE_DISTANCE)) value = GpsUtils.getDistanceLabel();

		return value;
	}

	public String getStringFormat()
	{
		// Weight and distance show two decimals and every other type shows none, with grouping
		// commas: 1234.567 gives "1,234.57" for weight and "1,235" for reps.
		String format = "%,.0f";

		if (getType().equals(TYPE_WEIGHT))
		{
			format = "%,.2f";
		}
		else if (getType().equals(TYPE_DISTANCE))
		{
			format = "%,.2f";
		}

		return format;
	}

	public String getChartStringFormat()
	{
		// Same rule as getStringFormat but with one decimal, so 1234.567 for distance gives
		// "1,234.6".
		String format = "%,.0f";

		if (getType().equals(TYPE_WEIGHT))
		{
			format = "%,.1f";
		}
		else if (getType().equals(TYPE_DISTANCE))
		{
			format = "%,.1f";
		}

		return format;
	}
}
