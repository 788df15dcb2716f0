/*
 * Base checked exception whose message drops a leading fully qualified class name of its own
 * runtime class and never comes back null.
 */
package com.ixdedor.util.exception;

import com.ixdedor.util.Logger;

public class I2hException extends Exception {

	private static Logger logger = Logger.getLogger("I2hException");

	public I2hException() {}
	public I2hException(String detailMessage) { super(detailMessage);}
	public I2hException(Throwable throwable) { super(throwable); }
	public I2hException(String detailMessage, Throwable throwable) {super(detailMessage, throwable);	}


	public String getMessage(){
		String msg = super.getMessage();
		if(msg == null) {
			msg = "(No Message)";
		} else {
			String classNameComplete = getClass().getName() + ":";
			int classNameCompleteIdx = msg.indexOf(classNameComplete);
			if (classNameCompleteIdx == -1) {
				if (logger.isDebug()) logger.trace("couldn't find this(" + classNameComplete + ") in this(" + msg + ")");
			} else {
				// Keeps the text after the class name; a NetworkException wrapping another
				// NetworkException with message "timeout" has
				// "com.ixdedor.util.exception.NetworkException: timeout" as its message and
				// returns "timeout".
				msg = msg.substring(classNameCompleteIdx + classNameComplete.length()).trim();
				if (logger.isDebug()) logger.trace("successfully removed exception name: [" + msg + "]");

			}
		}


		return msg;
	}
}
