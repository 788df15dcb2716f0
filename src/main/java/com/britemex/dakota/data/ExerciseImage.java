/*
 * Holds one image of an exercise, with its id and position, and carries it across Android
 * components as a Parcelable. The photo is nested through Photo's own Parcelable handling and
 * loaded with Photo's class loader.
 */
package com.britemex.dakota.data;

import android.os.Parcel;
import android.os.Parcelable;

public class ExerciseImage implements Parcelable
{
	int id;
	int position;
	Photo image;

	public int getId()
	{
		return id;
	}

	public int getPosition()
	{
		return position;
	}

	public Photo getPhoto()
	{
		return image;
	}

	@Override
	public int describeContents()
	{
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags)
	{
		dest.writeInt(id);
		dest.writeInt(position);
		dest.writeParcelable(image, flags);
	}

	/**
	 * The only constructor, so code outside the class can build instances only through CREATOR;
	 * reads follow the write order id, position, image.
	 */
	private ExerciseImage(Parcel in)
	{
		id = in.readInt();
		position = in.readInt();
		image = in.readParcelable(Photo.class.getClassLoader());
	}

	public static final Parcelable.Creator CREATOR = new Parcelable.Creator()
	{
		public ExerciseImage createFromParcel(Parcel in)
		{
			return new ExerciseImage(in);
		}

		public ExerciseImage[] newArray(int size)
		{
			return new ExerciseImage[size];
		}
	};


}
