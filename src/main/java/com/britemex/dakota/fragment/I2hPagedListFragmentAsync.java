package com.britemex.dakota.fragment;

import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.WrapperListAdapter;

import com.ixdedor.util.Logger;
import com.ixdedor.util.MyList;
import com.ixdedor.util.android.I2hFragmentLoader;
import com.ixdedor.util.image.ImageFrame;
import com.britemex.dakota.App;
import com.britemex.dakota.R;

import de.timroes.swipetodismiss.SwipeDismissList;

import java.util.List;

/**
 * Loads content into ListView - if the user scrolls down and gets to the end of the list, it will pull the next page automatically.
 */
public abstract class I2hPagedListFragmentAsync<E> extends I2hFragmentLoader implements AbsListView.OnScrollListener {

    private static final int STATE_IDLE = 0;
    private static final int STATE_FETCHING = 1;
    private static final int STATE_NOMOREDATA = 2;

    private static final String SAVED_POS = "SavedPos";

    //Used to keep track of the scroll state (onScrollStateChanged)
    protected int mScrollState = 0;

    private static Logger logger = Logger.getLogger(I2hPagedListFragmentAsync.class);

    protected ListView listView;
    MyList<Integer> imgFrameIDs;
    protected List<E> list;
    private View footerView;
    int savedPos;
    private int state = STATE_IDLE;
    private boolean onDataLoaded = false;
    private SwipeDismissList swipeList;

    protected abstract int getListID();

    protected abstract int getListItemLayoutID();

    protected abstract boolean loadNextPage() throws Exception; //should return true if more pages can be loaded.

    protected abstract void loadList() throws Exception;

    protected abstract void onListClick(final E object, final int position);

    protected abstract View setupListItem(View v, final E item, final int position);

    //Configure the list view once it has been created
    protected void listViewConfig(ListView view){

    }

    public View getFooterView(){
        return getLayoutInflater().inflate(R.layout.footer_loading, null);
    }

    @Override
    public void initUI() {
        footerView = getFooterView();

        // The old view's position is taken before it is replaced, so the new list can reopen where
        // the user was.
        if (listView != null) {//remember the top position of the existing list view before a new one is created
            this.savedPos = listView.getFirstVisiblePosition();
            if (logger.isDebug()) {
                logger.debug("list state - saving top position(" + savedPos + ") before creating new view...");
            }
        }

        if (logger.isDebug()) {
            logger.trace("setting up list");
        }

        listView = createOrFindListView();

        //should have already been done, but just incase
        listView.setOnScrollListener(this);
        listViewConfig(listView);

        setupSwipeToDismiss();

        //Do all this shit async
        App.get().getExecutor().submit(new Runnable() {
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
     * This is left empty on purpose so the loader's completion is not signalled here. It is
     * signalled from onContentFinishedLoading, which onListLoaded posts once the adapter is in
     * place.
     */
    @Override
    protected void onPageContentLoaded() {
        logger.debug("Not yet...");
    }

    public void onContentFinishedLoading() {
        super.onPageContentLoaded();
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

    protected void notifyDataSetChanged() {
        //OH NO - threads!!!
        h.post(new Runnable() {
            @Override
            public void run() {
                ListAdapter adapter = getAdapter();
                if (adapter != null) {
                    if (adapter instanceof Adapter) {
                        ((Adapter) adapter).notifyDataSetChanged();
                    } else {
                        logger.warn("don't know how to notifyDataSetChanged for adapter of type: " + adapter.getClass());
                    }

                } else {
                    logger.warn("couldn't find an adapter to notify of the changes!");
                }
            }
        });
    }

    private boolean isFlingInProgress() {
        return mScrollState == SCROLL_STATE_FLING;
    }

    public void reloadList() {
        // Zero means no position is restored after the load. loadList runs on the caller's thread
        // here.
        this.savedPos = 0;  //reset the scroll view
        try {
            loadList();
        } catch (Exception e) {
            showError(e);
        }
    }

    public void reloadListWithCurrentPosition() {
        //remember the last place the user scrolled to
        this.savedPos = listView.getFirstVisiblePosition();

        App.get().run(new Runnable() {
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

    protected void reloadListThread() {
        App.get().run(new Runnable() {
            @Override
            public void run() {
                reloadList();
            }
        });
    }

    /**
     * A null or empty page ends paging for good and hides the footer. If nothing was ever loaded,
     * an empty list is passed on so the adapter shows the empty-message row.
     */
    protected void onAppendToList(List<E> newList) {
        if (newList == null || newList.size() == 0) {
            logger.debug("No more data left");
            this.state = STATE_NOMOREDATA;

            //Probably on the UI Thread
            h.post(new Runnable() {
                @Override
                public void run() {
                    if (footerView != null) {
                        footerView.setVisibility(View.GONE);
                    }
                }
            });

            if (this.list == null || this.list.size() == 0) {
                //NULL OUT THE ADAPTER
                onListLoaded(new MyList<E>());
            }

        } else if (this.list == null || this.list.size() == 0) {
            logger.debug("fresh list: " + newList.size());
            onListLoaded(newList);
        } else {
            logger.debug("Old list: " + this.list.size() + " new: " + newList.size());
            // The incoming items are merged into the existing list in place, skipping any already
            // contained by equals. Each contains call scans the whole list.
            for (E e : newList) {
                if (!list.contains(e)) {
                    list.add(e);
                }
            }
            onListLoaded(list);
        }
    }

    /**
     * This runs for the first load and for every appended page. Every call puts the pager back to
     * STATE_IDLE so that the next scroll can fetch again.
     */
    protected void onListLoaded(final List<E> list) {
        state = STATE_IDLE;
        if (logger.isDebug()) {
            logger.debug("onListLoaded: List size: " + (list == null ? "null" : list.size() + ""));
        }
        // The list is stored before the attachment check, so data delivered while detached is kept
        // for later.
        this.list = list;

        if (getCtx() == null) {
            logger.warn("this fragment (" + this + ") is not attached to an activity - cancelling list load...");
            return;
        }

        if (this.list == null) {
            if (logger.isDebug()) {
                logger.debug("list is null, creating new one...");
            }
            this.list = new MyList<E>();
        }
        if (listView == null) {
            logger.warn("cannot call onListLoaded when ListView is null!");
            return;
        }

        //Try and get the adapter if it exists
        ListAdapter adapter = getAdapter();
        if (adapter != null && adapter instanceof Adapter) {
            ((Adapter) adapter).setList(this.list);
            this.notifyDataSetChanged();
        } else {
            if (logger.isDebug()) {
                logger.debug("creating new adapterr");
            }
            // The footer is added before setAdapter so that ListView wraps the adapter once. After
            // this, getAdapter has to unwrap it.
            if (footerView != null) {
                listView.addFooterView(footerView);
            }
            adapter = createAdapter(this.list);

            //Probably need to do this on the UI thread...
            listView.setAdapter(adapter);

            // A first page with fewer than 10 items is taken to be the only page. For example, 8
            // items means the footer is removed right away.
            if (this.list.size() < 10 && footerView != null) { //Start => No more pages need to load. not very dynamic...
                listView.removeFooterView(footerView);
            }
        }

        //Do we have an item click listener created?
        AdapterView.OnItemClickListener listener = this.getClickListener();
        if (listener != null) {
            listView.setOnItemClickListener(listener);
        }

        // Zero means stay at the top, so nothing is selected. Resetting to -1 makes the restore
        // apply once, not on every later page.
        if (savedPos > 0) {
            if (logger.isDebug()) {
                logger.debug("found saved state position: " + savedPos);
            }
            listView.setSelection(savedPos);
            savedPos = -1;
        }

        h.post(new Runnable() {
            @Override
            public void run() {
                I2hPagedListFragmentAsync.this.onContentFinishedLoading();
            }
        });
    }

    protected Adapter createAdapter(final List<E> list) {
        return new Adapter<E>(list) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View v;

                if (logger.isDebug()) {
                    logger.trace("getView(" + position + ") convertView exists: " + (convertView != null));
                }

                if (this.isEmptyList()) {
                    //Returns a TextView with the given message
                    v = createEmptyListView(getEmptyListMessage());
                    v.setTag("TAG_DISALLOW_SWIPE");
                } else {

                    if (convertView == null) {
                        // Without a parent, the item layout's root layout parameters are not
                        // applied.
                        v = getLayoutInflater().inflate(getListItemLayoutID(), null);
                    } else {
                        v = convertView; //convertView should have already been initialised by our setupListItem routine...
                    }

                    try {
                        E item = this.getItem(position);
                        v = setupListItem(v, item, position);
                    } catch (Exception e) {
                        // A failing item setup is logged and the row is still returned, so one bad
                        // item doesn't break the whole list.
                        logger.error(e.getMessage(), e); //this ensures that every list logs item setup errors
                    }
                }

                return v;
            }
        };
    }

    public boolean useSwipeToDismiss() {
        return false;
    }

    protected void onItemSwipeDeleted(E itemToDelete, int finalPosition) {
    }

    protected String swipeToDeleteUndoText() {
        return this.getString(R.string.swipe_deleted_text);
    }

    protected String swipeToDeleteUndoMultipleText() {
        return this.getString(R.string.swipe_deleted_text_multiple);
    }

    public void setupSwipeToDismiss() {
        logger.debug("Using swipe to dismiss: " + useSwipeToDismiss());
        if (useSwipeToDismiss()) {
            SwipeDismissList.OnDismissCallback callback = new SwipeDismissList.OnDismissCallback() {
                @Override
                public SwipeDismissList.Undoable onDismiss(AbsListView listView, int position) {
                    if (listView instanceof ListView) {
                        // Reduce passed position by number of items in header,
                        // to map it to an index in the adapter's data
                        position -= ((ListView) listView).getHeaderViewsCount();
                    }
                    final E itemToDelete = (E) getAdapter().getItem(position);

                    //Probably using an instance of Adapter
                    logger.debug("Adapter Class: " + getAdapter().getClass().getName());
                    ((Adapter) getAdapter()).remove(itemToDelete);

                    final int finalPosition = position;

                    return new SwipeDismissList.Undoable() {
                        @Override
                        public void undo() {
                            ((Adapter) getAdapter()).insert(itemToDelete, finalPosition);
                        }

                        @Override
                        public void discard() {
                            // The subclass hears of the deletion only here. An undone swipe never
                            // reaches onItemSwipeDeleted.
                            onItemSwipeDeleted(itemToDelete, finalPosition);
                        }
                    };
                }
            };

            SwipeDismissList.UndoMode mode = SwipeDismissList.UndoMode.MULTI_UNDO;
            swipeList = new SwipeDismissList(listView, callback, mode);
            swipeList.setRequireTouchBeforeDismiss(false);
            swipeList.setUndoString(this.swipeToDeleteUndoText());
            swipeList.setUndoMultipleString(this.swipeToDeleteUndoMultipleText());

            // A ListView holds one scroll listener, so this fragment stays registered. It forwards
            // scroll-state changes to swipeList in onScrollStateChanged.
            listView.setOnScrollListener(this);
        }
    }

    /**
     * With a header or footer added, ListView holds a wrapping adapter. This method returns the
     * wrapped Adapter so callers can cast it.
     */
    public ListAdapter getAdapter() {
        if (listView == null) {
            return null;
        } else {
            ListAdapter adapter = listView.getAdapter();
            if (!(adapter instanceof Adapter)) {

                if (adapter == null) {
                    return null;
                } else {
                    adapter = ((WrapperListAdapter) adapter).getWrappedAdapter();
                    if (adapter == null) {
                        return null;
                    }
                }
            }

            return adapter;
        }
    }

    public abstract static class Adapter<E> extends BaseAdapter {

        protected List<E> list;

        public Adapter() {
        }

        public Adapter(List<E> list) {
            this.setList(list);
        }

        @Override
        public int getCount() {
            // An empty list still reports one row, which getView fills with the empty-list
            // message. list must be non-null here.
            return isEmptyList() ? 1 : list.size();
        }

        public boolean isEmptyList() {
            return list.size() == 0;
        }

        @Override
        public E getItem(int position) {
            //noinspection unchecked
            return list.get(position);
        }

        public void remove(E item) {
            list.remove(item);
            notifyDataSetChanged();
        }

        public void insert(final E itemToDelete, int position) {
            // Positions up to the list size insert directly. A larger one goes before the last
            // element, so size 5 with position 7 inserts at index 4.
            if (position <= list.size()) {
                list.add(position, itemToDelete);
            } else {
                list.add(list.size() - 1, itemToDelete);
            }
            notifyDataSetChanged();
        }

        @Override
        public long getItemId(int position) {
            // The id is the data position. The click listener relies on this to index the list
            // without header offsets.
            return position;
        }

        public void setList(List<E> list) {
            this.list = list;
        }

        @Override
        public void notifyDataSetChanged() {
            super.notifyDataSetChanged();
        }

        @Override
        public String toString() {
            final StringBuilder sb = new StringBuilder();
            sb.append("Adapter");
            sb.append("{list=").append(list);
            sb.append('}');
            return sb.toString();
        }
    }

    /**
     * Override this and return the OnItemClickListener used by the list view.
     * <p/>
     * If you override this, it's highly recommended to call super.getClickListener() to run the onListClick() listener.
     *
     * <pre>
     * return new AdapterView.OnItemClickListener() {
     *
     * {@code @Override}
     * public void onItemClick(AdapterView{@code <?>} adapterView, View view, int i, long l) {
     *
     * //Pass you custom implementation onto the normal listener
     * I2hPagedListFragmentAsync.this.getClickListener().onItemClick(adapterView, view, i, l);
     * //your code goes here!
     * }
     * }
     * </pre>
     *
     * @return a custom onItemClickLister to add functionality to List click
     */
    protected AdapterView.OnItemClickListener getClickListener() {
        return new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {

                // The id is used instead of position so that header rows don't shift the index. A
                // footer row gives -1, which getItem turns into null.
                final int index = (int) id;
                try {
                    E item = getItem(index);
                    if (item == null) {

                    } else {
                        onListClick(item, index);
                    }
                } catch (IndexOutOfBoundsException e){
                    //Not sure what happens - something to do with the footer view... after onListEnd() ...
                }
            }
        };
    }

    public E getItem(int index) {
        // Negative indexes give null instead of reaching the list.
        return index > -1 ? getList().get(index) : null;
    }

    protected View createEmptyListView(String message) {
        TextView t = new TextView(getCtx());
        t.setPadding(5, 30, 5, 5);
        t.setGravity(Gravity.CENTER);
        t.setText(message);
        return t;
    }

    protected String getEmptyListMessage() {
        return "No results";
    }

    /**
     * Use this method if you're loading bitmaps in the list view (or anywhere short lived) - it remembers the
     * {@link com.ixdedor.util.image.ImageFrame} ids so their loading can be paused while the list is flinging.
     *
     * @param imgUrl
     * @param position
     * @param img
     */
    public void loadBitmap(String imgUrl, int position, ImageFrame img) {
        img.setUrl(imgUrl);
        if (imgFrameIDs == null) {
            imgFrameIDs = new MyList<Integer>();
        }
        // Each id is stored once, so repeated bindings don't grow the list.
        imgFrameIDs.addUnique(img.getId());
    }

    public void hideFooterView() {
        if (this.footerView != null) {
            listView.removeFooterView(this.footerView);
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        switch (state) {
            case STATE_IDLE:
                // Fetching starts only on an exact match, not on "at or past". For example, with
                // 20 rows, the first visible at 10 and 7 visible, 10 + 7 = 17 = 20 - 3 triggers
                // it. totalItemCount includes the footer row.
                if ((firstVisibleItem + visibleItemCount) == (totalItemCount - 3)) {
                    // The state is switched before the thread starts so that later onScroll calls
                    // see STATE_FETCHING and start no second fetch. It returns to STATE_IDLE
                    // in onListLoaded or when the fetch fails, or moves to STATE_NOMOREDATA in onAppendToList.
                    state = STATE_FETCHING;
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            logger.debug("Pulling more data!!!");
                            try {
                                // True means more pages can follow, so the footer stays visible.
                                // The footer change is posted through h because views are touched
                                // only on the UI thread.
                                final boolean isFetching = loadNextPage();
                                h.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (footerView != null) {
                                            footerView.setVisibility(isFetching ? View.VISIBLE : View.GONE);
                                        }
                                    }
                                });
                            } catch (Exception e) {
                                logger.error("Exception", e);
                                state = STATE_IDLE;
                            }
                        }
                    }).start();
                }
                break;
            case STATE_FETCHING:
                break;
            case STATE_NOMOREDATA:

                break;
        }
    }//end onScroll

    //SwipeToDismiss Requirements
    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {

        if (swipeList != null) {
            // The swipe list's own scroll listener is fed from here. Without this it never learns
            // of scroll-state changes.
            swipeList.makeScrollListener().onScrollStateChanged(view, scrollState);
        }

        //Update imgFrame loading stuff
        if (getListView() == listView) {
            // Image loading is paused while flinging and resumed on any other state.
            this.searchAsyncImageViews(listView, scrollState == SCROLL_STATE_FLING);
        }

        this.isScrollCompleted(scrollState);
    }

    /**
     * Used to search a ViewGroup for ImageFrame's and then update their "pause" state.
     *
     * @param viewGroup
     * @param pause
     */
    protected void searchAsyncImageViews(ViewGroup viewGroup, boolean pause) {
        //Dynamic list
        if (imgFrameIDs != null) {

            View item = null;
            int childCount = viewGroup.getChildCount();
            if (logger.isDebug()) {
                logger.debug("found children: " + childCount);
            }
            // Only the currently attached child views are searched. Every tracked id is looked up
            // in every row.
            for (int i = 0; i < childCount; i++) {
                item = viewGroup.getChildAt(i);

                for (int imgId : imgFrameIDs) {
                    ImageFrame imgFrame = (ImageFrame) item.findViewById(imgId);
                    if (logger.isDebug()) {
                        logger.debug("img-frame(" + i + ")." + imgId + ": " + imgFrame);
                    }
                    if (imgFrame != null) {
                        imgFrame.setPaused(pause);
                    }
                }
            }//end for

        }//if isDynamicList
    }

    /**
     * Notifies the OnListEndListener when scrolling has stopped and the last item is visible.
     */
    private void isScrollCompleted(int scrollState) {
        OnListEndListener listener = this.getOnListEndListener();
        if (listener != null && scrollState == SCROLL_STATE_IDLE) {
            /** check if the last item is visible */
            if (listView.getLastVisiblePosition() == (listView.getCount() - 1)) {
                listener.onEnd(listView.getCount());
            }
        }
    }

    public OnListEndListener getOnListEndListener() {
        return null;
    }

    public static interface OnListEndListener {
        public void onEnd(int pageNumber);
    }
}
