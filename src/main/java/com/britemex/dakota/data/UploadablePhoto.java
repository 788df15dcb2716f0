/*
 * ORMLite row in table photo_upload that tracks one photo through upload. The constructor records
 * the original path and the path returned by the resize step, which is the one shown and sent. A
 * non-null uploadID marks the photo as uploaded, and the two session flags then record attaching
 * it to a training session. The string constants give column names for queries.
 */
package com.britemex.dakota.data;

import com.ixdedor.util.Logger;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.britemex.dakota.Const;
import com.britemex.dakota.services.UploadImageIntentService;

@DatabaseTable(tableName = "photo_upload")
public class UploadablePhoto implements IPhoto {
    private static transient Logger logger = Logger.getLogger(UploadablePhoto.class);

    /**
     * Generated by the database on insert; allowGeneratedIdInsert also lets a row be inserted with
     * an id already set.
     */
    @DatabaseField(allowGeneratedIdInsert = true, generatedId = true)
    int id;

    //payload - used for photo upload in trainings.
    @DatabaseField public String originalPhotoPath;

    //static local, shouldn't change
    @DatabaseField Integer localID;

    //payload - used for photo upload in trainings.
    @DatabaseField String resizedPhotoPath;

    //cross sectional data
    @DatabaseField Integer uploadID;
    @DatabaseField Integer trainingSessionID;
    /**
     * Starts at 0 and grows by one per failed upload. The new count persists only when the row is
     * saved again.
     */
    @DatabaseField public Integer failedUploadCount = 0;

    @DatabaseField boolean uploadingToTrainingSession = false;
    @DatabaseField boolean attachedTotrainingSession = false;

    /**
     * The constants repeat the field names, which ORMLite uses as column names when no columnName
     * is given.
     */
    public static final String LOCAL_ID = "localID";
    public static final String UPLOAD_ID = "uploadID";
    public static final String TRAINING_SESSION_ID = "trainingSessionID";
    public static final String ORIGINAL_PHOTO_PATH = "originalPhotoPath";

    public UploadablePhoto() {}

    public UploadablePhoto(String originalPhotoPath, int localID ) {
        this.originalPhotoPath = originalPhotoPath;
        this.localID = localID;
        // Both getShow and getPhotoPath return this resized path, not the original path.
        this.resizedPhotoPath = UploadImageIntentService.resizePhotoIfNecessary(this.originalPhotoPath, Const.MAX_IMAGE_UPLOAD_WIDTH, Const.MAX_IMAGE_UPLOAD_HEIGHT);
    }

    @Override
    public String getShow() {
        return resizedPhotoPath;
    }

    public Integer getTrainingSessionID() {
        return trainingSessionID;
    }

    public String getPhotoPath() {
        return resizedPhotoPath;
    }

    @Override
    public boolean isUploaded() {
        // A photo counts as uploaded once an upload id has been assigned; null means it has not
        // been uploaded yet.
        return uploadID != null;
    }

    public int getLocalID() {
        // Unboxes localID, so a row with a null localID throws a NullPointerException here.
        return localID;
    }

    public void setUploadID(Integer uploadID) {
        this.uploadID = uploadID;
    }

    /**
     * Sets both flags together, and nothing in this class clears them.
     * getUploadedToTrainingSession reads the first flag and isAttachedToTrainingSession reads the
     * second.
     */
    public void setUploadedToTrainingSession() {
        uploadingToTrainingSession = true;
        attachedTotrainingSession = true;
    }

    public boolean getUploadedToTrainingSession() {
        return uploadingToTrainingSession;
    }

    public Integer getUploadID() {
        return uploadID;
    }

    public void setTrainingSessionID(Integer trainingSessionID) {
        this.trainingSessionID = trainingSessionID;
    }

    public boolean isAttachedToTrainingSession() {
        return attachedTotrainingSession;
    }

    public void incrementUploadError() {
        failedUploadCount++;
    }
}
