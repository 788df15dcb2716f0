/*
 * Opens the named SQLite database through the ORMLite-based I2hDatabaseHelper and runs typed
 * queries for two areas of the app. The first area is stored activities plus the UploadablePhoto
 * rows that track photo uploads, with find-or-create lookup, deletion and pending-upload checks.
 * The second is the exercise catalogue: menu trees, relations, name search, popular and GPS lists,
 * and favourites. Every query goes through QueryHelper against a DAO from getDb. Several methods
 * catch SQLException, log it and return null, so callers must handle null, while others pass the
 * exception on.
 */
package com.britemex.dakota.data;

import android.content.Context;

import com.ixdedor.util.I2hDatabaseHelper;
import com.ixdedor.util.Logger;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.UpdateBuilder;
import com.britemex.dakota.R;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * Database helper class used to manage the creation and upgrading of your database. This class also usually provides
 * the DAOs used by the other classes.
 */
public class DatabaseHelper extends I2hDatabaseHelper {

    /**
     * Also returned by getExerciseByName when no exercise matches or the query fails.
     */
    public static final int ID_RUNNING = 68; // The ID for the 'running' exercise

    private static Logger logger = Logger.getLogger(DatabaseHelper.class);

    public DatabaseHelper(Context context) {
        // The database name, schema version and generated ORMLite config resource are handed to
        // the base helper.
        super(context, "BriteMex-Database", 29, R.raw.ormlite_config);
    }

    /**
     * Returned by getConfigList; every row type passed to getDb in this class appears in this
     * list.
     */
    public static DaoConfig[] TABLES = new DaoConfig[]{
            new DaoConfig(ActivityDetailLocal.class, 20),
            new DaoConfig(UploadablePhoto.class, 20),
            new DaoConfig(ExerciseMenu.class, 20),
            new DaoConfig(ExerciseRelation.class, 20),
            new DaoConfig(Exercise.class, 20),
            new DaoConfig(ExerciseGPSPopular.class, 20),
            new DaoConfig(ExerciseGPSOther.class, 20)
    };

    @Override
    protected DaoConfig[] getConfigList() {
        return TABLES;
    }

    /**
     * Every table here has Integer ids (getDb gives a Dao<X, Integer>), so the queries below name
     * only the row type.
     */
    private static class QueryHelper<E> extends I2hDatabaseHelper.QueryHelper<E, Integer> {}

    /**
     * Looks up by primary key and calls updateLists on a found row, so its list fields are built
     * before it is returned; a null result is returned as is.
     */
    public ActivityDetailLocal getActivityDetail(int activityDetailID) throws SQLException {
        ActivityDetailLocal result = new QueryHelper<ActivityDetailLocal>()
                .getByID(activityDetailID, getDb(ActivityDetailLocal.class));
        if (result != null) {
            if (logger.isDebug()) {
                logger.debug("creating lists...");
            }
            result.updateLists();
            if (logger.isDebug()) {
                logger.debug("done creating lists");
            }
        }

        return result;
    }

    /**
     * Same as getActivityDetail, but matches the serverId column instead of the primary key.
     */
    public ActivityDetailLocal getActivityDetailByServerId(int serverID) throws SQLException {
        ActivityDetailLocal result = new QueryHelper<ActivityDetailLocal>()
                .getByField("serverId", serverID, getDb(ActivityDetailLocal.class));
        if (result != null) {
            if (logger.isDebug()) {
                logger.debug("creating lists...");
            }
            result.updateLists();
            if (logger.isDebug()) {
                logger.debug("done creating lists");
            }
        }

        return result;
    }

    /**
     * Ordered by originalStartTime; unlike the single lookups, these rows do not get updateLists
     * called.
     */
    public List<ActivityDetailLocal> getActivities() throws SQLException {
        return new QueryHelper<ActivityDetailLocal>()
                .getList("originalStartTime",
                        false,
                        getDb(ActivityDetailLocal.class));
    }

    public UploadablePhoto getUploadablePhotoByPath(UploadablePhoto up) throws SQLException {
        return getUploadablePhotoByPath(up.originalPhotoPath, up.localID);
    }

    /**
     * Find-or-create: localID -1 logs an error and returns null without touching the database.
     * Otherwise the rows sharing originalPhotoPath are scanned for a matching localID, and a new
     * row is inserted only when none matches. For example, with rows (a.jpg, 3) and (a.jpg, 5),
     * asking for 5 returns the stored row, while asking for 7 inserts one.
     */
    public UploadablePhoto getUploadablePhotoByPath(String photoPath, int localID) throws SQLException {

        if(localID != -1) {

            List<UploadablePhoto> ups = new QueryHelper<UploadablePhoto>()
                    .getList("originalPhotoPath", photoPath,
                            null, false, getDb(UploadablePhoto.class));

            for(UploadablePhoto up : ups) {
                 if(up.getLocalID() == localID) {
                     logger.debug("Found uploadable photo with id "+up.getLocalID());
                     return up;
                 }
            }

            UploadablePhoto up = new UploadablePhoto(photoPath, localID);
            getDb(UploadablePhoto.class).create(up);
            logger.debug("Making new uploadable photo "+localID);
            return up;
        } else {
            logger.error("New UploadablePhoto create but local id passed "+localID);
            return null;
        }
    }

    /**
     * Rows are deleted one at a time; an SQLException is only logged and ends the loop, so
     * deletions before it stay done.
     */
    public void removeUploadablePhotos(List<UploadablePhoto> photos) {
        logger.debug("Removing photos from database: "+photos.size());
        try {
            for(UploadablePhoto up : photos) {
                logger.debug("Removed photo from database: "+up.getPhotoPath());
                getDb(UploadablePhoto.class).delete(up);
            }
        } catch (SQLException e) {
            logger.error("Could not get database",e);
        }
    }

    public void removeUploadablePhotosByPhoto(List<Photo> photos) {
        logger.debug("Removing photos from database: "+photos.size());
        try {
            // This is the same query as getAllPhotosToUpload; a row is deleted only when its photo
            // path equals some Photo's getShow value.
            List<UploadablePhoto> ups = new QueryHelper<UploadablePhoto>()
                    .getList("uploadID", null,
                            "uploadID", true, getDb(UploadablePhoto.class));

            for(UploadablePhoto up : ups) {
                logger.debug("Removing photos from database: "+up.getPhotoPath());
                if(isPhotoInList(up.getPhotoPath(), photos)) {
                    logger.debug("Removed photo from database: "+up.getPhotoPath());
                    getDb(UploadablePhoto.class).delete(up);
                }
            }
        } catch (SQLException e) {
            logger.error("Could not get database",e);
        }
    }

    /**
     * Rows whose localID column matches, ordered by uploadID; null when the query fails.
     */
    public List<UploadablePhoto> getUploadablePhotosByLocalID(int trainingSessionLocalID) {
        try{
            List<UploadablePhoto> result = new QueryHelper<UploadablePhoto>()
                    .getList("localID", trainingSessionLocalID,
                            "uploadID", true,
                            getDb(UploadablePhoto.class));

            return result;
        } catch(SQLException sqle) {
            logger.error("Could not get database",sqle);
            return null;
        }
    }


    /**
     * Linear scan with exact string equality; an empty list gives false.
     */
    public static boolean isPhotoInList(String path, List<Photo> photos) {

        logger.debug("Looking for "+path);

        for(Photo p : photos) {
            logger.debug("Looking for "+p.getShow());
            if(p.getShow().equals(path)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Same as getUploadablePhotosByLocalID, but filtered on the trainingSessionID column.
     */
    public List<UploadablePhoto> getPhotosToUploadByTrainingSession(int trainingSessionLocalID) {
        try{
            List<UploadablePhoto> result = new QueryHelper<UploadablePhoto>()
                    .getList("trainingSessionID", trainingSessionLocalID,
                            "uploadID", true,
                            getDb(UploadablePhoto.class));

            return result;
        } catch (SQLException sqle) {
            logger.error("Could not get database",sqle);
            return null;
        }
    }

    /**
     * This query also drives doWeHavePhotosToUpload and removeUploadablePhotosByPhoto.
     */
    public List<UploadablePhoto> getAllPhotosToUpload() {
        try{
            List<UploadablePhoto> result = new QueryHelper<UploadablePhoto>()
                    .getList("uploadID", null,
                            "uploadID", true,
                            getDb(UploadablePhoto.class));
            return result;
        } catch (SQLException sqle) {
            logger.error("Could not get database",sqle);
            return null;
        }
    }


    /**
     * A null field and value give every row in the table.
     */
    public List<UploadablePhoto> getAllPhotos() {
        try{
            List<UploadablePhoto> result = new QueryHelper<UploadablePhoto>()
                    .getList(null, null,
                            null, true,
                            getDb(UploadablePhoto.class));
            return result;
        } catch (SQLException sqle) {
            logger.error("Could not get database",sqle);
            return null;
        }
    }

    /**
     * Returns true at the first row that is not uploaded, or that is uploaded and has a
     * trainingSessionID but is not attached to a training session. A failed query (null) or an
     * empty list gives false.
     */
    public boolean doWeHavePhotosToUpload() {

        List<UploadablePhoto> ups = this.getAllPhotosToUpload();

        if(ups != null && ups.size() != 0) {
            for(UploadablePhoto up : ups) {
                if(up.isUploaded() && (up.isAttachedToTrainingSession()
                        || up.trainingSessionID == null)) {
                    continue;
                } else {
                    return true;
                }
            }
        }

        return false;
    }

    public Exercise getExercise(int Id) throws SQLException {
        // Matches the id column through getByField instead of getByID.
        Exercise result = new QueryHelper<Exercise>()
                .getByField("id", Id, getDb(Exercise.class));

        return result;
    }

    /**
     * Reloads the stored row for the same id, dropping any unsaved changes held in e.
     */
    public Exercise refetchExercise(Exercise e) throws SQLException {
        return getExercise(e.getId());
    }

    public int updateExercise(Exercise e) throws SQLException {
        // Returns the count of rows ORMLite reports as updated.
        return (getDb(Exercise.class).update(e));
    }

    /**
     * Child menu entries whose parent column equals parentId; null when the query fails.
     */
    public List<ExerciseMenu> getExerciseMenu(Integer parentId) {
        try{
            List<ExerciseMenu> result = new QueryHelper<ExerciseMenu>()
                    .getList("parent", parentId,
                            null, true,
                            getDb(ExerciseMenu.class));
            logger.info("Returning list of size" + result.size());
            return result;
        } catch (SQLException sqle) {
            logger.error("Could not get database",sqle);
            return null;
        }
    }
    public List<ExerciseRelation> getExerciseRelation(Integer parentId) {
        try{
            List<ExerciseRelation> result = new QueryHelper<ExerciseRelation>()
                    .getList("parent", parentId,
                            null, true,
                            getDb(ExerciseRelation.class));
            logger.info("Returning list of size" + result.size());
            return result;
        } catch (SQLException sqle) {
            logger.error("Could not get database",sqle);
            return null;
        }
    }
    /**
     * One getExercise query runs per relation, and the relation order is kept.
     */
    public List<ExerciseMenu> getExercises(Integer parentId) throws SQLException {
        List<ExerciseRelation> relations = getExerciseRelation(parentId);
        List<ExerciseMenu> result = new ArrayList<ExerciseMenu>();
        for (ExerciseRelation relation : relations) {
            result.add(getExercise(relation.getExerciseID()));
        }
        return result;
    }

    public List<ExerciseMenu> searchExercises(String text) {
        // Spaces and hyphens become wildcards and the pattern is wrapped in them, so "push-up bar"
        // becomes "%push%up%bar%" and matches names containing those words in that order.
        String likePattern = text.replace(" ","%");
        likePattern = likePattern.replace("-","%");
        likePattern = "%"+likePattern+"%";
        try{
            List<Exercise> exercises = new QueryHelper<Exercise>()
                    .getListLike("name", likePattern, null,
                            true, getDb(Exercise.class));
            logger.info("Returning list of size" + exercises.size());
            List<ExerciseMenu> result = new ArrayList<ExerciseMenu>();
            result.addAll(exercises);
            return result;
        } catch (SQLException sqle) {
            logger.error("Could not get database",sqle);
            return null;
        }
    }

    /**
     * A query failure returns null rather than a partly filled list.
     */
    public List<ExerciseMenu> getPopularExercises() {
        List<ExerciseMenu> result = new ArrayList<ExerciseMenu>();
        try{
            List<ExerciseGPSPopular> rows = new QueryHelper<ExerciseGPSPopular>()
                    .getList(null, null,
                            null, true, getDb(ExerciseGPSPopular.class));
            logger.info("Returning list of size" + rows.size());
            result.addAll(rows);
        } catch (SQLException sqle) {
            logger.error("Could not get database",sqle);
            return null;
        }
        return result;
    }

    /**
     * Same as getPopularExercises, but reads the ExerciseGPSOther table.
     */
    public List<ExerciseMenu> getGPSExercises() {

        List<ExerciseMenu> result = new ArrayList<ExerciseMenu>();
        try{
            List<ExerciseGPSOther> rows = new QueryHelper<ExerciseGPSOther>()
                    .getList(null, null,
                            null, true, getDb(ExerciseGPSOther.class));
            logger.debug("Returning list of size" + rows.size());
            result.addAll(rows);
        } catch (SQLException sqle) {
            logger.error("Could not get database",sqle);
            return null;
        }
        return result;
    }

    /**
     * First every Exercise row's favorite column is set to null, then each given object is written
     * back whole, so exercises missing from the list lose their favourite state. Each entry must
     * be an Exercise for the cast to work. An SQLException is only logged, and entries after it
     * are not written.
     */
    public void updateFavourites(ArrayList<ExerciseMenu> result) {
        try {
            Dao<Exercise, Integer> dao = getDb(Exercise.class);
            UpdateBuilder<Exercise, Integer> updateBuilder = dao.updateBuilder();

            // Clear the favorite column on all exercises
            updateBuilder.updateColumnValue("favorite", null);
            updateBuilder.update();

            // Store the given favorites
            for (ExerciseMenu e : result) {
                Exercise e1 = (Exercise) e;
                logger.debug("Updating Favs: "+e1.getId()+" "+e1.getName());
                dao = getDb(Exercise.class);
                dao.update(e1);
            }
        } catch (SQLException e) {
            logger.error("Exception", e);
        }

    }

    /**
     * Returns the id of the exercise whose name matches exactly; "Yoga" with no stored row, or a
     * failed query, gives ID_RUNNING (68).
     */
    public int getExerciseByName (String name) {
        Exercise e = null;
        int ID;

        try{
            e = new QueryHelper<Exercise>()
                    .getByField("name", name, getDb(Exercise.class));

            if (e != null) {
                logger.debug("Got exercise: "+e.getName()+" "+e.getId());
            }

            ID = (e == null ? ID_RUNNING : e.getId());

        } catch (SQLException sqle) {
            logger.error("Exception",sqle);
            ID = ID_RUNNING;
        }

        return ID;
    }
}
