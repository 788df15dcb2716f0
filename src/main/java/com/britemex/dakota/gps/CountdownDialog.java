/*
 * Shows a five-second start countdown, then starts recording in the hosting GpsProgressActivity.
 * onResume sets the target time and schedules runner at a fixed one-second rate on a single-thread
 * executor; each tick computes the whole seconds left and posts the label change through h. When
 * the count reaches zero, the Start now button is tapped, or the dialog pauses, closeAndStart
 * starts the recorder, guarded by started, and dismisses the dialog. onDestroy shuts the executor
 * down so no tick runs after that.
 */
package com.britemex.dakota.gps;

import android.app.DialogFragment;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.ixdedor.util.GenUtils;
import com.ixdedor.util.Logger;
import com.britemex.dakota.App;
import com.britemex.dakota.R;
import com.britemex.dakota.activity.GpsProgressActivity;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class CountdownDialog extends DialogFragment {
	private static Logger logger = Logger.getLogger(CountdownDialog.class);
	Handler h = new Handler();
	boolean countdownFinished = false;
	TextView number;
	Runner runner = new Runner();
	ScheduledExecutorService executor;
	boolean started = false;
	long target;
	/**
	 * 5999 rather than 5000 so that the first whole-second count is 5: 5999 / 1000 = 5, while 5000
	 * minus a few elapsed milliseconds would already divide down to 4.
	 */
	static final long FIVE_SECS = 5999;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		if (logger.isDebug()) logger.trace("creating...");
		super.onCreate(savedInstanceState);
		setStyle(DialogFragment.STYLE_NO_FRAME, R.style.DialogTheme);
		executor = Executors.newSingleThreadScheduledExecutor();
	}

	@Override
	public void onResume() {
		if (logger.isDebug()) logger.trace("resuming...");
		super.onResume();
		h.post(new Runnable() {

			@Override
			public void run() {
				number.setText("5");
				setTarget(FIVE_SECS);
			}
		});
	}

	@Override
	public void onPause() {
		if (logger.isDebug()) logger.debug("pausing countdown dialog...");
		// Leaving the screen counts as starting: a countdown still running when the dialog pauses
		// calls closeAndStart at once.
		if (!countdownFinished) {
			if (logger.isDebug()) logger.debug("user has turned off screen - starting now.");
			closeAndStart();
		}
		super.onPause();
	}

	@Override
	public void onDestroy() {
		executor.shutdownNow();
		super.onDestroy();
	}

	private class Runner implements Runnable {
		@Override
		public void run() {
			// Runs on the executor thread, so the label is changed only through show, which posts
			// the update to h.
			if (!countdownFinished) {
				final long now = System.currentTimeMillis();
				int secs = (int) ((target - now) / 1000);
				if (logger.isDebug()) logger.debug("target(" + target + ") diff(" + (target - now) + ") secs(" + secs
						+ ")");
				if (secs <= 0) { // 0 will normally be skipped - this is just in case
					// Set before closeAndStart is posted, so later ticks and onPause do nothing
					// more.
					countdownFinished = true;
					show("Go!");
					h.post(new Runnable() {
						@Override
						public void run() {
							closeAndStart();
						}
					});
				} else {
					show(secs + "");
				}
			}
		}
	}

	/**
	 * Sets the target.
	 * 
	 * @param msDelay
	 *        the ms delay
	 */
	private void setTarget(final long msDelay) {
		// the delay is capped at 99 seconds
		final long min = Math.min(msDelay, 99 * 1000L);
		// set target to now + the delay arg
		final long now = System.currentTimeMillis();
		target = now + min;
		int secs = (int) ((target - now) / 1000);
		long nextTick = target - (secs * 1000);
		if (logger.isDebug()) logger.debug("now(" + now + ") nextTick(" + nextTick + ")");
		// the unix epoch time (ms) we want to target to sync further updates to
		executor.scheduleAtFixedRate(runner, System.currentTimeMillis() - nextTick, 1000, TimeUnit.MILLISECONDS);
	}

	/**
	 * Show.
	 * 
	 * @param txt
	 *        the txt
	 */
	private void show(final String txt) {
		if (logger.isDebug()) logger.debug("show called (" + txt + ")");
		h.post(new Runnable() {
			@Override
			public void run() {
				number.setText(txt);
				if (logger.isDebug()) logger.debug("number shown (" + txt + ")");
			}
		});
	}

	/**
	 * Close and start.
	 */
	private void closeAndStart() {
		App.get().log("CountdownDialog.closeAndStart called", this);
		// started keeps the recorder from starting twice when a tick, onPause and the Start now
		// button all reach here.
		if (started) {
			App.get().log("CountdownDialog: recorder already started, ignoring...", this);
		} else {
			// The cast requires that the dialog is shown from a GpsProgressActivity.
			started = true;
			((GpsProgressActivity) getActivity()).startRecorder();
		}
		GenUtils.sleep(200);
		dismiss();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		if (logger.isDebug()) logger.trace("creating view...");
		final View v = inflater.inflate(R.layout.countdown, container, false);
		number = (TextView) v.findViewById(R.id.number);
		final Button addSecondsButton = (Button) v.findViewById(R.id.addSecondsButton);
		addSecondsButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				final long now = System.currentTimeMillis();
				int secsRemaining = (int) ((target - now) / 1000);
				// Example: with 3 whole seconds left, this calls setTarget(3000 + 5999 = 8999), so
				// the count restarts from 8; setTarget caps the delay at 99 seconds.
				setTarget((secsRemaining * 1000) + FIVE_SECS); // add extra second
			}
		});
		final Button startNowButton = (Button) v.findViewById(R.id.startNowButton);
		startNowButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				show("Go!");
				closeAndStart();
			}
		});
		return v;
	}
}
