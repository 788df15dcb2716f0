package com.britemex.dakota.gps;

import android.content.Intent;
import android.location.Location;
import android.net.Uri;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.PolylineOptions;
import com.ixdedor.util.Date;
import com.ixdedor.util.FileLogger;
import com.ixdedor.util.GenUtils;
import com.ixdedor.util.Logger;
import com.ixdedor.util.MyList;
import com.ixdedor.util.location.Coordinate;
import com.jjoe64.graphview.CustomLabelFormatter;
import com.britemex.dakota.App;
import com.britemex.dakota.action.UserAction;
import com.britemex.dakota.data.GZipper;
import com.britemex.dakota.data.PaceData;
import com.britemex.dakota.data.XY;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

/**
 * Static helpers for graph labels, pace and time text, unit conversion, map polylines and the log
 * e-mail.
 */
public class GpsUtils {
	private static Logger logger = Logger.getLogger(GpsUtils.class);
	public static final long HALF_MINUTE = 30000l;
	public static final long ONE_MINUTE = 60000l;
	public static final long ONE_SECOND = 1000l;
	public static final long FIFTEEN_SECONDS = ONE_MINUTE / 4;
	public static final long ONE_HOUR = ONE_MINUTE * 60;

	/**
	 * Gets the time formatter.
	 * 
	 * @param floatInterval
	 *        the float interval of the y axis
	 * @return the time formatter
	 */
	public static CustomLabelFormatter getFloatTimeFormatter(final float floatInterval) {
		return new CustomLabelFormatter() {
			@Override
			public String formatLabel(final double value, final boolean isValueX) {
				return isValueX ? GpsUtils.makeTime((int) value, false) : quantize(value, floatInterval);
			}
		};
	}

	/**
	 * Gets the float km formatter.
	 * 
	 * @param xFloatInterval
	 *        the float interval of the x axis
	 * @param yFloatInterval
	 *        the float interval of the y axis
	 * @return the float km formatter
	 */
	public static CustomLabelFormatter getFloatKmFormatter(final float xFloatInterval, final float yFloatInterval) {
		return new CustomLabelFormatter() {
			@Override
			public String formatLabel(final double value, final boolean isValueX) {
				return isValueX ? quantize(value / 1000d, xFloatInterval) + "km"
						: quantize(value, yFloatInterval);
			}
		};
	}

	/**
	 * Gets the float formatter.
	 * 
	 * @param xFloatInterval
	 *        the float interval of the x axis
	 * @param yFloatInterval
	 *        the float interval of the y axis
	 * @return the float formatter
	 */
	public static CustomLabelFormatter getFloatFormatter(final float xFloatInterval, final float yFloatInterval) {
		return new CustomLabelFormatter() {
			@Override
			public String formatLabel(final double value, final boolean isValueX) {
				return isValueX ? quantize(value, xFloatInterval) : quantize(value, yFloatInterval);
			}
		};
	}

	/**
	 * Quantize: round a value to the nearest multiple of incr.
	 * 
	 * @param value
	 *        the value
	 * @param incr
	 *        increment: Eg: if incr is 5, then 1 is rounded to 0, while 9 is rounded up to 10. This helps to "stick"
	 *        to nice-looking labels in the graphs' axes.
	 * @return the string
	 */
	public static String quantize(final double value, float incr) {
		// Whole-number increments print with no decimals, others with one: increment 0.2 gives
		// "0.6", increment 1 gives "1".
		final boolean isInt = incr % 1 == 0;
		double result = quantizeFloat(value, incr, null);
		return GenUtils.formatFloat(result, isInt ? 0 : 1);
	}

	/**
	 * Quantizes however we request, in other words, to quantize UP/DOWN, or to the nearest.
	 * 
	 * @param value
	 *        the value to be quantized
	 * @param incr
	 *        the granularity we have
	 * @param goUp
	 *        true to take the outer bound (away from zero), false to take the inner bound, null to go to nearest
	 * @return the double
	 */
	public static double quantizeFloat(final double value, float incr, final Boolean goUp) {

		double result = 0;
		if (logger.isDebug()) logger.trace("quantize(" + value + "," + incr + ")");
		// Values beyond plus or minus one million come back as the bound itself, whatever goUp
		// asks for.
		final double TOO_HIGH = 1000000; // one million is large enough....
		final double TOO_LOW = -1000000; // one million is large enough....
		if (value > TOO_HIGH) {
			logger.warn("value is too high to be quantized by this function: " + value);
			result = TOO_HIGH;
		} else if (value < TOO_LOW) {
			logger.warn("value is too low to be quantized by this function: " + value);
			result = TOO_LOW;
		} else {
			boolean positive = value >= 0;
			// mult counts the whole increments in |value|, bot and top bracket it, and the signs
			// are flipped for negatives. Example: -0.52125 with 0.2 gives mult 2, bot -0.4, top
			// -0.6; -0.6 is nearer, matching the test below.
			int mult = Math.abs((int) (value / incr));
			// our bottom number is the multiple * incr
			float bot = mult * incr;
			float top = (mult + 1) * incr;
			if (logger.isDebug()) logger.trace("mult/bot/top(" + mult + "," + bot + "," + top + ") positive: "
					+ positive);
			if (!positive) {
				bot *= -1;
				top *= -1;
			}
			boolean foundRange;
			if (positive) {
				foundRange = value <= top;
			} else {
				foundRange = value >= top;
			}
			if (foundRange) {
				if (goUp != null) { // unless we're specified
					// true gives the bound away from zero, false the bound toward zero, for
					// negative values too.
					result = goUp ? top : bot;
				} else if (Math.abs(bot - value) >= Math.abs(top - value)) { // negatives are treated the same way
					if (logger.isDebug()) logger.trace("quantized(" + value + "," + incr + ") to top: " + top);
					result = top;
				} else {
					if (logger.isDebug()) logger.trace("quantized(" + value + "," + incr + ") to bot: " + bot);
					result = bot;
				}
			} else {
				throw new RuntimeException("Why is this " + value + " not between this " + bot + " and this " + top
						+ "?");
			}
		}

		return result;
	}

	/**
	 * Quantize up.
	 * 
	 * @param value
	 *        the value
	 * @param incr
	 *        the incr
	 * @return the double
	 */
	public static double quantizeUp(final double value, float incr) {
		return quantizeFloat(value, incr, true);
	}

	/**
	 * Quantize down.
	 * 
	 * @param value
	 *        the value
	 * @param incr
	 *        the incr
	 * @return the double
	 */
	public static double quantizeDown(final double value, float incr) {
		return quantizeFloat(value, incr, false);
	}

	/**
	 * Results are only logged; a mismatch throws nothing.
	 */
	public static void testQuantize() {
		test(0.52125f, 0.1f, "0.5");
		test(0.52125f, 0.2f, "0.6");
		test(0.52125f, 1f, "1");
		test(0.52125f, 0.05f, "0.5");
		test(0.52125f, 0.5f, "0.5");
		test(-0.52125f, 0.1f, "-0.5");
		test(-0.52125f, 0.2f, "-0.6");
	}

	/**
	 * Test.
	 * 
	 * @param val
	 *        the val
	 * @param incr
	 *        the incr
	 * @param result
	 *        the result
	 */
	private static void test(double val, float incr, String result) {
		final String res = quantize(val, incr);
		final String msg = "val(" + val + ") incr(" + incr + ") result(" + res + ")";
		if (res.equals(result)) {
			logger.info("Correct quantize result: " + msg);
		} else {
			logger.warn("Wrong quantize result: " + msg + " desired result: " + result);
		}
	}

	/**
	 * Gets the mins per mile.
	 * 
	 * @return the mins per mile
	 */
	public static String getMinsPerMileStr(double kph) {
		String time;
		// Below 0.1 km/h the pace would grow without bound, so a placeholder is shown.
		if (kph < 0.1f) {
			time = "--";
		} else {
			double minsPerMile = getMinsPerMile(kph);
			// Minutes to milliseconds for makeTime: 5 min becomes 300000 ms, shown as "5:00".
			final long msPerMile = (long) ((minsPerMile * 60) * 1000);
			time = makeTime(msPerMile, false);// 10 mins 12 secs
			if (logger.isDebug()) logger.debug("mph(" + kph + ") mins(" + msPerMile + ") time(" + time + ")");
		}
		return time;
	}

	/**
	 * Gets the mins per mile.
	 * 
	 * @param kph
	 *        the kph
	 * @return the mins per mile
	 */
	public static double getMinsPerMile(double kph) {
		// km/h to miles per minute, then inverted. Example: 12 km/h is 7.456 mph, 0.1243
		// miles/min, about 8.05 min/mile.
		final double mpm = (kph * 0.62137119d) / 60d;
		return 1d / mpm;
	}

	/**
	 * Gets the mins per km.
	 * 
	 * @return the mins per km
	 */
	public static String getMinsPerKmStr(double kph) {
		String time;
		if (kph < 0.1f) {
			time = "--";
		} else {
			double mpk = getMinsPerKm(kph);
			final long mspk = (long) ((mpk * 60) * 1000);
			time = makeTime(mspk, false);
			if (logger.isDebug()) logger.debug("kph(" + kph + ") mins(" + mspk + ") time(" + time + ")");
		}
		return time;
	}

	/**
	 * Gets the mins per km.
	 * 
	 * @param kph
	 *        the kph
	 * @return the mins per km
	 */
	public static double getMinsPerKm(double kph) {
		// Example: 12 km/h is 0.2 km/min, 5 min/km.
		final double kpm = kph / 60d;
		return 1d / kpm;
	}

	/**
	 * Make time.
	 * 
	 * @param seconds
	 *        the seconds
	 * @param alwaysShowZeroes
	 *        the always show zeroes
	 * @return the string
	 */
	public static String makeTime(int seconds, boolean alwaysShowZeroes) {
		return makeTime(seconds * ONE_SECOND, alwaysShowZeroes);
	}

	/**
	 * Make time.
	 * 
	 * @param ms
	 *        the ms
	 * @param alwaysShowZeroes
	 *        the always show zeroes
	 * @return the string
	 */
	public static String makeTime(long ms, boolean alwaysShowZeroes) {
		final int h, m, s;
		// split the seconds into hours, minutes, seconds by finding remainder:
		h = (int) (ms / ONE_HOUR);
		m = (int) ((ms - h * ONE_HOUR) / ONE_MINUTE);
		s = (int) ((ms - h * ONE_HOUR - m * ONE_MINUTE) / ONE_SECOND);
		StringBuilder r = new StringBuilder();
		if (h > 0 || alwaysShowZeroes) {
			r.append(h).append(":");
		}
		// Minutes are padded to two digits only when the hours field is shown.
		if ((m < 10) && alwaysShowZeroes || (m < 10) && h > 0) {
			r.append("0");
		}
		r.append(m).append(":");
		if (s < 10) {
			r.append("0");
		}
		r.append(s);
		return r.toString();
	}

	/**
	 * Make location.
	 * 
	 * @param c
	 *        the c
	 * @return the location
	 */
	public static Location makeLocation(Coordinate c) {
		return makeLocation("FromCoordinate", c);
	}

	/**
	 * Make location.
	 * 
	 * @param provider
	 *        the provider
	 * @param c
	 *        the c
	 * @return the location
	 */
	public static Location makeLocation(String provider, Coordinate c) {
		final Location loc = new Location(provider);
		loc.setLatitude(c.getLatitude());
		loc.setLongitude(c.getLongitude());
		loc.setAccuracy(c.getAccuracy());
		loc.setTime(c.getTimestamp());
		loc.setAltitude(c.getAltitude());
		return loc;
	}

	/**
	 * Make polyline.
	 * 
	 * @param locations
	 *        the locations
	 * @param routeColour
	 *        the route colour
	 * @return the list
	 */
	public static List<PolylineOptions> makePolyline(List<Coordinate> locations, int routeColour) {
		// draw the polyline on the map
		final List<PolylineOptions> result = new Vector<PolylineOptions>();
		PolylineOptions opts = new PolylineOptions();
		for (int i = 0; i < locations.size(); i++) {
			final Coordinate location = locations.get(i);
			// Latitudes of 100 and 200 lie outside the valid range and act as markers: 100 ends
			// the current line and starts a new one, and 200 is skipped. Consecutive breaks give
			// empty entries.
			if (location.getLatitude() == 100f) { // break
				result.add(opts);
				opts = new PolylineOptions();
				continue;
			} else if (location.getLatitude() == 200f) { // ignore
				continue;
			}
			opts.add(new LatLng(location.getLatitude(), location.getLongitude())) // add the next point
					.width(GenUtils.toPixels(5.0f)) // width 5
					.color(routeColour) // route line colour
					.geodesic(true); // geodesic curvature
		}
		// The final line is always added, so an empty input still returns one empty
		// PolylineOptions.
		result.add(opts); // add the previous made polyline
		return result;
	}

	/**
	 * Gets the distance label.
	 * 
	 * @return the distance label
	 */
	public static String getDistanceLabel() {
		return UserAction.get().useMetric() ? "km" : "mi";
	}

	/**
	 * Gets the distance sub label.
	 * 
	 * @return the distance sub label
	 */
	public static String getDistanceSubLabel() {
		return UserAction.get().useMetric() ? "m" : "ft";
	}

	/**
	 * Gets the weight label.
	 * 
	 * @return the weight label
	 */
	public static String getWeightLabel() {
		return UserAction.get().useMetric() ? "kg" : "lbs";
	}

	/**
	 * Gets the distance sub divider value.
	 * 
	 * @return the distance sub divider value
	 */
	public static int getDistanceSubDividerValue() {
		// 1000 metres per km, or 5280 feet per mile.
		return UserAction.get().useMetric() ? 1000 : 5280;
	}

	/**
	 * Gets the pace label.
	 * 
	 * @return the pace label
	 */
	public static String getPaceLabel() {
		return UserAction.get().useMetric() ? "mins/km " : " mins/mile ";
	}

	/**
	 * Gets the speed label.
	 * 
	 * @return the speed label
	 */
	public static String getSpeedLabel() {
		return UserAction.get().useMetric() ? "km/h" : " mph";
	}

	/**
	 * Gets the distance.
	 * 
	 * @param m
	 *        the m
	 * @return the distance
	 */
	public static double getDistance(float m) {
		// Metric returns the value unchanged; otherwise it is scaled by the km-to-mile factor.
		return UserAction.get().useMetric() ? m : m * 0.62137119d;
	}

	/**
	 * Gets the distance str.
	 * 
	 * @return the distance str
	 */
	public static String getDistanceStr(float m) {
		final float dist = (float) getDistance(m);
		return GenUtils.formatFloat(dist, 2);
	}

	public static double toMiles(double km) {
		return km * 0.62137119d;
	}

	public static double toKm(double miles) {
		return miles / 0.62137119d;
	}

	public static double toMeters(double yards) {
		return yards / 1.0936133d;
	}

	public static double toYards(double meters) {
		return meters * 1.0936133d;
	}

	/**
	 * Metric returns the same list. Otherwise a new PaceData list is built with X scaled by
	 * conversionX and Y by conversionY.
	 */
	public static List<? extends XY> convertPaceData(List<? extends XY> paceDataList, float conversionX, float conversionY) {
		if (!UserAction.get().useMetric()) {
			List<PaceData> paceDataListConverted = new ArrayList<PaceData>();
			for (XY paceData : paceDataList) {
				paceDataListConverted.add(new PaceData((float) paceData.getX() * conversionX, (float) (paceData.getY() * conversionY)));
			}
			paceDataList = paceDataListConverted;
		}
		return paceDataList;
	}

	public static Intent createLog(final String comment, String title, String startTime, final String username) throws Exception {
		final Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_EMAIL, new String[] { "logs@example.com" });
		intent.putExtra(Intent.EXTRA_SUBJECT, "BriteMex(" + App.get().getVersion(true) + ") log file: " + title);
		String txt = "Comment: " + comment + "\n\n" + //
				"User: " + username + "\n\n" + //
				"Device: " + App.get().getDeviceName() + "\n" + //
				"DeviceID: " + App.get().getDeviceID() + "\n" + //
				"Version: " + App.get().getVersion(true) + "\n" + //
				"Start time: " + startTime;
		intent.putExtra(Intent.EXTRA_TEXT, txt);

		final List<File> files = new MyList<File>();
		final String logPath = FileLogger.getFilesDir() + "/" + App.get().getLogFileName();
		final File logFile = new File(logPath);
		if (logFile.exists()) {
			files.add(logFile);
		} else {
			logger.error("no log found! " + logPath);
		}

		// record the log request as a logged exception
		try {
			throw new Exception("Log sent, user(" + username + ") comment: " + comment);
		} catch (Exception e) {
			App.get().logException(e);
		}

		// Without a log file the intent is returned without an attachment. A zip that is missing
		// or unreadable throws instead.
		if (files.size() > 0) { // attach files to the email
			// try and zip the file(s)
			GZipper zipper = new GZipper(files, App.get().getAppDataDir() + "/BriteMexLog-" + new Date().toFileDate());
			zipper.zip();
			String zipFile = zipper.getOutputFile().getAbsolutePath();
			File file = new File(zipFile);
			if (!file.exists() || !file.canRead()) {
				throw new Exception("Attachment Error: file not found: " + zipFile);
			} else {
				Uri uri = Uri.parse("file://" + file);
				intent.putExtra(Intent.EXTRA_STREAM, uri);
			}
		}
		return intent;
	}
}
