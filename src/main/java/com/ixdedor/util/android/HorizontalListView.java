package com.ixdedor.util.android;

import android.content.Context;
import android.database.DataSetObserver;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.Scroller;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * A list that lays its adapter's views out side by side and scrolls them horizontally, by dragging
 * and flinging. Only the views on screen are children; a view scrolled off is kept (per view type)
 * and given back to the adapter as the convertView of the next item. A tap on an item goes to the
 * OnItemClickListener, and the scroll state (the AbsListView.OnScrollListener values: 0 idle, 1
 * touch scroll, 2 fling) to the OnScrollListener.
 */
public class HorizontalListView extends AdapterView<ListAdapter> {

	public interface OnScrollListener {
		void onScrollStateChanged(int scrollState);
	}

	private ListAdapter adapter;
	private OnScrollListener onScrollListener;
	private int scrollState = AbsListView.OnScrollListener.SCROLL_STATE_IDLE;

	/**
	 * Adapter position of the first child, and that child's left edge (0 or less while the list is
	 * scrolled into that item).
	 */
	private int firstPosition;
	private int firstLeft;
	private int selectedPosition = INVALID_POSITION;
	private boolean dataChanged;
	private int heightMeasureSpec;

	/**
	 * Views scrolled off, by view type.
	 */
	private final List<LinkedList<View>> recycled = new ArrayList<LinkedList<View>>();

	private final int touchSlop;
	private final int minimumVelocity;
	private final int maximumVelocity;
	private VelocityTracker velocityTracker;
	private float downX;
	private float lastX;
	private boolean dragging;

	private final Scroller scroller;
	private int lastFlingX;

	private final DataSetObserver dataObserver = new DataSetObserver() {
		@Override
		public void onChanged() {
			dataChanged = true;
			requestLayout();
		}

		@Override
		public void onInvalidated() {
			// The data is gone: start again from the first item.
			dataChanged = true;
			firstPosition = 0;
			firstLeft = 0;
			requestLayout();
		}
	};

	private final Runnable flingRunnable = new Runnable() {
		@Override
		public void run() {
			boolean more = scroller.computeScrollOffset();
			if (more) {
				int x = scroller.getCurrX();
				int dx = x - lastFlingX;
				lastFlingX = x;
				// The fling stops at either end of the list.
				if (moveBy(dx)) {
					scroller.forceFinished(true);
					more = false;
				}
			}
			if (more) {
				ViewCompat.postOnAnimation(HorizontalListView.this, this);
			} else {
				setScrollState(AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
			}
		}
	};

	public HorizontalListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		ViewConfiguration configuration = ViewConfiguration.get(context);
		touchSlop = configuration.getScaledTouchSlop();
		minimumVelocity = configuration.getScaledMinimumFlingVelocity();
		maximumVelocity = configuration.getScaledMaximumFlingVelocity();
		scroller = new Scroller(context);
	}

	public void setOnScrollListener(OnScrollListener listener) {
		onScrollListener = listener;
	}

	@Override
	public ListAdapter getAdapter() {
		return adapter;
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		if (this.adapter != null) {
			this.adapter.unregisterDataSetObserver(dataObserver);
		}
		this.adapter = adapter;
		if (adapter != null) {
			adapter.registerDataSetObserver(dataObserver);
		}
		stopFling();
		if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_FLING) {
			setScrollState(AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
		}
		removeAllViewsInLayout();
		recycled.clear();
		firstPosition = 0;
		firstLeft = 0;
		selectedPosition = INVALID_POSITION;
		dataChanged = false;
		requestLayout();
		invalidate();
	}

	@Override
	public int getCount() {
		return adapter == null ? 0 : adapter.getCount();
	}

	@Override
	public int getFirstVisiblePosition() {
		return firstPosition;
	}

	@Override
	public int getLastVisiblePosition() {
		return firstPosition + getChildCount() - 1;
	}

	/**
	 * The view of the item last given to setSelection, while it is on screen.
	 */
	@Override
	public View getSelectedView() {
		int index = selectedPosition - firstPosition;
		return index >= 0 && index < getChildCount() ? getChildAt(index) : null;
	}

	/**
	 * Scrolls the list so that the item at the position is the first one shown.
	 */
	@Override
	public void setSelection(int position) {
		stopFling();
		setScrollState(AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
		selectedPosition = position;
		recycleAll();
		firstPosition = Math.max(0, Math.min(position, getCount() - 1));
		firstLeft = 0;
		requestLayout();
		invalidate();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		this.heightMeasureSpec = heightMeasureSpec;

		// Unless its height is fixed, the list is as high as its items (measured by the first one).
		int heightMode = MeasureSpec.getMode(heightMeasureSpec);
		if (heightMode != MeasureSpec.EXACTLY && getCount() > 0) {
			View item = getChildCount() > 0 ? getChildAt(0) : obtainView(0);
			measureItem(item);
			int height = item.getMeasuredHeight() + getPaddingTop() + getPaddingBottom();
			if (heightMode == MeasureSpec.AT_MOST) {
				height = Math.min(height, MeasureSpec.getSize(heightMeasureSpec));
			}
			if (item.getParent() == null) {
				recycle(item);
			}
			setMeasuredDimension(getMeasuredWidth(), height);
		}
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		if (adapter == null) {
			return;
		}

		if (dataChanged) {
			// Every item is made again from the new data, from the same place on.
			dataChanged = false;
			recycleAll();
			if (firstPosition >= getCount()) {
				firstPosition = Math.max(0, getCount() - 1);
				firstLeft = 0;
			}
		}

		// Measure and place the children there are, then fill up and keep the list within its ends.
		int childLeft = firstLeft;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			measureItem(child);
			placeItem(child, childLeft);
			childLeft += child.getMeasuredWidth();
		}
		fill();
		keepWithinEnds();
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		trackVelocity(ev);
		switch (ev.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				downX = lastX = ev.getX();
				dragging = false;
				stopFlingToDrag();
				break;
			case MotionEvent.ACTION_MOVE:
				if (!dragging) {
					startDragIfMoved(ev.getX());
				}
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				endTouch();
				break;
		}
		// Taken over from the children once the finger has moved sideways.
		return dragging;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		trackVelocity(ev);
		switch (ev.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				downX = lastX = ev.getX();
				stopFlingToDrag();
				return true;
			case MotionEvent.ACTION_MOVE:
				float x = ev.getX();
				if (!dragging) {
					startDragIfMoved(x);
				}
				if (dragging) {
					int dx = (int) (lastX - x);
					// Keeps the fraction for the next move.
					lastX -= dx;
					moveBy(dx);
				}
				break;
			case MotionEvent.ACTION_UP:
				if (dragging) {
					velocityTracker.computeCurrentVelocity(1000, maximumVelocity);
					int velocity = (int) velocityTracker.getXVelocity();
					if (Math.abs(velocity) > minimumVelocity) {
						startFling(-velocity);
					} else {
						setScrollState(AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
					}
				} else {
					clickItemAt(ev.getX());
					setScrollState(AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
				}
				endTouch();
				break;
			case MotionEvent.ACTION_CANCEL:
				setScrollState(AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
				endTouch();
				break;
		}
		return true;
	}

	private void trackVelocity(MotionEvent ev) {
		if (velocityTracker == null) {
			velocityTracker = VelocityTracker.obtain();
		}
		velocityTracker.addMovement(ev);
	}

	private void endTouch() {
		dragging = false;
		if (velocityTracker != null) {
			velocityTracker.recycle();
			velocityTracker = null;
		}
	}

	/**
	 * A touch during a fling stops it, and the gesture goes on as a drag.
	 */
	private void stopFlingToDrag() {
		if (!scroller.isFinished()) {
			stopFling();
			dragging = true;
			setScrollState(AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL);
		}
	}

	private void startDragIfMoved(float x) {
		if (Math.abs(x - downX) > touchSlop) {
			dragging = true;
			lastX = x;
			ViewParent parent = getParent();
			if (parent != null) {
				parent.requestDisallowInterceptTouchEvent(true);
			}
			setScrollState(AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL);
		}
	}

	private void startFling(int velocity) {
		lastFlingX = 0;
		scroller.fling(0, 0, velocity, 0, Integer.MIN_VALUE, Integer.MAX_VALUE, 0, 0);
		setScrollState(AbsListView.OnScrollListener.SCROLL_STATE_FLING);
		ViewCompat.postOnAnimation(this, flingRunnable);
	}

	private void stopFling() {
		scroller.forceFinished(true);
		removeCallbacks(flingRunnable);
	}

	private void setScrollState(int state) {
		if (state != scrollState) {
			scrollState = state;
			if (onScrollListener != null) {
				onScrollListener.onScrollStateChanged(state);
			}
		}
	}

	private void clickItemAt(float x) {
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			if (x >= child.getLeft() && x < child.getRight()) {
				int position = firstPosition + i;
				performItemClick(child, position, adapter.getItemId(position));
				return;
			}
		}
	}

	/**
	 * Moves the items dx pixels to the left (to the right for a negative dx), bringing in the items
	 * that come on screen. Returns true when an end of the list stopped the move.
	 */
	private boolean moveBy(int dx) {
		if (adapter == null || getChildCount() == 0) {
			return true;
		}
		offsetItems(-dx);
		firstLeft -= dx;
		fill();
		boolean stopped = keepWithinEnds();
		invalidate();
		return stopped;
	}

	private void offsetItems(int dx) {
		for (int i = 0; i < getChildCount(); i++) {
			getChildAt(i).offsetLeftAndRight(dx);
		}
	}

	/**
	 * Removes the items that are off screen and adds the ones that have come on, on both sides.
	 */
	private void fill() {
		removeOffScreen();

		int width = getWidth();
		int count = getCount();

		int right = getChildCount() > 0 ? getChildAt(getChildCount() - 1).getRight() : firstLeft;
		int position = firstPosition + getChildCount();
		while (right < width && position < count) {
			View child = addItem(position, getChildCount());
			placeItem(child, right);
			right += child.getMeasuredWidth();
			position++;
		}

		while (firstLeft > 0 && firstPosition > 0) {
			firstPosition--;
			View child = addItem(firstPosition, 0);
			firstLeft -= child.getMeasuredWidth();
			placeItem(child, firstLeft);
		}

		removeOffScreen();
	}

	/**
	 * One child always stays, so the list knows where it is.
	 */
	private void removeOffScreen() {
		while (getChildCount() > 1 && getChildAt(0).getRight() <= 0) {
			View child = getChildAt(0);
			removeViewInLayout(child);
			recycle(child);
			firstPosition++;
			firstLeft = getChildAt(0).getLeft();
		}
		int width = getWidth();
		while (getChildCount() > 1 && getChildAt(getChildCount() - 1).getLeft() >= width) {
			View child = getChildAt(getChildCount() - 1);
			removeViewInLayout(child);
			recycle(child);
		}
	}

	/**
	 * Moves the items back if the last one has come off the right edge or the first one off the
	 * left edge (when all items fit, they start at the left edge). Returns true if they were moved.
	 */
	private boolean keepWithinEnds() {
		if (getChildCount() == 0) {
			return false;
		}
		boolean moved = false;
		int width = getWidth();

		int lastRight = getChildAt(getChildCount() - 1).getRight();
		if (firstPosition + getChildCount() == getCount() && lastRight < width) {
			int shift = width - lastRight;
			if (firstPosition == 0) {
				shift = Math.min(shift, -firstLeft);
			}
			if (shift > 0) {
				offsetItems(shift);
				firstLeft += shift;
				fill();
				moved = true;
			}
		}

		if (firstPosition == 0 && firstLeft > 0) {
			offsetItems(-firstLeft);
			firstLeft = 0;
			fill();
			moved = true;
		}
		return moved;
	}

	private View addItem(int position, int index) {
		View child = obtainView(position);
		addViewInLayout(child, index, child.getLayoutParams(), true);
		measureItem(child);
		return child;
	}

	/**
	 * The adapter's view for the position, given a recycled view of its type to reuse.
	 */
	private View obtainView(int position) {
		int viewType = adapter.getItemViewType(position);
		View convertView = null;
		if (viewType >= 0 && viewType < recycled.size() && !recycled.get(viewType).isEmpty()) {
			convertView = recycled.get(viewType).removeFirst();
		}
		View child = adapter.getView(position, convertView, this);

		ViewGroup.LayoutParams params = child.getLayoutParams();
		ItemLayoutParams itemParams;
		if (params instanceof ItemLayoutParams) {
			itemParams = (ItemLayoutParams) params;
		} else if (params == null) {
			itemParams = new ItemLayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
		} else {
			itemParams = new ItemLayoutParams(params);
		}
		itemParams.viewType = viewType;
		child.setLayoutParams(itemParams);
		return child;
	}

	private void recycle(View child) {
		int viewType = ((ItemLayoutParams) child.getLayoutParams()).viewType;
		if (viewType < 0) {
			// ITEM_VIEW_TYPE_IGNORE: the adapter does not want it back.
			return;
		}
		while (recycled.size() <= viewType) {
			recycled.add(new LinkedList<View>());
		}
		recycled.get(viewType).add(child);
	}

	private void recycleAll() {
		for (int i = 0; i < getChildCount(); i++) {
			recycle(getChildAt(i));
		}
		removeAllViewsInLayout();
	}

	private void measureItem(View child) {
		ViewGroup.LayoutParams params = child.getLayoutParams();
		int widthSpec = getChildMeasureSpec(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), 0, params.width);
		int heightSpec = getChildMeasureSpec(heightMeasureSpec, getPaddingTop() + getPaddingBottom(), params.height);
		child.measure(widthSpec, heightSpec);
	}

	private void placeItem(View child, int left) {
		int top = getPaddingTop();
		child.layout(left, top, left + child.getMeasuredWidth(), top + child.getMeasuredHeight());
	}

	/**
	 * Layout params that remember the view type of the item, for recycling.
	 */
	private static class ItemLayoutParams extends ViewGroup.LayoutParams {
		int viewType;

		ItemLayoutParams(int width, int height) {
			super(width, height);
		}

		ItemLayoutParams(ViewGroup.LayoutParams source) {
			super(source);
		}
	}
}
