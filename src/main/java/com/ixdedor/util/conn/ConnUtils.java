/*
 * Performs HTTP requests through HttpURLConnection, opened by default through a fresh
 * OkHttpClient, and keeps text responses in an optional disk StringCache. Requests run either
 * blocking on the caller's thread or on a new thread that reports to a ConnUtilsCallback. Every
 * request is built by openConnection, which sets the method, connect timeout, streaming mode and
 * headers; most readers then pass the body through convertInputStream to undo gzip or deflate
 * encoding. Response strings go through cacheString, which derives a lifetime from Cache-Control.
 * getCachedString serves them back either before a fresh fetch (the asynchronous getString) or
 * after a failed one (the blocking getString). Failures become NetworkException, TimeoutException
 * or HttpException, and process and printError pull the server's error body into the message.
 */
package com.ixdedor.util.conn;

import com.ixdedor.util.GenUtils;
import com.ixdedor.util.Logger;
import com.ixdedor.util.Printer;
import com.ixdedor.util.TextUtils;
import com.ixdedor.util.android.I2hApplication;
import com.ixdedor.util.data.StringCache;
import com.ixdedor.util.exception.HttpException;
import com.ixdedor.util.exception.NetworkException;
import com.ixdedor.util.exception.NotConnectedException;
import com.ixdedor.util.exception.OAuthException;
import com.ixdedor.util.exception.TimeoutException;
import com.squareup.okhttp.OkHttpClient;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.Enumeration;
import java.util.zip.GZIPInputStream;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

/**
 * Utility class to facilitate I2hApplication HTTP calls
 */
public class ConnUtils extends ConnUtilsBase
{
	/**
	 * Trace and debug output below is built only inside isDebug checks, so the string
	 * concatenation costs nothing when debug logging is off.
	 */
	private static Logger logger = Logger.getLogger("ConnUtils");
	
	/**
	 * Constants used to configure max number of connections
	 */
	private static final String MAX_CONNS = "http.maxConnections";
	
	/**
	 * Passed as contentLength to make openConnection use chunked streaming for a POST or PUT body
	 * whose size is not known in advance; any other value is taken as the exact byte count of the
	 * body.
	 */
	private static final int UNKNOWN_CONTENT_LENGTH = -1;
	
	/**
	 * Null when no cache directory was given, when caching is unsupported, or when StringCache
	 * construction failed; every cache read and write checks for this, so null simply disables
	 * caching.
	 */
	StringCache stringCache = null;

	/**
	 * Overridable switch; when a subclass returns false, the constructor never builds the cache
	 * and isStringCacheEnabled stays false.
	 */
	public boolean isStringCacheSupported(){
		return true;
	}

	public boolean isStringCacheEnabled(){
		return stringCache != null && isStringCacheSupported();
	}
	
	public ConnUtils(){
		// No cache directory is given, so this instance never caches strings.
		this(null, 0);
	}
	
	public ConnUtils(String cacheDir, int cacheSizeMB){
		logger.info("instantiating ConnUtils...");
		// Turns off HTTP keep-alive through a JVM-wide system property, so the setting applies to
		// every HttpURLConnection in the process, not just to this instance.
		System.setProperty("http.keepAlive", "false");
		// Any exception from the StringCache constructor is logged and swallowed, which leaves
		// stringCache null and the instance working without a cache.
		if(cacheDir != null && isStringCacheSupported()){
			try {
				stringCache = new StringCache(cacheDir, cacheSizeMB);
				logger.info("ConnUtils cache instantiated with size of " + cacheSizeMB + "mb at " + cacheDir);
			} catch(Exception hrce){
				logger.warn("ConnUtils string cache not initialised", hrce);
			}
		}
		logger.debug("ConnUtils instantiated with max connections of " + System.getProperty(MAX_CONNS));
	}
	
	/**
	 * Overridable; returning true routes openConnection through a new OkHttpClient, and returning
	 * false uses the platform URL.openConnection.
	 */
	protected boolean isOkHttpEnabled(){
		return true;
	}

	/**
	 * Returns a cached response, if available
	 */
	public String getCachedString(CharSequence url){
		// Returns null both on a cache miss and when caching is disabled, so callers cannot tell
		// the two apart; the lookup key is url.toString().
		if(logger.isDebug()){
			logger.trace("getCachedString(" + url + ") stringCache=" + stringCache);
		}
		return !isStringCacheEnabled() ? null : stringCache.getString(url.toString());
	}

	protected long getDefaultSecondsToCache(){
		// Fallback lifetime of 86400 seconds (one day), used when a response has no Cache-Control
		// header or one that names neither private, no-cache nor a parseable max-age.
		return 24 * 60 * 60L;
	}

	/**
	 * Decides how long a response string may live in the StringCache, and saves it only when that
	 * lifetime is positive and caching is enabled.
	 */
	private void cacheString(CharSequence url, Headers responseHeaders, String result){
		String cacheControlValue = null;
		if(responseHeaders != null){
			Header cacheControl = responseHeaders.get("Cache-Control");
			if(cacheControl != null)
				cacheControlValue = cacheControl.getValue();
		}
		long secondsToLive = getDefaultSecondsToCache();
		// The checks are plain substring matches in this order: private or no-cache forces a
		// lifetime of 0, otherwise max-age is parsed, otherwise the default lifetime stays and a
		// warning is logged.
		if(cacheControlValue != null){
			// todo use regex
			if(cacheControlValue.contains("private") || cacheControlValue.contains("no-cache")){
				if(logger.isDebug()){
					logger.trace("cache-control is " + cacheControlValue + " - skipping StringCache");
				}
				// no point saving this - aka "don't cache me bro"
				secondsToLive = 0;
			} else if(cacheControlValue.contains("max-age")){
				try {
					// Example: "public, max-age=3600, must-revalidate" is cut to "max-age=3600,
					// must-revalidate"; splitting on = gives "3600, must-revalidate", and
					// splitting that on a comma gives "3600", so the entry lives 3600 seconds.
					String maxAgeStr = cacheControlValue.substring(cacheControlValue.indexOf("max-age"));
					secondsToLive = Long.parseLong(maxAgeStr.split("=")[1].split(",")[0]);
					if(logger.isDebug()){
						logger.trace("StringCache parsed " + cacheControlValue + " as " + secondsToLive + " seconds");
					}
				} catch(Exception e){
					// A malformed value such as "max-age=abc" lands here and leaves secondsToLive
					// at the default, so the response is still cached for a day.
					logger.error("StringCache Error parsing this max-age: \"" + cacheControlValue + "\"", e);
				}
			} else {
				logger.warn("StringCache - didn't recognise this Cache-Control value: " + cacheControlValue);
			}
		}
		// A max-age=0 header also ends here with a lifetime of 0 and is not saved, the same as
		// no-cache.
		if(secondsToLive > 0 && isStringCacheEnabled())
			stringCache.saveString(url, result, secondsToLive);
		else if(logger.isDebug()){
			logger.trace("not saving this to the StringCache (" + url + ")");
		}
	}

	/**
	 * Returns true even when no cache exists; the purge reports no outcome back to this method.
	 */
	public boolean clearAllCachedStrings(){
		if(logger.isDebug()){
			logger.trace("clearing all cached strings");
		}
		if(stringCache != null)
			stringCache.purgeDiskCache();
		return true;
	}

	/**
	 * Returns false only when StringCache.delete throws IOException; with no cache this does
	 * nothing and still reports success.
	 */
	public boolean clearCachedString(String url){
		boolean success;
		try {
			if(logger.isDebug()){
				logger.trace("clearing cached copy of " + url);
			}
			if(stringCache != null)
				stringCache.delete(url);
			success = true;
		} catch(IOException e){
			logger.error(e.getMessage(), e);
			success = false;
		}
		return success;
	}

	/**
	 * A positive value sets the http.maxConnections system property for the whole JVM; zero or a
	 * negative value clears it, so the platform default applies again.
	 */
	public void setMaxConnections(int maxConnections){
		if(maxConnections > 0)
			System.setProperty(MAX_CONNS, maxConnections + "");
		else
			System.clearProperty(MAX_CONNS);
	}

	/**
	 * Each asynchronous request runs on its own newly started thread, with no pool limiting how
	 * many run at once. Elapsed time is logged here only for non-GET methods, because the
	 * asynchronous getString logs its own timing.
	 */
	protected void run(final CharSequence uri, final String method, final Runnable runnable){
		new Thread(new Runnable(){
			public void run(){
				long start = System.currentTimeMillis();
				runnable.run();
				if(!"GET".equals(method))
					showElapsed(start, method, uri);
			}
		}).start();
	}

	/**
	 * Wraps MalformedURLException, for example for a string with no protocol, so callers only ever
	 * handle NetworkException from this step.
	 */
	protected URL makeUrl(CharSequence url) throws NetworkException{
		try
		{
			return new URL(url.toString());
		} catch(MalformedURLException e){
			throw new NetworkException("Invalid url: " + url, e);
		}		
	}

	/**
	 * Builds a configured request that is not yet connected. Every setter here must run before the
	 * connection opens, because HttpURLConnection rejects changes to the streaming mode and
	 * request properties once it is connected.
	 */
	protected HttpURLConnection openConnection(CharSequence urlStr, Headers headers,
			String method, int contentLength)
			throws NetworkException, IOException{
		if(logger.isDebug()){
			logger.trace("openConnection(" + urlStr + ", " + headers + ", " + method + ", " + contentLength + ")");
		}
		URL url = makeUrl(urlStr);
		final HttpURLConnection urlConnection;
		
		if(isOkHttpEnabled()){
			// A new OkHttpClient is created for every connection, and initSSLFactory gives it the
			// platform's default SSL socket factory.
			OkHttpClient okHttpClient = new OkHttpClient(); 
			initSSLFactory(okHttpClient);
			urlConnection = okHttpClient.open(url);
		} else {
			urlConnection = (HttpURLConnection)url.openConnection();
		}
		
		if(logger.isDebug()){
			logger.trace("connection object returned: " + urlConnection.getClass() + "");
		}
		urlConnection.setRequestMethod(method);

		// Only POST and PUT send a body; for GET, DELETE and HEAD the contentLength argument is
		// ignored, which is why getStringBlocking can pass UNKNOWN_CONTENT_LENGTH for a GET.
		boolean doOutput = method.equals("POST") || method.equals("PUT");
		urlConnection.setDoOutput(doOutput);

		// getConnTimeoutSeconds comes from the base class and is converted to milliseconds; only
		// the connect timeout is set here, not the read timeout.
		urlConnection.setConnectTimeout(getConnTimeoutSeconds() * 1000);
		
		if(doOutput){
			// A chunk length of 0 lets the platform choose its default chunk size; fixed mode
			// sends a Content-Length of exactly contentLength bytes, so the caller must then write
			// exactly that many.
			if(contentLength == UNKNOWN_CONTENT_LENGTH){
				if(logger.isDebug())
					logger.debug("setting chunked streaming mode...");
				urlConnection.setChunkedStreamingMode(0);
			} else {
				if(logger.isDebug())
					logger.debug("setting fixed stream of " + GenUtils.readableSize(contentLength));
				urlConnection.setFixedLengthStreamingMode(contentLength);
			}
		}

		// Headers are applied in enumeration order, and setRequestProperty lets a later header
		// with the same label replace an earlier one.
		if(headers != null && headers.size() > 0){
			Enumeration<Header> headerEnum = headers.iterator();
			while(headerEnum.hasMoreElements()){
				Header h = headerEnum.nextElement();
				urlConnection.setRequestProperty(h.getLabel(), h.getValue());
			}
		}
		this.sign(urlConnection);
		
		return urlConnection;
	}

	/**
	 * Gives OkHttp the same default SSL socket factory that HttpsURLConnection uses, so both
	 * connection paths use the same TLS setup.
	 */
	protected void initSSLFactory(OkHttpClient okHttpClient){
      SSLSocketFactory sfact = HttpsURLConnection.getDefaultSSLSocketFactory();
      okHttpClient.setSslSocketFactory(sfact);
	}

	/**
	 * Runs one request synchronously on the calling thread and reports to callback instead of
	 * throwing. For HEAD no body stream is opened, so succeed receives a null stream together with
	 * the headers and status code. The inner finally closes the stream as soon as succeed returns,
	 * and only then is the connection disconnected, so a callback must read the stream within
	 * succeed.
	 */
	protected void openInputStream(CharSequence url, Headers headers, 
			String method, int contentLength, ConnUtilsCallback<InputStream> callback){
		if(logger.isDebug()){
			logger.trace("convertInputStream(" + url + "," + 
					headers + "," + method + "," + contentLength + " callback)");
		}
		long start = System.currentTimeMillis();
		InputStream in = null;
		HttpURLConnection urlConnection = null;
		try {
			try {
				// Checked before anything is opened, so an offline device fails at once with a
				// NetworkException passed to callback.error.
				if(!I2hApplication.getI2hApplication().isConnected())
					throw new NetworkException("App is not connected");
				
				urlConnection = openConnection(url, headers, method, contentLength);

				if(!method.equals("HEAD"))
					in = convertInputStream(urlConnection, urlConnection.getInputStream());

				Headers responseHeaders = makeHeaders(urlConnection.getHeaderFields());
				if(logger.isDebug()){
					logger.trace("cloud: " + responseHeaders.get("Cache-Control"));
				}
				if(logger.isDebug()){
					logger.trace("returning input stream");
				}
				callback.succeed(in, responseHeaders, urlConnection.getResponseCode(), false);
				if(logger.isDebug()){
					logger.trace("done with callback.onSuccess...");
				}
			} finally {
				if(in != null)
					in.close();
			}
		} catch(NetworkException e){
			callback.error(e);
		} catch(SocketTimeoutException ste){
			// This clause must stay ahead of the IOException clause that SocketTimeoutException
			// belongs to; otherwise timeouts would go down the error-body path.
			callback.error(new TimeoutException(start, ste));
		} catch(IOException ioe){
			// Other IOExceptions, such as an HTTP error status making getInputStream throw, go to
			// process, which tries to read the server's error body.
			process(url, ioe, urlConnection, callback);
		} catch(Exception e){
			// Any other Exception, including runtime ones, is wrapped so that the callback still
			// hears of the failure.
			callback.error(new NetworkException(e));
		} finally {
			if(urlConnection != null){
				if(logger.isDebug()){
					logger.trace("disconnecting...");
				}
				urlConnection.disconnect();
			}
		}
	}
	
	/**
	 * Blocking counterpart that hands the stream to the caller instead of to a callback, and the
	 * caller must close it. When a stream is returned the connection is left open so it can be
	 * read; it is disconnected only when no stream was produced, as with HEAD, which therefore
	 * always returns null.
	 */
	protected InputStream openInputStreamBlocking(CharSequence url, Headers headers, 
			String method, int contentLength) throws NetworkException{
		if(logger.isDebug()){
			logger.trace("convertInputStream(" + url + "," + 
					headers + "," + method + "," + contentLength + " callback)");
		}
		long start = System.currentTimeMillis();
		InputStream in = null;
		HttpURLConnection urlConnection = null;
		try {
			if(!I2hApplication.getI2hApplication().isConnected())
				throw new NetworkException("App is not connected");
			
			urlConnection = openConnection(url, headers, method, contentLength);

			if(!method.equals("HEAD"))
				in = convertInputStream(urlConnection, urlConnection.getInputStream());

			Headers responseHeaders = makeHeaders(urlConnection.getHeaderFields());
			if(logger.isDebug()){
				logger.trace("cloud: " + responseHeaders.get("Cache-Control"));
			}
			if(logger.isDebug()){
				logger.trace("returning input stream");
			}
			
		} catch(SocketTimeoutException ste){
			// Any other failure, including the not-connected NetworkException raised above, is
			// wrapped in a new NetworkException.
			throw new TimeoutException(start, ste);
		} catch(Exception e){
			throw new NetworkException(e);
		} finally {
			if(urlConnection != null && in == null){
				if(logger.isDebug()){
					logger.trace("disconnecting...");
				}
				urlConnection.disconnect();
			}
		}
		return in;
	}
	
	/**
	 * Chooses a decoder from the Content-Encoding header, compared without regard to case, so
	 * "GZIP" and "gzip" both give a GZIPInputStream. Deflate uses Inflater(true), which expects
	 * raw deflate data without the zlib header. A missing or other encoding passes the stream
	 * through, and the result is always buffered. GZIPInputStream reads the gzip header in its
	 * constructor, so a bad gzip header fails right here with an IOException.
	 */
	@Override
	protected InputStream convertInputStream(HttpURLConnection urlConnection, InputStream is) throws IOException{
		String encoding = urlConnection.getContentEncoding();
		InputStream resultingInputStream = null;
		
		if(encoding != null && encoding.equalsIgnoreCase("gzip"))
			resultingInputStream = new GZIPInputStream(is);
		else if(encoding != null && encoding.equalsIgnoreCase("deflate"))
			resultingInputStream = new InflaterInputStream(is, new Inflater(true));
		else
			resultingInputStream = is;

		return new BufferedInputStream(resultingInputStream);
	}

	/**
	 * Turns an IOException into a callback error. When a connection exists, it decodes the
	 * server's error stream and passes that text, a NetworkException wrapping e and the response
	 * code; if reading any of these throws, only the original IOException is reported. Without a
	 * connection, the IOException goes straight to callback.error.
	 */
	private void process(CharSequence url, IOException e, HttpURLConnection urlConnection, 
			final ConnUtilsCallback callback){
		logger.warn("processing error from url: " + url);
		if(urlConnection != null){
			try
			{
				// Throwing and catching here only wraps e in a NetworkException for the
				// three-argument error call.
				throw new NetworkException(e);
			} catch(NetworkException ne){
				try {
					callback.error(makeString(convertInputStream(urlConnection, urlConnection.getErrorStream())), ne, urlConnection.getResponseCode());
				} catch(Exception e1){
					logger.error(e1);
					callback.error(e);
				}
			}
		} else {
			callback.error(e);
		}
	}

	/**
	 * Wrap/convert a ConnUtilsCallback<String> so that it can be used in
	 * our input stream methods.
	 * 
	 * This is used my methods which return/process strings like the "getString(params...)"
	 */
	private ConnUtilsCallback<InputStream> convertCallback(final CharSequence url, final String method,
			final boolean cachedResponseReturned, final ConnUtilsCallback<String> stringCallback){
		// The wrapper turns the raw stream into a string with makeString, may cache it, and
		// forwards the result, headers, code and fromCache flag to stringCallback. It uses the
		// string callback's activity. An IOException while reading the stream becomes
		// stringCallback.error.
		return new ConnUtilsCallback<InputStream>(stringCallback.getActivity()){
			@Override
			public void onSuccess(InputStream in, Headers headers, int responseCode, boolean fromCache){
				try {
					String result = makeString(in);
					if(logger.isDebug()){
						logger.trace("made string: " + result);
					}
					// Only fresh responses are saved, so a cached delivery does not re-save
					// itself. A DELETE or HEAD reply is never saved, as it is no GET body.
					if(!fromCache && !method.equals("DELETE") && !method.equals("HEAD"))
						cacheString(url, headers, result);
					stringCallback.succeed(result, headers, responseCode, fromCache);
				}
				catch(IOException ioe){
					stringCallback.error(ioe);
				}
			}
			@Override
			public void onError(String errorMessage, NetworkException e, int responseCode){
				// a cached response has already been delivered, so the error is only logged
				if(!cachedResponseReturned)
					stringCallback.error(errorMessage, e, responseCode);
				else 
					logger.warn("an error ocurred(" + e + "), but not calling onError because a cachedResponse was found");
			}
			@Override
			public boolean isShouldSucceedOnUiThread() { return false; }
		};
	}
	
	private void checkForNaffUrl(CharSequence url){
		if(logger.isDebug()){
			if(url == null || url.toString().contains("null"))
				Printer.printStack("Why does this url contain null? " + url);
			else if(TextUtils.count(url.toString(), "http") > 1)
				Printer.printStack("Why does this url contain multiple https? " + url);
		}
	}

	/**
	 * Asynchronous GET with no caching and no elapsed-time logging; the stream given to callback
	 * is closed once succeed returns.
	 */
	public void getInputStream(final CharSequence url, 
			final Headers headers, final ConnUtilsCallback<InputStream> callback){
		run(url, "GET", new Runnable(){
			public void run(){
				openInputStream(url, headers, "GET", 0, callback);
			}			
		});
	}
	
	public void getString(final CharSequence url, 
			final Headers headers, final ConnUtilsCallback<String> stringCallback){
		// This asynchronous GET may answer twice: first with a cached string (empty headers, code
		// 200, fromCache true) and then with the fresh response. When a cached copy was delivered,
		// a failed fetch is only logged, so the callback sees success and never an error.
		checkForNaffUrl(url);
		run(url, "GET", new Runnable(){
			public void run(){
				final long start = System.currentTimeMillis();

				final boolean cachedStringFound;
				if(stringCallback.isCacheEnabled()){
					String result = getCachedString(url);
					if(result != null){
						if(logger.isDebug()){
							logger.debug("found cached response, so returning that first for " + url);
						}
						// Delivered on the worker thread before the network call starts, so the
						// caller gets the cached value without waiting on the network.
						stringCallback.succeed(result, new Headers(0), 200, true);
						cachedStringFound = true;
					} else {
						cachedStringFound = false;
					}
				} else {
					cachedStringFound = false;
				}

				if(logger.isDebug()){
					logger.trace("opening input stream for latest version...");
				}
				// convertCallback captures cachedStringFound to suppress onError, and that wrapper
				// saves the fresh string back into the cache.
				openInputStream(url, headers, "GET", 0, convertCallback(url, "GET", cachedStringFound, stringCallback));
				
				showElapsed(start, "GET", url);
			}
		});
	}
	
	/**
	 * Get a string for the url in a blocking fashion. If cacheEnabled
	 * is set to true and a cached result exists, the cached result is
	 * returned without fetching the latest one.
	 * @return a string containing the reply from the server, or the cached value
	 */
	public String getStringBlocking(final CharSequence url, 
			final Headers headers, final boolean cacheEnabled) throws NetworkException, IOException{
		// A cache hit returns at once with no network request; a fetched result is returned but,
		// unlike in the blocking getString, not written to the cache.
		checkForNaffUrl(url);
		final long start = System.currentTimeMillis();
		
		String result;
		if(cacheEnabled){
			result = getCachedString(url);
			if(result != null){
				if(logger.isDebug()){
					logger.debug("found cached response, so returning that first for " + url);
				}
				return result;
			}
		}
		
		if(logger.isDebug()){
			logger.trace("opening input stream for latest version...");
		}
		// openConnection ignores the content length for a GET; this method owns the returned
		// stream and closes it after the read loop.
		InputStream is = openInputStreamBlocking(url, headers, "GET", UNKNOWN_CONTENT_LENGTH);

		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		// Reads in 4096-byte chunks until read returns -1, then decodes all the bytes as UTF-8 at
		// once, so a multi-byte character split across two chunks still decodes correctly.
		byte chunk[] = new byte[4096];
		int n;
		while((n = is.read(chunk)) != -1)
			buffer.write(chunk, 0, n);
		is.close();
		result = new String(buffer.toByteArray(), "UTF-8");
		
		showElapsed(start, "GET", url);

		return result;
	}

	/**
	 * Posts the supplied data to the supplied url, with the supplied headers
	 */
	public void post(final CharSequence url, 
			final Headers headers, final String data, final ConnUtilsCallback<String> stringCallback){
		// Runs on a new thread; the String overload of outputStream sends the body with a fixed
		// Content-Length.
		run(url, "POST", new Runnable(){
			public void run(){
				outputStream(url, headers, "POST", data, stringCallback);
			}			
		});
	}

	/**
	 * Posts an empty body to the supplied url, with the supplied headers.
	 */
	public void post(final CharSequence url, final Headers headers, final ConnUtilsCallback<String> stringCallback){
		run(url, "POST", new Runnable(){
			public void run(){
				// The cast selects the String overload of outputStream, which replaces null with
				// an empty body; a bare null would be ambiguous between the String and InputStream
				// overloads.
				outputStream(url, headers, "POST", (String)null, stringCallback);
			}			
		});
	}

	public void post(final CharSequence url, 
			final Headers headers, final InputStream is, final ConnUtilsCallback<String> stringCallback){
		run(url, "POST", new Runnable(){
			public void run(){
				// The stream is sent chunked because its length is unknown, and the reply goes
				// through convertCallback, so cacheString may save a POST reply under url.
				outputStream(url, headers, "POST", is, stringCallback);
			}			
		});
	}

	/**
	 * Puts an empty body to the supplied url, with the supplied headers.
	 * 
	 * Calls put(url, headers, null, stringCallback)
	 */
	public void put(final CharSequence url, final Headers headers, final ConnUtilsCallback<String> stringCallback){
		// null resolves to the put overload that takes String data and a callback, which sends an
		// empty body.
		put(url, headers, null, stringCallback);
	}

	public void put(final CharSequence url, 
			final Headers headers, final String data, final ConnUtilsCallback<String> stringCallback){
		run(url, "PUT", new Runnable(){
			public void run(){
				outputStream(url, headers, "PUT", data, stringCallback);
			}			
		});
	}

	public void delete(final CharSequence url, final Headers headers, final ConnUtilsCallback<String> stringCallback){
		run(url, "DELETE", new Runnable(){
			public void run(){
				// DELETE replies go through convertCallback but are never cached; passing false
				// means no cached response was delivered, so errors always reach stringCallback.
				openInputStream(url, headers, "DELETE", 0, convertCallback(url, "DELETE", false, stringCallback));
			}			
		});
	}

	/**
	 * Requests just the headers for the url provided
	 */
	public void head(final CharSequence url, 
			final Headers headers, final ConnUtilsCallback<String> stringCallback){
		run(url, "HEAD", new Runnable(){
			public void run(){
				// openInputStream opens no body stream for HEAD, so only the response headers and
				// code carry information to stringCallback.
				openInputStream(url, headers, "HEAD", 0, convertCallback(url, "HEAD", false, stringCallback));
			}			
		});
	}

	/**
	 * On success the caller owns the stream, and the connection stays open until the caller is
	 * done with it. On an IOException with caching enabled, this logs and returns null instead of
	 * throwing, and leaves any cache lookup to the caller; without a cache it throws
	 * NetworkException carrying the error text from printError.
	 */
	public InputStream getInputStream(CharSequence url, Headers headers) throws NetworkException{
		HttpURLConnection urlConnection = null;
		InputStream in = null;
		long start = System.currentTimeMillis();
		try {
			if(!I2hApplication.getI2hApplication().isConnected())
				throw new NotConnectedException("App is not connected");
			
			urlConnection = openConnection(url, headers, "GET", 0);

			in = convertInputStream(urlConnection, urlConnection.getInputStream());

			// The caller owns the stream now, so the finally must not close it or disconnect.
			InputStream result = in;
			in = null;
			urlConnection = null;
			return result;

		} catch(SocketTimeoutException ste){
			throw new TimeoutException(start, ste);
		} catch(IOException errIOE){
			String msg = printError(errIOE, urlConnection);
			String errMsg = msg != null ? msg : errIOE.getMessage();
			if(isStringCacheEnabled()){
				logger.warn("Failing silently in order to try string cache...");
			} else 
				throw new NetworkException(errMsg, errIOE);
		} finally {
			// Runs on every exit; after a successful hand-off both references are null, so this
			// closes and disconnects only after a failure.
			try {
				if(in != null)
					in.close();
				if(urlConnection != null)
					urlConnection.disconnect();
				
			} catch(IOException ce){
				throw new NetworkException(ce);
			}
		}
		return null;
	}
	
	/**
	 * Fetches the response, caches it and returns it. A 404 is reported as HttpException, because
	 * HttpURLConnection throws FileNotFoundException for it, and a timeout as TimeoutException.
	 * For any other IOException with caching enabled, the error is kept and a cached copy is
	 * returned if one exists; otherwise the kept error is thrown.
	 */
	public String getString(CharSequence url, Headers headers) throws NetworkException{
		if(logger.isDebug()){
			logger.debug("getString(" + url + ")");
		}
		if(logger.isDebug()){
			logger.trace("getString(headers:" + headers + ")");
		}
		
		HttpURLConnection urlConnection = null;
		InputStream in = null;
		long start = System.currentTimeMillis();
		NetworkException error = null;
		try {
			if(!I2hApplication.getI2hApplication().isConnected())
				throw new NotConnectedException("App is not connected");
			
			urlConnection = openConnection(url, headers, "GET", 0);

			in = convertInputStream(urlConnection, urlConnection.getInputStream());

			if(logger.isDebug()){
				logger.trace("Response headers: " + Printer.print(urlConnection.getHeaderFields()));
			}
			String result = makeString(in);
			// cacheString applies the response's Cache-Control rules, so a private or no-cache
			// reply is not saved.
			cacheString(url, makeHeaders(urlConnection.getHeaderFields()), result);
			
			showElapsed(start, "GET", url);
			
			if(logger.isDebug()){
				logger.debug("returning cloud response for " + url);
			}
			if(logger.isDebug()){
				logger.trace("returning result: " + result);
			}
			return result;
		
		} catch(FileNotFoundException fe){
			// This clause must stay ahead of the IOException clause; FileNotFoundException is a
			// subclass and would otherwise be treated as a general failure that can fall back to
			// the cache.
			throw new HttpException("Not found", 404, fe);
		} catch(SocketTimeoutException ste){
			throw new TimeoutException(start, ste);
		} catch(IOException errIOE){
			String msg = printError(errIOE, urlConnection);
			String errMsg = msg != null ? msg : errIOE.getMessage();
			if(!isStringCacheEnabled())
				throw new NetworkException(errMsg, errIOE);
			logger.warn("Failing silently in order to try string cache...");
			error = new NetworkException(errMsg, errIOE);
		} finally {
			try {
				if(in != null)
					in.close();
				if(urlConnection != null)
					urlConnection.disconnect();
			} catch(IOException ce){
				throw new NetworkException(ce);
			}
		}

		// the request failed, so fall back to any cached copy
		String cachedResponse = getCachedString(url);
		if(cachedResponse != null){
			if(logger.isDebug()){
				logger.debug("returning cached response for " + url);
			}
			return cachedResponse;
		}
		if(error == null)
			error = new NetworkException("No connection, and page is not in cache: " + url);
		throw error;
	}
	
	/**
	 * Logs the failure and builds a message from the server's error body plus the status code; for
	 * example, an empty body with status 500 gives "Connection failed (500)". Returns null only
	 * when there is no connection, and callers then use the exception's own message instead. If
	 * reading the status or the body throws, the message of that IOException is used.
	 */
	private String printError(Exception e, HttpURLConnection conn){
		String s;
		try {
			logger.error(e.getMessage(), e);
			if(conn == null){
				logger.warn("connection is null!");
				return null;
			}
			int responseCode = conn.getResponseCode();
			logger.error("Connection failed with response code: " + responseCode);
			s = makeString(convertInputStream(conn, conn.getErrorStream()));
			logger.error("error stream: " + s);
			//TODO get rid of this bad hack
			if(GenUtils.isBlank(s))
				s = "Connection failed";
			// getResponseCode returns -1 when no valid status line was read, and in that case no
			// code is appended.
			if(responseCode > 0)
				s += " (" + responseCode + ")"; 
		} catch(IOException ioe){
			logger.warn("Error printing connection error! " + ioe, ioe);
			s = ioe.getMessage();
		}
		return s;
	}

	/**
	 * Unlike the GET paths, this checks no connectivity and never touches the cache; any
	 * IOException becomes a NetworkException with printError's message, and the finally
	 * disconnects any connection that was opened.
	 */
	public String delete(String url, Headers headers) throws NetworkException{
		HttpURLConnection urlConnection = null;
		try {
			long start = System.currentTimeMillis();
			urlConnection = openConnection(url, headers, "DELETE", 0);
			
			InputStream is = convertInputStream(urlConnection, urlConnection.getInputStream());
			String result = makeString(is);
			
			showElapsed(start, "DELETE", url);
			return result;
			
		} catch(IOException ioe){
			String msg = printError(ioe, urlConnection);
			String errMsg = msg != null ? msg : ioe.getMessage();
			throw new NetworkException(errMsg, ioe);
		} finally {
			if(urlConnection != null)
				urlConnection.disconnect();
		}
	}

	/**
	 * Returns the just the headers for the url provided
	 */
	public Headers head(String url, Headers headers) throws NetworkException{
		// getHeaderFields sends the request itself; no body is read, and the finally disconnects
		// after the headers have been turned into a Headers object.
		HttpURLConnection urlConnection = null;
		try {
			urlConnection = openConnection(url, headers, "HEAD", 0);
			
			return makeHeaders(urlConnection.getHeaderFields());
			
		} catch(IOException ioe){
			throw new NetworkException(ioe);
		} finally {
			if(urlConnection != null)
				urlConnection.disconnect();
		}
	}

	/**
	 * Posts the supplied data to the supplied url, with the supplied headers
	 */
	public String post(CharSequence url, Headers headers, String data) throws NetworkException{
		return postput(url, headers, "POST", data);
	}

	/**
	 * Posts an empty body to the supplied url, with the supplied headers,
	 * and returns the response.
	 */
	public String post(CharSequence url, Headers headers) throws NetworkException{
		// postput turns null data into an empty body with a Content-Length of 0.
		return postput(url, headers, "POST", null);
	}

	/**
	 * Puts the supplied data to the supplied url, with the supplied headers, and
	 * returns the response.
	 */
	public String put(CharSequence url, Headers headers, String data) throws NetworkException{
		return postput(url, headers, "PUT", data);
	}

	/**
	 * Puts an empty body to the supplied url, with the supplied headers, and
	 * returns the response.
	 */
	public String put(CharSequence url, Headers headers) throws NetworkException{
		return postput(url, headers, "PUT", null);
	}

	/**
	 * Posts or puts the supplied data to the supplied url, with the supplied headers
	 */
	public String postput(CharSequence url, Headers headers, String method, String data)
		throws NetworkException{
		// Sends data with a fixed Content-Length, then reads the reply. The body must be fully
		// written and closed before getInputStream, which completes the request and reads the
		// status.
		if(logger.isDebug()){
			logger.trace("postput(" + url + "," + headers + "," + method + "," + data + ")");
		}
		
		HttpURLConnection urlConnection = null;
		String result;
		try {
			long start = System.currentTimeMillis();
			if(data == null)
				data = "";
			// getBytes uses the platform's default charset, and the byte count, not data.length(),
			// becomes the Content-Length; for example, a two-byte UTF-8 character counts 2 here
			// but 1 in length().
			byte[] dataBytes = data.getBytes();
			urlConnection = openConnection(url, headers, method, dataBytes.length);
			
			InputStream in = null;
			try {
				OutputStream out = new BufferedOutputStream(urlConnection.getOutputStream());
				out.write(dataBytes);
				out.flush();
				out.close();
				in = convertInputStream(urlConnection, urlConnection.getInputStream());
				
				if(logger.isDebug()){
					logger.trace("headers received: " + Printer.print(urlConnection.getHeaderFields()));
				}
				
				// The status is checked only after the reply stream has opened without an
				// exception, and HttpException.isPostError decides which codes count as failures.
				if(HttpException.isPostError(urlConnection.getResponseCode()))
					throw new HttpException(urlConnection);

				result = makeString(in);
				
				showElapsed(start, method, url);
			
			} finally {
				if(in != null)
					in.close();
			}
		} catch(IOException ioe){
			// printError reads the server's error body for the message, and the finally below
			// disconnects on both success and failure.
			String msg = printError(ioe, urlConnection);
			throw new NetworkException(msg, ioe);
		} finally {
			if(urlConnection != null)
				urlConnection.disconnect();
		}
		return result;
	}
	
	/**
	 * Worker for the asynchronous POST and PUT with a string body: it sends the body with a fixed
	 * Content-Length and checks the status itself before opening the input stream. A status of 400
	 * or more reads the error body and raises HttpException, which is caught below and passed to
	 * callback.error with its raw message and the status. Unlike the stream overload, this path
	 * never writes the reply to the cache.
	 */
	private void outputStream(CharSequence url, Headers headers, 
			String method, String data, ConnUtilsCallback<String> callback){
		HttpURLConnection urlConnection = null;
		int status = 0;
		try {
			if(data == null)
				data = "";
			if(logger.isDebug()){
				logger.debug("sending data[" + data + "]...");
			}
			if(logger.isDebug()){
				logger.trace("with headers: " + headers);
			}
			
			byte[] dataBytes = data.getBytes();
			urlConnection = openConnection(url, headers, method, dataBytes.length);
			
			if(logger.isDebug()){
				logger.trace("doing output");
			}
			OutputStream out = new BufferedOutputStream(urlConnection.getOutputStream());
			out.write(dataBytes);
			out.flush();
			out.close();
			
			if(logger.isDebug()){
				logger.trace("doing input");
			}
			
			// Stored in status before anything can throw, so the HttpException handler can report
			// it; it stays 0 if the request fails before a status is read.
			status = urlConnection.getResponseCode();

			InputStream in;
			if(status >= 400){
				InputStream errorIn = convertInputStream(urlConnection, urlConnection.getErrorStream());
				throw new HttpException(makeString(errorIn), status);
			}
			
			in = convertInputStream(urlConnection, urlConnection.getInputStream());
			Headers responseHeaders = makeHeaders(urlConnection.getHeaderFields());

			if(logger.isDebug()){
				logger.trace("response code was: " + urlConnection.getResponseCode());
			}
			
			// HttpURLConnection remembers the response code after the first call, so calling
			// getResponseCode again does not resend the request.
			callback.succeed(makeString(in), responseHeaders, urlConnection.getResponseCode(), false);
			
			if(logger.isDebug()){
				logger.debug("finishing outputStream()...");
			}
		} catch(HttpException he){
			// HTTP failures are reported with the status captured above and the exception's raw
			// message.
			callback.error(he.getRawMessage(), he, status);
		} catch(NetworkException e){
			callback.error(e);
		} catch(IOException ioe){
			logger.warn(ioe);
			if(logger.isDebug()){
				logger.trace("about to process");
			}
			process(url, ioe, urlConnection, callback);
		} finally {
			if(logger.isDebug()){
				logger.debug("closing url connection");
			}
			if(urlConnection != null)
				urlConnection.disconnect();
		}
	}
	
	/**
	 * Joins all lines of the stream without their line terminators, using the platform's default
	 * charset; read and close errors are printed, and whatever was read up to that point is
	 * returned.
	 */
	private static String readStream(InputStream in) {
	  BufferedReader reader = null;
	  StringBuilder builder = new StringBuilder();
	  try {
	    reader = new BufferedReader(new InputStreamReader(in));
	    String line = "";
	    while ((line = reader.readLine()) != null) {
	      builder.append(line);
	    }
	  } catch (IOException e) {
	    e.printStackTrace();
	  } finally {
	    if (reader != null) {
	      try {
	        reader.close();
	      } catch (IOException e) {
	        e.printStackTrace();
	      }
	    }
	  }
	  return builder.toString();
	}
	
	/**
	 * Copies the caller's stream into a chunked request body in 4096-byte pieces until read
	 * returns -1; a read of 0 just loops again, and the caller's stream is not closed here. The
	 * reply is wrapped only in a buffer, without convertInputStream's Content-Encoding decoding,
	 * and goes through convertCallback, so cacheString may save the reply under url.
	 */
	private void outputStream(CharSequence url, Headers headers, 
			String method, InputStream in, ConnUtilsCallback<String> stringCallback){
		ConnUtilsCallback<InputStream> callback = convertCallback(url, method, false, stringCallback);
		HttpURLConnection urlConnection = null;
		try {
			if(logger.isDebug()){
				logger.debug("sending data[" + in + "]...");
			}
			if(logger.isDebug()){
				logger.trace("with headers: " + headers);
			}
			
			urlConnection = openConnection(url, headers, method, UNKNOWN_CONTENT_LENGTH);
			
			OutputStream out = new BufferedOutputStream(urlConnection.getOutputStream());
			byte[] buffer = new byte[4096];
			int n = 0;
			while (n >= 0) {
			  n = in.read(buffer, 0, buffer.length);
			  if (n > 0) {
				  out.write(buffer, 0, n);
			  }
			}
			out.flush();
			out.close();

			in = new BufferedInputStream(urlConnection.getInputStream());
			
			Headers responseHeaders = makeHeaders(urlConnection.getHeaderFields());

			if(logger.isDebug()){
				logger.trace("response code was: " + urlConnection.getResponseCode());
			}
			
			callback.succeed(in, responseHeaders, urlConnection.getResponseCode(), false);
			
		} catch(NetworkException e){
			callback.error(e);
		} catch(IOException ioe){
			process(url, ioe, urlConnection, callback);
		} finally {
			if(urlConnection != null)
				urlConnection.disconnect();
		}
	}

	
	private void sign(HttpURLConnection request) throws OAuthException{
	}
	
	/**
	 * Throws OAuthException naming the value when it is null; an empty string passes this check.
	 */
	private void check(String name, String value) throws OAuthException{
		if(value == null)
			throw new OAuthException(name + " is not defined!");
	}
}
