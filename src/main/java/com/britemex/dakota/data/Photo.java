/*
 * Holds the URLs of one photo in several sizes plus a show URL, and passes them between components
 * as a Parcelable; the class is also Serializable. Two photos are equal when their show values are
 * equal, including both being null. The size variants play no part in equality, and hashCode
 * follows the same rule.
 */
package com.britemex.dakota.data;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

public class Photo implements Parcelable, Serializable, IPhoto {
    String large_wide;
    String medium_wide;
    String medium;
    String small;
    String show;


    /**
     * Constructors
     */
    public Photo() { }

    /**
     * Sets only show, which is the one value equals and hashCode use.
     */
    public Photo(String show) {
        this.show = show;
    }


    /**
     * Parcelable related
     */

    public Photo(Parcel in) {
        // The read order must match writeToParcel: large_wide, medium_wide, medium, small, then
        // show.
        this.large_wide = in.readString();
        this.medium_wide = in.readString();
        this.medium = in.readString();
        this.small = in.readString();
        this.show = in.readString();
    }


    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.large_wide);
        dest.writeString(this.medium_wide);
        dest.writeString(this.medium);
        dest.writeString(this.small);
        dest.writeString(this.show);
    }

    public int describeContents() {
        return 0;
    }

    /**
     * Getters
     */

    public String getSmall() {
        return small;
    }

    @Override
    public String getShow() {
        return show;
    }

    public String getMedium() {
        return medium;
    }

    public String getMediumWide() {
        return medium_wide;
    }

    public String getLargeWide() {
        return large_wide;
    }

    /**
     * Returns true for every Photo.
     */
    public boolean isUploaded() {
        return true;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Photo photo = (Photo) o;

        if (show != null ? !show.equals(photo.show) : photo.show != null) return false;

        return true;
    }

    @Override
    public int hashCode() {
        return show != null ? show.hashCode() : 0;
    }

    @Override
    public String toString() {
        // Prints only medium, small and show; the wide variants are left out.
        final StringBuilder sb = new StringBuilder("Photo{");
        sb.append("medium='").append(medium).append('\'');
        sb.append(", small='").append(small).append('\'');
        sb.append(", show='").append(show).append('\'');
        sb.append('}');
        return sb.toString();
    }


    public static final Creator<Photo> CREATOR = new Creator<Photo>() {
        public Photo createFromParcel(Parcel in) {
            return new Photo(in);
        }

        public Photo[] newArray(int size) {
            return new Photo[size];
        }
    };

}
