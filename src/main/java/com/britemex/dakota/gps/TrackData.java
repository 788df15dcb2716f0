/*
 * Holds one activity's recorded data and converts it for storage and display. Incoming Android
 * locations go through addLocation into the ActivityDetailLocal, and getTracks later splits the
 * stored coordinates into Track objects at marker entries. toJson and fromJson persist the whole
 * object with the Gson from getGson, which uses a compact Location adapter. toJson calls
 * details.updateJson before writing and fromJson calls details.updateLists after reading, so those
 * two calls bracket each round trip.
 */
package com.britemex.dakota.gps;

import android.location.Location;

import com.google.android.apps.mytracks.content.Track;
import com.google.android.apps.mytracks.stats.TripStatistics;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.InstanceCreator;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.ixdedor.util.Date;
import com.ixdedor.util.Logger;
import com.ixdedor.util.MyList;
import com.ixdedor.util.location.Coordinate;
import com.britemex.dakota.data.ActivityDetailLocal;

import java.lang.reflect.Type;
import java.util.List;

/**
 * The Track Data is an object that keeps track of everything you need for
 * activity tracking. See ActivityDetailLocal for details on how the
 * data is stored
 */
public class TrackData {
    /**
     * Static and transient, so Gson leaves it out of the JSON.
     */
    private static transient Logger logger = Logger.getLogger(TrackData.class);

    /**
     * Gson writes this, tripStatistics, started and paused; getTracks reads its coordinate list.
     */
    ActivityDetailLocal details = new ActivityDetailLocal();
    TripStatistics tripStatistics = new TripStatistics();
    boolean started = false;
    boolean paused = false;

    /**
     * Gson also uses this no-arg constructor in fromJson, so both flags start false before the
     * JSON values are applied.
     */
    public TrackData() {
        if (logger.isDebug())
            logger.debug("setting data.started to false (resume-4) data: " + getObjectID());
        this.started = false;
        this.paused = false;
    }

    public boolean isStarted() {
        return started;
    }

    /**
     * Splits the stored coordinates at marker entries, e.g. [A, B, 100, C] gives two tracks, [A,
     * B] and [C]; a leading marker or two markers in a row give an empty track.
     */
    public List<Track> getTracks() {
        List<Track> tracks = new MyList<Track>();

        List<Coordinate> locs = details.getLocations();

        Track currentTrack = null;
        for (Coordinate loc : locs) {
            if (currentTrack == null) {
                currentTrack = new Track();

                // The id and start time come from the first entry that opens the track, even when
                // that entry is a marker.
                long now = loc.getTimestamp();
                currentTrack.setId(now);
                currentTrack.getTripStatistics().setStartTime(now);
                currentTrack.setName("New Track " + new Date(now).toString());
            }

            // a latitude of 100 marks the start of a new track
            if (loc.getLatitude() == 100) {
                tracks.add(currentTrack);
                currentTrack = null;
                continue;
            } else if (loc.getLatitude()  == 200) {
                // a latitude of 200 marks an entry that is not a location
                continue;
            }

            // Only entries with neither marker latitude reach here, and currentTrack is never null
            // at this point because it was created above.
            currentTrack.addLocation(GpsUtils.makeLocation(loc));
        }

        // Only markers flush a track, so the last one is added here if there is one.
        if (currentTrack != null) {
            tracks.add(currentTrack);
        }

        return tracks;
    }




    /**
     * Gson normally refuses NaN and infinite doubles, so serializeSpecialFloatingPointValues lets
     * such values pass. The instance creators build each object through its own no-arg constructor
     * before the JSON fields are filled in.
     */
    private static Gson getGson() {
        Gson gson = new GsonBuilder()
                .serializeSpecialFloatingPointValues()
                .registerTypeAdapter(Location.class, new LocationSerializer())
                .registerTypeAdapter(ActivityDetailLocal.class, new InstanceCreator<ActivityDetailLocal>() {
                    @Override
                    public ActivityDetailLocal createInstance(Type type) {
                        return new ActivityDetailLocal();
                    }
                })
                .registerTypeAdapter(Track.class, new InstanceCreator<Track>() {
                    @Override
                    public Track createInstance(Type type) {
                        return new Track();
                    }
                })
                .registerTypeAdapter(TripStatistics.class, new InstanceCreator<TripStatistics>() {
                    @Override
                    public TripStatistics createInstance(Type type) {
                        return new TripStatistics();
                    }
                })
                .create();
        return gson;
    }

    public String toJson() {
        // Must run before serialization so the details hold their current state in the form Gson
        // writes.
        details.updateJson();
        logger.debug("About to jsonify this: " + this);
        return getGson().toJson(this);
    }

    public static TrackData fromJson(String json) {
        logger.debug("Reading from json...");
        TrackData result = getGson().fromJson(json, TrackData.class);
        logger.debug("updating lists...");
        // Counterpart of updateJson in toJson: the lists inside details are rebuilt from the
        // parsed data before the object is used.
        result.details.updateLists();

        logger.debug("Returning object");

        return result;
    }


    /**
     * Each location is stored twice, first in the unfiltered list and then in the filtered one.
     */
    public void addLocation(Location loc) {
        addLocation(loc, true);
        addLocation(loc, false);
    }

    /**
     * When unfiltered is true the location goes only to the unfiltered list, otherwise only to the
     * filtered list.
     */
    public void addLocation(Location loc, boolean unfiltered) {
        if (logger.isDebug()) {
            logger.trace("adding valid loc: " + loc);
        }

        if (unfiltered) {
            details.addUnfilteredLocation(loc);
        } else {
            details.addLocation(loc);
        }

    }

    @Override
    public String toString() {
        return "TrackData{" +
                "started=" + started +
                ", paused=" + paused +
                ", details=" + details +
                ", tripStatistics=" + tripStatistics +
                '}';
    }

    public String getObjectID() {
        // Object's own toString (class name and hash code), since toString is overridden below; it
        // tells instances apart in the logs.
        return super.toString();
    }

    /**
     * Writes only provider, latitude, longitude, accuracy, speed and altitude under short keys, so
     * other Location fields such as the time are not kept. When reading, all six keys must be
     * present.
     */
    private static class LocationSerializer implements JsonSerializer<Location>, JsonDeserializer<Location> {
        @Override
        public JsonElement serialize(Location location, Type type, JsonSerializationContext jsonSerializationContext) {
            JsonObject jo = new JsonObject();
            jo.addProperty("pro", location.getProvider());
            jo.addProperty("lat", location.getLatitude());
            jo.addProperty("lon", location.getLongitude());
            jo.addProperty("acc", location.getAccuracy());
            jo.addProperty("spd", location.getSpeed());
            jo.addProperty("alt", location.getAltitude());
            return jo;
        }

        @Override
        public Location deserialize(JsonElement jsonElement, Type type, JsonDeserializationContext jsonDeserializationContext) throws JsonParseException {
            JsonObject jo = jsonElement.getAsJsonObject();
            Location location = new Location(jo.getAsJsonPrimitive("pro").getAsString());
            location.setLatitude(jo.getAsJsonPrimitive("lat").getAsDouble());
            location.setLongitude(jo.getAsJsonPrimitive("lon").getAsDouble());
            location.setAccuracy(jo.getAsJsonPrimitive("acc").getAsFloat());
            location.setSpeed(jo.getAsJsonPrimitive("spd").getAsFloat());
            location.setAltitude(jo.getAsJsonPrimitive("alt").getAsDouble());
            return location;
        }
    };
}
