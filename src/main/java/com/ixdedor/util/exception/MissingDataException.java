/*
 * Checked exception for an absent value; "token" becomes the message "token is not defined!".
 */
package com.ixdedor.util.exception;

import com.ixdedor.util.Logger;

public class MissingDataException extends Exception {
	private static Logger logger = Logger.getLogger("MissingDataException");
	public MissingDataException(String missingThing) {
		super(missingThing + " is not defined!");
	}
}
