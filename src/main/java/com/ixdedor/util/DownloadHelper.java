/*
 * Downloads a list of URLs one after another into a directory on the thread that calls start,
 * optionally updating a progress notification and a listener along the way. Callers configure it
 * through the setters, of which setDownloadUrls is required, then call start. start builds the
 * notification, signals the listener and runs downloadList. downloadList saves each URL through
 * downloadURLToPath, reports progress before each file and checks the cancel flag after it. It
 * then shows a cancelled, error or complete message, with onCompleteDownload sent only in the last
 * case.
 */
package com.ixdedor.util;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Random;

public class DownloadHelper {

    private static Logger logger = Logger.getLogger("DownloadHelper");

    public interface DownloadProgressListener {
        void onStartDownload(int downloadId);

        void onCompleteDownload(int downloadId);

        void onError(int downloadId, String errorText);

        void onProgress(int downloadId, float percent);
    }

    private Context context;
    private DownloadProgressListener downloadProgressListener;
    private int notificationSmallIcon;
    private int notificationLargeIcon;

    private String notificationTitle;
    private String notificationTickerText;
    private String notificationContextText;
    private String notificationContextFinished;
    private String notificationContextError;

    private String path;
    private boolean showNotification = true;
    private int notificationId = -1;
    /**
     * Passed back in every listener call; stays -1 unless setDownloadId is called before start.
     */
    private int downloadId = -1;
    /**
     * volatile so that a cancel from another thread is seen by the download loop running on the
     * start thread.
     */
    private volatile boolean isCancelled = false;
    private boolean shouldMediaScanFiles = true;

    private NotificationManager mNotifyManager;
    private Notification.Builder mBuilder;

    private ArrayList<String> urls;


    public DownloadHelper(Context context, DownloadProgressListener downloadProgressListener) {
        if (logger.isDebug()) {
            logger.debug("Creating Download Helper");
        }

        this.notificationTitle = "Notification Title";
        this.notificationTickerText = "Downloading";
        this.notificationContextText = "Downloading";
        this.notificationContextFinished = "Download Complete";
        this.notificationContextError = "Error Downloading";

        this.path = Environment.getExternalStorageDirectory() + "";
        this.context = context;

        Random gen = new Random();
        // nextInt(100000) yields an id from 0 to 99999, reused for every notify call so each
        // update replaces this helper's one notification.
        this.notificationId = gen.nextInt(100000);

        this.downloadProgressListener = downloadProgressListener;
    }

    public void setDownloadPath(String p) {
        this.path = p;
    }

    public void setDownloadUrls(ArrayList<String> urls) {
        this.urls = urls;
    }

    public void setNotificationEnabled(boolean showNotification) {
        this.showNotification = showNotification;
    }

    public void setDownloadId(int id) {
        this.downloadId = id;
    }

    public void shouldMediaScanFiles(boolean scan) {
        this.shouldMediaScanFiles = scan;
    }


    public void start() {

        // Without urls, start returns before any notification or listener call, so the caller gets
        // no signal at all.
        if (urls == null) {
            if (logger.isDebug()) {
                logger.debug("Error: urls cannot be null");
            }
            return;
        }


        if (logger.isDebug()) {
            logger.debug("Starting Download of " + urls.size() + " items");
        }

        if (showNotification) {
            // Notifications exist only if created here; when disabled, mBuilder stays null and
            // both update methods do nothing.
            createNotification();
        }

        if (downloadProgressListener != null) {
            downloadProgressListener.onStartDownload(downloadId);
        }

        downloadList();
    }

    public void cancel() {
        if (logger.isDebug()) {
            logger.debug("Cancelling Download");
        }
        isCancelled = true;
    }

    private void downloadList() {
        if (logger.isDebug()) {
            logger.debug("Making directory");
        }


        // The mkdirs result is ignored; a directory that cannot be made shows up later as an
        // IOException for each file.
        new File(this.path).mkdirs();

        int i = 0;
        boolean failed = false;
        for (String url : urls) {
            if (logger.isDebug()) {
                logger.debug("Downloading: " + url);
            }

            if (showNotification) {
                // Progress counts files started, not bytes: with 4 URLs the calls give 0, 25, 50
                // and 75, and 100 is never sent; the finished message clears the bar instead.
                updateNotification((100.0f * i) / ((float) urls.size()));
            }
            if (downloadProgressListener != null) {
                downloadProgressListener.onProgress(downloadId, (100.0f * i) / ((float) urls.size()));
            }
            i++;

            File downloadedFile = null;
            // A failed URL is logged, reported to the listener's onError and skipped; the others
            // still download, and the end is shown as an error instead of complete.
            try {
                downloadedFile = downloadURLToPath(url, this.path);

                if (shouldMediaScanFiles) {
                    new SingleMediaScanner(context, downloadedFile);
                }

            } catch (IOException e) {
                logger.error("IOException on download", e);
                failed = true;
                if (downloadProgressListener != null) {
                    downloadProgressListener.onError(downloadId, e.getMessage());
                }
            }

            // Cancellation is checked only after the current file finishes, so a file already in
            // progress completes.
            if (isCancelled) {
                break;
            }
        }

        // Cancelled wins over failed, and the cancelled text is fixed rather than set by
        // setNotificationText.
        if (isCancelled) {
            updateNotificationFinished("Download Cancelled");
            if (logger.isDebug()) {
                logger.debug("Download Cancelled");
            }
        } else if (failed) {
            updateNotificationFinished(notificationContextError);
        } else {
            if (logger.isDebug()) {
                logger.debug("Download Complete");
            }
            updateNotificationFinished(notificationContextFinished);

            if (downloadProgressListener != null) {
                downloadProgressListener.onCompleteDownload(downloadId);
            }
        }
    }

    /**
     * static, so files can be fetched without a helper or its notifications.
     */
    public static File downloadURLToPath(String url, String path)

            throws IOException {
        URL u = new URL(url);
        URLConnection ucon = u.openConnection();
        // The name is whatever follows the last slash: .../img/a.png gives a.png. A query string
        // stays in the name, and an existing file with that name is overwritten.
        String filename = url.substring(url.lastIndexOf("/") + 1);
        File downloadedFile = new File(path, filename);
        // The connection stream is opened before the file is created, so a request that fails here
        // leaves no empty file.
        InputStream is = ucon.getInputStream();
        try {
            BufferedInputStream inStream = new BufferedInputStream(is, 1024 * 5);
            FileOutputStream outStream = new FileOutputStream(downloadedFile);
            // The finally blocks close the output even when a read fails, and always close the
            // connection stream, which the buffered wrapper reads from.
            try {
                byte[] buff = new byte[5 * 1024];

                int len;
                while ((len = inStream.read(buff)) != -1) {
                    outStream.write(buff, 0, len);
                }
                outStream.flush();
            } finally {
                outStream.close();
            }
            inStream.close();
        } finally {
            is.close();
        }
        return downloadedFile;
    }


    public void setNotificationSmallIcon(int smallIcon) {
        this.notificationSmallIcon = smallIcon;
    }

    public void setNotificationLargeIcon(int largeIcon) {
        this.notificationLargeIcon = largeIcon;

    }

    public void setNotificationText(String notificationTitle, String notificationTickerText, String notificationContextText, String notificationContextFinished, String notificationContextError) {
        this.notificationTitle = notificationTitle;
        this.notificationTickerText = notificationTickerText;
        this.notificationContextText = notificationContextText;
        this.notificationContextFinished = notificationContextFinished;
        this.notificationContextError = notificationContextError;
    }


    private void createNotification() {
        mNotifyManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        mBuilder = new Notification.Builder(context);
        mBuilder.setContentTitle(notificationTitle)
                .setContentText(notificationContextText)
                .setTicker(notificationTickerText)
                .setSmallIcon(notificationSmallIcon);

        Bitmap bm = BitmapFactory.decodeResource(context.getResources(), notificationLargeIcon);
        mBuilder.setLargeIcon(bm);
        updateNotification(0);
    }

    private void updateNotification(float p) {
        if (mBuilder != null) {
            // The percent is truncated: 33.3 becomes 33 out of a maximum of 100.
            mBuilder.setProgress(100, (int) p, false);
            mNotifyManager.notify(notificationId, mBuilder.build());
        }
    }

    private void updateNotificationFinished(String message) {
        if (mBuilder != null) {
            // A progress of 0 with max 0 and not indeterminate removes the bar, leaving only the
            // message.
            mBuilder.setContentText(message)
                    .setProgress(0, 0, false);
            mNotifyManager.notify(notificationId, mBuilder.build());
        }
    }

}
