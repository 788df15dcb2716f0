/*
 * Supplies the request plumbing shared by every action subclass: absolute URLs, the ConnUtils held
 * by App, and standard headers. The headers carry the API media type, the device time zone and,
 * when an API key is stored, an Authorization token. postAction wraps a POST with these headers
 * and forwards its outcome to a Callback.
 */
package com.britemex.dakota.action;

import android.app.Activity;

import com.ixdedor.util.Callback;
import com.ixdedor.util.Logger;
import com.ixdedor.util.android.I2hAction;
import com.ixdedor.util.conn.ConnUtils;
import com.ixdedor.util.conn.Header;
import com.ixdedor.util.conn.Headers;
import com.ixdedor.util.exception.MissingDataException;
import com.ixdedor.util.exception.NetworkException;
import com.britemex.dakota.App;

import java.util.TimeZone;

public class BaseAction extends I2hAction {
	private static Logger logger = Logger.getLogger(BaseAction.class);

	/**
	 * The base comes from the dakota.api system property, with a built-in default, and
	 * relativePath is appended as-is, so it must begin with "/", e.g. "/activities".
	 */
	public String makeURL(String relativePath) {
		String base = System.getProperty("dakota.api", "https://api.fitness-app.example");
		return base + relativePath;
	}

	@Override
	public ConnUtils getConnUtils() {
		return App.get().getConnUtils();
	}

	@Override
	public Headers getStandardHeaders() {
		Headers result = new Headers(3);
		result.add(new Header("Accept", "application/vnd.britemex.api.v1+json"));
		result.add(new Header("X-Britemex-Timezone", TimeZone.getDefault().getID()));

		// With no stored key the Authorization header is left out; a MissingDataException between
		// exists and getString is logged and the header is skipped.
		if (this.getData().exists("DATA_API_KEY")) {
			try {
				result.add(new Header("Authorization", "Token token=\""
						+ this.getData().getString("DATA_API_KEY") + "\""));

			} catch (MissingDataException e) {
				logger.error("Exception", e);
			}
		}

		return result;
	}

	/**
	 * Builds a fresh set of standard headers and adds the JSON Content-Type to it.
	 */
	public Headers getStandardPostHeaders() {
		return getStandardHeaders().add(
				new Header("Content-Type", "application/json"));

	}

	@Override
	public boolean purge() {
		return false;
	}
	
	/**
	 * url must already be absolute; callers in this package pass the result of makeURL.
	 */
	public void postAction(Activity ctx, String url, String data, final Callback<String> callback) {
		
		getConnUtils().post(url, getStandardPostHeaders(), data,
				new BriteMexCallback(ctx) {

					@Override
					public void onSuccess(String result, Headers headers,
							int responseCode, boolean fromCache) {
						logger.debug("Response for post action: " + result);
						callback.succeed(result);
					}

					@Override
					public void onError(String errorMessage,
							NetworkException e, int responseCode) {
						callback.error(errorMessage, e);
					}

					@Override
					public void onFinish() {
						callback.finish(getActivity());
					}

				});		
	}

}
