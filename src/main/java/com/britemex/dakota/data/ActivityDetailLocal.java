/*
 * Stores a locally recorded training session in the "activity_detail" table through ORMLite,
 * behind the same IActivityDetail interface as server feed entries. Pace, altitude, filtered and
 * unfiltered locations, bounds and photos live in transient JsonList fields while in memory, and
 * each is mirrored by a JSON string column. updateJson copies the lists into those columns before
 * a save, and updateLists rebuilds the lists from the columns after a load. While recording,
 * addGraphData, addLocation and addBound fill the lists, which getRoute and getBounds then turn
 * into map overlays. Social and feed members return fixed values, and upload state depends on
 * serverId.
 */
package com.britemex.dakota.data;

import android.content.Context;
import android.location.Location;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.PolylineOptions;
import com.ixdedor.util.Callback;
import com.ixdedor.util.Date;
import com.ixdedor.util.GenUtils;
import com.ixdedor.util.Langs;
import com.ixdedor.util.Logger;
import com.ixdedor.util.Printer;
import com.ixdedor.util.data.Data;
import com.ixdedor.util.location.Coordinate;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.britemex.dakota.App;
import com.britemex.dakota.R;
import com.britemex.dakota.action.UserAction;
import com.britemex.dakota.gps.GpsUtils;

import java.util.List;

@DatabaseTable(tableName = "activity_detail")
public class ActivityDetailLocal implements IActivityDetail {

    private static transient Logger logger = Logger.getLogger(ActivityDetailLocal.class);
    /**
     * These strings equal the field names, which ORMLite uses as column names by default.
     */
    public static final String SERVER_ID = "serverId";
    public static final String ORIGINAL_START_TIME = "originalStartTime";

    /**
     * The database assigns the id on insert unless a non-default id is already set, which
     * allowGeneratedIdInsert permits.
     */
    @DatabaseField(generatedId = true, allowGeneratedIdInsert = true)
    int id;
    @DatabaseField
    float altitudeLost;
    @DatabaseField
    float altitudeGained;
    @DatabaseField
    float avgSpeedKm;
    @DatabaseField
    float topSpeed;
    @DatabaseField
    String time;
    @DatabaseField
    String comment;
    @DatabaseField
    float distanceKm;
    @DatabaseField
    String gpxPath;
    @DatabaseField
    String logPath;
    /**
     * The JSON columns match the transient lists only after updateJson has run. They hold stale
     * data if a list changes afterwards.
     */
    @DatabaseField
    private String paceDataJson;
    @DatabaseField
    private String altitudeDataJson;
    @DatabaseField
    private String locationsJson;
    @DatabaseField
    private String unfilteredLocationsJson;
    @DatabaseField
    private String boundsJson;
    @DatabaseField
    private String photosJson;
    @DatabaseField()
    private String text;
    @DatabaseField
    private String jsonData;

    @DatabaseField
    long startTime;
    @DatabaseField
    long endTime;
    @DatabaseField
    long elapsedTime;
    @DatabaseField
    long originalStartTime;
    @DatabaseField
    int serverId;
    /**
     * Starts false and is set only through setUploadedFailed.
     */
    @DatabaseField
    boolean uploadedFailed = false;

    /**
     * Not mapped to columns. Each anonymous JsonList supplies create(), which uses the list's Gson
     * to parse one element. This is how setContent turns a JSON column back into typed objects.
     */
    private transient JsonList<PaceData> paceData = new JsonList<PaceData>() {
        public PaceData create(String json) {
            return getGson().fromJson(json, PaceData.class);
        }
    };
    private transient JsonList<AltitudeData> altitudeData = new JsonList<AltitudeData>() {
        public AltitudeData create(String json) {
            return getGson().fromJson(json, AltitudeData.class);
        }
    };
    private transient JsonList<Coordinate> locations = new JsonList<Coordinate>() {
        public Coordinate create(String json) {
            return getGson().fromJson(json, Coordinate.class);
        }
    };
    private transient JsonList<Coordinate> unfilteredLocations = new JsonList<Coordinate>() {
        public Coordinate create(String json) {
            return getGson().fromJson(json, Coordinate.class);
        }
    };
    private transient JsonList<Coordinate> bounds = new JsonList<Coordinate>() {
        public Coordinate create(String json) {
            return getGson().fromJson(json, Coordinate.class);
        }
    };
    private transient JsonList<Photo> photos = new JsonList<Photo>() {
        public Photo create(String json) {
            return getGson().fromJson(json, Photo.class);
        }
    };

    public ActivityDetailLocal() {
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getServerId() {
        return serverId;
    }

    public void setServerId(int serverId) {
        this.serverId = serverId;
    }

    /**
     * Local sessions store no image; the current user's profile picture is used instead.
     */
    public String getImage() {
        return UserAction.get().getProfilePicture();
    }

    public JsonList<AltitudeData> getAltitudeData() {
        return altitudeData;
    }

    /**
     * The title is the recorded distance formatted by UserAction, with 3 passed as its second
     * argument.
     */
    public String getSummaryTitle() {
        return UserAction.get().distanceToString(distanceKm, 3);
    }

    public String getComment() {
        return comment;
    }

    public Date getStartDate() {
        return new Date(startTime);
    }

    public Date getEndDate() {
        return new Date(endTime);
    }

    public long getElapsedTime() {
        return elapsedTime;
    }

    public void setElapsedTime(long elapsedTime) {
        this.elapsedTime = elapsedTime;
    }

    /**
     * Adds to the running elapsed total instead of replacing it.
     */
    public void addElapsedTime(long time) {
        this.elapsedTime += time;
    }

    public long getOriginalStartTime() {
        return originalStartTime;
    }

    public void setOriginalStartTime(long originalStartTime) {
        this.originalStartTime = originalStartTime;
    }

    public JsonList<PaceData> getPaceData() {
        logger.debug("Getting pace data: " + paceData);
        return paceData;
    }

    public float getAvgSpeedKm() {
        return avgSpeedKm;
    }

    public float getDistanceKm() {
        return distanceKm;
    }

    /**
     * Adds every stored bound coordinate to a LatLngBounds builder. A ClassCastException, raised
     * when the list holds elements that are not Coordinates, is logged together with the list
     * contents, and the points added before it are kept. LatLngBounds.Builder.build() throws
     * IllegalStateException if no point was included, so at least one bound is needed.
     */
    public LatLngBounds getBounds() {
        final LatLngBounds.Builder b = LatLngBounds.builder();
        try {
            for (final Coordinate bound : bounds) {
                final LatLng ll = new LatLng(bound.getLatitude(), bound.getLongitude());
                b.include(ll);
            }
        } catch (ClassCastException e) {
            logger.error(e.getMessage(), e);
            logger.error("What's in this list?! " + bounds);
        }
        return b.build();
    }

    public void addBound(Coordinate bound) {
        bounds.add(bound);
    }

    /**
     * Records one pace point and one altitude point keyed by distance. Distances of 0.001 m or
     * less are only logged. Each point is stored only if it is valid, and only through addUnique.
     * For example, 2500 m becomes 2.5 km on both points.
     */
    public void addGraphData(double distanceMeters, double altitude, double kph) {
        if (distanceMeters > 0.001f) {
            if (logger.isDebug()) {
                logger.debug("addGraphData(" + distanceMeters + "," + altitude + "," + kph + ")");
            }
            final double distanceKm = distanceMeters / 1000f;
            final PaceData pd = new PaceData((float) distanceKm,
                    (float) GpsUtils.getMinsPerKm(kph));
            App.get().log("recording pace kph(" + kph + ") m/km(" + GpsUtils.getMinsPerKm(kph) + ")", this);
            if ( pd.isValid() ) {
                paceData.addUnique(pd);
            } else {
                App.get().log("Pace is invalid: "+pd, this);
            }

            final AltitudeData altData = new AltitudeData(distanceKm, altitude);
            if ( altData.isValid() ) {
                altitudeData.addUnique(altData);
            } else {
                App.get().log("Altitude is invalid: "+altData, this);
            }
        } else {
            App.get().log("distance is " + distanceMeters + ", not saving altitude/speed", this);
        }
    }

    /**
     * Counts pace points only. The altitude list can differ in size because each point is
     * validated separately.
     */
    public int getGraphDataSize() {
        return getPaceData().size();
    }

    public void addLocation(Location loc) {
        getLocations().add(new Coordinate(loc));
    }

    public JsonList<Coordinate> getLocations() {
        return locations;
    }

    /**
     * Treats a null list as empty.
     */
    public int numLocations() {
        return locations == null ? 0 : locations.size();
    }

    public void addUnfilteredLocation(Location loc) {
        getUnfilteredLocations().add(new Coordinate(loc));
    }

    public JsonList<Coordinate> getUnfilteredLocations() {
        return unfilteredLocations;
    }

    public List<Split> getSplits() {
        return null;
    }

    /**
     * Appends the comment after " - " when it is not blank. For example, "logged a training
     * session" with comment "easy run" becomes "logged a training session - easy run". A null text
     * is appended as "null" by StringBuilder.
     */
    public String getText() {
        final StringBuilder r = new StringBuilder();
        r.append(text);
        if (!GenUtils.isBlank(getComment())) {
            r.append(" - ").append(getComment());
        }
        return r.toString();
    }

    public void setText(int exerciseID) {
        text = "recorded a gps training session";
    }

    public void setText(WorkoutProgress workoutProgress) {
        text = "recorded a workout for the " + workoutProgress.getName();
    }

    /**
     * A blank workout name falls back to the text without a name.
     */
    public void setText(String workoutName) {
        if (GenUtils.isBlank(workoutName)) {
            text = "logged a training session";
        } else {
            text = "logged a training session for the " + workoutName;
        }
    }

    /**
     * A map is available once at least one filtered location has been recorded.
     */
    @Override
    public boolean hasMap() {
        return getLocations() != null && getLocations().size() > 0;
    }

    /**
     * Succeeds at once with the in-memory filtered locations, which are the same list object that
     * addLocation fills; no file is read.
     */
    @Override
    public void loadGpx(final Callback<List<Coordinate>> callback) {
        callback.succeed(locations);
    }

    /**
     * Always true for local records.
     */
    @Override
    public boolean isMe(Data d) {
        return true;
    }

    @Override
    public Links getLinks() {
        return null;
    }

    /**
     * Does nothing, because local records keep no comment count.
     */
    @Override
    public void setCommentCount(int commentCount) {
    }

    @Override
    public String getCommentPostURL() {
        return null;
    }

    @Override
    public String getCommentFeedURL() {
        return null;
    }

    @Override
    public int getFeedableID() {
        return 0;
    }

    @Override
    public String getFeedableType() {
        return null;
    }

    /**
     * Synchronized on this object. The filtered locations are drawn in the route colour, while
     * getUnfilteredRoute uses a separate colour for the raw points.
     */
    public synchronized List<PolylineOptions> getRoute(Context ctx) {
        return GpsUtils.makePolyline(locations, ctx.getResources().getColor(R.color.gps_map_route_line));
    }

    public synchronized List<PolylineOptions> getUnfilteredRoute(Context ctx) {
        return GpsUtils.makePolyline(unfilteredLocations, ctx.getResources().getColor(R.color.gps_map_route_line_unfiltered));
    }

    public String getTime() {
        return time;
    }

    /**
     * Formats the top speed with 2 decimal places.
     */
    public String getTopSpeed() {
        return GenUtils.formatFloat(this.topSpeed, 2);
    }

    public void setAvgSpeedKm(float avgSpeedKm) {
        this.avgSpeedKm = avgSpeedKm;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public void setDistanceKm(float distanceKm) {
        this.distanceKm = distanceKm;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public void setTopSpeed(float topSpeed) {
        this.topSpeed = topSpeed;
    }

    public float getAltitudeGained() {
        return altitudeGained;
    }

    public void setAltitudeGained(float altitudeGained) {
        this.altitudeGained = altitudeGained;
    }

    public float getAltitudeLost() {
        return altitudeLost;
    }

    public void setAltitudeLost(float altitudeLost) {
        this.altitudeLost = altitudeLost;
    }

    /**
     * getAvgPace and getAvgSpeed both return the minutes-per-km string for avgSpeedKm, and
     * getTopPace does the same for topSpeed.
     */
    public String getAvgPace() {
        return GpsUtils.getMinsPerKmStr(getAvgSpeedKm());
    }

    public String getAvgSpeed() {
        return GpsUtils.getMinsPerKmStr(this.avgSpeedKm);
    }

    public String getTopPace() {
        return GpsUtils.getMinsPerKmStr(topSpeed);
    }

    public String getGpxPath() {
        return gpxPath;
    }

    public void setGpxPath(String gpxPath) {
        this.gpxPath = gpxPath;
    }

    public String getLogPath() {
        return logPath;
    }

    public void setLogPath(String logPath) {
        this.logPath = logPath;
    }

    public List<Photo> getPhotos() {
        return this.photos;
    }

    /**
     * Replaces the contents but keeps the same JsonList instance, so its create() parser and its
     * JSON serialisation stay in place.
     */
    public void setPhotos(List<Photo> photos) {
        this.photos.clear();
        this.photos.addAll(photos);
    }

    public String getAltitudeDataJson() {
        return altitudeDataJson;
    }

    public String getBoundsJson() {
        return boundsJson;
    }

    public String getLocationsJson() {
        return locationsJson;
    }

    public String getPaceDataJson() {
        return paceDataJson;
    }

    public String getPhotosJson() {
        return photosJson;
    }

    public void setAltitudeDataJson(String altitudeDataJson) {
        this.altitudeDataJson = altitudeDataJson;
    }

    public void setBoundsJson(String boundsJson) {
        this.boundsJson = boundsJson;
    }

    public void setLocationsJson(String locationsJson) {
        this.locationsJson = locationsJson;
    }

    public void setPaceDataJson(String paceDataJson) {
        this.paceDataJson = paceDataJson;
    }

    public void setPhotosJson(String photosJson) {
        this.photosJson = photosJson;
    }

    /**
     * This also overwrites originalStartTime. To keep a different original value, call
     * setOriginalStartTime after this method.
     */
    public void setStartTime(long startTime) {
        this.originalStartTime = startTime;
        this.startTime = startTime;
    }

    public void setEndTime(long endTime) {
        this.endTime = endTime;
    }

    public long getStartTime() {
        return startTime;
    }

    public long getEndTime() {
        return endTime;
    }

    /**
     * The footer is the start date's string form.
     */
    public String getFooter() {
        return getStartDate().toString();
    }

    /**
     * Must run before the record is saved, so that the string columns reflect the current list
     * contents.
     */
    public void updateJson() {
        this.paceDataJson = paceData.toJson();
        this.altitudeDataJson = altitudeData.toJson();
        this.locationsJson = locations.toJson();
        this.unfilteredLocationsJson = unfilteredLocations.toJson();
        this.boundsJson = bounds.toJson();
        this.photosJson = photos.toJson();
    }

    /**
     * Run after loading from the database to refill the transient lists. If a step throws
     * NullPointerException, the rest of the block is skipped, leaving the later lists unchanged;
     * unfilteredLocations is set last.
     */
    public void updateLists() {
        try {
            paceData.setContent(paceDataJson);
            altitudeData.setContent(altitudeDataJson);
            locations.setContent(locationsJson);
            bounds.setContent(boundsJson);
            photos.setContent(photosJson);
            unfilteredLocations.setContent(unfilteredLocationsJson);
        } catch (NullPointerException e) {

        }
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("ActivityDetail{");
        sb.append("id=").append(id);
        sb.append(", altitudeLost=").append(altitudeLost);
        sb.append(", altitudeGained=").append(altitudeGained);
        sb.append(", avgPace='").append(getAvgPace()).append('\'');
        sb.append(", avgSpeedKm=").append(avgSpeedKm);
        sb.append(", topSpeed=").append(topSpeed);
        sb.append(", time='").append(time).append('\'');
        sb.append(", comment='").append(comment).append('\'');
        sb.append(", distanceKm=").append(distanceKm);
        sb.append(", gpxPath='").append(gpxPath).append('\'');
        sb.append(", logPath='").append(logPath).append('\'');
        sb.append("\npaceData=").append(print(paceData, false));
        sb.append("\nphotos=").append(print(photos, true));
        sb.append("\nlocations=").append(print(locations, false));
        sb.append("\naltitudeData=").append(print(altitudeData, false));
        sb.append('}');
        return sb.toString();
    }

    /**
     * Returns null for a null list. Otherwise it prints every element when full is true, or only
     * the size when it is false.
     */
    private String print(List list, boolean full) {
        return list == null ? null : full ? Printer.print(list) : "List with size: " + list.size();
    }

    /**
     * Local sessions belong to the device user, so both name accessors return the localized "you"
     * string.
     */
    public String getUsername() {
        return Langs.get(R.string.you);
    }

    public String getIcon() {
        return null;
    }

    /**
     * A record counts as uploaded once a positive server id is set. The default of 0 means it is
     * not yet uploaded.
     */
    public boolean isUploaded() {
        return serverId > 0;
    }

    public boolean hasUploadFailed() {
        return uploadedFailed;
    }

    public void setUploadedFailed(boolean uploadFailed) {
        this.uploadedFailed = uploadFailed;
    }

    public boolean canEncourage() {
        return false;
    }

    public int getCommentsCount() {
        return 0;
    }

    public int getEncouragementsCount() {
        return 0;
    }

    public String getStaticMapURL() {
        return null;
    }

    public String getUserShortName() {
        return Langs.get(R.string.you);
    }

    public String getAdditionalInformation() {
        return null;
    }

    /**
     * The raw JSON string is stored in its own column exactly as given.
     */
    public void setJSONData(String data) {
        jsonData = data;
    }

    public String getJSONData() {
        return jsonData;
    }
}
