/*
 * Stand-in for the Google Analytics v3 SDK's MapBuilder (com.google.analytics.tracking.android),
 * which no package registry serves. It builds the parameter map of an event hit that
 * EasyTracker.send() takes; only createEvent and build, the members App.track calls, exist.
 */
package com.google.analytics.tracking.android;

import java.util.HashMap;
import java.util.Map;

public class MapBuilder {

	private final Map<String, String> map = new HashMap<String, String>();

	private MapBuilder set(String key, String value) {
		if (value != null) {
			map.put(key, value);
		}
		return this;
	}

	/** An event hit; null fields are left out. */
	public static MapBuilder createEvent(String category, String action, String label, Long value) {
		return new MapBuilder().set("hitType", "event").set("eventCategory", category)
				.set("eventAction", action).set("eventLabel", label)
				.set("eventValue", value == null ? null : value.toString());
	}

	public Map<String, String> build() {
		return new HashMap<String, String>(map);
	}
}
