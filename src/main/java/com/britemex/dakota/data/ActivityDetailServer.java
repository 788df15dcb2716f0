/*
 * Presents a server-side activity through IActivityDetail by drawing on two sources: an optional
 * wrapped IActivityDetail set with setDetail, and the first training log. Profile, social and
 * comment data come from the wrapped detail. Distance, time, pace, speed, chart data, splits and
 * the GPX path come from the training log. Most getters return null, zero, an empty string or
 * fixed text when their source is missing, but a few delegate with no check. loadGpx downloads the
 * track and caches a route polyline and a bounding box, so getRoute and getBounds stay null until
 * a load has succeeded.
 */
package com.britemex.dakota.data;

import android.content.Context;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.PolylineOptions;
import com.ixdedor.util.Callback;
import com.ixdedor.util.GenUtils;
import com.ixdedor.util.Logger;
import com.ixdedor.util.location.Coordinate;
import com.britemex.dakota.App;
import com.britemex.dakota.R;
import com.britemex.dakota.action.ActivityAction;
import com.britemex.dakota.action.UserAction;
import com.britemex.dakota.activity.BriteMexActivity;
import com.britemex.dakota.gps.GpsUtils;
import com.britemex.dakota.gps.GpxReader;

import java.util.List;

public class ActivityDetailServer implements IActivityDetail {

    private static transient Logger logger = Logger.getLogger(ActivityDetailServer.class);

    /**
     * Optional wrapped detail; getters that check it fall back to defaults while it is null.
     */
    IActivityDetail detail;
    /**
     * Nothing in this class assigns these fields; getId returns id, and training_logs feeds
     * getTrainingLog.
     */
    int id;
    String created_at;
    String started_at;
    String visibility;
    List<TrainingLog> training_logs;
    String map_visibility;

    /**
     * Written only by a successful loadGpx and read back unchanged by getRoute and getBounds.
     */
    List<PolylineOptions> route;
    LatLngBounds bounds;

    /**
     * Only the first log is used and any others are ignored; a null or empty list gives null,
     * which most figure getters check for before reading.
     */
    public TrainingLog getTrainingLog() {
        if (training_logs == null || training_logs.size() == 0) {
            return null;
        } else {
            return training_logs.get(0);
        }
    }

    public ActivityDetailServer() {

    }

    public void setDetail(IActivityDetail detail) {
        this.detail = detail;
    }

    /**
     * Delegates with no null check, so setDetail must have supplied a detail first;
     * setCommentCount, getCommentPostURL and getCommentFeedURL have the same precondition.
     */
    @Override
    public Links getLinks() {
        return detail.getLinks();
    }

    @Override
    public int getId() {
        return id;
    }

    @Override
    public String getImage() {
        return (detail == null) ? null : detail.getImage();
    }

    @Override
    public String getUsername() {
        // The fixed fallback text is also what isMe compares against when no detail is set.
        return (detail == null) ? "Where" : detail.getUsername();
    }

    @Override
    public String getText() {
        return (detail == null) ? "should we get this text?" : detail.getText();
    }

    /**
     * Always the same string resource, whether or not a detail or training log is present.
     */
    @Override
    public String getSummaryTitle() {
        return App.get().getResources().getString(R.string.title_activity_detail);
    }

    @Override
    public String getIcon() {
        return (detail == null) ? null : detail.getIcon();
    }

    @Override
    public String getFooter() {
        return (detail == null) ? null : detail.getFooter();
    }

    @Override
    public boolean hasMap() {
        logger.debug("Train log: " + ((getTrainingLog() == null) ? "null" : getTrainingLog().hasMap()));
        logger.debug("Detail: " + ((detail == null) ? "null" : detail.hasMap()));
        // No training log gives false whatever the detail says; with a log, the detail's answer
        // wins when a detail is set, and otherwise the log's own answer is used.
        return (getTrainingLog() == null) ? false : (detail != null) ? detail.hasMap() : getTrainingLog().hasMap();
    }

    @Override
    public boolean canEncourage() {
        return (detail == null) ? false : detail.canEncourage();
    }

    @Override
    public List<Photo> getPhotos() {
        return (detail == null) ? null : detail.getPhotos();
    }

    @Override
    public String getStaticMapURL() {
        // Without a detail this reads the training log directly, so a training log must then
        // exist.
        return (detail != null) ? detail.getStaticMapURL() : getTrainingLog().getStaticMapURL();
    }

    @Override
    public String getUserShortName() {
        return (detail != null) ? detail.getUserShortName() : null;
    }

    @Override
    public float getDistanceKm() {
        // Assume that meters are always metric
        return (getTrainingLog() == null) ? 0.0f : getTrainingLog().getDistance();
    }

    @Override
    public String getTime() {
        return (getTrainingLog() == null) ? null : getTrainingLog().getTimeStr();
    }

    /**
     * Metric divides the average pace by 60, and otherwise also multiplies by a fixed factor
     * before formatting with 2 digits; for example, a pace of 300 gives 300/60 = 5.0 in metric.
     */
    @Override
    public String getAvgPace() {
        // Assume that pace is always metric

        return (getTrainingLog() == null) ? "" : UserAction.get().useMetric() ?
                GenUtils.formatFloat(getTrainingLog().getAveragePace()/60f, 2) :
                GenUtils.formatFloat(1.6093440006146922 * getTrainingLog().getAveragePace()/60d, 2);
    }

    /**
     * Speed is the reciprocal of pace: metric divides 3600 by the average pace, so a pace of 300
     * gives 12.0; the other branch divides a different constant by the same pace.
     */
    @Override
    public String getAvgSpeed() {
        // Assume that speed is always metric
        return (getTrainingLog() == null) ? "" : UserAction.get().useMetric() ?
                GenUtils.formatFloat(3600f/getTrainingLog().getAveragePace(), 2)
                : GenUtils.formatFloat(2236.9362912 / getTrainingLog().getAveragePace(), 2);
    }

    /**
     * Same calculation as getAvgPace, but applied to the top pace.
     */
    @Override
    public String getTopPace() {
        // Assume that pace is always metric
        return (getTrainingLog() == null) ? "" : UserAction.get().useMetric() ? GenUtils.formatFloat(getTrainingLog().getTopPace()/60f, 2)
                : GenUtils.formatFloat(1.6093440006146922 * getTrainingLog().getTopPace()/60d, 2);
    }

    /**
     * Same calculation as getAvgSpeed, but applied to the top pace.
     */
    @Override
    public String getTopSpeed() {
        // Assume that speed is always metric
        return (getTrainingLog() == null) ? "" : UserAction.get().useMetric() ? GenUtils.formatFloat(3600f/getTrainingLog().getTopPace(), 2)
                : GenUtils.formatFloat(2236.9362912 / getTrainingLog().getTopPace(), 2);
    }

    /**
     * Altitude totals come from the detail, not the training log, so they are 0 whenever no detail
     * is set.
     */
    @Override
    public float getAltitudeGained() {
        return (detail != null) ? detail.getAltitudeGained(): 0;
    }

    @Override
    public float getAltitudeLost() {
        return (detail != null) ? detail.getAltitudeLost() : 0;
    }

    @Override
    public List<PaceData> getPaceData() {
        return (getTrainingLog() == null) ? null : getTrainingLog().getPace();
    }

    @Override
    public List<AltitudeData> getAltitudeData() {
        return (getTrainingLog() == null) ? null : getTrainingLog().getAltitude();    }

    @Override
    public List<Split> getSplits() {
        return (getTrainingLog() == null) ? null : getTrainingLog().getSplits();
    }

    @Override
    public boolean isMe(com.ixdedor.util.data.Data data) {
        // Compares the stored DATA_USERNAME, which defaults to the empty string, with getUsername.
        return data.getString("DATA_USERNAME", "").equals(getUsername());
    }

    @Override
    public void loadGpx(final Callback<List<Coordinate>> callback) {
        if (logger.isDebug()) {
            logger.debug("loading gpx...");
        }
        // getGpxPath needs a training log; the inner callback is bound to the caller's activity.
        ActivityAction.get().downloadGpx(getGpxPath(), new Callback<GpxReader>(callback.getActivity()) {

            @Override
            protected void onSuccess(GpxReader result) throws Exception {
                if (ActivityDetailServer.logger.isDebug()) {
                    ActivityDetailServer.logger.debug("loaded gpx.");
                }
                final List<Coordinate> locs = result.getLocations();
                // With no locations, the code alerts the activity if there is one, completes the
                // caller with null, and then throws, so route and bounds keep their previous
                // values.
                if (locs == null) {
                    // The cast requires the callback's activity to be a BriteMexActivity.
                    if (callback.getActivity() != null) {
                        ((BriteMexActivity) callback.getActivity()).croutonAlert("No location information");
                    }
                    callback.succeed(null);
                    throw new Exception("No locations found");
                }

                // The route is rebuilt as polylines in the colour taken from resources, replacing
                // any earlier route.
                ActivityDetailServer.this.route = GpsUtils.makePolyline(locs, App.get().getResources().getColor(R.color.gps_map_route_line));
                // Including every coordinate yields the smallest latitude/longitude box that holds
                // the whole track.
                LatLngBounds.Builder boundsB = LatLngBounds.builder();
                for (Coordinate loc : locs) {
                    LatLng ll = new LatLng(loc.getLatitude(), loc.getLongitude());
                    boundsB.include(ll);
                }
                ActivityDetailServer.this.bounds = boundsB.build();

                // The caller is completed only after route and bounds are stored, so its handler
                // can already read them.
                callback.succeed(result.getLocations());
            }

            @Override
            protected void onError(Throwable e) {
                // Download and parse failures go to the caller's error path unchanged.
                callback.error(e);
            }
        });
    }

    @Override
    public void setCommentCount(int commentCount) {
        detail.setCommentCount(commentCount);
    }

    @Override
    public List<PolylineOptions> getRoute(Context context) {
        // The context is ignored; the route cached by loadGpx is returned, or null before a
        // successful load.
        return route;
    }

    @Override
    public List<PolylineOptions> getUnfilteredRoute(Context context) {
        // Always null here; no unfiltered route is kept for server activities.
        return null;
    }

    @Override
    public LatLngBounds getBounds() {
        return bounds;
    }

    @Override
    public String getGpxPath() {
        // Requires a training log; this path is what loadGpx downloads.
        return getTrainingLog().getPath();
    }

    @Override
    public String getLogPath() {
        return (detail == null) ? null : detail.getLogPath();
    }

    @Override
    public int getCommentsCount() {
        return (detail != null) ? detail.getCommentsCount() : 0;
    }

    @Override
    public int getEncouragementsCount() {
        return (detail != null) ? detail.getEncouragementsCount() : 0;
    }

    @Override
    public int getFeedableID() {
        return (detail == null) ? 0 : detail.getFeedableID();
    }

    @Override
    public String getFeedableType() {
        return (detail == null) ? null : detail.getFeedableType();
    }

    @Override
    public boolean isUploaded() {
        // Always true, since this object describes an activity that is already on the server.
        return true;
    }

    @Override
    public String getCommentPostURL() {
        return detail.getCommentPostURL();
    }

    @Override
    public String getCommentFeedURL() {
        return detail.getCommentFeedURL();
    }

    @Override
    public String getAdditionalInformation() {
        return (detail != null) ? detail.getAdditionalInformation() : null;
    }

    public IActivityDetail getDetail() {
        return detail;
    }
}
