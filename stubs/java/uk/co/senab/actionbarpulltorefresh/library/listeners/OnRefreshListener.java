/*
 * Replacement for the listener interface of ActionBar-PullToRefresh
 * (uk.co.senab.actionbarpulltorefresh.library 0.9.x), which no package registry serves. Same
 * single method as the library: called when the user has pulled a PullToRefreshLayout down far
 * enough and let go.
 */
package uk.co.senab.actionbarpulltorefresh.library.listeners;

import android.view.View;

public interface OnRefreshListener {

	/**
	 * @param view the pullable view the user pulled
	 */
	void onRefreshStarted(View view);
}
