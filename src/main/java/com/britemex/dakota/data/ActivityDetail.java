/*
 * Represents one activity feed entry received from the server and carries it between Android
 * components as a Parcel. writeToParcel flattens the fields in a fixed sequence, and CREATOR hands
 * the parcel to the private constructor, which reads them back in that same sequence. Getters
 * expose the stored values through IActivityDetail. The recording-only members of that interface
 * return null, 0 or true, and loadGpx throws. Comment URLs come from the server links for posting
 * and from the id for the feed.
 */
package com.britemex.dakota.data;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.PolylineOptions;
import com.ixdedor.util.Callback;
import com.ixdedor.util.Logger;
import com.ixdedor.util.data.Data;
import com.ixdedor.util.location.Coordinate;

import java.util.List;

public class ActivityDetail implements Parcelable, IActivityDetail {

    private int id;
    private String username;
    private String user_short_name;
    private String text;
    private String image;
    private String image_medium;
    private int comments_count;
    private int encouragements_count;
    private List<Comment> comments;
    private String footer;
    private List<Photo> photos;
    private String feedable_type;
    private int feedable_id;
    private boolean can_encourage;
    private String additional_information;
    private String icon;
    private Links links;
    private boolean has_map;
    private String map_thumbnail;
    /**
     * One logger shared by all instances; it reports photo counts during parcel reads and writes.
     */
    private static transient Logger logger = Logger.getLogger(ActivityDetail.class);

    public ActivityDetail() {
    }

    /**
     * Android looks up this static field by name to rebuild instances from a Parcel. newArray only
     * allocates a typed array of the requested size.
     */
    public static final Parcelable.Creator<ActivityDetail> CREATOR = new Parcelable.Creator<ActivityDetail>() {
        public ActivityDetail createFromParcel(Parcel in) {
            return new ActivityDetail(in);
        }

        public ActivityDetail[] newArray(int size) {
            return new ActivityDetail[size];
        }
    };

    /**
     * Reads must follow the exact sequence used in writeToParcel. A parcel has no field names, so
     * if one read is added, dropped or moved, every later field receives the wrong bytes.
     */
    private ActivityDetail(Parcel in) {
        this.id = in.readInt();
        this.username = in.readString();
        this.user_short_name = in.readString();
        this.text = in.readString();
        this.image = in.readString();
        this.image_medium = in.readString();
        this.comments_count = in.readInt();
        this.encouragements_count = in.readInt();
        // Lists go through ParcelUtils with the element class's loader so that the Comment and
        // Photo objects can be recreated.
        this.comments = new ParcelUtils<Comment>().readList(in, Comment.class.getClassLoader());
        this.footer = in.readString();
        this.photos = new ParcelUtils<Photo>().readList(in, Photo.class.getClassLoader());
        logger.debug("Reading in photos: " + photos.size());
        this.feedable_type = in.readString();
        this.feedable_id = in.readInt();
        // Booleans are read with the ParcelUtils helper that pairs with ParcelUtils.writeBoolean
        // on the write side.
        this.can_encourage = ParcelUtils.readBoolean(in);
        this.additional_information = in.readString();
        this.icon = in.readString();
        this.links = new ParcelUtils<Links>().readObject(in, Links.class.getClassLoader());
        this.has_map = ParcelUtils.readBoolean(in);
        this.map_thumbnail = in.readString();
    }

    /**
     * The write sequence here is the contract for the private Parcel constructor. Change both
     * together.
     */
    public void writeToParcel(Parcel out, int flags) {
        out.writeInt(this.id);
        out.writeString(this.username);
        out.writeString(this.user_short_name);
        out.writeString(this.text);
        out.writeString(this.image);
        out.writeString(this.image_medium);
        out.writeInt(this.comments_count);
        out.writeInt(this.encouragements_count);
        new ParcelUtils<Comment>().writeList(out, this.comments, flags);
        out.writeString(this.footer);
        new ParcelUtils<Photo>().writeList(out, this.photos, flags);
        logger.debug("Puting photos: "+photos.size());
        out.writeString(this.feedable_type);
        out.writeInt(this.feedable_id);
        ParcelUtils.writeBoolean(out, this.can_encourage);
        out.writeString(this.additional_information);
        out.writeString(this.icon);
        out.writeParcelable(this.links, flags);
        ParcelUtils.writeBoolean(out, this.has_map);
        out.writeString( this.map_thumbnail );
    }

    /**
     * No file descriptors are written, so no special-content flags are reported.
     */
    public int describeContents() {
        return 0;
    }

    public String getImage() {
        return image;
    }

    public int getFeedableID() {
        return feedable_id;
    }

    public String getFeedableType() {
        return feedable_type;
    }

    /**
     * Feed entries carry no split data.
     */
    public List<Split> getSplits() {
        return null;
    }

    /**
     * Both this method and getImageMedium return the same medium-size image field.
     */
    public String getMediumImage() {
        return image_medium;
    }

    public String getImageMedium() {
        return image_medium;
    }

    public String getText() {
        return text;
    }

    public String getFooter() {
        return footer;
    }

    public boolean canEncourage() {
        return can_encourage;
    }

    public int getEncouragementsCount() {
        return encouragements_count;
    }

    public String getIcon() {
        return icon;
    }

    public List<Photo> getPhotos() {
        return photos;
    }

    /**
     * Compares the username saved under "DATA_USERNAME" (empty string when absent) with this
     * entry's username. A null entry username yields false.
     */
    public boolean isMe(Data d) {
        return d.getString("DATA_USERNAME", "").equals(getUsername());
    }

    public String getUsername() {
        return username;
    }

    public String getUserShortName() {
        return user_short_name;
    }

    public int getCommentsCount() {
        return comments_count;
    }

    public String getAdditionalInformation() {
        return additional_information;
    }

    public boolean hasMap() {
        return has_map;
    }

    public String getMapThumbnail() {
        return map_thumbnail;
    }

    public void setText(String text) {
        this.text = text;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public int getId() {
        return id;
    }

    /**
     * The static map URL is the stored map thumbnail value.
     */
    public String getStaticMapURL() {
        return map_thumbnail;
    }

    @Override
    public String toString() {
        return "ActivityDetail{" +
                "id=" + id +
                ", username='" + username + '\'' +
                ", user_short_name='" + user_short_name + '\'' +
                ", text='" + text + '\'' +
                ", image='" + image + '\'' +
                ", image_medium='" + image_medium + '\'' +
                ", comments_count=" + comments_count +
                ", encouragements_count=" + encouragements_count +
                ", comments=" + comments +
                ", footer='" + footer + '\'' +
                ", photos=" + photos +
                ", can_encourage=" + can_encourage +
                ", additional_information='" + additional_information + '\'' +
                ", icon='" + icon + '\'' +
                ", links=" + links +
                ", has_map=" + has_map +
                ", map_thumbnail='" + map_thumbnail + '\'' +
                '}';
    }

    public Links getLinks() {
        return links;
    }

    public String getCommentPostURL() {
        return links.getCommentPostURL();
    }

    /**
     * Built from the id alone. For example, id 42 gives "/activities/42/comments".
     */
    public String getCommentFeedURL() {
        return "/activities/" + getId() + "/comments";
    }

    /**
     * From here to getLogPath, the route, pace, speed and altitude accessors have no feed data
     * behind them and return null or 0.
     */
    public List<AltitudeData> getAltitudeData() {
        return null;
    }

    public String getSummaryTitle() {
        return null;
    }

    public float getDistanceKm() {
        return 0;
    }

    public String getTime() {
        return null;
    }

    public String getAvgPace() {
        return null;
    }

    public String getTopPace() {
        return null;
    }

    public String getAvgSpeed() {
        return null;
    }

    public String getTopSpeed() {
        return null;
    }

    public float getAltitudeGained() {
        return 0;
    }

    public float getAltitudeLost() {
        return 0;
    }

    public List<PaceData> getPaceData() {
        return null;
    }

    public List<PolylineOptions> getRoute(Context ctx) {
        return null;
    }

    public List<PolylineOptions> getUnfilteredRoute(Context ctx) {
        return null;
    }

    public LatLngBounds getBounds() {
        return null;
    }

    public String getGpxPath() {
        return null;
    }

    public String getLogPath() {
        return null;
    }

    /**
     * Always true here. The local variant instead reports upload state from its server id.
     */
    public boolean isUploaded() {
        return true;
    }

    /**
     * Unconditionally throws, so callers must request GPX coordinates only from records that hold
     * them.
     */
    public void loadGpx(final Callback<List<Coordinate>> callback) {
        throw new RuntimeException("This method is not valid for use with ActivityDetail");
    }

    /**
     * These mutators change only this in-memory object, so callers can update counts and the
     * encourage flag in place.
     */
    @Override
    public void setCommentCount(int commentCount) {
        this.comments_count = commentCount;
    }

    public void setCanEncourage(boolean canEncourage) {
        this.can_encourage = canEncourage;
    }

    public void setEncourageCount(int encourageCount) {
        this.encouragements_count = encourageCount;
    }
}
