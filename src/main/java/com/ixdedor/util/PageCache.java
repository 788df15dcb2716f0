package com.ixdedor.util;

import android.content.Context;
import android.os.Environment;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Date;

/**
 * An abstract class that is used for caching webpages.
 * 
 * <p>
 * Subclasses supply the URL and the content retrieved for it is cached in a
 * file named after that URL.
 * </p>
 */
public abstract class PageCache {

	private static Logger logger = Logger.getLogger("PageCache");

	/**
	 * Cache files live under the app data dir in /cache, one file per URL.
	 */
	final static String CACHE_ROOT = "/cache";
	String packageName;

	/**
	 * Creates a page cache stored under the given context's package data
	 * directory.
	 */
	protected PageCache(Context ctx) {
		packageName = ctx.getPackageName();
	}

	/**
	 * Always returns true unles the derivative class sepcifically implements
	 * this method and returns false. In that case this is the lowest level of
	 * control over caching functionality.
	 * 
	 * @return boolean indication whether caching is enabled.
	 */
	protected boolean isCacheEnabled() {
		return true;
	}

	protected final String getCacheFileName() {
		// The name is rebuilt from getURL() on every call, so the URL must not change for a given
		// cache.
		return clean(getURL());
	}

	// by default, caches should be maximum 24 hours old
	protected int getMaxCacheAge() {
		// 24 * 60 * 60 * 1000 = 86,400,000 ms, which still fits in an int.
		return 24 * 60 * 60 * 1000;
	}

	protected String getAppDataDir() {
		File externalPath = Environment.getExternalStorageDirectory();
		return externalPath.getAbsolutePath() + "/Android/data/" + packageName;
	}

	protected File getCache() {
		File dir = new File(getAppDataDir() + CACHE_ROOT);
		if (!dir.exists())
			dir.mkdirs();
		return new File(dir + "/" + getCacheFileName());
	}

	public void resetCache() {
		try {
			getCache().delete();
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
		}
	}

	protected void write(InputStream input) throws IOException {
		FileOutputStream out = null;
		// A FileNotFoundException is logged and swallowed; any other IOException reaches the
		// caller.
		try {
			File cache = getCache();
			out = new FileOutputStream(cache);
			if (logger.isDebug())
				logger.debug("writing to " + cache);
			byte buf[] = new byte[1024];
			int len;
			// read returns -1 at end of stream, which ends the copy. The input is not closed here.
			while ((len = input.read(buf)) > 0)
				out.write(buf, 0, len);
			out.flush();
		} catch (FileNotFoundException ex) {
			logger.error(
					"SD CARD IS INACCESSIBLE! (Needs android.permission.WRITE_EXTERNAL_STORAGE)",
					ex);
		} finally {
			if (out != null)
				out.close();
		}
	}

	protected InputStream getCachedStream() {
		try {
			if (isFresh())
				return new FileInputStream(getCache());
		} catch (FileNotFoundException e) {
			logger.error(e.getMessage(), e);
		}
		return null;
	}

	// decide if this request is a fresh cache or not
	protected boolean isFresh() {
		File c = getCache();
		if (c.exists()) {
			long now = System.currentTimeMillis();
			// A file older than getMaxCacheAge() is deleted here, so checking freshness also
			// clears stale entries.
			if (now - getMaxCacheAge() > c.lastModified()) {
				logger.info("this file is older than the max age for cached files (deleting): "
						+ new Date(c.lastModified()));
				c.delete();
			} else {
				return true;
			}
		}
		return false;
	}

	/**
	 * Returns the page's content as a string.
	 * 
	 */
	private String read(InputStream is) {
		try {
			StringBuilder result = new StringBuilder();
			BufferedReader rdr;

			rdr = new BufferedReader(new InputStreamReader(is, "UTF-8"));
			String line;
			// Line breaks are dropped: the lines are joined with nothing between them.
			while ((line = rdr.readLine()) != null)
				result.append(line);
			rdr.close();
			return result.toString();
		} catch (IOException e) {
			logger.error(e.getMessage(), e);
		}
		return null;
	}

	protected abstract String getURL();

	public boolean isCached() {
		// Only checks that the file exists, not that it is still fresh.
		return (isCacheEnabled() && getCache().exists());
	}

	public static String clean(String url) {

		String result = TextUtils.replace(url.substring(7), "/", "-");
		result = TextUtils.replace(result, "?", "Q");
		result = TextUtils.replace(result, "&", "A");
		result = TextUtils.replace(result, ":", "S");
		if (logger.isDebug())
			logger.trace("made file name: " + result);
		return result;

	}

}
