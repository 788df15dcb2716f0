/*
 * Holds a time of day as separate hour, minute and second ints, built from a Date, a
 * colon-delimited string, a millisecond count or numeric parts. The numeric constructors and
 * setByMinutes/setBySeconds pass through the private initTime, which clamps negative parts to zero
 * and carries overflowing seconds into minutes and minutes into hours, but never wraps hours at
 * 24. String input is parsed by the public initTime without any range normalisation. toString
 * renders only hours and minutes, optionally in 12-hour form with an am/pm suffix.
 */
package com.ixdedor.util;

import java.util.StringTokenizer;

public class Time {

	private static Logger logger = Logger.getLogger("Time");
	
	/**
	 * Package-visible and written unchecked by the setters, so only the int constructors and
	 * setBy* methods normalise these values.
	 */
	int h;
	int m;
	int s;
	
	public Time (Date date) {
		// Only hour, minute and second survive; the deprecated java.util.Date getters read them in
		// the JVM's default time zone.
		java.util.Date d = date.toUtilDate();
		initTime(d.getHours(), d.getMinutes(), d.getSeconds());
	}
	
	/**
	 * Init. time with a string like "14:30:00"
	 */
	public Time (String colonDelimited) {
		// No normalisation here, so "14:75" keeps m=75.
		this.initTime(colonDelimited);
	}
	
	public Time(long milis) {
		// Integer division drops leftover milliseconds: 3,725,999 ms gives 3725 s, which is
		// 1:02:05.
		long totalSeconds = milis / 1000;
		setBySeconds(totalSeconds);
	}
	
	public Time(int h, int m) {
		initTime(h, m, 0);
	}
	
	public Time(int h, int m, int s) {
		initTime(h, m, s);
	}
	
	public void initTime(String colonDelimited) {	
		try {
			// With two tokens s keeps its previous value. A null input, a bad number or a wrong
			// token count all surface as IllegalArgumentException carrying the input.
			String []tokens = colonDelimited.split(":");
			if (tokens.length == 2) {
				h = Integer.parseInt(tokens[0]);
				m = Integer.parseInt(tokens[1]);
			} else if (tokens.length == 3) {
				h = Integer.parseInt(tokens[0]);
				m = Integer.parseInt(tokens[1]);
				s = Integer.parseInt(tokens[2]);
			} else {
				throw new Exception("Found "+tokens.length+" tokens, instead of 2 or 3!");
			}
		} catch (Exception e) {
			throw new IllegalArgumentException("Couldn't parse this time: "+colonDelimited, e);
		}
	}
	
	public void setHours(int h) {
		this.h = h;
	}
	
	public void setMinutes(int m) {
		this.m = m;
	}
	
	public void setSeconds(int s) {
		this.s = s;
	}
	
	public int getHours() {
		return h;
	}

	public int getMinutes() {
		return m;
	}
	
	public int getSeconds() {
		return s;
	}
	
	private void initTime(int h, int m, int s) {		
		// Example initTime(1, 59, 125): s goes 125 to 65 to 5 while m becomes 61, then m becomes 1
		// and h 2, giving 2:01:05.
		if(s < 0) s = 0;
		while(s >= 60) {
			s -= 60;
			m++;
		}
		if(m < 0) m = 0;
		while(m >= 60) {
			m -= 60;
			h++;
		}
		// Hours are clamped at zero but never taken modulo 24.
		setHours(h < 0 ? 0 : h);
		setMinutes(m);
		setSeconds(s);
	}
	
	public void setByMinutes(int minutes) {
		// Also resets seconds to 0; for example 135 becomes 2:15:00.
		initTime(minutes / 60, minutes % 60, 0);
		if (logger.isDebug()) {
			logger.debug("setByMinutes("+minutes+"), result="+this.toString());
		}
	}
	
	public void setBySeconds(long seconds) {
		int minutes = (int) (seconds / 60);
		setByMinutes(minutes);
		// Must come after setByMinutes, which zeroes the seconds.
		setSeconds((int) (seconds % 60));
		if (logger.isDebug()) {
			logger.debug("setBySeconds("+seconds+"), result="+this.toString());
		}
	}
	
	/**
	 * @param timeStr colon delimited time, e.g. "14:30" or "14:30:00"
	 */
	public void setByTime(String timeStr) {
		// The temporary Time throws before any field here changes, so a bad string leaves this
		// object untouched.
		setByTime(new Time(timeStr));
	}
	
	/**
	 * @param time the time to copy into this object.
	 */
	public void setByTime(Time time) {
		setHours(time.getHours());
		setMinutes(time.getMinutes());
		setSeconds(time.getSeconds());
	}
	
	/**
	 * @param strTime (10:30 am, 4:50 PM)
	 * @return hours from strTime, 12 added for PM. (10 / 16)
	 */
	private static int getHoursFromTime(String strTime) {
		return getStuffFromTime(strTime, 0);
	}
	
	/**
	 * @param strTime
	 * @return minutes from time 10:30 am. (30 / 50)
	 */
	private static int getMinutesFromTime(String strTime) {
		return getStuffFromTime(strTime, 1);
	}

	private static int getSecondsFromTime(String strTime) {
		return getStuffFromTime(strTime, 2);
	}
	
	/**
	 * @param strTimeFull
	 * @param type (0=hours, 1=minutes, 2=seconds)
	 * @return e.g. 10 if time="10:30 am", type=0
	 */
	private static int getStuffFromTime(String strTimeFull, int type) {
			
		// Stays -1 for null input or an unknown type.
		int result = -1;
		if (strTimeFull != null) {
			if (logger.isDebug()) {
				logger.debug("getStuffFromTime("+strTimeFull+","+type+")");
			}
			int i=0;
			String strHours = "", strMins = "", strSecs = "";
			String strTime;
			StringTokenizer stkTime;

			// Only the text before the first space is the time, so "10:30 am" yields "10:30"; an
			// empty or all-space string makes nextToken throw NoSuchElementException.
			StringTokenizer stkTimeInit = new StringTokenizer(strTimeFull, " ", false);
			strTime = stkTimeInit.nextToken();
			// Colon, dot and plus all separate parts; tokens past the third are read and ignored.
			stkTime = new StringTokenizer(strTime, ":.+", false);
			while (stkTime.hasMoreTokens()) {
				switch (i) {
				case 0: strHours = stkTime.nextToken(); i++; break;
				case 1: strMins = stkTime.nextToken(); i++; break;
				case 2: strSecs = stkTime.nextToken(); i++; break;
				default: stkTime.nextToken(); i++;
				}
			}
			// A requested part that is missing stays "" and makes parseInt throw
			// NumberFormatException.
			switch (type) {
				case 0: {
					result = Integer.parseInt(strHours);
					// The marker is searched for in the whole string after position 0, so "4:50
					// PM" gives 16.
					if ((strTimeFull.indexOf("PM")>0)
						|| (strTimeFull.indexOf("pm")>0)) {
						result = result + 12;
					}
					break;
				}
				case 1: {
					result = Integer.parseInt(strMins);
					break;
				}
				case 2: {
					result = Integer.parseInt(strSecs);
					break;
				}
			}
		}
		return result;
	}
	
	@Override
	public String toString() {
		// Defaults to 12-hour form with a colon.
		return toString(true, ":");
	}
	
	public String toString(boolean showAmPm) {
		return toString(showAmPm, ":");
	}
	
	/**
	 * Seconds are never printed. Minutes get a leading zero but hours do not: hour 14, minute 5
	 * gives "2:05pm", or "14:05" without am/pm; hour 0 prints as 12am and hour 12 as 12pm.
	 */
	public String toString(boolean showAmPm, String divider) {
		StringBuilder result = new StringBuilder();
		
		boolean pm = false;

		int ho = getHours();
		if (ho >= 12) {
			pm = true;
		}
		
		if (showAmPm && ho > 12) ho = ho - 12;
		if (showAmPm && ho == 0) ho = 12;
		result.append(ho);
		result.append(divider);
		if (getMinutes() < 10) result.append("0");
		result.append(getMinutes());
		if (showAmPm && !pm) {
			result.append("am");
		} 
		if (showAmPm && pm) {
			result.append("pm");
		}		
		return result.toString();
	}

}
