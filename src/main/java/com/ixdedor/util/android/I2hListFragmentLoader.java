/*
 * Shows a list of items in a ListView. loadPageContent inflates the layout, adds the empty-list
 * view and finds the ListView, then either rebinds a list it already holds or calls loadList,
 * which builds the data through createList in an I2hTask and passes it to onListLoaded.
 * onListLoaded creates or refreshes the nested Adapter and restores a saved scroll position. The
 * lifecycle callbacks steer that step through the shared fields list, adapter, savedPos and
 * wasPaused.
 */
package com.ixdedor.util.android;

import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.ixdedor.util.Logger;
import com.ixdedor.util.MyList;
import com.ixdedor.util.Printer;
import com.ixdedor.util.image.ImageFrame;

import java.util.List;

public abstract class I2hListFragmentLoader<E> extends I2hFragmentLoader
implements AbsListView.OnScrollListener {

	private static Logger logger = Logger.getLogger("I2hListFragmentLoader");

	protected ListView listView;
	/**
	 * Holds the last list given to onListLoaded and may be null; loadPageContent treats null as
	 * "data must be created" and calls loadList.
	 */
	private List<E> list;
	protected Adapter<E> adapter;
	protected View content;
	View emptyView;

	/**
	 * Row index to jump to on the next onListLoaded; it is reset to zero there once used, so a
	 * saved position is applied only once.
	 */
	protected int savedPos;
	/**
	 * Set by onPause and reload so the next onListLoaded calls setAdapter again on an existing
	 * adapter; cleared at the end of onListLoaded.
	 */
	boolean wasPaused;

	private static final String SAVED_POS = "I2hListSavedPosition";

	@Override
	protected void initData() throws Exception {
		/*
		 * No-op, the list itself is created in loadList()
		 */
	}

	protected void listViewConfig(ListView lv){
		/**
		 * To be overriden when necessary
		 */
	}

	public ListView getListView() {
		return listView;
	}

	public List<E> getList() {
		return list;
	}

	/**
	 * Posts to the handler h, so the refresh runs on that handler's thread; the null check covers
	 * calls made before any adapter was created.
	 */
	protected void notifyDataSetChanged()
	{
		h.post(new Runnable(){
			public void run() {
				if (adapter != null){
					adapter.notifyDataSetChanged();
				}
			}});
	}

	private boolean isFlingInProgress() {
		return mScrollState == SCROLL_STATE_FLING;
	}

	/**
	 * Inflation comes first so initUI and the ListView lookup see the layout's views, and the
	 * scroll listener is set before listViewConfig so a subclass can still change it there. Any
	 * exception, including a failed ListView cast, goes to showError.
	 */
	protected void loadPageContent() throws Exception{
		try{

			if (logger.isDebug())
				logger.trace("inflating layout");
			getLayoutInflater().inflate(getLayoutID(), getContentFrame());
			initUI();
			initListUI();

			if (logger.isDebug())
				logger.debug("creating/finding list view for " + this);
			listView = createOrFindListView();
			listView.setOnScrollListener(this);
			listViewConfig(listView);

			// list will be null first time, and so it will call loadList first time
			if (list != null) { 
				onListLoaded(list);
			} else {
				loadList();
			}
		}catch(Exception e){
			showError(e);
		}
	}

	protected ListView createOrFindListView() {
		return (ListView)findViewById(getListID());
	}

	/**
	 * The task's initData fills the list field from createList; its initUI calls the fragment's
	 * initUI and then onListLoaded with that list. Task errors are wrapped by ErrorMsg.create
	 * before showError.
	 */
	protected void loadList() throws Exception{

		new I2hTask(getCtx()){

			@Override
			protected void initData() throws Exception {
				// Pull the data from wherever 
				list = createList();
			}

			@Override
			protected void initUI() throws Exception {
				// bind to ui
				if (logger.isDebug())
					logger.trace("created list, calling initUI...");
				I2hListFragmentLoader.this.initUI();
				if (logger.isDebug())
					logger.trace("initUI finished, calling onListLoaded...");
				I2hListFragmentLoader.this.onListLoaded(list);
				if (logger.isDebug())
					logger.trace("onListLoaded finished.");
			}

			@Override
			protected void onError(Throwable e) {
				I2hListFragmentLoader.this.showError(ErrorMsg.create(e));
			}
		}.start();
	}

	/**
	 * Clears savedPos first so the reloaded list opens at the top, then runs loadList on the
	 * application's executor; a missing context only prints a stack trace and the load still goes
	 * ahead.
	 */
	protected void loadListThread() {
		if (getCtx() == null)
			Printer.printStack("Why are we calling loadListThread with no activity attached?");
		savedPos = 0;
		I2hApplication.getI2hApplication().getExecutor().submit(new Runnable(){
			public void run() {
				try {
					loadList();
				} catch (Exception e) {
					showError(e);
				}
			}
		});
	}

	protected boolean isHeaderOrFooterEnabled() {
		return true;
	}


	/**
	 * Unlike loadListThread this leaves savedPos alone, so a position set beforehand is still
	 * restored.
	 */
	protected void reloadListThread(){

		I2hApplication.getI2hApplication().getExecutor().submit(new Runnable(){

			public void run() {
				reloadList();
			}

		});
	}

	/**
	 * Should always be called in a thread, otherwise it will lock up the UI.
	 * For doing the proper call to call this, call reloadListThread() instead of this method.
	 */
	public void reloadList() {
		try {
			loadList();
		} catch (Exception e) {
			showError(e);
		}
	}

	/**
	 * Should always be called from UI thread, otherwise you can experience asynch issues.
	 * @param list
	 */
	protected void onListLoaded(List<E> list) { 

		if (logger.isDebug())
			logger.trace("showing list("+(list == null ? 0 : list.size())+")");
		// The field is assigned before the null check below, so a null argument keeps the field
		// null and the next loadPageContent loads again; only the local variable becomes an empty
		// MyList.
		this.list = list;
		
		if (getCtx() == null) {
			logger.warn("this fragment (" + this + ") has not yet been attached to an activity - cancelling list load...");
		} else {

			if (list == null)
				list = new MyList<E>();

			if (listView == null){

				logger.warn("cannot call onListLoaded when ListView is null!");
				if (logger.isDebug())
					Printer.printStack("onListLoaded - where's the listView?");

			} else {

				// for when we're using the nested scroll listview, this is needed to
				// push the list fully to the top of the screen while its loading
				View tmpHeader = new View(getCtx());

				// A new adapter is built the first time and also whenever the current one shows
				// the empty placeholder, so a list going from empty to filled gets a fresh
				// adapter; otherwise rows are swapped in with setList.
				if (adapter == null || adapter.isEmptyList()) {
					if (logger.isDebug())
						logger.trace("creating new adapter");
					adapter = createAdapter(list);
					if (isHeaderOrFooterEnabled())
						listView.addHeaderView(tmpHeader);
					listView.setAdapter(adapter);
					if (isHeaderOrFooterEnabled())
						listView.removeHeaderView(tmpHeader);
				} else {
					if (logger.isDebug())
						logger.trace("updating existing adapter, wasPaused: " + wasPaused);
					adapter.setList(list);
					// anything other than restoring after onPause, don't call setAdapter...
					if (wasPaused) {
						if (isHeaderOrFooterEnabled())
							listView.addHeaderView(tmpHeader);
						listView.setAdapter(adapter);
						if (isHeaderOrFooterEnabled())
							listView.removeHeaderView(tmpHeader);
					}
				}

				// restore the saved position here
				if (savedPos > 0) {
					if (logger.isDebug())
						logger.trace("found saved state position: " + savedPos);
					// Example: savedPos 12 with a 10-item list falls back to 0 and setSelection(0)
					// shows the top; savedPos 4 with that list jumps to row 4.
					if (savedPos >= list.size()) {
						logger.warn("resetting savedPos to zero because it is longer than this list size("+list.size()+")");
						savedPos = 0;
					}
					listView.setSelection(savedPos); // this jumps without animation
					savedPos = 0;
				} else {
					if (logger.isDebug()) {
						logger.trace("no saved pos found");
					}
				}

				listView.setVisibility(View.VISIBLE);
				
				if (logger.isDebug())
					logger.trace("finished onListLoaded - setting wasPaused to false");
				wasPaused = false; // reset the wasPaused variable

				onPageContentLoaded();
			}			
		}
	}

	@Override
	public void onPause(){
		super.onPause();
		if (logger.isDebug())
			logger.debug("onPause - setting wasPaused to true");
		wasPaused = true; // makes the next onListLoaded set the adapter again
	}
	
	/**
	 * Marks the fragment as paused and drops the list so that it gets created again.
	 */
	@Override
	public void reload() {
		wasPaused = true;
		list = null; // force the data to get reloaded
		super.reload();
	}

	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);

		if(savedInstanceState != null) {
			savedPos = savedInstanceState.getInt(SAVED_POS);
			if (logger.isDebug())
				logger.debug("found saved state position i: " + savedPos);
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		ListView theLV = getListView();
		if (theLV != null) {
			// Only the first visible row index is stored; with no ListView yet nothing is written.
			savedPos = theLV.getFirstVisiblePosition();
			outState.putInt(SAVED_POS, savedPos);
			if (logger.isDebug())
				logger.debug("saved state to memory...");
		}
		super.onSaveInstanceState(outState);
	}

	protected Adapter createAdapter(List<E> list) {
		return new Adapter<E>(list, this);
	}
	
	@Override
	protected abstract int getLayoutID();

	protected abstract int getListID();

	protected abstract int getListItemLayoutID();

	protected abstract List<E> createList() throws Exception;

	public interface OnListEndListener {
		void onEnd(int pageNumber);
	}

	public OnListEndListener getOnListEndListener() {
		return null;
	}

	/**
	 * Adapter.getView calls the returned listener with a null parent and view and id 0, so only
	 * the position can be relied on.
	 */
	protected AdapterView.OnItemClickListener getClickListener() {
		return new AdapterView.OnItemClickListener(){
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				onListClick(getItem(position), position);
			}
		};
	}

	/**
	 * Only valid once onListLoaded has created the adapter; before that the field is null.
	 */
	public E getItem(int position) {
		return adapter.getItem(position);
	}

	protected abstract void onListClick(E item, int position);

	protected abstract void setupListItem(View rowView, E data, int position);

	/**
	 * The first call creates the view and hides it with GONE; later calls reuse it and change the
	 * text only when it is a TextView, so a custom non-TextView empty view keeps its first
	 * content.
	 */
	protected View getEmptyListView(String message) {
		if (emptyView == null) {
			emptyView = createEmptyListView(message);
			emptyView.setVisibility(View.GONE);
		} else if (emptyView instanceof TextView) {
			((TextView)emptyView).setText(message);
		}
		return emptyView;
	}

	protected View createEmptyListView(String message) {
		TextView t = new TextView(getCtx());
		t.setPadding(5, 30, 5, 5);
		t.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
		t.setText(message);
		return t;
	}

	protected View getEmptyListView() {
		return getEmptyListView(getEmptyListMessage());
	}

	protected String getEmptyListMessage() {
		return "No results";
	}

	MyList<Integer> imgFrameIDs;
	/**
	 * Does the synchronus version of this call, basically
	 * @param photoUrl
	 * @param position
	 * @param frame
	 */
	public void loadBitmap(String photoUrl, int position, ImageFrame frame) {
		// there's no real asynch loading stuff in this class, so we can just do this and 
		// wait for this class to be inherited by classes that do the real asynch loading
		frame.setUrl(photoUrl); 
		if (imgFrameIDs == null) {
			imgFrameIDs = new MyList<Integer>();
		}
		imgFrameIDs.addUnique(frame.getId());
	}

	protected int mScrollState = SCROLL_STATE_IDLE;

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,int visibleItemCount, int totalItemCount) {
		// no-op
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		isScrollCompleted(scrollState);
	}

	protected void searchAsyncImageViews(ViewGroup viewGroup, boolean isPause){
		// ignore this cuz we don't do anything async-y here
		if (logger.isDebug())
			logger.debug("ignoring call to searchAsyncImageViews(ViewGroup viewGroup, " + isPause + ")");
	}

	/**
	 * Runs only when scrolling comes to rest and getOnListEndListener returns non-null. Example:
	 * with 20 rows, a last visible position of 19 calls onEnd(20), while 18 does nothing. The
	 * count comes from the ListView, so an empty list still counts its one placeholder row.
	 */
	private void isScrollCompleted(int currentScrollState) {
		if (logger.isDebug())
			logger.trace("isScrollCompleted("+currentScrollState+")");
		
		OnListEndListener onListEndListener = getOnListEndListener();
		if ((onListEndListener != null) && (currentScrollState == SCROLL_STATE_IDLE)) {
            if (listView.getLastVisiblePosition() == listView.getCount()-1) {
            		onListEndListener.onEnd(listView.getCount());
            }
        }
	}


	/**
	 * Saves the current first visible row so the onListLoaded after loadList jumps back to it;
	 * with no ListView any earlier savedPos is kept.
	 */
	public void reloadListWithCurrentPosition() {
		if (listView != null) {
			savedPos = listView.getFirstVisiblePosition();
		}
		I2hApplication.getI2hApplication().run(new Runnable(){
			public void run() {
				try {
					loadList();
				} catch (Exception e) {
					showError(e);
				}
			}});
	}
	
	/**
	 * Note that this method is not used if you override createOrFIndListView and 
	 * completely do your own list stuff.
	 */
	protected void initListUI() {
		// Adds the empty view only while it has no parent, so repeated page loads do not add it a
		// second time.
		emptyView = getEmptyListView();
		if (emptyView != null && emptyView.getParent() == null) {
			getContentFrame().addView(emptyView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT));
		}
	}

	protected void updateEmpty() {
		// If emptyView is not in the frame, indexOfChild gives -1 and addView appends the new view
		// at the end; otherwise the new view takes the old one's slot.
		int index = getContentFrame().indexOfChild(emptyView);
		getContentFrame().removeView(emptyView);
		emptyView = createEmptyListView(getEmptyListMessage());
		getContentFrame().addView(emptyView,index);
	}


	/**
	 * While the list it was given is empty it reports one row and draws the fragment's empty
	 * message instead of items.
	 */
	public static class Adapter<F> extends ArrayAdapter<F>{
		I2hListFragmentLoader<F> frag;
		boolean empty;


		public Adapter(List<F> list, I2hListFragmentLoader<F> fragmentLoader){
			// Resource id 0 is passed because getView builds every row itself and ArrayAdapter's
			// default row view is never used.
			super(fragmentLoader.getCtx(), 0);
			this.frag = fragmentLoader;
			setList(list);
		}

		@Override
		public int getCount() {
			return isEmptyList() ? 1 : super.getCount();
		}

		public boolean isEmptyList() {
			return empty;
		}

		public long getItemId(int position){
			return position;
		}

		/**
		 * The list must not be null because size() is called on it; empty is computed from the new
		 * list before its items are copied in.
		 */
		public void setList(List<F> list) {
			empty = list.size() == 0;
			clear();
			addAll(list);
			notifyDataSetChanged();
		}

		@Override
		public boolean areAllItemsEnabled() {
			return true;
		}

		public View getView(final int position, View convertView, ViewGroup parent) 
		{
			View result;

			if (isEmptyList()) {
				result = frag.createEmptyListView(frag.getEmptyListMessage());
			} else {
				if (convertView == null){
					convertView = frag.getLayoutInflater().inflate(frag.getListItemLayoutID(),null);
				}

				// The listener is reattached on every bind so a recycled row reports its current
				// position, not the one it was first built for; a null listener leaves the row
				// non-clickable.
				final AdapterView.OnItemClickListener listener = frag.getClickListener();
				if (listener != null) {
					if (logger.isDebug())
						logger.trace("assigning click listener to list: " + listener);
					convertView.setOnClickListener(new View.OnClickListener(){
						@Override
						public void onClick(View v) {
							listener.onItemClick(null, null, position,0);
						}});
				} else {
					convertView.setClickable(false);
				}

				// A failure in setupListItem is only logged and the row is still returned, so one
				// bad item does not stop the list from drawing.
				try{
					F obj = getItem(position);
					frag.setupListItem(convertView,obj, position);
				}catch(Exception e){
					logger.error(e.getMessage(), e);
				}

				result = convertView;
			}

			return result;
		}

	}//end adapter


}
