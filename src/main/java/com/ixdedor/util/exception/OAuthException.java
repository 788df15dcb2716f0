/*
 * Network failure for OAuth; the cause-only form gets an empty message from NetworkException.
 */
package com.ixdedor.util.exception;

import com.ixdedor.util.Logger;

public class OAuthException extends NetworkException {
	private static Logger logger = Logger.getLogger("OAuthException");

	public OAuthException(String msg) {
		super(msg);
	}
	public OAuthException(Throwable e) {
		super(e);
	}

}
