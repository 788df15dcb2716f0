/*
 * Photo reference for a session upload; imagePath is transient, so Java and Gson serialization
 * skip it and only image_id is sent.
 */
package com.britemex.dakota.data;

import com.ixdedor.util.Logger;

public class TrainingPhoto {
    private static transient Logger logger = Logger.getLogger(TrainingPhoto.class);

    String image_id;
    transient String imagePath;

    public void setImagePath(String imagePath) {
        this.imagePath = imagePath;
    }
}
