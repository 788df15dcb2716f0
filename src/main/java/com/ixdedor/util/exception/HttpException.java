/*
 * Network exception that carries an HTTP status code, taken from the caller, an HttpResponse
 * status line or an HttpURLConnection. For a connection, the error stream text becomes the
 * message. Static helpers judge whether a code counts as a POST or PUT failure, and isPermanent
 * separates codes worth retrying from final ones.
 */
package com.ixdedor.util.exception;

import com.ixdedor.util.Logger;
import com.ixdedor.util.android.I2hApplication;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;

import org.apache.http.HttpResponse;

@SuppressWarnings({"UnusedDeclaration"})
public class HttpException extends NetworkException {
	private static Logger logger = Logger.getLogger("HttpException");



	int responseCode;

	public HttpException(String msg, int responseCode) {
		super(msg);
		this.responseCode = responseCode;
	}

	public HttpException(String msg, int responseCode, Exception wrapped) {
		super(msg, wrapped);
		this.responseCode = responseCode;
	}

	public HttpException(HttpResponse res) {
		super(res.getStatusLine().getReasonPhrase());
		this.responseCode = res.getStatusLine().getStatusCode();
	}

	public HttpException(HttpURLConnection urlConnection) {
		super(makeString(urlConnection.getErrorStream()));
		try {
			// If this read throws, the error is logged and responseCode stays 0.
			responseCode = urlConnection.getResponseCode();
		} catch (IOException e) {
			logger.error(e.getMessage(), e);
		}
	}

	private static String makeString(InputStream in) {
		String err;
		try {
			err = I2hApplication.getI2hApplication().getConnUtils().makeString(in);
		} catch (IOException e) {
			logger.error(e.getMessage(), e);
			err = e.getMessage();
		}
		return err;
	}

	public static boolean isPostError(int responseCode) {
		// Only 200 to 207 count as success; for example, 204 passes and 301 or 404 is an error.
		return responseCode < 200 || responseCode > 207;
	}
	public static boolean isPutError(int responseCode) {
		return isPostError(responseCode);
	}





	public int getResponseCode() {
		return responseCode;
	}

	public String getRawMessage() {
		// Calls the inherited I2hException.getMessage, so it skips any getMessage override in a
		// subclass.
		return super.getMessage();
	}

	public boolean isPermanent() {
		switch (getResponseCode()) {
			case 404: return true;
			case 408: //Timeout
			case 503: //Service Unavailable
			case 504: //Gateway timeout
				return false;

			default: logger.warn("didn't find specific case for this http response code: " + getResponseCode());
		}
		// Unlisted codes, including every 5xx other than 503 and 504, are treated as permanent
		// after a warning.
		return true;
	}
}
