/*
 * Carries one activity comment's display fields and its links, and moves between screens as a
 * Parcel. CREATOR rebuilds it through the private Parcel constructor, which must read the fields
 * in exactly the order writeToParcel writes them. Only the encourage flag can change after
 * construction.
 */
package com.britemex.dakota.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.ixdedor.util.Logger;

/**
 * A comment on an activity. Parcelable so comment lists can travel between the comment screen and
 * the feed or detail screen.
 */
public class Comment implements Parcelable {
    private static transient Logger logger = Logger.getLogger(Comment.class);

    private int id;
    private String username;
    private String user_short_name;
    private String image;
    private String content;
    private String footer;
    private boolean can_encourage;
    private int encouragements_count;
    private Links links;

    public Comment() {
    }

    /**
     * Android finds this public static CREATOR field by name to unparcel single comments and
     * comment arrays.
     */
    public static final Parcelable.Creator<Comment> CREATOR = new Parcelable.Creator<Comment>() {
        public Comment createFromParcel(Parcel in) {
            return new Comment(in);
        }

        public Comment[] newArray(int size) {
            return new Comment[size];
        }
    };

    /**
     * Reads fields in the order writeToParcel writes them.
     */
    private Comment(Parcel in) {
        this.id = in.readInt();
        this.username = in.readString();
        this.user_short_name = in.readString();
        this.image = in.readString();
        this.content = in.readString();
        this.footer = in.readString();
        // Booleans go through ParcelUtils on both sides, so this read must stay paired with the
        // writeBoolean call in writeToParcel.
        this.can_encourage = ParcelUtils.readBoolean(in);
        this.encouragements_count = in.readInt();
        // Links was written with writeParcelable, so it is read back with Links' own class loader.
        this.links = new ParcelUtils<Links>().readObject(in, Links.class.getClassLoader());
    }

    public void writeToParcel(Parcel out, int flags) {
        out.writeInt(this.id);
        out.writeString(this.username);
        out.writeString(this.user_short_name);
        out.writeString(this.image);
        out.writeString(this.content);
        out.writeString(this.footer);
        ParcelUtils.writeBoolean(out, this.can_encourage);
        out.writeInt(this.encouragements_count);
        // Written last and read last; a new field must be added at the same position in both
        // methods, or every later read shifts onto the wrong value.
        out.writeParcelable(this.links, flags);
    }

    public int describeContents() {
        return 0;
    }

    public String getUsername() {
        return username;
    }

    public String getUserShortName() {
        return user_short_name;
    }

    public String getImage() {
        return image;
    }

    public String getContent() {
        return content;
    }

    public String getFooter() {
        return footer;
    }

    public boolean canEncourage() {
        return can_encourage;
    }

    /**
     * The only setter; encouragements_count is left unchanged when the flag flips.
     */
    public void setCanEncourage(boolean canEncourage) {
        this.can_encourage = canEncourage;
    }

    public int getEncouragmentCount() {
        return encouragements_count;
    }

    public Links getLinks() {
        return links;
    }
}
