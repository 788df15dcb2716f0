/*
 * Turns on https through HttpClient's default SSL socket factory and retries a request once after
 * an SSL failure. When onError sees an SSLException and tries is at most 1, it rebuilds the client
 * with refreshClient and runs execute again with tries raised by one. A later SSL failure, or any
 * other error, goes to the superclass's onError.
 */
package com.ixdedor.util.conn;

import com.ixdedor.util.Logger;
import com.ixdedor.util.exception.NetworkException;

import javax.net.ssl.SSLException;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpParams;

public class ConnUtilsWithSSL extends ConnUtilsApache {

	private static Logger logger = Logger.getLogger("ConnUtilsWithSSL");

	protected boolean isSSLEnabled() {
		return true;
	}

	protected SSLSocketFactory getSSLFactory() {
		return SSLSocketFactory.getSocketFactory();
	}

	protected DefaultHttpClient createClient(ClientConnectionManager connman,
			HttpParams params) {
		return super.createClient(connman, params);
	}

	protected HttpResponse onError(Exception e, int tries, long start,
			HttpUriRequest request) throws NetworkException {
		HttpResponse response;
		// For example, an SSL failure at tries 1 is retried at tries 2, and a failure there is
		// passed to super.onError.
		if (e instanceof SSLException && tries <= 1) {
			logger.warn(e.toString());
			if (logger.isDebug()) {
				logger.debug("SSL error. refreshing connection, and trying again");
			}
			refreshClient();
			response = execute(tries + 1, request);
		} else {
			response = super.onError(e, tries, start, request);
		}
		return response;
	}

}
