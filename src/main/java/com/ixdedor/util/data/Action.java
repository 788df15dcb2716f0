/*
 * Base for a unit of work run against a Context. getRunnable wraps execute in a Runnable bound to
 * that Context, and toast shows a long message.
 */
package com.ixdedor.util.data;

import android.content.Context;
import android.widget.Toast;

import com.ixdedor.util.Logger;

public abstract class Action {
	private static Logger logger = Logger.getLogger("Action");

	public void toast(CharSequence msg, Context ctx) {
		Toast.makeText(ctx, msg, Toast.LENGTH_LONG).show();
	}

	public Runnable getRunnable(final Context ctx) {
		return new Runner(ctx);
	}

	public abstract void execute(Context ctx);

	/**
	 * This is an inner class, not a static one, so run can call the enclosing Action's execute.
	 */
	private class Runner implements Runnable {
		Context ctx;

		private Runner(Context ctx) {
			this.ctx = ctx;
		}

		public void run() {
			execute(ctx);
		}
	}
}
