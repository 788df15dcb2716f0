/*
 * Base for network failures; the no-argument and cause-only constructors set an empty message, so
 * getMessage returns "" rather than "(No Message)".
 */
package com.ixdedor.util.exception;

import com.ixdedor.util.Logger;

public class NetworkException extends I2hException {
	private static Logger logger = Logger.getLogger("NetworkException");




	public NetworkException() {
		super("");
	}

	public NetworkException(String msg) {
		super(msg);
	}

	public NetworkException(Throwable throwable) {
		super("", throwable);
	}
	public NetworkException(String msg, Exception throwable) {
		super(msg, throwable);
	}
}
