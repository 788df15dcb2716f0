/*
 * Wraps Apache HttpClient 4 to issue GET, HEAD, POST, PUT and DELETE requests and turns their
 * failures into NetworkException, HttpException or I2hException. Every request gets its client
 * from getClient, which lazily builds one DefaultHttpClient per instance on a thread-safe
 * connection manager. Each request then passes through sign and createHeader before it is
 * executed. The status of the latest getResourceOverHTTP, POST, PUT or DELETE call is kept in
 * responseCode for getResponseCode. The protected methods sign, getUserAgent, isSSLEnabled,
 * getSSLFactory and createClient return defaults or do nothing here, and are the points where a
 * subclass changes behaviour.
 */
package com.ixdedor.util.conn;

import com.ixdedor.util.Logger;
import com.ixdedor.util.MyList;
import com.ixdedor.util.Printer;
import com.ixdedor.util.data.LabelValue;
import com.ixdedor.util.exception.HttpException;
import com.ixdedor.util.exception.I2hException;
import com.ixdedor.util.exception.NetworkException;
import com.ixdedor.util.exception.TimeoutException;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.List;

import org.apache.http.HeaderElement;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.ParseException;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpHead;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.HTTP;

public class ConnUtilsOld {

	public static final int DATA_TIMEOUT_SECONDS = 30;
	public static final int CONN_TIMEOUT_SECONDS = 45;
	
	private static Logger logger = Logger.getLogger("ConnUtilsOld");

	/**
	 * Counts calls to getString since its last success; it is reset to 0 only after a body is read
	 * fully, so it reflects failures in a row.
	 */
	protected int numTries = 0;

	/**
	 * Built on first use by getClient and replaced by refreshClient; every request of this
	 * instance uses it.
	 */
	private DefaultHttpClient client;

	/**
	 * Overwritten by getResourceOverHTTP, postResourceOverHTTP, putResourceOverHTTP and
	 * deleteResourceOverHTTP; getResponseOverHTTP and getHead leave it unchanged.
	 */
	int responseCode;
	
	public ConnUtilsOld(){
	}
	
	/**
	 * Hook left empty in this class; passing a stream here does not close it.
	 */
	public void closeConnection(InputStream is){
		//NO OP
	}
	
	protected String getUserAgent() {
		return null;
	}

	/**
	 * Throws on any failure and sends no extra headers.
	 */
	public String getString(CharSequence url) throws I2hException {
		return getString(url, null, true);
	}

	/**
	 * Reads the whole 200 body of a GET into a String; with exceptionOnError false, onError logs
	 * the failure and null is returned instead.
	 */
	public String getString(CharSequence url, List<LabelValue> headers, boolean exceptionOnError)
			throws I2hException {
		long start = System.currentTimeMillis();
		numTries++;
		String s = null;
		try {
			if (logger.isDebug()) {
				logger.debug("getString(" + url + ")");
			}
			InputStream is = getResourceOverHTTP(url.toString(), headers);

			// No charset is passed, so bytes are decoded with the platform default.
			InputStreamReader reader = new InputStreamReader(is);
			StringBuilder sb = new StringBuilder();
			char[] buffer = new char[4096];
			int n = 0;
			// read returns -1 at end of stream, which ends the loop; a read of 0 chars appends
			// nothing and the loop reads again.
			while (n >= 0) {
				n = reader.read(buffer, 0, buffer.length);
				if (n > 0) {
					sb.append(buffer, 0, n);
				}
			}
			long elapsedMS = System.currentTimeMillis() - start;
			String elapsed = elapsedMS + " ms";
			// The log level rises with duration: for example 3500 ms logs at info, 12000 ms at
			// warn and 75000 ms at error.
			if(elapsedMS < 10000){
				if (logger.isInfo()) {
					logger.info("gotString(" + url + ") elapsed: " + elapsed);
				}				
			}else if(elapsedMS < 60000){
				logger.warn("gotString(" + url + ") elapsed: " + elapsed);
			}else{
				logger.error("gotString(" + url + ") elapsed: " + elapsed);
			}
			// Reached only after the whole body was read.
			numTries = 0;
			s = sb.toString();
		} catch (Exception e) {
			// Either throws or, when errors are ignored, returns normally so that s stays null.
			onError(url, headers, exceptionOnError, e);
			s = null;
		}
		return s;
	}

	/**
	 * An I2hException is rethrown unchanged so its own type survives; any other Throwable is
	 * wrapped together with the URL. Returns null only when errors are ignored.
	 */
	protected String onError(CharSequence url, List<LabelValue> headers,
			boolean exceptionOnError, Throwable e) throws I2hException {
		if (exceptionOnError) {
			if (e instanceof I2hException) {
				throw (I2hException) e;
			} else {
				throw new I2hException("Exception connecting to: " + url, e);
			}
		} else {
			logger.warn("Ignoring error: " + e.getMessage(), e);
		}
		return null;
	}

	public int getResponseCode() {
		return this.responseCode;
	}

	public InputStream getResourceOverHTTP(String url) throws HttpException,
			NetworkException {
		return getResourceOverHTTP(url, null);
	}

	/**
	 * Only status 200 yields a stream, which the caller must read and close; for example 201 or
	 * 204 throws HttpException carrying the reason phrase and code.
	 */
	public InputStream getResourceOverHTTP(String url, List<LabelValue> headers)
			throws HttpException, NetworkException {
		try {
			HttpResponse res = getResponseOverHTTP(url, headers);
			this.responseCode = res.getStatusLine().getStatusCode();
			if (this.responseCode == 200) {
				return res.getEntity().getContent();
			} else {
				// Drains the unused body before throwing so its pooled connection can be reused.
				consumeQuietly(res);
				throw new HttpException(res.getStatusLine().getReasonPhrase(),
						res.getStatusLine().getStatusCode());
			}
		} catch (IOException e) {
			logger.warn(e);
			throw new NetworkException(e.getMessage(), e);
		}
	}

	/**
	 * Returns the raw response without checking its status or setting responseCode; the caller
	 * must consume its entity.
	 */
	public HttpResponse getResponseOverHTTP(String url, List<LabelValue> headers)
			throws HttpException, NetworkException {
		long start = System.currentTimeMillis();
		try {
			DefaultHttpClient client = getClient();
			HttpGet get = new HttpGet(url);
			// sign runs before the caller's headers here, so a caller header replaces a same-named
			// one added by sign, because setHeader replaces by name; POST, PUT and DELETE call
			// sign after the headers instead.
			sign(get);
			if (headers != null && headers.size() > 0) {
				for (int i = 0; i < headers.size(); i++) {
					get.setHeader(this.createHeader(headers.get(i)));
				}
			}

			if (logger.isDebug()) {
				logger.trace("getting: " + url);
			}

			return client.execute(get);
		} catch (Exception e) {
			// onError always throws in this class, so the null below is returned only if a
			// subclass override returns normally.
			onError(start, e);
		}
		return null;
	}

	/**
	 * Maps a request failure to a typed exception: an unknown host or any other error gives
	 * NetworkException, and a socket timeout gives TimeoutException built with the request's start
	 * time.
	 */
	protected void onError(long start, Exception e) throws NetworkException {
		logger.warn(e);
		if (e instanceof UnknownHostException) {
			throw new NetworkException(e);
		} else if (e instanceof SocketTimeoutException) {
			throw new TimeoutException(start, e);
		} else {
			throw new NetworkException(e.getMessage(), e);
		}
	}

	/**
	 * Returns the headers of a HEAD response whatever its status; responseCode is not updated.
	 */
	public org.apache.http.Header[] getHead(String url, List<LabelValue> headers)
			throws NetworkException {
		long start = System.currentTimeMillis();
		try {
			DefaultHttpClient client = getClient();
			HttpHead get = new HttpHead(url);
			sign(get);
			if (headers != null && headers.size() > 0) {
				for (int i = 0; i < headers.size(); i++) {
					get.setHeader(this.createHeader(headers.get(i)));
				}
			}

			if (logger.isDebug()) {
				logger.trace("getting: " + url);
			}

			HttpResponse res = client.execute(get);

			return res.getAllHeaders();
		} catch (Exception e) {
			onError(start, e);
		}
		return null;
	}

	/**
	 * Hook run on every request before it is executed; empty here.
	 */
	protected void sign(Object request) throws NetworkException {
		//NO OP
	}

	/**
	 * Sends data as the request body. Any 2xx status succeeds: 200 to 203 return the body stream
	 * (for example, 201 returns content), while 204 to 299 return null. Other codes throw
	 * HttpException.
	 */
	public InputStream postResourceOverHTTP(String url, String data,
			List<LabelValue> headers) throws NetworkException, HttpException {
		try {
			DefaultHttpClient client = getClient();
			HttpPost post = new HttpPost(url);
			if (headers != null && headers.size() > 0) {
				for (int i = 0; i < headers.size(); i++) {
					post.setHeader(this.createHeader(headers.get(i)));
				}
			}
			sign(post);
			post.setEntity(new StringEntity(data));
			if (logger.isDebug()) {
				logger.debug("posting to: " + url);
			}

			HttpResponse res = client.execute(post);
			this.responseCode = res.getStatusLine().getStatusCode();
			if (this.responseCode >= 200 && this.responseCode < 300) {
				if (this.responseCode < 204) {// no content otherwise
					try {
						HttpEntity entity = res.getEntity();
						return entity.getContent();
					} catch (Exception e) {
						logger.warn(e.getMessage(), e);
					}
				}
				return null;
			} else {
				consumeQuietly(res);
				throw new HttpException(res.getStatusLine().getReasonPhrase(),
						res.getStatusLine().getStatusCode());
			}
		} catch (IOException e) {
			throw new NetworkException(e.getMessage(), e);
		}
	}

	/**
	 * Same status handling as postResourceOverHTTP, using the PUT method.
	 */
	public InputStream putResourceOverHTTP(String url, String data,
			List<LabelValue> headers) throws NetworkException, HttpException {
		try {
			DefaultHttpClient client = getClient();
			HttpPut put = new HttpPut(url);
			if (headers != null && headers.size() > 0) {
				for (int i = 0; i < headers.size(); i++) {
					put.setHeader(this.createHeader(headers.get(i)));
				}
			}
			sign(put);
			put.setEntity(new StringEntity(data));
			if (logger.isDebug()) {
				logger.debug("posting to: " + url);
			}

			HttpResponse res = client.execute(put);
			this.responseCode = res.getStatusLine().getStatusCode();
			if (this.responseCode >= 200 && this.responseCode < 300) {
				if (this.responseCode < 204) {// no content otherwise
					try {
						HttpEntity entity = res.getEntity();
						return entity.getContent();
					} catch (Exception e) {
						logger.warn(e.getMessage(), e);
					}
				}
				return null;
			} else {
				consumeQuietly(res);
				throw new HttpException(res.getStatusLine().getReasonPhrase(),
						res.getStatusLine().getStatusCode());
			}
		} catch (IOException e) {
			throw new NetworkException(e.getMessage(), e);
		}
	}

	/**
	 * Returns the 2xx status; the body is always drained, so no stream is returned in either case.
	 */
	public int deleteResourceOverHTTP(String url,
			MyList<LabelValue> headers) throws NetworkException, HttpException {
		try {
			DefaultHttpClient client = getClient();
			HttpDelete dl = new HttpDelete(url);
			if (headers != null && headers.size() > 0) {
				for (int i = 0; i < headers.size(); i++) {
					dl.setHeader(this.createHeader(headers.get(i)));
				}
			}
			sign(dl);
			if (logger.isDebug()) {
				logger.debug("deleting: " + url);
			}

			HttpResponse res = client.execute(dl);

			this.responseCode = res.getStatusLine().getStatusCode();
			consumeQuietly(res);
			if (this.responseCode >= 200 && this.responseCode < 300) {
				return this.responseCode;
			} else {
				throw new HttpException(res.getStatusLine().getReasonPhrase(),
						res.getStatusLine().getStatusCode());
			}
		} catch (IOException e) {
			throw new NetworkException(e.getMessage(), e);
		}
	}

	/**
	 * Consumes the entity's content so the connection goes back to the manager; a read failure is
	 * only logged.
	 */
	private static void consumeQuietly(HttpResponse res) {
		HttpEntity entity = res.getEntity();
		if (entity != null) {
			try {
				entity.consumeContent();
			} catch (IOException e) {
				logger.warn(e);
			}
		}
	}

	/**
	 * Adapts a LabelValue to HttpClient's Header. The name and value are read from the LabelValue
	 * on each call, and getElements returns an empty array.
	 */
	protected org.apache.http.Header createHeader(final LabelValue header) {
		return new org.apache.http.Header() {
			@Override
			public String getName() {
				return header.getLabel();
			}

			@Override
			public String getValue() {
				return header.getValue();
			}

			@Override
			public HeaderElement[] getElements() throws ParseException {
				return new HeaderElement[] {};
			}
		};
	}

	/**
	 * Drops the current client so that getClient builds a new one on a new connection manager.
	 */
	protected void refreshClient() {
		this.client = null;
		this.client = this.getClient();
	}

	/**
	 * Synchronized so that concurrent first calls build only one client. The thread-safe
	 * connection manager lets that one client serve several threads.
	 */
	protected synchronized DefaultHttpClient getClient() {
		if (this.client == null) {
			if (logger.isDebug()) {
				Printer.printStack("creating DefaultHttpClient");
			}
			HttpParams params = new BasicHttpParams();
			HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
			HttpProtocolParams.setContentCharset(params, HTTP.ISO_8859_1);
			// With Expect: 100-continue, a server can refuse a POST or PUT before its body is
			// sent.
			HttpProtocolParams.setUseExpectContinue(params, true);

			// 0 disables the timeouts
			HttpConnectionParams.setConnectionTimeout(params,
					CONN_TIMEOUT_SECONDS * 0);
			HttpConnectionParams.setSoTimeout(params, DATA_TIMEOUT_SECONDS * 0);

			SchemeRegistry registry = new SchemeRegistry();
			// Plain http on port 80 is always registered; https on 443 is registered only when
			// isSSLEnabled is true and getSSLFactory returns a factory.
			registry.register(new Scheme("http", PlainSocketFactory
					.getSocketFactory(), 80));

			if (isSSLEnabled()) {
				if (logger.isDebug()) {
					logger.debug("registering ssl factory...");
				}
				SSLSocketFactory factory = this.getSSLFactory();
				if (factory != null) {
					registry.register(new Scheme("https", factory, 443));
				} else {
					logger.warn("couldn't register ssl socket factory");
				}
			}

			ClientConnectionManager connman = new ThreadSafeClientConnManager(
					params, registry);
			this.client = createClient(connman, params);
			// A null user agent leaves HttpClient's default in place.
			String ua = getUserAgent();
			if (ua != null) {
				client.getParams().setParameter(CoreProtocolPNames.USER_AGENT,
						ua);
			}
		}
		return this.client;
	}

	/**
	 * Hook that lets a subclass supply a differently built client on the same manager and params.
	 */
	protected DefaultHttpClient createClient(ClientConnectionManager connman,
			HttpParams params) {
		return new DefaultHttpClient(connman, params);
	}

	/**
	 * With this default and getSSLFactory's null, no https scheme is registered.
	 */
	protected boolean isSSLEnabled() {
		return false;
	}

	protected SSLSocketFactory getSSLFactory() {
		return null;
	}

}
