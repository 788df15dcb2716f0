/*
 * Runs work one at a time per string key. A caller blocks in waitAndStart until the key is absent
 * from the shared urls vector and then adds it; release removes it so the next waiter can go on.
 * Keys are compared by their toString text, so any CharSequence with the same text shares a lock.
 * Waiting polls every 50 ms and drops a key held longer than MAX_WAIT_MS. Each waitAndStart should
 * be paired with a release of the same text, which may come from another thread.
 */
package com.ixdedor.util;

import java.util.Vector;

/**
 * Provides a centralised holding place for lock based objects.
 * This is so that locks can be released even if they didn't initiate them.
 */
public class ResultLock {

	private static transient Logger logger = Logger.getLogger(ResultLock.class);
	
	public static int MAX_WAIT_MS = 60000;

	private static boolean TRACE_LOCKS = false;
	
	String name;
	Vector<String> urls;

	public ResultLock(String name) {
		this.name = name;
		urls = new Vector<String>();
	}

	public void release(CharSequence url) {
		if (logger.isDebug()) {
			String msg = "releasing result lock: " + name + " - " + url;
			if (TRACE_LOCKS)
				Printer.printStack(msg);
			else
				logger.trace(msg);
		}
		remove(url);
	}

	/**
	 * Waits for this lock to be available and then starts the item.
	 * @param url the key to lock on
	 * @return the key as a string
	 */
	public String waitAndStart(CharSequence url) {
		if (logger.isDebug()) {
			String msg = "waitAndStart("+url+") urls: " + urls;
			if (TRACE_LOCKS)
				Printer.printStack(msg);
			else
				logger.trace(msg);
		}
		// Waiting sleeps in a loop and can last the full time limit or more, so calls from the UI
		// thread are refused.
		if (GenUtils.isUIThread())
			throw new RuntimeException("You must not call a result lock on the UI thread!!");
		while (true) {
			waitIfNecessary(url.toString());
			// The check and the add happen together under the urls monitor, so two waiters that
			// both saw the key free cannot both start; the one that loses loops back to waiting.
			synchronized (urls) {
				if (!inProg(url)) {
					start(url);
					break;
				}
			}
		}
		return url.toString();
	}

	private void start(CharSequence url) {
		if (logger.isDebug())
			logger.trace("starting result lock: " + name + " - " + url);
		add(url);
	}

	private boolean inProg(CharSequence url) {
		return urls.contains(url.toString());
	}

	private void add(CharSequence url) {
		if (!inProg(url)) {
			urls.add(url.toString());
			if (logger.isDebug())
				logger.trace("added("+url+") urls: "+urls);
		} else {
			if (logger.isDebug())
				logger.trace("url not added - already in queue");
		}
	}

	private void remove(CharSequence url) {
		urls.remove(url.toString());
		if (logger.isDebug())
			logger.trace("removed("+url+") urls: "+urls);
	}

	private void waitIfNecessary(CharSequence url) {
		long start = System.currentTimeMillis();
		if (logger.isDebug())
			logger.trace("starting wait " +
					"name("+name+") " +
					"inProgress("+inProg(url)+") " +
					"url("+url+") " +
					"urls("+urls+")");
		while (inProg(url)) {
			long elapsedTime = System.currentTimeMillis() - start;
			// Once the limit is passed, the key is removed even though its holder never released
			// it. With 60000 ms, a holder stuck for 61 s loses its lock to the next waiter.
			if (elapsedTime > MAX_WAIT_MS) {
				logger.warn("result lock auto-release after " + GenUtils.readableTime(elapsedTime) + ": " + name + " - " + url);
				logger.warn("why wasn't this lock released?");
				remove(url);
			}
			try {
				if (logger.isDebug())
					System.out.print(".");
				Thread.sleep(50);
			} catch (InterruptedException e) {
				// The interrupt flag is set again before wrapping the exception, so callers
				// further up still see the interruption.
				Thread.currentThread().interrupt();
				throw new RuntimeException("Interrupted waiting for result lock: " + name + " - " + url, e);
			} catch (Exception e) {
				logger.error(e.getMessage(),e);
			}
		}
		if (logger.isDebug())
			logger.trace("done waiting: " + name + " - " + url + " Elapsed: " + GenUtils.readableTime(System.currentTimeMillis() - start));
	}
}
