/*
 * Base list fragment that loads data off the UI thread and shows it in a ListView. onCreateView
 * inflates the layout, adds the empty-list view, registers itself as scroll listener and submits
 * loadList to the application's executor. loadList shows progress, runs initData, posts initUI
 * through h, builds the data with createList and posts onListLoaded. onListLoaded then hides
 * progress, either shows the empty view or updates or creates an Adapter, restores the saved
 * scroll position and sets the click listener. Scroll-state changes pause the ImageFrame views
 * registered by loadBitmap during a fling, and fire the OnListEndListener when scrolling stops on
 * the last row.
 */
package com.ixdedor.util.android;

import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.WrapperListAdapter;

import com.ixdedor.util.GenUtils;
import com.ixdedor.util.Logger;
import com.ixdedor.util.MyList;
import com.ixdedor.util.image.ImageFrame;

import java.util.List;

public abstract class I2hListFragment<E> extends I2hFragment implements AbsListView.OnScrollListener {

	private static final String SAVED_POS = "SavedPos";

	/**
	 * Row to scroll back to after the next load; onListLoaded applies it only when above 0 and
	 * then sets it to -1, while reloadList resets it to 0 so the list starts at the top.
	 */
	int savedPos;

	protected ViewGroup content;

	protected ListView listView;

	protected List<E> list;

	private static Logger logger = Logger.getLogger(I2hListFragment.class.getSimpleName());

	/**
	 * View IDs registered through loadBitmap; null until the first call, and searchAsyncImageViews
	 * looks each ID up inside every visible row.
	 */
	MyList<Integer> imgFrameIDs;

	protected abstract int getLayoutID();

	protected abstract int getListItemLayoutID();

	protected abstract int getListID();

	protected void listViewConfig(ListView listView) {
	}

	/**
	 * Returning 0 means there is no progress frame, which makes showProgressIfImplemented do
	 * nothing.
	 */
	protected int getProgressFrameID() {
		return 0;
	}

	protected abstract void setupListItem(View itemView, E item, int itemPosition);

	/**
	 * The progress frame and the list are toggled oppositely: true shows progress and hides the
	 * list, false does the reverse.
	 */
	protected void showProgressIfImplemented(final boolean showProgress) {
		final int progID = getProgressFrameID();
		if (progID != 0) {
			runOnUi(new Runnable() {
				@Override
				public void run() {
					View v = findViewById(progID);
					if (v != null) {
						v.setVisibility(showProgress ? View.VISIBLE : View.GONE);
					}

					if (listView != null) {
						listView.setVisibility(showProgress ? View.GONE : View.VISIBLE);
					}
				}
			});
		}
	}

	public View findViewById(int id) {
		// Returns null until onCreateView has inflated content.
		return content == null ? null : content.findViewById(id);
	}

	public ViewGroup getContentFrame() {
		return content;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
		// Inflated without attaching to container, since the root is returned for the framework to
		// attach.
		content = (ViewGroup) inflater.inflate(getLayoutID(), container, false);

		// save current position if we already have a list view
		if (listView != null) {
			// When the view is recreated while the old ListView is still referenced, its top row
			// is kept so onListLoaded can scroll back to it.
			savedPos = listView.getFirstVisiblePosition();
			if (logger.isDebug())
				logger.debug("list state - saving top position(" + savedPos + ") before creating new view...");
		}
		// Must come after content is assigned, because initListUI adds the empty view to content.
		initListUI();

		if (logger.isDebug())
			logger.trace("setting up list");

		// An overriding createOrFindListView must return a non-null view, since the scroll
		// listener is set on it directly.
		listView = createOrFindListView();
		listView.setOnScrollListener(this);

		listViewConfig(listView);

		// Exceptions from loadList on the executor are routed to showError instead of being lost
		// in the task.
		I2hApplication.getI2hApplication().getExecutor().submit(new Runnable() {
			@Override
			public void run() {
				try {
					loadList();
				} catch (final Exception e) {
					showError(e);
				}
			}
		});
		return content;
	}

	protected ListView createOrFindListView() {
		return (ListView) findViewById(getListID());
	}

	public ListView getListView() {
		return listView;
	}

	public List<E> getList() {
		return list;
	}

	/**
	 * Call this to refresh the view of the list if the data behind it might
	 * have changed.
	 *
	 */
	protected void notifyDataSetChanged() {
		h.post(new Runnable() {
			@Override
			public void run() {
				ListAdapter a = getAdapter();
				if (a != null) {
					// Only the nested Adapter type can be notified; getAdapter has already
					// unwrapped a WrapperListAdapter.
					if (a instanceof Adapter) {
						if (logger.isDebug())
							logger.debug("notifying adapter of changes: " + a);
						((Adapter<?>) a).notifyDataSetChanged();
					}
					else {
						logger.warn("don't know how to notifyDataSetChanged for adapter of type: " + a.getClass());
					}
				}
				else {
					logger.warn("couldn't find an adapter to notify of the changes!");
				}
			}
		});
	}

	protected int mScrollState = AbsListView.OnScrollListener.SCROLL_STATE_IDLE;

	private boolean isFlingInProgress() {
		return mScrollState == AbsListView.OnScrollListener.SCROLL_STATE_FLING;
	}

	/**
	 * May return null; onListLoaded replaces null with an empty MyList.
	 */
	protected abstract List<E> createList() throws Exception;

	/**
	 * Runs on the caller's thread; initUI is posted through h before createList runs, and
	 * onListLoaded is posted only after createList returns.
	 */
	protected void loadList() throws Exception {
		showProgressIfImplemented(true);

		initData();
		h.post(new Runnable() {
			@Override
			public void run() {
				try {
					initUI();
				} catch (Exception e) {
					showError(e);
				}
			}
		});

		final List<E> newList = createList();
		h.post(new Runnable() {
			@Override
			public void run() {
				try {
					onListLoaded(newList);
				} catch (Exception e) {
					showError(e);
				}
			}
		});
	}

	protected void loadListThread() {
		I2hApplication.getI2hApplication().run(new Runnable() {
			@Override
			public void run() {
				try {
					loadList();
				} catch (Exception e) {
					showError(e);
				}
			}
		});
	}

	/**
	 * Runs loadList, and so createList, on the calling thread; reloadListThread is the variant
	 * that hands it to the application's run method.
	 */
	public void reloadList() {
		savedPos = 0;
		try {
			loadList();
		} catch (Exception e) {
			showError(e);
		}
	}

	public void reloadListWithCurrentPosition() {
		// Captures the current top row so the reloaded list scrolls back to it; listView must
		// already exist here.
		savedPos = listView.getFirstVisiblePosition();
		I2hApplication.getI2hApplication().run(new Runnable() {

			@Override
			public void run() {
				try {
					loadList();
				} catch (Exception e) {
					showError(e);
				}
			}
		});
	}

	public void reloadListThread() {
		I2hApplication.getI2hApplication().run(new Runnable() {
			@Override
			public void run() {
				reloadList();
			}
		});
	}

	protected void onListLoaded(List<E> passedList) {
		if (logger.isDebug())
			logger.debug("onListLoaded: List size: " + (passedList == null ? "null" : passedList.size()));
		// Stored before the attachment check, so getList returns the new data even when no UI
		// update follows.
		list = passedList;
		// No context means the fragment is detached, so no views are touched.
		if (getCtx() == null) {
			logger.warn("this fragment (" + this + ") is not attached to an activity - cancelling list load...");
		}
		else {
			if (list == null) {
				if (logger.isDebug())
					logger.debug("list is null, creating new one...");
				list = new MyList<>();
			}
			if (listView == null) {
				logger.warn("cannot call onListLoaded when ListView is null!");
				return;
			}
			else {
				runOnUi(new Runnable() {
					@Override
					public void run() {
						showProgressIfImplemented(false);
						// the list will never be null, but we want to show an empty list view on empty list
						if (list.size() == 0) {
							View emptyView = getEmptyListView(getEmptyListMessage());
							listView.setEmptyView(emptyView);
							listView.setAdapter(null);
						}
						else {
							ListAdapter adapter = getAdapter();
							// An existing Adapter is reused by swapping in the new list, keeping
							// any wrapper such as header views in place.
							if (adapter != null && adapter instanceof Adapter) {
								if (logger.isDebug())
									logger.debug("updating existing adapterr");
								((Adapter<E>) adapter).setList(list);
								notifyDataSetChanged();
							}
							else {
								if (logger.isDebug())
									logger.debug("creating new adapterr");
								adapter = createAdapter(list);
								listView.setAdapter(adapter);
							}
						}
						AdapterView.OnItemClickListener ocl = getClickListener();
						if (ocl != null)
							listView.setOnItemClickListener(ocl);

						// 0 means top and -1 means already restored; e.g. savedPos 12 selects row
						// 12 and then becomes -1 so later loads don't jump again.
						if (savedPos > 0) {
							if (logger.isDebug())
								logger.debug("found saved state position: " + savedPos);
							listView.setSelection(savedPos);
							savedPos = -1;
						}
					}
				});
			}
		}
	}

	protected void runOnUi(Runnable r) {
		if (GenUtils.isUIThread())
			r.run();
		else
			h.post(r);
	}

	protected void initData() throws Exception {
	}

	protected void initUI() throws Exception {
	}

	/**
	 * The cached empty view is added only when it has no parent, as a view can belong to one
	 * parent only.
	 */
	protected void initListUI() {
		emptyView = getEmptyListView();
		if (emptyView != null) {
			if (emptyView.getParent() == null) {
				content.addView(emptyView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			}
		}
	}

	public interface OnListEndListener {
		void onEnd(int listSize);
	}

	protected void updateEmpty() {
		// If emptyView isn't a child of content, indexOfChild gives -1 and addView then appends
		// the new view at the end.
		int i = content.indexOfChild(emptyView);
		content.removeView(emptyView);
		emptyView = createEmptyListView(getEmptyListMessage());
		content.addView(emptyView, i);
	}

	View emptyView;

	/**
	 * Recycles convertView and inflates the item layout only when none is given; errors from
	 * setupListItem are logged and the row is still returned, so one bad item doesn't abort list
	 * drawing.
	 */
	protected Adapter<E> createAdapter(final List<E> list) {
		Adapter<E> adapter = new Adapter<E>(list) {
			@Override
			public View getView(final int position, View convertView, final ViewGroup parent) {
				if (logger.isDebug())
					logger.trace("getView(" + position + " parent(" + parent + ")) convertView exists: " + (convertView != null));

				if (convertView == null) {
					convertView = (getLayoutInflater().inflate(getListItemLayoutID(), null));
				}
				try {
					E item = getItem(position);
					setupListItem(convertView, item, position);
				}
				// in case the list has been modified (ie, entries deleted), this
				// might cause exceptions
				catch (IndexOutOfBoundsException ie) {
					logger.warn(ie.getMessage());
				} catch (Exception e) {
					logger.error(e.getMessage(), e);
				}
				return convertView;
			}
		};

		return adapter;
	}

	/**
	 * Returns the Adapter directly; any other non-null adapter is treated as a WrapperListAdapter
	 * and its wrapped adapter returned, and null is returned when there is no list view or
	 * adapter.
	 */
	public ListAdapter getAdapter() {
		ListAdapter a;
		if (listView == null) {
			a = null;
		}
		else {
			a = listView.getAdapter();
			if (a instanceof Adapter) {
				// all is ready
			}
			else {
				if (logger.isDebug())
					logger.debug("not an Adapter: " + a);
				// this might be a WrapperListAdapter, check if this has an Adapter
				if (a == null) {
					a = null;
				}
				else {
					WrapperListAdapter wa = (WrapperListAdapter) a;
					ListAdapter b = wa.getWrappedAdapter();
					if (logger.isDebug())
						logger.debug("using wrapped adapter: " + b);
					if (b == null) {
						a = null;
					}
					else {
						a = b;
					}
				}
			}
		}

		return a;
	}

	/**
	 * Null by default, so isScrollCompleted reports nothing unless a subclass supplies a listener.
	 */
	public OnListEndListener getOnListEndListener() {
		return null;
	}

	protected AdapterView.OnItemClickListener getClickListener() {
		AdapterView.OnItemClickListener listener = new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int pos, long id) {
				// The row id is used instead of pos: Adapter.getItemId returns the index into its
				// own list, so header rows added by a wrapper don't shift it, and a header's id of
				// -1 makes getItem return null.
				final int index = (int) id;
				E o = getItem(index);
				//if an invalid index is selected, do not call the handler
				if (o != null)
					onListClick(getItem(index), index);
			}
		};
		return listener;
	}

	public E getItem(int position) {
		// Negative positions give null; any other position indexes the list directly and must be
		// in range.
		return position > -1 ? getList().get(position) : null;
	}

	protected abstract void onListClick(E item, int index);

	/**
	 * BaseAdapter over a List whose item IDs equal positions; list must be set before getCount,
	 * getItem or isEmptyList are used.
	 */
	public static abstract class Adapter<E> extends BaseAdapter {

		protected List<E> list;

		public Adapter() {
		}

		public Adapter(List<E> list) {
			setList(list);
		}

		@Override
		public int getCount() {
			// An empty list reports no rows.
			return list.size();
		}

		public boolean isEmptyList() {
			return list.size() == 0;
		}

		/**
		 * Mutates the list object passed to setList, which after onListLoaded is the same object
		 * as the fragment's list field.
		 */
		public void remove(E itemToDelete) {
			list.remove(itemToDelete);
			notifyDataSetChanged();
		}

		public void insert(E itemToDelete, int atPos) {
			// atPos must lie between 0 and the list size inclusive.
			list.add(atPos, itemToDelete);
			notifyDataSetChanged();
		}

		@Override
		public E getItem(int position) {
			return list.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		public void setList(List<E> list) {
			this.list = list;
		}

		@Override
		public String toString() {
			StringBuilder sb = new StringBuilder();
			sb.append(Adapter.class.getSimpleName());
			sb.append("{list=").append(list);
			sb.append('}');
			return sb.toString();
		}
	}

	protected View createEmptyListView(String message) {
		TextView empty = new TextView(getCtx());
		empty.setPadding(5, 30, 5, 5);
		empty.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
		empty.setText(message);
		return empty;
	}

	protected View getEmptyListView(String message) {
		// Created lazily and hidden; ListView.setEmptyView shows it when the adapter is empty, and
		// a later call only updates the text of a TextView.
		if (emptyView == null) {
			emptyView = createEmptyListView(message);
			emptyView.setVisibility(View.GONE);
		}
		else {
			if (emptyView instanceof TextView) {
				((TextView) emptyView).setText(message);
			}
		}
		return emptyView;
	}

	protected View getEmptyListView() {
		return getEmptyListView(getEmptyListMessage());
	}

	protected String getEmptyListMessage() {
		return "No results";
	}

	public void loadBitmap(String smallViewUrl, int bitmapWidth, ImageFrame view) {
		view.setUrl(smallViewUrl);
		if (imgFrameIDs == null)
			imgFrameIDs = new MyList<>();
		// addUnique keeps each ID once, so several frames sharing an ID are all found by the
		// single lookup per row.
		imgFrameIDs.addUnique(view.getId());
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		if (logger.isDebug())
			logger.trace("searchAsync onScrollStateChanged(AbsListView view, " + scrollState + ")");
		// Images are paused or resumed only when getListView returns the list this fragment
		// listens to.
		if (getListView() == listView)
			searchAsyncImageViews(listView, scrollState == AbsListView.OnScrollListener.SCROLL_STATE_FLING);
		isScrollCompleted(scrollState);
	}

	/**
	 * Only the direct children, the currently laid-out rows, are searched; frames are paused
	 * during a fling and unpaused for any other state.
	 */
	protected void searchAsyncImageViews(ViewGroup v, boolean isFling) {
		if (imgFrameIDs != null) {
			int childCount = v.getChildCount();
			if (logger.isDebug())
				logger.debug("searchAsync found children: " + childCount);
			for (int i = 0; i < childCount; i++) {
				for (Integer imgFrameID : imgFrameIDs) {
					ImageFrame view = (ImageFrame) v.getChildAt(i).findViewById(imgFrameID);

					if (logger.isDebug())
						logger.debug("searchAsync img-frame(" + i + ")." + imgFrameID + ": " + view);
					if (view != null) {
						view.setPaused(isFling);
					}
				}
			}
		}
	}

	/**
	 * Inspect the currentScrollState value to find out if the scroll is completed.
	 *
	 * @param currentScrollState
	 */
	private void isScrollCompleted(int currentScrollState) {

		if (logger.isDebug())
			logger.trace("isScrollCompleted(" + currentScrollState + ")");

		OnListEndListener onListEndListener = getOnListEndListener();
		if (onListEndListener != null) {
			if (currentScrollState == SCROLL_STATE_IDLE) {
				// Fires when scrolling stops with the last row visible; e.g. count 20 and last
				// visible position 19 calls onEnd(20), where the count includes any header or
				// footer rows.
				if (listView.getLastVisiblePosition() == listView.getCount() - 1) {
					onListEndListener.onEnd(listView.getCount());
				}
			}
		}
	}
}
