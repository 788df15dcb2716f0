/*
 * Builds the fragment's view from a layout, finds a HorizontalListView in it, registers itself as
 * that view's scroll listener, and then loads the list data on the application executor. When the
 * data arrives, onListLoaded either creates an adapter or passes the new list to the existing one.
 * It then attaches the click listener and restores the first visible position saved when the view
 * was rebuilt. Scroll-state changes pause image frames while the list is flinging, and call the
 * end-of-list listener when the list stops at its last item.
 */
package com.ixdedor.util.android;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.ixdedor.util.Logger;
import com.ixdedor.util.MyList;

import java.util.List;

/**
 * A list fragment that shows its items in a HorizontalListView.
 */
public abstract class I2hListFragmentHorizontal<E> extends I2hListFragment<E> implements HorizontalListView.OnScrollListener {
    private static Logger logger = Logger.getLogger("I2hListFragmentHorizontal");
    protected View content;
    protected HorizontalListView listView;
    protected List<E> list;
    int savedPos;

    /**
     * Called on each view creation, after the scroll listener is set. It does nothing by default;
     * subclasses override it to configure the horizontal list.
     */
    protected void listViewConfig(HorizontalListView listView) {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Inflated without a parent, so the root's layout params are not resolved against
        // container.
        View v = inflater.inflate(getLayoutID(), null);

        if (logger.isDebug())
            logger.debug("createdView for I2hListFragment. listView("
                    + listView + ") adapter(" + getAdapter() + ") list(" + list + ")");

        // first check if listView wasn't previously created
        if (listView != null) {
            // if there previously was a list view,
            // save the current scroll position
            savedPos = listView.getFirstVisiblePosition();
            if (logger.isDebug())
                logger.debug("list state - saving top position(" + savedPos + ") before creating new view...");
        }

        if (logger.isDebug()) logger.trace("setting up list");

        // When the view is rebuilt, listView still points at the old list here, which is why the
        // position above is read before this reassignment.
        listView = (HorizontalListView) v.findViewById(getListID());
        listView.setOnScrollListener(this);
        listViewConfig(listView);

        // setup list data
        // load in another thread
        I2hApplication.getI2hApplication().getExecutor().submit(new Runnable() {
            @Override
            public void run() {
                try {
                    // Runs on the executor thread; a failure is reported through showError instead
                    // of escaping the task.
                    loadList();
                } catch (Exception e) {
                    showError(e);
                }
            }
        });

        return v;
    }

    public HorizontalListView getHListView() {
        return listView;
    }

    @Override
    public ListView getListView() {
        // There is no vertical ListView in this fragment; callers must use getHListView instead.
        throw new RuntimeException("There is no list view in a I2hListFragmentHorizontal - use getHListView()");
    }

    /**
     * this method reloads the data for the current list, and resets the scroll
     * position to zero.
     */
    @Override
    public void reloadList() {
        // The reset to position 0 runs later on the handler's thread, while loadList runs at once
        // on the calling thread.
        h.post(new Runnable() {
            @Override
            public void run() {
                try {
                    if (listView != null)
                        listView.setSelection(0);
                } catch (Exception e) {
                    showError(e);
                }
            }
        });

        try {
            loadList();
        } catch (Exception e) {
            showError(e);
        }
    }

    @Override
    protected void onListLoaded(List<E> list) {
        if (logger.isDebug()) logger.debug("showing list: " + list);
        this.list = list;
        // If the fragment is not attached to an activity, nothing is bound; the data stays only in
        // the list field.
        if (getCtx() == null) {
            // This means that onAttach(Activity activity) has not yet been
            // called on this fragment.
            logger.warn("this fragment (" + this + ") has not yet been attached to an activity - cancelling list load...");
        } else {
            if (list == null)
                list = new MyList<E>();

            if (listView == null) {
                logger.warn("cannot call onListLoaded when ListView is null!");
            } else {
                ListAdapter adapter = getAdapter();
                // A new adapter is built when there is none or when the current one is some other
                // type, because only I2hListFragment.Adapter offers setList.
                if (adapter == null || !(adapter instanceof I2hListFragment.Adapter)) {
                    if (logger.isDebug())
                        logger.debug("creating new adapter");
                    adapter = createAdapter(list);
                    listView.setAdapter(adapter);
                } else {
                    if (logger.isDebug()) logger.debug("updating existing adapter");
                    ((I2hListFragment.Adapter) adapter).setList(list);
                    notifyDataSetChanged();
                }

                AdapterView.OnItemClickListener listener = getClickListener();
                if (listener != null) {
                    listView.setOnItemClickListener(listener);
                }

                // Restore previous state (including selected item index and scroll position)
                if (savedPos > 0) {
                    if (logger.isDebug())
                        logger.debug("found saved state position: " + savedPos);
                    // Only positions above 0 are restored. Setting savedPos to -1 makes the
                    // restore happen once. For example, a saved 7 selects item 7, and a later load
                    // skips the restore.
                    listView.setSelection(savedPos);
                    savedPos = -1;
                }
            }
        }
    }

    @Override
    public void onScrollStateChanged(int scrollState) {
        if (logger.isDebug()) logger.debug("onScrollStateChanged(" + scrollState + ")");
        // 2 is the fling state
        if (getHListView() == listView)
            searchAsyncImageViews(listView, scrollState == 2);
        isScrollCompleted(scrollState);
    }


    private void isScrollCompleted(final int currentScrollState) {
        I2hListFragment.OnListEndListener onListEndListener = getOnListEndListener();
        // 0 is the idle state
        if (onListEndListener != null && currentScrollState == 0) {
            /*** check if we've scrolled down to the end of the list ***/
            if (listView.getLastVisiblePosition() == listView.getCount() - 1) {
                // Fires only when the list is idle and the last visible index is count minus one.
                // For example, with 20 items and item 19 visible, onEnd receives 20.
                onListEndListener.onEnd(listView.getCount());
            }
        }
    }
}
