/*
 * Callback contract for reporting upload progress as a percent and current byte.
 */
package com.facebook.android;

public interface UploadDataProgress {

    void progress(int percent, int currentByte);

}
