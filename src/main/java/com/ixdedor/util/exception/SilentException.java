/*
 * Plain checked exception with only a message, outside the I2hException message handling.
 */
package com.ixdedor.util.exception;

import com.ixdedor.util.Logger;

public class SilentException extends Exception {

	private static transient Logger logger = Logger.getLogger(SilentException.class);


	public SilentException(String detailMessage) {
		super(detailMessage);
	}
}
