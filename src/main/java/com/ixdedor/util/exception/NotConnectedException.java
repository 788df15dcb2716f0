/*
 * Network failure for a missing connection; the no-argument form inherits NetworkException's empty
 * message.
 */
package com.ixdedor.util.exception;

import com.ixdedor.util.Logger;

public class NotConnectedException extends NetworkException {
	private static transient Logger logger = Logger.getLogger("NotConnectedException");


	public NotConnectedException() {
		super();
	}

	public NotConnectedException(String s) {
		super(s);
	}

}
