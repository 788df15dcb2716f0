/*
 * Caches decoded bitmaps in two tiers: an in-memory LruCache sized from the app's memory class,
 * and a DiskLruCache whose entries hold a PNG in value 0 and a save timestamp in value 1. Each
 * load goes through an ImgDownloader, which tries memory, then disk (old entries may trigger a
 * HEAD request that compares Last-Modified), then the network through the application's ConnUtils.
 * Asynchronous loads for the same URL share one download: urlsInProgress gathers their callbacks,
 * and each one is posted to a Handler on success or on failure. mDiskCacheStarting and
 * mDiskCacheLock record whether the disk tier opened.
 */
package com.ixdedor.util.image;

import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.support.v4.util.LruCache;

import com.ixdedor.util.Date;
import com.ixdedor.util.GenUtils;
import com.ixdedor.util.Logger;
import com.ixdedor.util.MyList;
import com.ixdedor.util.Printer;
import com.ixdedor.util.TextUtils;
import com.ixdedor.util.android.Cacher;
import com.ixdedor.util.android.I2hApplication;
import com.ixdedor.util.conn.ConnUtilsCallback;
import com.ixdedor.util.conn.Header;
import com.ixdedor.util.conn.Headers;
import com.ixdedor.util.exception.HttpException;
import com.ixdedor.util.exception.NetworkException;
import com.jakewharton.disklrucache.DiskLruCache;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Hashtable;
import java.util.List;

/**
 * Implements Cacher so that purge() can drop the memory tier on request.
 */
public class ImgCacheOld
    implements Cacher
{

    private static Logger logger = Logger.getLogger("ImgCacheOld");

    public static final String BROADCAST_ACTION = "com.ixdedor.util.image.cache.loaded";

    public static final String BROADCAST_URL = "BroadcastURL";

    /**
     * Keyed by the URL string itself, as returned by processUrl on the asynchronous path; its
     * budget is counted in bytes through sizeOf.
     */
    LruCache<String, Bitmap> memLruCache;

    /**
     * Keyed by the MD5 hex of the URL; stays null if opening the cache threw.
     */
    DiskLruCache diskLruCache;

    private final Object mDiskCacheLock = new Object();

    /**
     * Set to false only after DiskLruCache.open succeeds, so if the open fails it stays true and
     * getCached and ImgDownloader.run skip the disk tier entirely.
     */
    private boolean mDiskCacheStarting = true;

    /**
     * The three age values are read only by needsDateCheck.
     */
    int MIN_DAYS_TO_LIVE = 1;

    int ASK_EVERY_X_HOURS = 3;

    int MAX_DAYS_TO_LIVE = 7;

    /**
     * Receives URLs whose download failed with a permanent HttpException; addUnique keeps one copy
     * of each.
     */
    MyList<String> failed;

    /**
     * Maps each URL to the callbacks waiting for it; the entry is removed by runCallbacks or fail,
     * and a later request for that URL then starts a new download.
     */
    CallbackList urlsInProgress;

    /**
     * Created in the constructor, so it is bound to the constructing thread's Looper; callbacks
     * from asynchronous loads run on that thread.
     */
    Handler handler;

    /**
     * Converted to bytes for DiskLruCache.open: 10 * 1024 * 1024 = 10485760.
     */
    public int getDiskCacheSizeMB()
    {
        return 10;
    }

    /**
     * Checked before each write to the disk tier and before opening it.
     */
    public boolean isDiskCacheEnabled()
    {
        return true;
    }

    /**
     * Checked before the memory tier is created and written to.
     */
    public boolean isLRUCacheEnabled()
    {
        return true;
    }

    public ImgCacheOld(I2hApplication ctx, String dir)
    {
        if (logger.isDebug())
            logger.debug("creating new imgCache: " + dir);
        failed = new MyList<String>();
        urlsInProgress = new CallbackList();
        // For a memory class of 64 MB the budget is 1024 * 1024 * 64 / 8 = 8388608 bytes, an
        // eighth of the heap; the multiplication comes first in int arithmetic.
        final int memClass = ((ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE)).getMemoryClass();
        final int cacheSize = 1024 * 1024 * memClass / 8;
        logger.info("using img lru cache size of " + GenUtils.readableSize(cacheSize));
        if (isLRUCacheEnabled())
            memLruCache = new LruCache<String, Bitmap>(cacheSize) {
                @Override
                protected int sizeOf(String key, Bitmap value)
                {
                    // Bytes per row times rows gives the pixel memory, e.g. a 100x50 ARGB_8888
                    // bitmap counts 400 * 50 = 20000 bytes toward the budget.
                    return value.getRowBytes() * value.getHeight();
                }
            };
        if (isDiskCacheEnabled())
            try
            {
                // The version passed to open, with 2 values per entry: index 0 is the image
                // stream, index 1 is the timestamp string.
                int versionID = 1;
                // The flag and the cache field are set under the lock that saveToCache also uses
                // for disk writes.
                synchronized (mDiskCacheLock)
                {
                    File cacheDirectory = createDirectory(dir);
                    diskLruCache = DiskLruCache.open(cacheDirectory, versionID, 2, getDiskCacheSizeMB() * 1024 * 1024);
                    mDiskCacheStarting = false; // Finished initialization
                    mDiskCacheLock.notifyAll(); // Wake any waiting threads
                }
            }
            catch (IOException e)
            {
                logger.error(e.getMessage(), e);
            }
        // Must run on a thread with a Looper, because Handler() binds to the current thread's one.
        handler = new Handler();
    }

    /**
     * A Hashtable whose put overload appends a callback to the URL's list instead of replacing the
     * list; a repeated callback is added again.
     */
    class CallbackList extends Hashtable<String, List<ImgCacheCallback>>
    {
        void put(String url, ImgCacheCallback callback)
        {
            List<ImgCacheCallback> stored = get(url);
            if (stored == null)
            {
                MyList<ImgCacheCallback> v = new MyList<ImgCacheCallback>();
                v.add(callback);
                super.put(url, v);
            }
            else
                stored.add(callback);
        }
    }

    private String makeSimpleDiskCacheKey(String url)
    {
        StringBuilder key = new StringBuilder();
        for (int i = url.length() - 1; i > 0; i--)
        {
            char c = url.charAt(i);
            if (!Character.isDigit(c))
            {
                if (!Character.isLetter(c))
                    continue;
                if (Character.isUpperCase(c))
                    c = Character.toLowerCase(c);
            }
            key.append(c);
            if (key.length() > 63)
                break;
        }

        if (logger.isDebug())
            logger.trace((new StringBuilder()).append("made simple key from url(").append(url).append("): ").append(key).toString());
        return key.toString();
    }

    /**
     * Hashes the URL's default-charset bytes with MD5 and writes each of the 16 digest bytes as
     * two lowercase hex digits, giving a 32-character key.
     */
    private String makeDiskCacheKey(String url)
    {
        MessageDigest hash;
        try
        {
            hash = MessageDigest.getInstance("MD5");
        }
        catch (NoSuchAlgorithmException e)
        {
            return makeSimpleDiskCacheKey(url);
        }
        hash.update(url.getBytes());
        byte digest[] = hash.digest();
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < digest.length; i++)
        {
            // b is sign-extended, but masking each shift with 0xf keeps just one nibble: the byte
            // 0xA7 is -89, (-89 >> 4) & 0xf = 10 gives "a", and -89 & 0xf = 7 gives "7".
            int b = digest[i];
            builder.append(Integer.toHexString(0xf & b >> 4));
            builder.append(Integer.toHexString(0xf & b >> 0));
        }

        String key = builder.toString();
        if (logger.isDebug())
            logger.trace((new StringBuilder()).append("made md5 key from url(").append(url).append("): ").append(key).toString());
        return key;
    }

    /**
     * Runs the downloader on the calling thread and returns img as it stands when run() ends: a
     * memory or disk hit is returned directly, while a network result is present only if ConnUtils
     * calls back before getInputStream returns. runCallbacks still removes and posts any callbacks
     * queued for the same URL.
     */
    public Bitmap load(String url)
    {
        ImgDownloader downloader = new ImgDownloader(url);
        downloader.run();
        return downloader.getImg();
    }

    /**
     * Same as load(String), but any queued callbacks are posted to the given handler instead of
     * the cache's own.
     */
    public Bitmap load(String url, Handler handler)
    {
        ImgDownloader downloader = new ImgDownloader(url, handler);
        downloader.run();
        return downloader.getImg();
    }

    /**
     * processUrl runs in the downloader's constructor, on the calling thread; the download itself
     * then runs on a new thread and the result reaches callback through the cache's handler.
     */
    public void load(String url, ImgCacheCallback callback)
    {
        ImgDownloader downloader = new ImgDownloader(url, callback);
        (new Thread(downloader)).start();
    }

    /**
     * Goes through getCached, so a disk hit is fully decoded just to answer yes.
     */
    public boolean isCached(String url)
    {
        boolean cached = false;
        if (null == url)
            logger.warn("no, we do not cache null urls!");
        else
        if (getCached(url) != null)
            cached = true;
        return cached;
    }

    /**
     * Checks memory and then disk; a disk hit is decoded but not put into the memory tier. Any
     * Throwable, including a failed decode, is logged and null returned. The null-url guard lives
     * in isCached, since LruCache.get rejects a null key.
     */
    public Bitmap getCached(String url)
    {
        Bitmap bmp = memLruCache.get(url);
        if (bmp != null)
            return bmp;
        if (mDiskCacheStarting)
            return null;
        try
        {
            DiskLruCache.Snapshot snap = diskLruCache.get(makeDiskCacheKey(url));
            if (snap == null)
                return null;
            try
            {
                return createImage(snap.getInputStream(0), 1);
            }
            finally
            {
                snap.close();
            }
        }
        catch (Throwable e)
        {
            logger.warn((new StringBuilder()).append("Error loading image from file with url: ").append(url).toString(), e);
        }
        return null;
    }

    /**
     * Hook for rewriting the URL before a load; the returned string becomes the key for both tiers
     * and for urlsInProgress.
     */
    public String processUrl(String url, ImgCacheCallback callback)
    {
        if (logger.isDebug())
            logger.debug("max dimensions not supported - please override ImgCache.processUrl(String, ImgCacheCallback) to achieve this");
        return url;
    }

    /**
     * An existing memory entry is left in place. The disk write happens under mDiskCacheLock and
     * only when no entry exists yet for the key; an existing snapshot is closed at once. Write
     * failures are logged, not thrown, so the memory copy still stands.
     */
    public void saveToCache(String url, Bitmap bmp)
    {
        if (isLRUCacheEnabled())
        {
            if (logger.isDebug())
                logger.debug((new StringBuilder()).append("adding to memory cache: ").append(url).toString());
            if (memLruCache.get(url) == null)
                memLruCache.put(url, bmp);
        }
        if (isDiskCacheEnabled())
        {
            if (logger.isDebug())
                logger.debug((new StringBuilder()).append("adding to disk cache: ").append(url).toString());
            synchronized (mDiskCacheLock)
            {
                try
                {
                    String key = makeDiskCacheKey(url);
                    DiskLruCache.Snapshot existing = diskLruCache != null ? diskLruCache.get(key) : null;
                    if (existing != null)
                        existing.close();
                    // A null diskLruCache means the open failed; the disk write is then skipped
                    // without error.
                    if (diskLruCache != null && existing == null)
                    {
                        DiskLruCache.Editor editor = diskLruCache.edit(key);
                        if (editor == null)
                            throw new IOException((new StringBuilder()).append("couldn't open diskCache editor for url: ").append(url).toString());
                        try
                        {
                            OutputStream out = editor.newOutputStream(0);
                            try
                            {
                                // Written as PNG, a lossless format, so a cached image decodes to
                                // the same pixels it was saved with.
                                bmp.compress(android.graphics.Bitmap.CompressFormat.PNG, 90, out);
                                out.flush();
                            }
                            finally
                            {
                                out.close();
                            }
                            // ImgDownloader.run reads this back with snap.getString(1) to decide
                            // whether the entry needs a freshness check.
                            editor.set(1, (new Date()).toTimestamp());
                            editor.commit();
                        }
                        catch (IOException e)
                        {
                            // Abort discards the partly written entry so a later get never sees a
                            // broken file.
                            editor.abort();
                            throw e;
                        }
                    }
                }
                catch (IOException e)
                {
                    logger.error((new StringBuilder()).append("Couldn't add bitmap to diskCache: ").append(e.getMessage()).toString(), e);
                }
            }
        }
    }

    /**
     * Returns false only when the device is connected, the file date is not after the cutoff, the
     * server sends Last-Modified, and that date is not before the file date. Offline, missing
     * header and NetworkException all keep the cached copy. Example: a file date of 5 days ago and
     * a server date of 2 days ago gives false, and run() then drops the disk entry and downloads
     * again.
     */
    protected boolean isCachedCopyCurrent(String url, Date lastModFile)
    {
        boolean result = true;
        try
        {
            if (!I2hApplication.getI2hApplication().isConnected())
            {
                logger.info("skipping cache currency check because we're not connected");
                return result;
            }
            int NUM_SAFE_DAYS = 3;
            // Dates after this cutoff, made by rollDays(-3), skip the HEAD request.
            Date cutoff = new Date();
            cutoff.rollDays(-3);
            if (lastModFile.after(cutoff))
            {
                if (logger.isDebug())
                    logger.debug((new StringBuilder()).append("image is less than ").append(NUM_SAFE_DAYS).append(" old, no check needed yet").toString());
                return result;
            }
            Headers headers = I2hApplication.getI2hApplication().getConnUtils().head(url, null);
            String lastModStr = null;
            Header lastModHeader = headers.get("Last-Modified");
            if (lastModHeader != null)
                lastModStr = lastModHeader.getValue();
            if (lastModStr == null)
            {
                logger.warn((new StringBuilder()).append("couldn't find a Last-Modified date in these headers: ").append(Printer.print(headers)).toString());
                return result;
            }
            Date lastModServer = new Date(lastModStr);
            // Equal dates are not "before", so a server date matching the file date counts as out
            // of date.
            if (lastModServer.before(lastModFile))
            {
                if (logger.isDebug())
                    logger.debug("this image is up-to-date");
                return result;
            }
            if (logger.isDebug())
                logger.debug((new StringBuilder()).append("this image is out of date: lastModFile(").append(lastModFile).append(") lastModServer(").append(lastModServer).append(")").toString());
            result = false;
        }
        catch (NetworkException e)
        {
            logger.error(e.getMessage(), e);
        }
        return result;
    }

    /**
     * When mod is before min, the result is true whenever getHoursAgo() is a multiple of
     * ASK_EVERY_X_HOURS; otherwise, and for newer dates, it is whether mod is before max. Example:
     * for a mod date before min, 30 hours gives 30 % 3 == 0 and so true, while 31 hours falls
     * through to the max test.
     */
    protected boolean needsDateCheck(Date mod)
    {
        Date now = new Date();
        Date min = now.getRolledDate(0 - MIN_DAYS_TO_LIVE);
        Date max = now.getRolledDate(0 - MAX_DAYS_TO_LIVE);
        if (min.after(mod))
        {
            int hours = mod.getHoursAgo();
            if (hours % ASK_EVERY_X_HOURS == 0)
            {
                if (logger.isDebug())
                    logger.debug((new StringBuilder()).append("we last asked ").append(hours).append(" hours ago - ask again!").toString());
                return true;
            }
            if (logger.isDebug())
                logger.debug((new StringBuilder()).append("we should skip this because we only asked ").append(hours).append(" hours ago").toString());
        }
        return max.after(mod);
    }

    /**
     * inSampleSize 1 decodes at full size, while 2 would halve each dimension. The stream is not
     * closed here; callers close the snapshot or connection that owns it. A null decode becomes
     * ImageDecodeException.
     */
    private Bitmap createImage(InputStream is, int sampleSize)
        throws OutOfMemoryError, ImageDecodeException
    {
        android.graphics.BitmapFactory.Options options = new android.graphics.BitmapFactory.Options();
        options.inSampleSize = sampleSize;
        if (logger.isDebug())
            logger.trace((new StringBuilder()).append("creating image with sampleSize: ").append(sampleSize).toString());
        Bitmap img = BitmapFactory.decodeStream(new FlushedInputStream(is), null, options);
        if (img == null)
            throw new ImageDecodeException("Unable to decode input stream!");
        else
            return img;
    }

    /**
     * The .nomedia file is written only when the directory is newly created. A failed mkdirs
     * throws, and the constructor catches it, leaving the disk tier unopened.
     */
    protected File createDirectory(String dir)
        throws IOException
    {
        if (logger.isInfo())
            logger.info("making directory: " + dir);
        File fileDir = new File(dir);
        if (!fileDir.exists())
        {
            if (!fileDir.mkdirs())
                throw new IOException((new StringBuilder()).append("COULDN'T MAKE DIRECTORY!! ").append(dir).toString());
            if (logger.isInfo())
                logger.info("directory created successfully");
            makeNoMediaFile(dir);
        }
        return fileDir;
    }

    /**
     * An empty .nomedia file makes the Android media scanner skip the directory, so cached images
     * do not show up in galleries. Failures are only logged.
     */
    private void makeNoMediaFile(String dir)
    {
        File file = new File((new StringBuilder()).append(dir).append("/.nomedia").toString());
        logger.info((new StringBuilder()).append("making file: ").append(file).toString());
        OutputStreamWriter out = null;
        try
        {
            out = new OutputStreamWriter(new FileOutputStream(file), "UTF-8");
            out.write("");
        }
        catch (IOException e)
        {
            logger.warn(e.getMessage());
        }
        finally
        {
            if (out != null)
            {
                try
                {
                    out.close();
                }
                catch (IOException e)
                {
                    logger.error(e.getMessage(), e);
                }
            }
        }
    }

    /**
     * Clears only the memory tier and reports whether it held anything, since size() is the sum of
     * sizeOf over all entries.
     */
    @Override
    public boolean purge()
    {
        logger.info("evicting Img LruCache: " + memLruCache);
        boolean hadEntries = memLruCache.size() > 0;
        memLruCache.evictAll();
        return hadEntries;
    }

    /**
     * Makes skip move forward the full n bytes unless the stream ends, so BitmapFactory's skips
     * over the data are not cut short.
     */
    static class FlushedInputStream extends FilterInputStream
    {

        @Override
        public long skip(long n)
            throws IOException
        {
            long totalBytesSkipped = 0L;
            long bytesSkipped;
            for (; totalBytesSkipped < n; totalBytesSkipped += bytesSkipped)
            {
                bytesSkipped = in.skip(n - totalBytesSkipped);
                // When the wrapped skip makes no progress, one byte is read to tell the end of the
                // stream from a stall. Example: n = 100, in.skip returns 60 and then 0, the read
                // consumes one byte (61), and the loop asks for the other 39.
                if (bytesSkipped == 0L)
                {
                    int b = read();
                    if (b < 0)
                        break;
                    bytesSkipped = 1L;
                }
            }

            return totalBytesSkipped;
        }

        public FlushedInputStream(InputStream inputStream)
        {
            super(inputStream);
        }
    }

    /**
     * One instance per request; a null url means another downloader already owns that URL, so
     * run() does nothing. img is filled by whichever tier answers, and h is where callbacks are
     * posted.
     */
    class ImgDownloader
        implements Runnable
    {

        String url;

        Bitmap img;

        Handler h;

        public void setUrl(String url)
        {
            this.url = url;
        }

        public Bitmap getImg()
        {
            return img;
        }

        /**
         * The check and the put run under one lock, so of two simultaneous requests exactly one
         * sees no entry and gets a url.
         */
        ImgDownloader(String url, ImgCacheCallback callback)
        {
            url = processUrl(url, callback);
            boolean urlExists;
            synchronized (urlsInProgress)
            {
                urlExists = urlsInProgress.containsKey(url);
                urlsInProgress.put(url, callback);
            }
            // only the first request for a url downloads; later ones just wait for its callbacks
            if (!urlExists)
                setUrl(url);
            // The cache's own handler, so callbacks run on the thread that built the cache.
            h = handler;
        }

        ImgDownloader(String url)
        {
            setUrl(url);
            h = handler;
        }

        ImgDownloader(String url, Handler handler)
        {
            setUrl(url);
            // The parameter shadows the outer field, so callbacks go to the caller's handler.
            h = handler;
        }

        private String cleanURL(String url)
        {
            // Example: "a?x=1&amp;y=2" becomes "a?x=1&y=2".
            return TextUtils.replace(url, "&amp;", "&");
        }

        /**
         * Memory hits post callbacks at once without writing anything. A current disk hit goes
         * through saveToCache, which adds it to memory and posts callbacks. A stale disk entry is
         * removed and img is cleared. Anything else, including a decoded image with no stored
         * date, falls through to the network request.
         */
        @Override
        public void run()
        {
            if (url == null)
            {
                if (logger.isDebug())
                    logger.debug("this url is already in progress.");
                return;
            }
            if (logger.isInfo())
                logger.trace((new StringBuilder()).append("loading img: ").append(url).toString());
            img = memLruCache.get(url);
            if (img != null)
            {
                runCallbacks(true);
                return;
            }
            boolean cacheDecodeErrorOccurred = false;
            DiskLruCache.Snapshot snap = null;
            // While the disk tier is not open, the request goes straight to the network.
            if (mDiskCacheStarting)
                logger.warn("disk cache is not ready yet");
            else
                try
                {
                    String key = makeDiskCacheKey(url);
                    snap = diskLruCache.get(key);
                    if (snap != null)
                    {
                        img = createImage(snap.getInputStream(0), 1);
                        if (img == null)
                            throw new Exception("Error creating bitmap - result is null");
                        String snapDate = snap.getString(1);
                        if (snapDate == null)
                        {
                            logger.warn((new StringBuilder()).append("modified date is null for ").append(url).toString());
                        }
                        else
                        {
                            Date modifiedDate = new Date(snapDate);
                            boolean loadFromCache = true;
                            if (needsDateCheck(modifiedDate))
                                loadFromCache = isCachedCopyCurrent(url, modifiedDate);
                            if (loadFromCache)
                            {
                                saveToCache(url, img, true);
                                return;
                            }
                            // The stale entry is deleted before the download, so saveToCache will
                            // find no existing key and write the new copy.
                            diskLruCache.remove(key);
                            img = null;
                        }
                    }
                }
                catch (Throwable e)
                {
                    // Used only to log a warning if the same image later decodes from the network.
                    cacheDecodeErrorOccurred = true;
                    logger.error((new StringBuilder()).append("couldn't decode this image: ").append(url).toString());
                    logger.error(e.getMessage(), e);
                }
                finally
                {
                    if (snap != null)
                        snap.close();
                }
            final boolean cacheDecodeErrorOccurredFinal = cacheDecodeErrorOccurred;
            ConnUtilsCallback<InputStream> callback = new ConnUtilsCallback<InputStream>() {

                @Override
                public void onSuccess(InputStream is, Headers headers, int responseCode, boolean fromCache)
                {
                    try
                    {
                        if (logger.isDebug())
                            logger.trace((new StringBuilder()).append("onSuccess(InputStream is, ").append(headers).append(",").append(responseCode).append(",").append(fromCache).append(") url: ").append(url).toString());
                        // A successful decode goes through the inner saveToCache with isInstant
                        // false, which fills both tiers and posts callbacks; OutOfMemoryError and
                        // decode errors go to fail.
                        img = createImage(is, 1);
                        if (cacheDecodeErrorOccurredFinal)
                            logger.warn((new StringBuilder()).append("we're able to download this image from network but not load from cache?! url: ").append(url).toString());
                        Header header = headers.get("Last-Modified");
                        if (header != null && logger.isDebug())
                            logger.debug((new StringBuilder()).append("downloaded image: ").append(url).append(" lastMod: ").append(header.getValue()).append("/").append(new Date(header.getValue())).toString());
                        if (img == null)
                            throw new ImageDecodeException("Couldn't decode image (returned null)");
                        ImgDownloader.this.saveToCache(url, img, false);
                    }
                    catch (OutOfMemoryError mem)
                    {
                        fail((new StringBuilder()).append("Ran out of memory decoding this image: ").append(url).toString(), mem);
                    }
                    catch (ImageDecodeException ide)
                    {
                        fail((new StringBuilder()).append("Could not decode image: ").append(url).toString(), ide);
                    }
                }

                @Override
                public void onError(String errorMessage, NetworkException e, int responseCode)
                {
                    logger.error(e);
                    // Every error reaches fail; only a permanent HttpException also records the
                    // URL in failed.
                    if (e instanceof HttpException)
                    {
                        if (((HttpException) e).isPermanent())
                            failed.addUnique(url);
                        fail((new StringBuilder()).append("Error downloading image: ").append(url).toString(), e);
                    }
                    else
                    {
                        fail((new StringBuilder()).append("Unknown error loading image(").append(url).append("): ").append(e.getMessage()).toString(), e);
                    }
                }

                // Reports caching as off to ConnUtils for this request, since both tiers here
                // store the decoded result.
                @Override
                public boolean isCacheEnabled()
                {
                    return false;
                }

            };
            // Only the network request uses the &amp;-decoded URL. Cache keys and callback lookup
            // use url as it was passed in.
            I2hApplication.getI2hApplication().getConnUtils().getInputStream(cleanURL(url), null, callback);
        }

        /**
         * Callbacks run only when both url and bmp are present; if bmp is null, nothing is cached
         * and the URL's callbacks stay queued.
         */
        public void saveToCache(String url, Bitmap bmp, boolean isInstant)
        {
            if (url == null)
            {
                if (logger.isDebug())
                    logger.debug("this url is already in progress.");
            }
            else
            if (bmp == null)
            {
                if (logger.isDebug())
                    logger.debug((new StringBuilder()).append("the img for (").append(url).append(") is null, no need to cache.").toString());
            }
            else
            {
                ImgCacheOld.this.saveToCache(url, bmp);
                runCallbacks(isInstant);
            }
        }

        /**
         * Removing the entry before posting means a request that arrives afterwards starts its own
         * download instead of joining this one. Each callback receives the same img, url and
         * isInstant on h.
         */
        private void runCallbacks(final boolean isInstant)
        {
            List<ImgCacheCallback> posts = urlsInProgress.remove(url);
            int numPosts = 0;
            if (posts != null)
                numPosts = posts.size();
            if (logger.isDebug())
                logger.trace((new StringBuilder()).append("running ").append(numPosts).append(" postLoad routines for ").append(url).toString());
            if (posts != null)
            {
                for (int i = 0; i < posts.size(); i++)
                {
                    final ImgCacheCallback callback = posts.get(i);
                    h.post(new Runnable() {
                        @Override
                        public void run()
                        {
                            callback.success(img, url, isInstant);
                        }
                    });
                }

            }
        }

        /**
         * Mirrors runCallbacks: it removes the URL's callbacks and posts onError with the same
         * message and cause to each one on h.
         */
        private void fail(final String error, final Throwable e)
        {
            logger.warn((new StringBuilder()).append("failure(").append(error).append(")").toString(), e);
            List<ImgCacheCallback> fails = urlsInProgress.remove(url);
            if (fails != null)
            {
                for (int i = 0; i < fails.size(); i++)
                {
                    final ImgCacheCallback callback = fails.get(i);
                    h.post(new Runnable() {
                        @Override
                        public void run()
                        {
                            callback.onError(error, e);
                        }
                    });
                }

            }
        }

    }

}
