/*
 * A Vector whose elements can be loaded from and written to a JSON array, with each element held
 * as its own JSON string inside that array. Subclasses supply create, which turns one such string
 * into an element; setContent drives parsing through it, and toJson encodes each element with one
 * shared Gson instance. setContent also records the source text and the Vector's modification
 * count at that moment. The nested CoordinateList shows the pattern for Coordinate, and test runs
 * a round trip.
 */
package com.britemex.dakota.data;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.InstanceCreator;
import com.google.gson.JsonSyntaxException;
import com.ixdedor.util.Logger;
import com.ixdedor.util.Printer;
import com.ixdedor.util.location.Coordinate;

import java.lang.reflect.Type;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Wraps a Vector with additional functionality to provide
 * simplified way of serializing and deserializing a Vector
 * into/out of JSON.
 *
 */
public abstract class JsonList<T> extends Vector<T> {

    private static Logger logger = Logger.getLogger(JsonList.class);
    private static Gson gson;
    /**
     * transient keeps both fields out of Java and Gson serialization; jsonModIndex stays -1 until
     * setContent succeeds.
     */
    transient String json;
    transient int jsonModIndex = -1;

    public JsonList() {
        super();
    }

    public JsonList(int size) {
        super(size);
    }

    /**
     * Parsing runs inside construction, so create is called before any subclass field initializers
     * have run and must not rely on subclass state.
     */
    public JsonList(String json) {
        setContent(json);
    }

    /**
     * Built on first use and reused by every list. The InstanceCreator makes Gson create
     * Coordinate objects with their no-argument constructor when deserializing.
     */
    protected static Gson getGson() {
        if (gson == null) {
            GsonBuilder builder = new GsonBuilder();
            builder.registerTypeAdapter(
                Coordinate.class, new InstanceCreator<Coordinate>() {
                @Override
                public Coordinate createInstance(Type t) {
                    return new Coordinate();
                }
            });
            gson = builder.create();
        }
        return gson;
    }

    /**
     * Replaces the contents: existing elements are removed first, then each array entry is read as
     * a string and passed to create. On a JSONException the error is logged and the list keeps
     * whatever entries were added before the failure, while json and jsonModIndex keep their old
     * values.
     */
    public void setContent(String json) {
        try {
            if (size() > 0) {
                clear();
            }
            JSONArray arr = new JSONArray(json);
            for (int i = 0; i < arr.length(); i++) {
                add(create(arr.getString(i)));
            }
            this.json = json;
            // Taking the modCount snapshot after the adds lets a later comparison tell whether the
            // list has changed since this JSON was read.
            this.jsonModIndex = modCount;
        } catch (JSONException e) {
            logger.error(e.getMessage(), e);
        }
    }

    /**
     * Each element becomes a Gson JSON string that is stored as a string entry. Two coordinates
     * therefore give an array of two quoted JSON objects, which is the format setContent reads
     * back.
     */
    public String toJson () {
        JSONArray arr = new JSONArray();
        Gson gson = getGson();
        for (int i=0; i<size(); i++) {
            arr.put(gson.toJson(get(i)));
        }
        return arr.toString();
    }

    /**
     * Either add the passed in object if it does not already exist in the list or else replace the current element in the list with this one.
     * @param obj the object to add/replace
     * @return true if the object was added, false if the object was replaced
     */
    public boolean addUnique (T obj) {
        // Matching uses the element's equals through indexOf, so only the first equal element is
        // replaced.
        boolean added = true;
        int index = indexOf(obj);
        if (index == -1) {
            // not found
            add(obj);
        } else {
            // replace
            set(index, obj);
            added = false;
        }
        return added;
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("JsonList{");
        sb.append("list='").append(super.toString()).append('\'');
        sb.append(", json.len='").append(json==null?0:json.length()).append('\'');
        sb.append(", jsonModIndex=").append(jsonModIndex);
        sb.append('}');
        return sb.toString();
    }

    public abstract T create(String json);

    /**
     * Round-trips two coordinates and compares the lists with Vector.equals, which checks element
     * by element, logging a warning on a mismatch; Gson syntax errors are logged rather than
     * thrown.
     */
    public static void test() {
        try {
            // test coordinate list
            CoordinateList original = new CoordinateList(2);
            original.add(new Coordinate(51.4567494, -2.5741796));
            original.add(new Coordinate(51.456765192789526, -2.5741819193650377));
            String makeJson = original.toJson();
            if (logger.isDebug()) logger.debug("made json: "+makeJson);
            CoordinateList recreated = new CoordinateList(makeJson);
            if (logger.isDebug()) logger.debug("original : "+original);
            if (logger.isDebug()) logger.debug("recreated: "+recreated);
            if (!original.equals(recreated))
                logger.warn("lists are not equal!");
            else
                logger.debug("lists are equal");

            // ActivityDetailLocal
            ActivityDetailLocal detail = new ActivityDetailLocal();
            detail.addGraphData(1.2, 2.3, 3.4);
            detail.addGraphData(3.2, 1.3, 2.4);
            detail.addGraphData(2.2, 3.3, 1.4);
            if (logger.isDebug()) logger.debug("pace data array: "+Printer.print(detail.getPaceData()));
            if (logger.isDebug()) logger.debug("pace data list: "+detail.getPaceData());
            if (logger.isDebug()) logger.debug("pace data make json: "+detail.getPaceData().toJson());
            if (logger.isDebug()) logger.debug("pace data json(pre): "+detail.getPaceDataJson());
            detail.updateJson();
            if (logger.isDebug()) logger.debug("pace data json(pst): "+detail.getPaceDataJson());
        } catch (JsonSyntaxException e) {
            logger.error(e.getMessage(), e);
        }
    }

    static class CoordinateList extends JsonList<Coordinate> {

        CoordinateList(String json) {
            super(json);
        }

        CoordinateList(int size) {
            super(size);
        }

        @Override
        public Coordinate create(String json) {
            // Each string is parsed into one Coordinate with the shared Gson.
            return getGson().fromJson(json, Coordinate.class);
        }

    }

}
