/*
 * Turns connection failures into one readable message, pulling it from a JSON body when possible,
 * and shows it on a BriteMexActivity or logs it. runFakeCall waits, then sends a given body and
 * status code down the same success or error path a real response takes.
 */
package com.britemex.dakota.action;

import android.app.Activity;
import android.os.Handler;

import com.google.gson.Gson;
import com.ixdedor.util.GenUtils;
import com.ixdedor.util.Logger;
import com.ixdedor.util.conn.ConnUtilsCallback;
import com.ixdedor.util.exception.NetworkException;
import com.britemex.dakota.activity.BriteMexActivity;

/**
 * Shows errors on a BriteMexActivity when the context is one. Any other context only gets them
 * logged.
 */
public abstract class BriteMexCallback extends ConnUtilsCallback<String> {

	private static Logger logger = Logger.getLogger(BriteMexCallback.class);

	protected BriteMexCallback(Activity ctx) {
		super(ctx);
	}


	/**
	 * Gson target for a JSON error body; toString gives "message [status]".
	 */
	private static class BriteMexError {
		String error;
		String status;

		public String toString() {
			return error + " [" + status + "]";
		}
	}

	@Override
	public void onError(String errorMessage, NetworkException e, int responseCode) {
		logger.warn("errorMessage(" + errorMessage + ") e(" + e + ") responseCode(" + responseCode + ")");

		// With no message text, only the exception is left to report.
		if (errorMessage == null) {
			if (ctx instanceof BriteMexActivity) {
				((BriteMexActivity) ctx).showError(e);
			} else {
				logger.error("" + e);
			}
		} else {
			// attempt to extract embedded error message
			if (errorMessage.contains("}")) {
				// Only text containing a closing brace is tried as JSON; if parsing fails, the raw
				// text is kept.
				try {
					Gson gson = new Gson();
					BriteMexError err = gson.fromJson(errorMessage, BriteMexError.class);
					errorMessage = err.toString();

					if (logger.isDebug()) {
						logger.debug("parsed json error: " + errorMessage);
					}
				} catch (Exception e2) {
					logger.warn(e2.getMessage(), e2);
				}
			}

			// For example, a blank message with code 500 becomes "Unknown Error (500)".
			if (GenUtils.isBlank(errorMessage)) {
				errorMessage = "Unknown Error (" + responseCode + ")";
			}

			if (ctx instanceof BriteMexActivity) {
				((BriteMexActivity) ctx).showError(errorMessage);
			} else {
				logger.error(errorMessage);
			}
		}
	}

	public void runFakeCall(final String result, final int responseCode) {
		final int DELAY = 1500;
		// On the UI thread the wait is a delayed Handler post rather than a 1500 ms sleep.
		// Elsewhere an interrupted sleep is logged and the call still runs.
		if (GenUtils.isUIThread()) {
			new Handler().postDelayed(new Runnable() {
				public void run() {
					runFakeCallSync(result, responseCode);
				}
			}, DELAY);
		} else {
			try {
				Thread.sleep(DELAY);
			} catch (InterruptedException e) {
				logger.error(e.getMessage(), e);
			}

			runFakeCallSync(result, responseCode);
		}
	}

	private void runFakeCallSync(String result, int responseCode) {
		try {
			// Codes 200–299 succeed with null headers and no cache use. Others, such as 404, go to
			// error.
			if (responseCode >= 200 && responseCode < 300) {
				succeed(result, null, responseCode, false);
			} else {
				error(result, null, responseCode);
			}
		} catch (Exception e) {
			error(e);
		}
	}
}
