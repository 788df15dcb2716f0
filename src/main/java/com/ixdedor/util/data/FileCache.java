/*
 * Keeps cached files in one directory, named from URLs, and limits that directory by file age and
 * total size. The constructor creates the directory if it is absent and starts a purge. Subclasses
 * supply the name prefix and may override the size, age and write-count limits. Callers report
 * each saved file through fileWritten, which after enough writes starts a background size scan
 * that purges when the total is over the limit. The scan and the purge each run on a new thread,
 * so they can overlap each other and the caller.
 */
package com.ixdedor.util.data;

import com.ixdedor.util.Date;
import com.ixdedor.util.GenUtils;
import com.ixdedor.util.Logger;
import com.ixdedor.util.MyList;
import com.ixdedor.util.TextUtils;

import java.io.File;
import java.util.Comparator;

public abstract class FileCache {
	private static Logger logger = Logger.getLogger("FileCache");

	protected String dir;

	public FileCache(String dir) {
		this.dir = dir;
		checkDirectoryExists();

		// Runs at each construction on its own thread, so files left from earlier runs are trimmed
		// without blocking the caller.
		purgeDiskCache();
	}

	public abstract String getPrefix();

	private void checkDirectoryExists() {
		File f = new File(dir);
		if (!f.exists()) {
			createDirectory();
		}
	}

	/**
	 * mkdirs also creates missing parents. A failure is only logged, so later listings see no
	 * directory.
	 */
	protected void createDirectory() {
		if (logger.isInfo()) {
			logger.info("making directory: " + dir);
		}

		File fileDir = new File(dir);
		if (!fileDir.mkdirs()) {
			logger.warn("COULDN'T MAKE DIRECTORY!! " + dir);
		} else {
			if (logger.isInfo()) {
				logger.info("directory created successfully");
			}
		}
	}

	/**
	 * Defaults are 5 MB here, 7 days and 50 writes below; subclasses override them to change the
	 * limits.
	 */
	public int getDiskCacheSizeMB() {
		return 5;
	}

	public int getMaxDaysToCache() {
		return 7;
	}

	public int getNumWritesBeforeCheck() {
		return 50;
	}

	public String processUrl(String url) {
		return url;
	}

	public String makeFilename(String url) {
		return makeFilename(this.getPrefix(), url);
	}

	public static String makeFilename(String prefix, String url) {
		String result = TextUtils.replace(url.substring(7), "/", "-");
		result = TextUtils.replace(result, "?", "Q");
		result = TextUtils.replace(result, "&", "A");
		result = TextUtils.replace(result, ":", "S");
		result = TextUtils.replace(result, "=", "-");

		if (logger.isDebug()) {
			logger.trace("made file name: " + result);
		}
		result = prefix + result;
		return result;
	}

	int numWritesSinceCheck = 0;

	protected void fileWritten() {// called after each file is saved
		numWritesSinceCheck++;
		// The check starts only when the count passes the limit, so with the default of 50 it runs
		// on the 51st write.
		if (numWritesSinceCheck > getNumWritesBeforeCheck()) {
			checkDiskCacheSize();
		}
	}

	protected void checkDiskCacheSize() {
		if (logger.isDebug()) {
			logger.debug("checking string disc cache size...");
		}
		new Thread(new Runnable() {
			public void run() {
				File directory = new File(dir);
				File[] cachedFilesArray = directory.listFiles();
				// listFiles returns null when the directory is missing or unreadable, and nothing
				// is checked then.
				if (cachedFilesArray == null) {
					return;
				}
				long size = 0;
				for (int i = 0; i < cachedFilesArray.length; i++) {
					File file = cachedFilesArray[i];
					size += file.length();
				}

				// The default gives 5 * 1024 * 1024 = 5242880 bytes, computed in int before
				// widening to long.
				long maxSize = getDiskCacheSizeMB() * 1024 * 1024;
				if (size > maxSize) {
					purgeDiskCache();
				}
			}
		}).start();
		// Reset on the caller's thread as soon as the scan starts, not when it ends, so later
		// writes count toward the next check.
		numWritesSinceCheck = 0;
	}

	/**
	 * True only when the file for the URL exists and, if a date is given, was modified strictly
	 * after it; a null date accepts any age.
	 */
	public boolean exists(String apiUrl, Date oldestDateAcceptable) {
		String filename = makeFilename(apiUrl);
		File f = new File(dir + "/" + filename);
		boolean result;
		if (!f.exists()) {
			result = false;
		} else if (oldestDateAcceptable == null) {
			result = true;
		} else {
			Date fileMod = new Date(f.lastModified());
			result = fileMod.after(oldestDateAcceptable);
		}
		return result;
	}

	public void purgeDiskCache() {
		new Thread(new Runnable() {
			public void run() {
				try {
					File directory = new File(dir);
					File[] cachedFilesArray = directory.listFiles();
					if (cachedFilesArray == null) {
						if (logger.isDebug()) {
							logger.debug("no files found to purge");
						}
						return;
					}
					if (logger.isDebug()) {
						logger.debug("scanning " + cachedFilesArray.length + " saved files");
					}

					MyList<File> cachedImages = new MyList<File>(cachedFilesArray);
					// Orders files by lastModified, with a null file counted as time 0 and a
					// failed comparison counted as equal. The direction follows MyList.sort with
					// the false flag, and that order decides which files survive the size limit
					// below.
					cachedImages.sort(new Comparator<File>() {
						public int compare(File f1, File f2) {
							long lastMod1 = 0l;
							long lastMod2 = 0l;

							int compareTo;
							try {
								if (f1 != null) {
									lastMod1 = f1.lastModified();
								}
								if (f2 != null) {
									lastMod2 = f2.lastModified();
								}
								if (logger.isDebug()) {
									logger.trace("comparing f1(" + lastMod1 + "/" + f1 + ")\n  and     f2(" + lastMod2 + "/" + f2 + ")");
								}

								compareTo = Long.valueOf(lastMod1).compareTo(Long.valueOf(lastMod2));
							} catch (Exception e) {
								logger.error("couldn't compare these files(" + f1 + "/" + f2 + ")");
								logger.error(e.getMessage(), e);
								compareTo = 0;
							}

							return compareTo;
						}
					}, false);// sort by last modified

					if (logger.isDebug()) {
						logger.debug("ordered by last modified date: ");
						for (int i = 0; i < cachedImages.size(); i++) {
							File file = cachedImages.get(i);
							logger.trace("[" + i + "]: " + file + " (" + GenUtils.readableSize(file.length()) + "/" + new Date(file.lastModified()) + ")");
						}
					}

					long sizeCount = 0;
					long totalSize = 0;
					long totalDeleted = 0;
					long maxSize = getDiskCacheSizeMB() * 1024 * 1024;
					Date cutoffDate = new Date();
					// The cutoff is now moved back by getMaxDaysToCache days, 7 by default.
					cutoffDate.rollDays(0 - getMaxDaysToCache());

					for (int i = 0; i < cachedImages.size(); i++) {
						try {
							File file = cachedImages.get(i);
							Date fileDate = new Date(file.lastModified());
							long fileLen = file.length();

							// Expired files are deleted and do not count toward the size total.
							if (fileDate.before(cutoffDate)) {
								logger.info("deleting old file " + file + " (" + fileDate + ")");
								file.delete();
								totalDeleted += fileLen;
							} else {
								sizeCount += fileLen;

								// sizeCount keeps counting deleted oversize files, so once the
								// running total passes the limit, every later file that has not
								// expired is deleted. For example, with a 5 MB limit and files of
								// 3, 3 and 1 MB in sort order, the first is kept at 3 and the
								// others are deleted at 6 and 7.
								if (maxSize < sizeCount) {
									logger.info("deleting oversize file " + file + " (" + GenUtils.readableSize(fileLen) + ")");
									file.delete();
									totalDeleted += fileLen;
								} else {
									totalSize += fileLen;
								}
							}
						} catch (Exception e) {
							// A failure on one file is logged and the loop goes on to the next
							// file.
							logger.warn(e.getMessage(), e);
						}
					}

					// totalSize counts only the files that were kept.
					logger.info("finished disk cache (" + getClass().getName() + ") purge. CacheSize(" + GenUtils.readableSize(totalSize) + ") totalDeleted(" + GenUtils.readableSize(totalDeleted) + ")");
				} catch (Exception e) {
					logger.error(e.getMessage(), e);
				}
			}
		}).start();
	}
}
