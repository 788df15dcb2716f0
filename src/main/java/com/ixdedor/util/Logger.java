package com.ixdedor.util;

import android.util.Log;

/**
 * A tagged logger over android.util.Log. The level uses Log's constants (3 = DEBUG, 4 = INFO):
 * a logger made with INFO reports isDebug() false and drops its trace and debug messages.
 */
public class Logger {
	private final String tag;
	private final int level;

	private Logger(String tag, int level) {
		this.tag = tag;
		this.level = level;
	}

	public static Logger getLogger(Class<?> c) {
		return getLogger(c.getSimpleName());
	}

	public static Logger getLogger(String tag) {
		return getLogger(tag, Log.DEBUG);
	}

	public static Logger getLogger(String tag, int level) {
		return new Logger(tag, level);
	}

	public static Logger getLogger(String tag, int level, boolean flag) {
		return getLogger(tag, level);
	}

	public boolean isDebug() {
		return level <= Log.DEBUG;
	}

	public boolean isInfo() {
		return level <= Log.INFO;
	}

	public void trace(String msg) {
		if (isDebug())
			Log.v(tag, "" + msg);
	}

	public void trace(String subTag, String msg) {
		trace(subTag + ": " + msg);
	}

	public void debug(String msg) {
		if (isDebug())
			Log.d(tag, "" + msg);
	}

	public void debug(String subTag, String msg) {
		debug(subTag + ": " + msg);
	}

	public void info(String msg) {
		if (isInfo())
			Log.i(tag, "" + msg);
	}

	public void warn(String msg) {
		Log.w(tag, "" + msg);
	}

	public void warn(String subTag, String msg) {
		warn(subTag + ": " + msg);
	}

	public void warn(Throwable t) {
		Log.w(tag, t);
	}

	public void warn(String msg, Throwable t) {
		Log.w(tag, "" + msg, t);
	}

	public void error(String msg) {
		Log.e(tag, "" + msg);
	}

	public void error(Throwable t) {
		Log.e(tag, "" + t, t);
	}

	public void error(String msg, Throwable t) {
		Log.e(tag, "" + msg, t);
	}
}
