/*
 * Replacement for the set-up builder of ActionBar-PullToRefresh
 * (uk.co.senab.actionbarpulltorefresh.library 0.9.x), which no package registry serves. Only the
 * chain the app uses exists: from(Activity).allChildrenArePullable().listener(l).setup(layout).
 * It hands the listener and the choice of pullable children to the PullToRefreshLayout, which does
 * the work.
 */
package uk.co.senab.actionbarpulltorefresh.library;

import android.app.Activity;

import uk.co.senab.actionbarpulltorefresh.library.listeners.OnRefreshListener;

public class ActionBarPullToRefresh {

	public static SetupWizard from(Activity activity) {
		return new SetupWizard(activity);
	}

	public static class SetupWizard {
		private final Activity activity;
		private boolean allChildrenArePullable = false;
		private OnRefreshListener listener;

		private SetupWizard(Activity activity) {
			this.activity = activity;
		}

		public SetupWizard allChildrenArePullable() {
			allChildrenArePullable = true;
			return this;
		}

		public SetupWizard listener(OnRefreshListener listener) {
			this.listener = listener;
			return this;
		}

		public void setup(PullToRefreshLayout layout) {
			layout.setup(activity, allChildrenArePullable, listener);
		}
	}
}
