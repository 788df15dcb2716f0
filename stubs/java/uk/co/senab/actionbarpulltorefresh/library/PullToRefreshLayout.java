/*
 * Replacement for the container view of ActionBar-PullToRefresh
 * (uk.co.senab.actionbarpulltorefresh.library 0.9.x), which no package registry serves. Only the
 * members the app calls exist (the XML constructor, setRefreshComplete, setEnabled and what
 * ActionBarPullToRefresh.SetupWizard.setup uses).
 *
 * It is a FrameLayout around the pullable views. When the user drags down on a pullable child
 * that is already scrolled to its top, a header strip at the top of the layout follows the pull;
 * let go after pulling far enough and the layout turns to "refreshing" and calls the
 * OnRefreshListener with the pulled child. It stays refreshing (header showing a spinner) until
 * setRefreshComplete() is called. A disabled layout (setEnabled(false)) does not react to pulls.
 */
package uk.co.senab.actionbarpulltorefresh.library;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import uk.co.senab.actionbarpulltorefresh.library.listeners.OnRefreshListener;

public class PullToRefreshLayout extends FrameLayout {

	private static final String TEXT_PULL = "Pull to refresh";
	private static final String TEXT_RELEASE = "Release to refresh";
	private static final String TEXT_REFRESHING = "Loading\u2026";

	private OnRefreshListener listener;
	private boolean allChildrenArePullable = false;
	private boolean refreshing = false;

	private final int touchSlop;
	/** how far (px) the user has to pull before letting go starts a refresh */
	private final int refreshDistance;

	private float downY;
	private boolean pulling = false;
	private View pulledView;

	private LinearLayout header;
	private TextView headerText;
	private ProgressBar headerProgress;

	public PullToRefreshLayout(Context context) {
		this(context, null);
	}

	public PullToRefreshLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		refreshDistance = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 80, getResources().getDisplayMetrics());
	}

	void setup(Activity activity, boolean allChildrenArePullable, OnRefreshListener listener) {
		this.allChildrenArePullable = allChildrenArePullable;
		this.listener = listener;
		if (header == null) {
			createHeader(activity);
		}
	}

	private void createHeader(Context ctx) {
		header = new LinearLayout(ctx);
		header.setOrientation(LinearLayout.HORIZONTAL);
		header.setGravity(Gravity.CENTER);
		header.setBackgroundColor(Color.argb(230, 51, 51, 51));
		int pad = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, getResources().getDisplayMetrics());
		header.setPadding(pad, pad, pad, pad);

		headerProgress = new ProgressBar(ctx, null, android.R.attr.progressBarStyleSmall);
		headerProgress.setIndeterminate(true);
		headerProgress.setVisibility(View.GONE);
		header.addView(headerProgress, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

		headerText = new TextView(ctx);
		headerText.setTextColor(Color.WHITE);
		headerText.setPadding(pad, 0, pad, 0);
		header.addView(headerText, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

		header.setVisibility(View.GONE);
		addView(header, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.TOP));
	}

	public boolean isRefreshing() {
		return refreshing;
	}

	/**
	 * Ends the refresh the listener was told of: the header goes away and pulls work again. Safe
	 * to call from any thread and when no refresh is running.
	 */
	public void setRefreshComplete() {
		if (Looper.myLooper() != Looper.getMainLooper()) {
			post(new Runnable() {
				@Override
				public void run() {
					setRefreshComplete();
				}
			});
			return;
		}
		refreshing = false;
		pulling = false;
		if (header != null) {
			header.setVisibility(View.GONE);
			headerProgress.setVisibility(View.GONE);
		}
	}

	@Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		if (!enabled) {
			pulling = false;
			if (header != null && !refreshing) header.setVisibility(View.GONE);
		}
	}

	/** the pullable child under the point, or null */
	private View findPullableChild(float x, float y) {
		if (!allChildrenArePullable) return null;
		for (int i = getChildCount() - 1; i >= 0; i--) {
			View child = getChildAt(i);
			if (child == header || child.getVisibility() != View.VISIBLE) continue;
			if (x >= child.getLeft() && x < child.getRight() && y >= child.getTop() && y < child.getBottom()) {
				return child;
			}
		}
		return null;
	}

	private boolean canPull() {
		return isEnabled() && !refreshing && listener != null && header != null;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (!canPull()) return false;
		switch (ev.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				pulling = false;
				downY = ev.getY();
				pulledView = findPullableChild(ev.getX(), ev.getY());
				break;
			case MotionEvent.ACTION_MOVE:
				// A pull starts only on a downward drag while the child cannot scroll up any more.
				if (pulledView != null && !pulling && ev.getY() - downY > touchSlop
						&& !pulledView.canScrollVertically(-1)) {
					pulling = true;
					downY = ev.getY();
					showPull(0);
					return true;
				}
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				pulledView = null;
				break;
		}
		return pulling;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (!pulling) {
			return super.onTouchEvent(ev);
		}
		switch (ev.getActionMasked()) {
			case MotionEvent.ACTION_MOVE:
				showPull(ev.getY() - downY);
				return true;
			case MotionEvent.ACTION_UP:
				pulling = false;
				if (ev.getY() - downY >= refreshDistance && canPull()) {
					startRefresh();
				} else {
					header.setVisibility(View.GONE);
				}
				pulledView = null;
				return true;
			case MotionEvent.ACTION_CANCEL:
				pulling = false;
				header.setVisibility(View.GONE);
				pulledView = null;
				return true;
		}
		return true;
	}

	private void showPull(float distance) {
		header.setVisibility(View.VISIBLE);
		headerProgress.setVisibility(View.GONE);
		headerText.setText(distance >= refreshDistance ? TEXT_RELEASE : TEXT_PULL);
	}

	private void startRefresh() {
		refreshing = true;
		header.setVisibility(View.VISIBLE);
		headerProgress.setVisibility(View.VISIBLE);
		headerText.setText(TEXT_REFRESHING);
		View view = pulledView;
		listener.onRefreshStarted(view);
	}
}
