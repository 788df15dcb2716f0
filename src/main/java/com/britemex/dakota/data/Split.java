package com.britemex.dakota.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.britemex.dakota.action.UserAction;

/**
 * A split of an activity.
 *
 */
public class Split implements Parcelable {

    float start_distance;
    float distance;
    float time;
    float pace;

    /**
     * Start distance is converted for imperial display like the distance; time is returned as stored.
     */
    public float getStartDistance () {
        if (UserAction.get().useMetric()) {
            return start_distance;
        } else {
            return (float)(start_distance*0.621371192);
        }
    }

    public float getDistance () {
        if (UserAction.get().useMetric()) {
            return distance;
        } else {
            // Stored in metric: 5.0 becomes about 3.107 for imperial display.
            return (float)(distance*0.621371192);
        }
    }

    public float getTime () {
        return time;
    }

    public float getPace () {
        if (UserAction.get().useMetric()) {
            return pace;
        } else {
            // Pace per kilometre becomes pace per mile: 300 becomes about 482.8.
            return (float)(pace*1.6093440006146922);
        }
    }

    public static final Parcelable.Creator<Split> CREATOR = new Parcelable.Creator<Split>() {
        public Split createFromParcel(Parcel in) {
            return new Split(in);
        }

        public Split[] newArray(int size) {
            return new Split[size];
        }
    };

    /**
     * Describe the kinds of special objects contained in this Parcelable's marshaled representation
     * @return a bitmask indicating the set of special object types marshaled by the Parcelable.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Private, so only CREATOR builds a Split from a Parcel. The read order must match
     * writeToParcel.
     */
    private Split(Parcel in) {
        this.start_distance = in.readFloat();
        this.distance = in.readFloat();
        this.time = in.readFloat();
        this.pace = in.readFloat();
    }

    /**
     * Flatten this object in to a Parcel.
     *
     * @param out   The Parcel in which the object should be written.
     * @param flags Additional flags about how the object should be written.
     *              May be 0 or {@link #PARCELABLE_WRITE_RETURN_VALUE}.
     */
    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeFloat(this.start_distance);
        out.writeFloat(this.distance);
        out.writeFloat(this.time);
        out.writeFloat(this.pace);
    }

}
