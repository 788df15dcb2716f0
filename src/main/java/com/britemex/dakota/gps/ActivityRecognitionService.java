/*
 * Receives activity-recognition intents on an IntentService worker thread and folds each result
 * into a single stored activity type. onHandleIntent takes the first probable activity that is not
 * TILTING and drops it if its confidence is below 90. It then compares that activity with the type
 * held in d under the key "DetectedActivity", and writes the new type only when the precedence
 * rules in its switch allow. getNameFromType turns a type into a short lowercase name for logging.
 */
package com.britemex.dakota.gps;

import android.app.IntentService;
import android.content.Intent;

import com.google.android.gms.location.ActivityRecognitionResult;
import com.google.android.gms.location.DetectedActivity;
import com.ixdedor.util.Logger;
import com.ixdedor.util.Printer;
import com.ixdedor.util.data.Data;

import java.util.List;

public class ActivityRecognitionService extends IntentService {
	/**
	 * The Constant ACTIVITY_RECOGNITION_TYPE_DEFAULT. We set it at DetectedActivity.UNKNOWN.
	 */
	public static final int ACTIVITY_RECOGNITION_TYPE_DEFAULT = DetectedActivity.UNKNOWN;
	/**
	 * Minimum DetectedActivity confidence, on the API's 0–100 scale, for a result to change the
	 * stored type; a confidence of 89 is rejected.
	 */
	private static final int REQUIRED_CONFIDENCE = 90;
	/** The logger to use. */
	private static Logger logger = Logger.getLogger(ActivityRecognitionService.class);

	/**
	 * Store read and written under the key "DetectedActivity"; it carries the current type from
	 * one intent to the next, since each intent is handled on its own.
	 */
	Data d = new Data(this);

	/**
	 * Instantiates a new activity recognition service.
	 */
	public ActivityRecognitionService() {
		super(ActivityRecognitionService.class.getSimpleName());
	}

	@Override
	protected void onHandleIntent(final Intent intent) {
		if (logger.isDebug()) logger.trace("new intent: " + Printer.print(intent));
		if (!ActivityRecognitionResult.hasResult(intent)) {
			if (logger.isDebug()) logger.debug("intent has no result!");
			return;
		}
		final ActivityRecognitionResult result = ActivityRecognitionResult.extractResult(intent);
		List<DetectedActivity> detectedActivities = result.getProbableActivities();
		if (detectedActivities != null) {
			DetectedActivity detectedActivity = null;
			// Takes the first entry that is not TILTING, in list order; if every entry is TILTING,
			// nothing is chosen and the method returns below.
			for (final DetectedActivity tmp : detectedActivities) {
				if (tmp.getType() != DetectedActivity.TILTING) {
					logger.info("using " + tmp + " other activities: " + Printer.print(detectedActivities));
					detectedActivity = tmp;
					break;
				} else {
					if (logger.isDebug()) logger.debug("ignoring pointless \"tilting\" activity");
				}
			}
			if (detectedActivity == null) {
				if (logger.isDebug()) logger.debug("detectedActivity is null");
				return;
			}
			if (detectedActivity.getConfidence() < REQUIRED_CONFIDENCE) {
				logger.warn("detected(" + detectedActivity.describeContents() + ") but not with enough confidence: "
						+ detectedActivity.getConfidence());
				return;
			}

			// Falls back to UNKNOWN when nothing is stored yet, so the first confident ON_FOOT,
			// ON_BICYCLE, IN_VEHICLE or STILL always gets written.
			final int currentType = d.getInt("DetectedActivity", ACTIVITY_RECOGNITION_TYPE_DEFAULT);

			// Precedence is IN_VEHICLE over ON_BICYCLE over ON_FOOT, while STILL can replace
			// anything but IN_VEHICLE; no case here replaces a stored IN_VEHICLE. Example: with
			// ON_BICYCLE stored, a detected ON_FOOT leaves ON_BICYCLE, but a detected STILL stores
			// STILL, after which ON_FOOT is accepted again.
			switch (detectedActivity.getType()) {
			case DetectedActivity.IN_VEHICLE:
				if (currentType != DetectedActivity.IN_VEHICLE) {
					d.set("DetectedActivity", DetectedActivity.IN_VEHICLE);
				}
				break;
			case DetectedActivity.ON_BICYCLE:
				if (currentType != DetectedActivity.IN_VEHICLE && currentType != DetectedActivity.ON_BICYCLE) {
					d.set("DetectedActivity", DetectedActivity.ON_BICYCLE);
				}
				break;
			case DetectedActivity.ON_FOOT:
				if (currentType != DetectedActivity.IN_VEHICLE && currentType != DetectedActivity.ON_BICYCLE
						&& currentType != DetectedActivity.ON_FOOT) {
					d.set("DetectedActivity", DetectedActivity.ON_FOOT);
				}
				break;
			case DetectedActivity.STILL:
				if (currentType != DetectedActivity.IN_VEHICLE) {// we don't switch until we aren't in car
																	// anymore
					d.set("DetectedActivity", DetectedActivity.STILL);
				}
				break;
			// Also catches any type the switch does not list; the stored value is left unchanged.
			default:
				// ignore UNKNOWN or TILTING
				logger.info("ignoring this activity: " + getNameFromType(detectedActivity));
				break;
			}
		} else {
			if (logger.isDebug()) logger.debug("detectedActivities is null");
		}
	}

	/**
	 * Gets the name from the type.
	 * 
	 * @param detectedActivity
	 *        the detected activity
	 * @return the name from type
	 */
	public static String getNameFromType(final DetectedActivity detectedActivity) {
		return getNameFromType(detectedActivity.getType());
	}

	public static String getNameFromType(final int activityType) {
		final String detectedString;
		// Types outside the six listed map to "not found" rather than throwing.
		switch (activityType) {
		case DetectedActivity.IN_VEHICLE:
			detectedString = "in_vehicle";
			break;
		case DetectedActivity.ON_BICYCLE:
			detectedString = "on_bicycle";
			break;
		case DetectedActivity.ON_FOOT:
			detectedString = "on_foot";
			break;
		case DetectedActivity.STILL:
			detectedString = "still";
			break;
		case DetectedActivity.UNKNOWN:
			detectedString = "unknown";
			break;
		case DetectedActivity.TILTING:
			detectedString = "tilting";
			break;
		default:
			detectedString = "not found";
		}
		return detectedString;
	}

}
