package com.ixdedor.util.android;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.ixdedor.util.GenUtils;
import com.ixdedor.util.Logger;
import com.ixdedor.util.MyList;
import com.ixdedor.util.image.ImageFrame;

import java.util.List;

/**
 * Dialog fragment that shows a List<E> in a ListView. Data comes from createList() on the
 * application executor, and the result is handed back to the UI through the Handler h.
 */
public abstract class I2hListFragmentDialog<E> extends DialogFragment implements IFragment, AbsListView.OnScrollListener {
    private static final String SAVED_POS = "SavedPos";
    private static Logger logger = Logger.getLogger("I2hListFragmentDialog");
    protected ListView listView;
    protected Adapter adapter;
    protected List<E> list;
    /**
     * Created at field initialisation, so posted tasks run on the looper of the thread that built
     * the fragment.
     */
    protected Handler h = new Handler();
    TextView emptyView;
    /**
     * First visible row remembered across view recreation. It is set to -1 once restored, and only
     * values above 0 are ever restored.
     */
    int savedPos;
    /**
     * The current scrolling state of the list view
     */
    protected int mScrollState = AbsListView.OnScrollListener.SCROLL_STATE_IDLE;
    /**
     * View IDs of ImageFrames registered through loadBitmap(). While this is null, scrolling never
     * pauses or resumes images.
     */
    MyList<Integer> imgFrameIDs;

    protected abstract int getLayoutID();

    protected abstract int getListID();

    protected abstract int getListItemLayoutID();

    protected void listViewConfig(ListView listView) {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // The layout root must be a ViewGroup, because createOrFindListView() adds the empty view
        // to it.
        ViewGroup v = (ViewGroup) inflater.inflate(getLayoutID(), container,
                false);
        if (logger.isDebug())
            logger.debug("createdView for I2hListFragment. listView("
                    + listView + ") adapter(" + adapter + ") list(" + list + ")");
        // first check if listView wasn't previously created
        if (listView != null) {
            // if there previously was a list view,
            // save the current scroll position
            savedPos = listView.getFirstVisiblePosition();
            if (logger.isDebug())
                logger.debug("list state - saving top position(" + savedPos + ") before creating new view...");
        }

        if (logger.isDebug()) logger.trace("setting up list");
        listView = createOrFindListView(v);
        listView.setOnScrollListener(this);
        listViewConfig(listView);

        initUI(v);

        // setup list data
        // load in another thread
        I2hApplication.getI2hApplication().getExecutor().submit(new Runnable() {
            @Override
            public void run() {
                try {
                    loadList();
                } catch (Exception e) {
                    showError(e);
                }
            }
        });
        return v;
    }

    protected void initUI(View container) {
    }

    protected ListView createOrFindListView(ViewGroup container) {
        // The shared empty view is added while GONE. The layout must contain a ListView with
        // getListID(), or the cast or later calls fail.
        TextView empty = getEmptyListView();
        if (empty.getParent() instanceof ViewGroup)
            ((ViewGroup) empty.getParent()).removeView(empty);
        container.addView(empty, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        return (ListView) container.findViewById(getListID());
    }

    public ListView getListView() {
        return listView;
    }


    public List<E> getList() {
        return list;
    }

    /**
     * creates a list for this fragment
     */
    protected abstract List<E> createList() throws Exception;

    /**
     * notifies the adapter on the UI thread that its data has changed.
     */
    protected void notifyDataSetChanged() {
        h.post(new Runnable() {
            @Override
            public void run() {
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        });
    }

    /**
     * Indicates whether the list is currently fling.
     *
     * @return true if the list is flinging, false otherwise.
     */
    private boolean isFlingInProgress() {
        return mScrollState == AbsListView.OnScrollListener.SCROLL_STATE_FLING;
    }

    /**
     * this method is called to load the list. You may also want to call
     * reloadList() at times.
     *
     * @throws Exception
     */
    protected void loadList() throws Exception {
        // The list field is assigned on the loader thread, and the UI work is posted to h.
        list = createList();
        h.post(new Runnable() {
            @Override
            public void run() {
                onListLoaded(list);
            }
        });
    }

    /**
     * this method reloads the data for the current list, and resets the scroll
     * position to zero.
     */
    protected void reloadList() {
        // The scroll reset is only posted, but loadList() runs synchronously on the caller's
        // thread.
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

    /**
     * this method is called after loadList() has succeeded. When this method is
     * called, you may assume that all of the data that loadList() wanted to
     * load, has been loaded and processed into the <b>list</b> argument. The
     * list of data was passed to the adapter which loads the ListItem layouts.
     *
     * @param passedList the list data that just finished loading
     */
    protected void onListLoaded(List<E> passedList) {
        if (logger.isDebug()) logger.debug("showing list: " + passedList);
        this.list = passedList;
        // this.list is already updated even when the load is dropped here.
        if (getCtx() == null) {
            // This means that onAttach(Activity activity) has not yet been
            // called on this fragment.
            logger.warn("this fragment (" + this + ") has not yet been attached to an activity - cancelling list load...");
            return;
        }

        // A null result from createList() is shown as an empty list.
        if (list == null)
            list = new MyList<E>();

        if (listView == null) {
            logger.warn("cannot call onListLoaded when ListView is null!");
        } else {
            runOnUi(new Runnable() {
                @Override
                public void run() {
                    // An empty list removes the adapter so the ListView shows its empty view. The
                    // adapter field itself is kept.
                    if (list.size() == 0) {
                        View emptyView = getEmptyListView(getEmptyListMessage());
                        listView.setEmptyView(emptyView);
                        listView.setAdapter(null);
                    } else if (adapter == null || adapter.isEmptyList()) {
                        if (logger.isDebug())
                            logger.debug("creating new adapter");
                        adapter = createAdapter(list);
                        listView.setAdapter(adapter);
                    } else {
                        if (logger.isDebug()) logger.debug("updating existing adapter");
                        adapter.setList(list);
                        ListAdapter current = listView.getAdapter();
                        if (current instanceof HeaderViewListAdapter)
                            current = ((HeaderViewListAdapter) current).getWrappedAdapter();
                        if (current != adapter)
                            listView.setAdapter(adapter);
                        notifyDataSetChanged();
                    }

                    // The click listener is set again on every load.
                    AdapterView.OnItemClickListener listener = getClickListener();
                    if (listener != null) {
                        listView.setOnItemClickListener(listener);
                    }

                    // Restore previous state (including selected item index and scroll position)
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

    protected void runOnUi(Runnable task) {
        // Runs inline on the UI thread so the update is not delayed by a post.
        if (GenUtils.isUIThread()) {
            task.run();
        } else {
            h.post(task);
        }
    }

    /**
     * This method grabs an existing text view, and sets the text. If there is
     * none, then createEmptyListView() is called and the constructed text view is
     * returned.
     *
     * @param text
     */
    protected TextView getEmptyListView(String text) {
        // One TextView is created and reused. Later calls only change its text, and
        // ListView.setEmptyView() toggles its visibility.
        if (emptyView == null) {
            emptyView = createEmptyListView(text);
            emptyView.setVisibility(View.GONE);
        } else {
            emptyView.setText(text);
        }
        return emptyView;
    }

    /**
     * this method is called to create a new text view for displaying in the
     * empty list
     *
     * @param text
     */
    protected TextView createEmptyListView(String text) {
        // default empty view
        TextView t = new TextView(getCtx());
        // Padding is given in pixels, not dp.
        t.setPadding(5, 30, 5, 5);
        t.setGravity(Gravity.CENTER);
        t.setText(text);
        return t;
    }

    /**
     * this method returns the empty list text view. use this one if you're too
     * lazy to get the empty list message (but shame on you!).
     */
    protected TextView getEmptyListView() {
        return getEmptyListView(getEmptyListMessage());
    }

    /**
     * this method returns the message shown for an empty list.
     */
    protected String getEmptyListMessage() {
        return "No results";
    }

    protected Adapter createAdapter(List<E> list) {
        return new Adapter(list);
    }

    protected abstract void setupListItem(View view, E item, int indexPosition);

    protected abstract void onListClick(E item, int indexPosition);

    public OnListEndListener getOnListEndListener() {
        return null;
    }

    /**
     * Positions include header rows. With getNumHeaders() of 1, tapping position 3 opens item
     * index 2.
     */
    protected AdapterView.OnItemClickListener getClickListener() {
        AdapterView.OnItemClickListener listener = new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i,
                                    long l) {
                if (logger.isDebug())
                    logger.debug("\tonItemClick(AdapterView<?> adapterView, " + view + "," + i + "," + l + ") numHeaders = " + getNumHeaders());
                int i1 = i - getNumHeaders();
                onListClick(getItem(i1), i1);
            }
        };
        return listener;
    }

    protected int getNumHeaders() {
        return 0;
    }

    /**
     * ArrayAdapter is built with resource 0 and no items. Count, items and rows all come from this
     * class's own list.
     */
    public class Adapter extends ArrayAdapter<E> {

        protected List<E> list;

        public Adapter(List<E> list) {
            super(getCtx(), 0);
            this.list = list;
        }

        @Override
        public int getCount() {
            // An empty list still reports one row, which getView() fills with the empty-list
            // message. So an empty list gives a count of 1, and three items give 3.
            return isEmptyList() ? 1 : list.size();
        }

        public boolean isEmptyList() {
            // The list must be non-null.
            return list.size() == 0;
        }

        @Override
        public E getItem(int position) {
            return list.get(position);
        }

        @Override
        public long getItemId(int itemIndex) {
            // IDs are plain positions, so they are not stable across list changes.
            return itemIndex;
        }

        public void setList(List<E> list) {
            this.list = list;
        }

        @Override
        public View getView(int position, View row, ViewGroup parent) {
            if (isEmptyList()) {
                return createEmptyListView(getEmptyListMessage());
            }
            if (row == null) {
                // Recycled rows are reused. New rows are inflated without a parent.
                row = getLayoutInflater().inflate(getListItemLayoutID(), null);
            }
            // A failure in setupListItem() is logged, and the partly set-up row is still shown.
            try {
                E item = getItem(position);
                setupListItem(row, item, position);
            } catch (Exception e) {
                logger.error(e.getMessage(), e);
            }
            return row;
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
     * Valid only after a non-empty load has created the adapter.
     */
    public E getItem(int indexPosition) {
        return adapter.getItem(indexPosition);
    }

    public interface OnListEndListener {
        public void onEnd(int totalItemCount);
    }

    /**
     * addUnique keeps each frame ID once, however many rows call this.
     */
    public void loadBitmap(String str, int position, ImageFrame imgFrame) {
        imgFrame.setUrl(str);
        if (imgFrameIDs == null)
            imgFrameIDs = new MyList<Integer>();
        imgFrameIDs.addUnique(imgFrame.getId());
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // Holds unless a subclass overrides getListView() to return another view.
        if (getListView() == listView)
            searchAsyncImageViews(listView, scrollState == AbsListView.OnScrollListener.SCROLL_STATE_FLING);
        isScrollCompleted(scrollState);
    }

    protected void searchAsyncImageViews(final ViewGroup viewGroup, boolean pause) {
        if (imgFrameIDs != null) {
            int childCount = viewGroup.getChildCount();
            if (logger.isDebug())
                logger.debug("found children: " + childCount);
            ImageFrame image;
            // Every visible child is searched for every registered ID, so the cost is rows × IDs.
            for (int i = 0; i < childCount; i++) {
                for (Integer imgFrameID : imgFrameIDs) {
                    image = (ImageFrame) viewGroup.getChildAt(i).findViewById(imgFrameID);
                    if (logger.isDebug())
                        logger.debug("img-frame(" + i + ")." + imgFrameID + ": " + image);
                    if (image != null) {
                        image.setPaused(pause);
                    }
                }
            }
        }
    }


    /**
     * onEnd() fires each time scrolling settles at the last position. With 20 rows and row 19 last
     * visible, it receives 20. An empty-message row counts as 1.
     */
    private void isScrollCompleted(final int currentScrollState) {
        OnListEndListener onListEndListener = getOnListEndListener();
        if (onListEndListener != null && currentScrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
            /*** check if we've scrolled down to the end of the list ***/
            if (listView.getLastVisiblePosition() == listView.getCount() - 1) {
                onListEndListener.onEnd(listView.getCount());
            }
        }
    }

    /**
     * this method will display a toast popup message for the user.
     *
     * @param str
     */
    @Override
    public void toast(final String str) {
        if (logger.isDebug())
            logger.debug("toast(" + str + ")");
        // A detached fragment cannot toast, so the message is only logged.
        if (getActivity() == null) {
            logger.warn("no activity found");
            logger.warn("toast message couldn't be shown: " + str);
        } else {
            // Posted so toast() may be called from the loader thread.
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(getActivity(), str, Toast.LENGTH_SHORT).show();
                }
            });
        }
    }

    /**
     * this method will display a toast popup message for the user.
     *
     * @param e
     */
    @Override
    public void toast(Throwable e) {
        // A blank message falls back to toString(), which names the exception class.
        if (!GenUtils.isBlank(e.getMessage()))
            toast(e.getMessage());
        else
            toast(e.toString());
    }

    @Override
    public int getWidth() {
        // Stays 0 when there is no activity or it is not an IActivity; the resulting exception is
        // caught.
        int screenWidth = 0;
        try {
            IActivity ctx = (IActivity) getActivity();
            screenWidth = ctx.getScreenWidth();

        } catch (Exception e) {
            logger.warn(e.getMessage(), e);
        }
        return screenWidth;
    }

    @Override
    public Activity getCtx() {
        return getActivity();
    }

    @Override
    public IActivity getiCtx() {
        return (IActivity) getCtx();
    }

    @Override
    public LayoutInflater getLayoutInflater() {
        return LayoutInflater.from(getCtx());
    }

    @Override
    public boolean isSwipePossible() {
        return true;
    }

    @Override
    public boolean canScrollHorizontally(int direction) {
        // The direction is ignored; the result only depends on isSwipePossible().
        return isSwipePossible();
    }

    @Override
    public final void showError(Throwable e) {
        showError(ErrorMsg.create(e));
    }

    @Override
    public void showError(String err) {
        showError(ErrorMsg.create(err));
    }

    /**
     * this method will display an error message to the user, through the
     * parent activity if it is an IActivity, otherwise as a toast.
     *
     * @param em the ErrorMsg object containing the message of the error.
     */
    @Override
    public void showError(ErrorMsg em) {
        // A null activity also fails this check and falls through to the toast path.
        if (getActivity() instanceof IActivity) {
            ((IActivity) getActivity()).showError(em);
        } else {
            logger.warn("why is the parent activity not an IActivity? " + getActivity());
            toast(em.getMessage());
            logger.error(em.getMessage(), em.getException());
            // Without an IActivity dialog, the OK action runs at once so the error flow still
            // continues.
            if (em.getOkAction() != null) {
                em.getOkAction().run();
            }

        }
    }

    @Override
    public void unbindDrawables() {
    }

    /**
     * Returns 0 when the theme lacks actionBarSize or the context is missing.
     */
    protected int getActionBarHeight() {
        int actionBarHeight = 0;
        try {
            TypedValue tv = new TypedValue();
            if (getCtx().getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true))
                actionBarHeight = TypedValue.complexToDimensionPixelSize(tv.data, getResources().getDisplayMetrics());
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
        }
        if (logger.isDebug())
            logger.debug("found actionBarHeight: " + actionBarHeight);
        return actionBarHeight;
    }

    @Override
    public Fragment toFragment() {
        return this;
    }
}
