/*
 * Carries three URL strings for an entry, for encouragements, posting comments and deleting, and
 * passes them between components as a Parcelable.
 */
package com.britemex.dakota.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.ixdedor.util.Logger;

/**
 * Contains links from entitled individual in the following format:<br/>
 * <pre>
 *     "links_x".
 *         "encouragements"    =>  string
 *         "comments"          =>  string
 *         "delete"            =>  string
 * </pre>
 *
 */
public class Links implements Parcelable {

    private static Logger logger = Logger.getLogger(Links.class);
    String encouragements;
    String comments;
    String delete;

    /**
     * Reads in the same order writeToParcel writes (encouragements, comments, delete), so both
     * methods must change together.
     */
    public Links(Parcel aIn) {
        encouragements = aIn.readString();
        comments = aIn.readString();
        delete = aIn.readString();
    }

    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(encouragements);
        dest.writeString(comments);
        dest.writeString(delete);
    }

    public int describeContents() {
        return 0;
    }

    public String getEncouragementURL() {
        return encouragements;
    }

    public String getCommentPostURL() {
        return comments;
    }

    public String getDeleteURL() {
        return delete;
    }

    public static final Parcelable.Creator<Links> CREATOR = new Parcelable.Creator<Links>() {
        public Links createFromParcel(Parcel in) {
            return new Links(in);
        }

        public Links[] newArray(int size) {
            return new Links[size];
        }
    };

}
