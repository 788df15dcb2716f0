/*
 * Replacement for SwipeDismissList (de.timroes.swipetodismiss, the SwipeToDismissUndoList
 * library), which no package registry serves, and whose copy in this app had local changes
 * (a public makeScrollListener(), rows tagged "TAG_DISALLOW_SWIPE" that cannot be swiped). Only the
 * members the app calls exist.
 *
 * It listens to the touches on an AbsListView. A row dragged sideways follows the finger and
 * fades; let go past half the row's width (or flung sideways) and it slides out, then
 * OnDismissCallback.onDismiss(listView, position) is called with the row's list position (header
 * rows included) so the app can remove the item. The Undoable the app returns is kept, and a
 * popup at the bottom of the list shows the undo text with an "Undo" button. Undo calls
 * Undoable.undo() (SINGLE_UNDO: the last dismissal only, each new dismissal discards the one
 * before; MULTI_UNDO: every dismissal is kept and each tap undoes the latest). When the popup
 * times out, every Undoable still kept is discard()ed. Rows whose tag's toString() is
 * "TAG_DISALLOW_SWIPE", and header and footer rows of a ListView, are never swiped.
 */
package de.timroes.swipetodismiss;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class SwipeDismissList implements View.OnTouchListener {

	private static final String TAG_DISALLOW_SWIPE = "TAG_DISALLOW_SWIPE";
	/** how long (ms) the undo popup stays before the dismissals become final */
	private static final int AUTO_HIDE_DELAY = 5000;
	private static final long ANIMATION_TIME = 200;

	public enum UndoMode {
		SINGLE_UNDO,
		MULTI_UNDO
	}

	public interface OnDismissCallback {
		/**
		 * @param listView the list the row was dismissed from
		 * @param position the row's position in the list (header rows included)
		 * @return what undoes the dismissal, or null if it cannot be undone
		 */
		Undoable onDismiss(AbsListView listView, int position);
	}

	public abstract static class Undoable {
		public abstract void undo();

		/** the dismissal has become final */
		public void discard() {
		}
	}

	private final AbsListView listView;
	private final OnDismissCallback callback;
	private final UndoMode mode;
	private final Handler handler = new Handler(Looper.getMainLooper());

	private final int slop;
	private final int minFlingVelocity;
	private final int maxFlingVelocity;

	private boolean enabled = true;
	private boolean requireTouchBeforeDismiss = true;
	private String undoString = "Item deleted";
	private String undoMultipleString = "%d items deleted";

	private final List<Undoable> undoables = new ArrayList<Undoable>();
	private PopupWindow undoPopup;
	private TextView undoText;

	// state of the current gesture
	private float downX, downY;
	private boolean swiping;
	private View downView;
	private int downPosition = AbsListView.INVALID_POSITION;
	private VelocityTracker velocityTracker;

	public SwipeDismissList(AbsListView listView, OnDismissCallback callback, UndoMode mode) {
		this.listView = listView;
		this.callback = callback;
		this.mode = mode;
		ViewConfiguration vc = ViewConfiguration.get(listView.getContext());
		slop = vc.getScaledTouchSlop();
		minFlingVelocity = vc.getScaledMinimumFlingVelocity() * 16;
		maxFlingVelocity = vc.getScaledMaximumFlingVelocity();
		listView.setOnTouchListener(this);
		listView.setOnScrollListener(makeScrollListener());
	}

	/**
	 * If true (the default), the undo popup only starts counting down once the user touches the
	 * list again; if false it counts down as soon as it shows.
	 */
	public void setRequireTouchBeforeDismiss(boolean require) {
		this.requireTouchBeforeDismiss = require;
	}

	public void setUndoString(String undoString) {
		this.undoString = undoString;
	}

	/**
	 * Shown when several dismissals can be undone; formatted with their count (%d).
	 */
	public void setUndoMultipleString(String undoMultipleString) {
		this.undoMultipleString = undoMultipleString;
	}

	/**
	 * Swiping is turned off while the list is being scrolled. The list's scroll listener must pass
	 * its scroll state changes on to this one.
	 */
	public AbsListView.OnScrollListener makeScrollListener() {
		return new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				enabled = scrollState != AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL;
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
			}
		};
	}

	@Override
	public boolean onTouch(View view, MotionEvent ev) {
		switch (ev.getActionMasked()) {
			case MotionEvent.ACTION_DOWN: {
				if (requireTouchBeforeDismiss && !undoables.isEmpty()) {
					scheduleHide();
				}
				if (!enabled) return false;
				resetGesture();
				downView = findSwipeableRow(ev);
				if (downView != null) {
					downX = ev.getRawX();
					downY = ev.getRawY();
					downPosition = listView.getPositionForView(downView);
					velocityTracker = VelocityTracker.obtain();
					velocityTracker.addMovement(ev);
				}
				return false;
			}
			case MotionEvent.ACTION_MOVE: {
				if (velocityTracker == null || downView == null) break;
				velocityTracker.addMovement(ev);
				float deltaX = ev.getRawX() - downX;
				float deltaY = ev.getRawY() - downY;
				if (!swiping && Math.abs(deltaX) > slop && Math.abs(deltaY) < Math.abs(deltaX) / 2) {
					swiping = true;
					listView.requestDisallowInterceptTouchEvent(true);
					// stop the list from scrolling or clicking with this gesture
					MotionEvent cancel = MotionEvent.obtain(ev);
					cancel.setAction(MotionEvent.ACTION_CANCEL);
					listView.onTouchEvent(cancel);
					cancel.recycle();
				}
				if (swiping) {
					int width = Math.max(listView.getWidth(), 1);
					downView.setTranslationX(deltaX);
					downView.setAlpha(Math.max(0f, Math.min(1f, 1f - 2f * Math.abs(deltaX) / width)));
					return true;
				}
				break;
			}
			case MotionEvent.ACTION_UP: {
				if (velocityTracker == null || downView == null) break;
				boolean wasSwiping = swiping;
				float deltaX = ev.getRawX() - downX;
				velocityTracker.addMovement(ev);
				velocityTracker.computeCurrentVelocity(1000, maxFlingVelocity);
				float velocityX = velocityTracker.getXVelocity();
				float velocityY = Math.abs(velocityTracker.getYVelocity());
				int width = Math.max(listView.getWidth(), 1);
				boolean dismiss = false;
				boolean dismissRight = false;
				if (Math.abs(deltaX) > width / 2) {
					dismiss = true;
					dismissRight = deltaX > 0;
				} else if (Math.abs(velocityX) >= minFlingVelocity && velocityY < Math.abs(velocityX)
						&& Math.signum(velocityX) == Math.signum(deltaX) && wasSwiping) {
					dismiss = true;
					dismissRight = velocityX > 0;
				}
				final View row = downView;
				final int position = downPosition;
				if (wasSwiping && dismiss && position != AbsListView.INVALID_POSITION) {
					row.animate().translationX(dismissRight ? width : -width).alpha(0).setDuration(ANIMATION_TIME)
							.withEndAction(new Runnable() {
								@Override
								public void run() {
									performDismiss(row, position);
								}
							});
				} else if (wasSwiping) {
					row.animate().translationX(0).alpha(1).setDuration(ANIMATION_TIME);
				}
				resetGesture();
				return wasSwiping;
			}
			case MotionEvent.ACTION_CANCEL: {
				if (downView != null && swiping) {
					downView.animate().translationX(0).alpha(1).setDuration(ANIMATION_TIME);
				}
				resetGesture();
				break;
			}
		}
		return false;
	}

	private void resetGesture() {
		if (velocityTracker != null) {
			velocityTracker.recycle();
			velocityTracker = null;
		}
		downView = null;
		downPosition = AbsListView.INVALID_POSITION;
		swiping = false;
	}

	/** the visible row under the touch, or null if there is none or it may not be swiped */
	private View findSwipeableRow(MotionEvent ev) {
		int x = (int) ev.getX();
		int y = (int) ev.getY();
		for (int i = 0; i < listView.getChildCount(); i++) {
			View child = listView.getChildAt(i);
			if (x >= child.getLeft() && x < child.getRight() && y >= child.getTop() && y < child.getBottom()) {
				Object tag = child.getTag();
				if (tag != null && TAG_DISALLOW_SWIPE.equals(tag.toString())) {
					return null;
				}
				int position = listView.getFirstVisiblePosition() + i;
				if (listView instanceof ListView) {
					ListView lv = (ListView) listView;
					if (position < lv.getHeaderViewsCount() || position >= lv.getCount() - lv.getFooterViewsCount()) {
						return null;
					}
				}
				return child;
			}
		}
		return null;
	}

	private void performDismiss(View row, int position) {
		// the row view is reused by the list for the rows after it, so it is put back first
		row.setTranslationX(0);
		row.setAlpha(1);
		Undoable undoable = callback.onDismiss(listView, position);
		if (undoable == null) {
			return;
		}
		if (mode == UndoMode.SINGLE_UNDO) {
			discardAll();
		}
		undoables.add(undoable);
		showUndoPopup();
		if (!requireTouchBeforeDismiss) {
			scheduleHide();
		} else {
			handler.removeCallbacks(hideRunnable);
		}
	}

	private final Runnable hideRunnable = new Runnable() {
		@Override
		public void run() {
			discardAll();
			if (undoPopup != null && undoPopup.isShowing()) {
				undoPopup.dismiss();
			}
		}
	};

	private void scheduleHide() {
		handler.removeCallbacks(hideRunnable);
		handler.postDelayed(hideRunnable, AUTO_HIDE_DELAY);
	}

	private void discardAll() {
		List<Undoable> toDiscard = new ArrayList<Undoable>(undoables);
		undoables.clear();
		for (Undoable u : toDiscard) {
			u.discard();
		}
	}

	private void undoLast() {
		if (!undoables.isEmpty()) {
			undoables.remove(undoables.size() - 1).undo();
		}
		if (undoables.isEmpty()) {
			handler.removeCallbacks(hideRunnable);
			if (undoPopup != null) undoPopup.dismiss();
		} else {
			updateUndoText();
			scheduleHide();
		}
	}

	private void updateUndoText() {
		if (undoables.size() > 1) {
			undoText.setText(String.format(undoMultipleString, undoables.size()));
		} else {
			undoText.setText(undoString);
		}
	}

	private void showUndoPopup() {
		if (undoPopup == null) {
			Context ctx = listView.getContext();
			int pad = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, ctx.getResources().getDisplayMetrics());
			LinearLayout content = new LinearLayout(ctx);
			content.setOrientation(LinearLayout.HORIZONTAL);
			content.setGravity(Gravity.CENTER_VERTICAL);
			content.setBackgroundColor(Color.argb(230, 34, 34, 34));
			content.setPadding(pad * 2, pad, pad, pad);

			undoText = new TextView(ctx);
			undoText.setTextColor(Color.WHITE);
			content.addView(undoText, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));

			Button undoButton = new Button(ctx);
			undoButton.setText("Undo");
			undoButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					undoLast();
				}
			});
			content.addView(undoButton, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

			undoPopup = new PopupWindow(content, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, false);
		}
		updateUndoText();
		if (!undoPopup.isShowing() && listView.getWindowToken() != null) {
			undoPopup.setWidth(listView.getWidth() > 0 ? listView.getWidth() : ViewGroup.LayoutParams.MATCH_PARENT);
			undoPopup.showAtLocation(listView, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
		}
	}
}
