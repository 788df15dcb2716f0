/*
 * Stores strings on disk, one file per key, each guarded by an expiry date. writeFile writes two
 * modified-UTF records, the expiry timestamp and then the text; readFile reads them back in that
 * order and deletes the file once the expiry is past. getString and getInputStream first run the
 * key through processUrl and exists, then read. Every path is built as dir plus "/" plus
 * makeFilename, so all methods must agree on that name.
 */
package com.ixdedor.util.data;

import com.ixdedor.util.Date;
import com.ixdedor.util.GenUtils;
import com.ixdedor.util.Logger;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class StringCache extends FileCache {
	private static Logger logger = Logger.getLogger("StringCache");

	/**
	 * Disk budget in megabytes; -1 until the second constructor sets it.
	 */
	int cacheSizeMB = -1;

	public StringCache(String rootCacheDir) {
		super(rootCacheDir);
	}
	public StringCache(String rootCacheDir, int cacheSizeMB) {
		super(rootCacheDir);
		this.cacheSizeMB = cacheSizeMB;
	}



	// A negative cacheSizeMB falls back to the default disk cache size
	public int getDiskCacheSizeMB() {
		return cacheSizeMB < 0 ? super.getDiskCacheSizeMB() : cacheSizeMB;
	}



	public String getPrefix(){
		return "StrCache-";
	}

	@Override
	public String makeFilename(String urlStr) {
		// Adds ".txt" to the inherited file name, so files written by this class keep that suffix.
		return super.makeFilename(urlStr) + ".txt";
	}

	public String getString(CharSequence urlRaw) {
		return getString(urlRaw, null);
	}

	public String getString(CharSequence urlRaw, Date oldestDateAcceptable) {
		//Checks for string and returns

		String contents = null;
		try {
			if(logger.isDebug()) logger.debug( "checking cache for " + urlRaw);

			String url = processUrl(urlRaw.toString());

			// A failed check and an expired entry both end with null, because readFile also
			// returns null for an expired entry.
			if(exists(url, oldestDateAcceptable)) {
				contents = readFile(url);
			} else {
				if(logger.isDebug()) logger.debug("file does not exist for " + urlRaw);
			}


		} catch ( Exception e) {
			// Every failure, including a missing or unreadable file, is logged and turned into a
			// null result.
			logger.warn("Issue with read for url(" + urlRaw + "): " + e.getMessage(), e);
		}
		return contents;
	}

	public InputStream getInputStream(CharSequence urlRaw, Date oldestDateAcceptable) throws IOException {
		//Gets InputStream for url
		if(logger.isDebug()) logger.debug( "retrieving string for " + urlRaw);


		String url = processUrl(urlRaw.toString());

		if(exists(url, oldestDateAcceptable)) {
			// The stream starts at the expiry record, so a reader must consume that record before
			// the text.
			return readFileInputStream(url);
		}
		throw new FileNotFoundException("file does not exist for " + urlRaw);
	}

	public void saveString(CharSequence urlRaw, String str, long expiresInSeconds) {
		//Expiration in seconds
		if(logger.isDebug()) logger.debug( "saving string for " + urlRaw + " for: " + expiresInSeconds + " seconds");

		Date expires = new Date();
		// Builds the expiry from the current time with rollSecs, then takes the Date overload.
		expires.rollSecs(expiresInSeconds);
		saveString(urlRaw, str, expires);
	}

	public void saveString(CharSequence urlRaw, String str, Date expireDate) {
		try {
			if(logger.isDebug()) logger.debug( "saving string for " + urlRaw + " of length " + GenUtils.readableSize(str.length()) + " with expiry: " + expireDate);

			writeFile(str, urlRaw.toString(), true, expireDate);
		} catch (IOException e) {
			// A write failure, such as an invalid expiry, is only logged and never reaches the
			// caller.
			logger.warn(e.getMessage());
		}
	}

	private File openFile(String urlRaw, boolean overwrite) throws IOException {
		File dirFile = new File(dir + "/" + makeFilename(urlRaw));
		// With overwrite false, an existing file is refused before anything is created.
		if(dirFile.exists() && ! overwrite){
			throw new IOException("File " + dirFile + " already exists");
		}

		try {
			if( !dirFile.exists() ) {
				dirFile.createNewFile();
			}else if( ! overwrite) {
				throw new IOException("File " + dirFile + " already exists");
			}

		} catch ( IOException e ) {
			logger.error("Couldn't create file: " + dirFile );
			throw e;
		}

		return dirFile;
	}

	//Saves to cache
	public void writeFile(CharSequence source, String urlRaw, boolean overwrite, Date expireUntil) throws IOException {
		File dirFile = openFile(urlRaw, overwrite);

		// A null or past expiry is rejected, so every file written here carries a future date.
		if(expireUntil == null || expireUntil.isPast()) {
			throw new IOException("this cacheUntil date is invalid: " + expireUntil);
		} else {
			if(logger.isDebug()) logger.trace("writing file with expiry of " + expireUntil);
		}

		DataOutputStream out = null;
		try {
			out = new DataOutputStream(new FileOutputStream(dirFile));
			// writeUTF holds at most 65535 encoded bytes, so longer text throws
			// UTFDataFormatException.
			out.writeUTF(expireUntil.toTimestamp());

			out.writeUTF(source.toString());
			// Called only after both records are written without an exception.
			fileWritten();

		} finally {
			if(out != null) {
				out.close();
			}
		}
	}

	//Retrieves String from cache, returns null if expired
	public String readFile(String urlRaw) throws IOException {
		String outStr = null;
		File dirFile = new File(dir + "/" + makeFilename(urlRaw));
		if(! dirFile.exists()) throw new FileNotFoundException("Couldn't find " + dirFile);


		DataInputStream din = null;

		try {
			din = new DataInputStream(new FileInputStream(dirFile));
			String dateStr = din.readUTF();
			Date expire = new Date(dateStr);
			if(logger.isDebug()) logger.trace("found expiry date: " + expire);
			// An expired entry is removed from disk, so the next exists check no longer finds it.
			if(expire.isPast()) {
				logger.warn("this cache entry has expired: " +expire);
				dirFile.delete();
				return null;
			}
			if(logger.isDebug()) logger.trace( "returning cached response...");
			outStr = din.readUTF();

		} finally {
			if(din != null) din.close();
		}
		return outStr;
	}


	//Opens the raw cache file as a stream, without checking expiry
	public InputStream readFileInputStream(String urlRaw) throws IOException {
		File dirFile = new File(dir + "/" + makeFilename(urlRaw));
		if(! dirFile.exists()) throw new FileNotFoundException("Couldn't find " + dirFile);

		return new FileInputStream(dirFile);

	}


	public boolean delete(String urlRaw) throws IOException {
		File dirFile = new File(dir + "/" + makeFilename(urlRaw));
		if(! dirFile.exists()){
			if(logger.isDebug()) logger.warn("Delete: Couldn't find " + dirFile);
		}
		// Returns false when the file was missing or could not be removed.
		return dirFile.delete();
	}
}
