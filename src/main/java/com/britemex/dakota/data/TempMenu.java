/*
 * Seeds the local database from JSON asset files bundled with the app, and does so only while the
 * ExerciseMenu table is missing or empty. parseJsonToMenu clears five tables and then builds the
 * exercise menu tree from the hierarchy file. It then bulk-inserts three flat exercise lists. The
 * recursive walk in iterateOverJson fills the static newId counter and the two static row lists,
 * and parseJsonHierarchy then writes those lists in batch tasks. Each failure is logged and not
 * rethrown, so later steps still run after an earlier one fails.
 */
package com.britemex.dakota.data;

import android.content.res.AssetManager;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.google.gson.stream.JsonReader;
import com.ixdedor.util.Logger;
import com.britemex.dakota.App;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

public class TempMenu {
    private static Logger logger = Logger.getLogger(TempMenu.class);

    /**
     * Last id handed to a category node. It is incremented before use, so the first category gets
     * 1 and 0 stays free as the parent id of top-level entries.
     */
    private static int newId = 0;

    /**
     * Rows collected during the recursive walk of the hierarchy file; parseJsonHierarchy writes
     * them to the database only after the whole tree has been read.
     */
    private static ArrayList<ExerciseMenu> exerciseMenu = new ArrayList<>();
    private static ArrayList<ExerciseRelation> exerciseRelation = new ArrayList<>();

    /**
     * Dividing by 1000f keeps the fraction, so an elapsed time of 2500 ms is logged as 2.5s.
     */
    public static void printTime(String key, long lastTime) {
        logger.debug("Time Taken: " + key + " " +  (System.currentTimeMillis() - lastTime)/1000f + "s");
    }

    public static void parseJsonToMenu() {
        long lastTime = System.currentTimeMillis();
        try {
            // Any row in ExerciseMenu is taken as proof that the whole import already ran. A
            // SQLException here is only logged, and the import goes ahead.
            if (App.get().getDatabase().getDb(ExerciseMenu.class).isTableExists() && App.get().getDatabase().getDb(ExerciseMenu.class).countOf() > 0) {
                logger.debug("Already inserted exercises, not doing it again.");
                return;
            }
        } catch (SQLException e) {
            logger.error("Exception", e);
        }
        // Clearing every target table first means the inserts below start from empty tables. A
        // failure here is logged, and parsing still continues.
        try {
            App.get().getDatabase().clearTable(ExerciseMenu.class);
            App.get().getDatabase().clearTable(ExerciseRelation.class);
            App.get().getDatabase().clearTable(Exercise.class);
            App.get().getDatabase().clearTable(ExerciseGPSPopular.class);
            App.get().getDatabase().clearTable(ExerciseGPSOther.class);
        } catch (SQLException e) {
            logger.error("Exception", e);
        }

        parseJsonHierarchy();
        insertJson("json/all_exercises_live.json", Exercise.class);
        insertJson("json/popular_gps_live.json", ExerciseGPSPopular.class);
        insertJson("json/other_gps_live.json", ExerciseGPSOther.class);

        printTime("Parse & Insert time:", lastTime);
    }

    /**
     * Expects the hierarchy file's root to be a JSON array. Each top-level element is walked with
     * parent id 0, and then the collected menu and relation rows are inserted.
     */
    private static void parseJsonHierarchy() {
        AssetManager am = App.get().getAssets();
        InputStream in = null;
        try {
            in = am.open("json/hierarchy_live.json");
            JsonReader jsonReader = new JsonReader(new InputStreamReader(in, "UTF-8"));
            JsonElement root = new JsonParser().parse(jsonReader);
            JsonArray array = root.getAsJsonArray();

            for (JsonElement obj : array) {
                iterateOverJson(0, obj);
            }
            // callBatchTasks runs the whole insert loop as one ORMLite batch rather than
            // committing row by row. If parsing threw earlier, no rows from this file are written.
            App.get().getDatabase().getDb(ExerciseMenu.class).callBatchTasks(new Callable<Object>() {
                public Object call() throws Exception {
                    for (ExerciseMenu element : exerciseMenu) {
                        App.get().getDatabase().getDb(ExerciseMenu.class).create(element);
                    }
                    return null;
                }
            });
            App.get().getDatabase().getDb(ExerciseRelation.class).callBatchTasks(new Callable<Object>() {
                public Object call() throws Exception {
                    for (ExerciseRelation element : exerciseRelation) {
                        App.get().getDatabase().getDb(ExerciseRelation.class).create(element);
                    }
                    return null;
                }
            });
        } catch (IOException e) {
            logger.error("Exception", e);
        } catch (SQLException e) {
            logger.error("Exception", e);
        } catch (Exception e) {
            logger.error("Exception", e);
        } finally {
            closeStream(in);
        }
    }

    /**
     * Tolerates null because open may throw before the stream variable is assigned.
     */
    private static void closeStream(InputStream in) {
        if (in == null) {
            return;
        }
        try {
            in.close();
        } catch (IOException e) {
            logger.error("Exception", e);
        }
    }

    /**
     * An object with an "id" key is a leaf: it only links parentID to that exercise id. Any other
     * object is a category whose key is its name and whose array value holds its children. Ids are
     * assigned before recursing, so categories are numbered in depth-first pre-order. Example at
     * top level: {"Cardio":[{"id":5}]} adds menu row (1, 0, "Cardio") and relation (1, 5).
     */
    private static void iterateOverJson(int parentID, JsonElement element) {
        if (element.getAsJsonObject().has("id")) {
            exerciseRelation.add(new ExerciseRelation(parentID, element.getAsJsonObject().get("id").getAsInt()));
        } else {
            newId++;
            int id = newId;
            String categoryName = "";
            // If the object has several keys, the loop leaves the last one as the category name.
            for(Map.Entry<String, JsonElement> entry : element.getAsJsonObject().entrySet()) {
                categoryName = entry.getKey();
            }

            exerciseMenu.add(new ExerciseMenu(id, parentID, categoryName));

            // A category whose value is not an array still gets a menu row, but it has no
            // children.
            if (element.getAsJsonObject().get(categoryName).isJsonArray()) {
                for (JsonElement obj : element.getAsJsonObject().get(categoryName).getAsJsonArray()) {
                    iterateOverJson(id, obj);
                }
            }
        }
    }

    /**
     * Reads the whole file into a list before inserting it in one batch. Any exception is logged
     * and that file is skipped, and the stream is closed either way.
     */
    private static <T> void insertJson(String file, Class<T> caller) {
        InputStream in = null;
        try {
            AssetManager am = App.get().getAssets();
            in = am.open(file);
            final List<T> items = readJsonStream(in, caller);
            logger.debug("JSON insert: " + file + " " + items.size());
            App.get().getDatabase().getDb(caller).callBatchTasks(new Callable<Object>() {
                public Object call() throws Exception {
                    for (T element : items) {
                        App.get().getDatabase().getDb(caller).create(element);
                    }
                    return null;
                }
            });
        } catch (Exception e) {
            logger.error("Exception", e);
        } finally {
            closeStream(in);
        }
    }

    /**
     * The root must be a JSON array. Each element is mapped with Gson to the class whose name
     * matches caller. For a class not in the chain, every element comes back null and is logged
     * and dropped, so the list can be shorter than the array. The stream is left open for the
     * caller to close.
     */
    public static <T> List<T> readJsonStream(InputStream in, Class<T> caller) throws IOException {
        Gson gson = new Gson();
        List<T> exercises = new ArrayList<T>();
        JsonReader jsonReader = new JsonReader(new InputStreamReader(in, "UTF-8"));
        JsonElement root = new JsonParser().parse(jsonReader);
        JsonArray array = root.getAsJsonArray();
        for (JsonElement obj : array) {
            Object exercise = null;
            if (caller.getName().equals(Exercise.class.getName())) {
                exercise = gson.fromJson(obj, Exercise.class);
            } else if (caller.getName().equals(ExerciseRelation.class.getName())) {
                exercise = gson.fromJson(obj, ExerciseRelation.class);
            } else if (caller.getName().equals(ExerciseMenu.class.getName())) {
                exercise = gson.fromJson(obj, ExerciseMenu.class);
            } else if (caller.getName().equals(ExerciseGPSPopular.class.getName())) {
                exercise = gson.fromJson(obj, ExerciseGPSPopular.class);
            } else if (caller.getName().equals(ExerciseGPSOther.class.getName())) {
                exercise = gson.fromJson(obj, ExerciseGPSOther.class);
            }
            if (exercise == null) {
                logger.error("Element is null " + (caller.getName().equals(Exercise.class.getName())) + " " + (caller.getName().equals(ExerciseRelation.class.getName()))  + " " + (caller.getName().equals(ExerciseMenu.class.getName())) + " " + obj);
            } else {
                // The unchecked cast holds because the chosen branch deserializes into exactly the
                // class that caller names.
                exercises.add((T) exercise);
            }
        }
        return exercises;
    }
}
