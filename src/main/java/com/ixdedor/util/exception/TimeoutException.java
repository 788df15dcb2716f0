/*
 * Network failure whose message reports elapsed time and ignores the cause's own message.
 */
package com.ixdedor.util.exception;

import com.ixdedor.util.Logger;

import java.text.NumberFormat;

public class TimeoutException extends NetworkException {
	private static Logger logger = Logger.getLogger("TimeoutException");

	long time;


	public TimeoutException(long startTime, Throwable cause) {
		super(cause);
		// Milliseconds between startTime and the moment this exception is built.
		this.time = (System.currentTimeMillis() - startTime);
	}

	public String getMessage(){
		return "Connection timed-out after " + seconds() + " seconds";
	}
	private String seconds() {
		NumberFormat nf = NumberFormat.getInstance();
		nf.setMaximumFractionDigits(1);
		// Uses the default locale with at most one decimal, so 2500 ms shows as "2.5" or "2,5".
		return nf.format(((double)time) / 1000.0);
	}
}
