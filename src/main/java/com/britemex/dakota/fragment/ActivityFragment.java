/*
 * Shows a user's activity feed as a paged, swipeable list, merging server items (ActivityDetail)
 * with locally stored items that are still uploading or whose upload failed (ActivityDetailLocal).
 * loadList asks ActivityAction for the current page and, in its callback, puts local items first
 * on page 1, drops local rows the server already returns, updates rows already shown, and hands
 * the rest to onAppendToList. Pull-to-refresh resets page to 1 and bypasses the cache, while
 * loadNextPage advances page. setupListItem binds each row through a cached ViewHolderItem,
 * deciding photos, upload progress, encourage and comment buttons and whether the row may be
 * swiped. Between onStart and onStop, event-bus callbacks swap local rows for server rows as
 * uploads finish, and comment results update counts.
 */
package com.britemex.dakota.fragment;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixdedor.util.Callback;
import com.ixdedor.util.GenUtils;
import com.ixdedor.util.Logger;
import com.ixdedor.util.MyList;
import com.ixdedor.util.TextUtils;
import com.ixdedor.util.image.ImageFrame;
import com.britemex.dakota.App;
import com.britemex.dakota.Const;
import com.britemex.dakota.R;
import com.britemex.dakota.action.ActivityAction;
import com.britemex.dakota.action.UserAction;
import com.britemex.dakota.activity.ActivityDetailActivity;
import com.britemex.dakota.activity.CommentActivity;
import com.britemex.dakota.activity.ProfileActivity;
import com.britemex.dakota.activity.BriteMexActivity;
import com.britemex.dakota.adapter.PhotoPagerAdapter;
import com.britemex.dakota.data.ActivityDetail;
import com.britemex.dakota.data.ActivityDetailLocal;
import com.britemex.dakota.data.Comment;
import com.britemex.dakota.data.DatabaseHelper;
import com.britemex.dakota.data.IActivityDetail;
import com.britemex.dakota.data.IPhoto;
import com.britemex.dakota.data.Photo;
import com.britemex.dakota.data.UploadablePhoto;
import com.britemex.dakota.ui.HelperFunctions;
import com.viewpagerindicator.CirclePageIndicator;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import uk.co.senab.actionbarpulltorefresh.library.ActionBarPullToRefresh;
import uk.co.senab.actionbarpulltorefresh.library.PullToRefreshLayout;
import uk.co.senab.actionbarpulltorefresh.library.listeners.OnRefreshListener;

/**
 * Subclasses supply the username, type, whether local items are shown, and a hook run after each
 * load. The fields page, allowCache and activityDetailReplace are shared between the refresh
 * thread, the load callbacks and the event handlers.
 */
public abstract class ActivityFragment extends I2hPageListFragmentFadingActionBar<IActivityDetail> implements OnRefreshListener {
    private static Logger logger = Logger.getLogger(ActivityFragment.class);
    private PullToRefreshLayout ptrLayout;
    /**
     * Read by loadList when it calls getActivity. onRefreshStarted sets it false for that one call
     * so the page is fetched fresh, and its finally block sets it back to true.
     */
    private boolean allowCache = true;
    /**
     * One-based page number sent to getActivity. Refresh resets it to 1 and loadNextPage
     * increments it before loading. Local items are merged only while it is 1.
     */
    int page = 1;
    /**
     * Holds a single server item whose local counterpart could not be swapped because the list did
     * not exist yet. loadList's onFinish consumes it, and a second early call overwrites the
     * first.
     */
    private ActivityDetail activityDetailReplace = null;

    /**
     * Caches one row's child views so findViewById runs once per inflated row; the holder is
     * stored as the row's tag. detailID records which item the views were built for, and
     * setupListItem inflates a new row when it differs.
     */
    static class ViewHolderItem {
        TextView action;
        View panelRoot, encouragePanel;
        TextView date, additionalInfoText, numComments, numEncouragers;
        TextView encourageButton;
        View encourageButtonHolder;
        View encourageButtonDivider;
        View commentButton, photosPanel;
        View buttons;
        TextView title;
        CirclePageIndicator photoCarouselIndicator;
        ViewPager photoPager;
        public ImageFrame img;
        public ImageView imgIcon;
        public ImageView imgIconOverlay;
        View uploadingHeader, uploadingFailedHeader;
        int detailID = -1;
        /**
         * Reset to empty on every bind and set to "TAG_DISALLOW_SWIPE" for rows that must not be
         * swiped; toString exposes it so the list can read the flag from the tag.
         */
        String swipeable = "";

        //Used for binding stickylist

        @Override
        public String toString() {
            return swipeable;
        }
    }

    @Override
    public void onRefreshStarted(View view) {
        // The load starts from a new thread. On success the load callback ends the refresh
        // spinner, so this thread only handles the failure path itself.
        new Thread(new Runnable() {

            @Override
            public void run() {
                try {
                    // Both steps must come before loadList, because loadList reads page and
                    // allowCache when it issues the request; together they refetch the first page
                    // without the cache.
                    allowCache = false;
                    page = 1;
                    loadList();
                } catch (Exception e) {
                    logger.error("Exception", e);
                    //Set refresh complete if load fails
                    h.post(new Runnable() {
                        @Override
                        public void run() {
                            if (ptrLayout != null) {
                                // Without this, a load that throws before its callback runs would
                                // leave the pull-to-refresh spinner showing. It is posted through
                                // h rather than called on the worker thread.
                                ptrLayout.setRefreshComplete();
                            }
                        }
                    });
                    return;
                } finally {
                    // Runs on success and on failure, so later loads (next page, event-driven) go
                    // back to allowing the cache.
                    allowCache = true;
                }
            }
        }).start();
    }

    /**
     * Whose feed loadList and onEvent request from ActivityAction.
     */
    public abstract String getUsername();

    @Override
    public void initUI() {
        super.initUI();
        //Setup Pull To Refresh
        ptrLayout = (PullToRefreshLayout) findViewById(R.id.ptr_layout);
        // The layout may lack the pull-to-refresh container. In that case refresh is never set up,
        // and every later ptrLayout use checks for null.
        if (ptrLayout == null) {
            logger.error("Pull to refresh layout is null");
        } else {
            ActionBarPullToRefresh.from(getActivity())
                    // Mark All Children as pullable
                    .allChildrenArePullable().listener(
                    this)
                    // Finally commit the setup to our
                    // PullToRefreshLayout
                    .setup(ptrLayout);

        }

    }

    /**
     * Replaces the first server item with the same id and redraws, then stops. The instanceof
     * check keeps a local item that happens to share the numeric id from being overwritten. It
     * does nothing if the list is null or has no match.
     */
    public void replaceItem(ActivityDetail activityDetail) {
        if (list != null) {
            for (IActivityDetail existingActivityDetail : list) {
                if (existingActivityDetail instanceof ActivityDetail && existingActivityDetail.getId() == activityDetail.getId()) {

                    list.set(list.indexOf(existingActivityDetail), activityDetail);
                    notifyDataSetChanged();
                    break;
                }
            }
        }
    }

    /**
     * Same as above, but for local items. Used when the event bus posts a local item whose upload
     * failed, and when a reload meets a local item already in the list. Returns whether the item
     * was in the list.
     */
    public boolean replaceItem(ActivityDetailLocal activityDetail) {
        if (list != null) {
            for (IActivityDetail existingActivityDetail : list) {
                if (existingActivityDetail instanceof ActivityDetailLocal && existingActivityDetail.getId() == activityDetail.getId()) {

                    list.set(list.indexOf(existingActivityDetail), activityDetail);
                    notifyDataSetChanged();
                    // true tells loadList that the local item is already shown and was updated in
                    // place, so it is not appended a second time.
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Links the two id spaces through the database. The local record whose server id equals the
     * incoming item's feedable id gives the local id to look for in the list. Example: the server
     * item has feedableID 42, the database row with serverId 42 has local id 7, and the list entry
     * ADL 7 is replaced by the server item and then deleted from the database.
     */
    public void replaceLocalItemWithServer(ActivityDetail activityDetail) {
        logger.debug("replaceLocalItemWithServer");
        if (list != null) {
            try {
                ActivityDetailLocal activityDetailLocal = App.get().getDatabase().getActivityDetailByServerId(activityDetail.getFeedableID());
                if (activityDetailLocal != null) {
                    for (IActivityDetail existingActivityDetail : list) {
                        if (existingActivityDetail instanceof ActivityDetailLocal) {
                            logger.debug("Looking at ADL to check id's" + existingActivityDetail.getId() + " " + activityDetailLocal.getId());
                            if (existingActivityDetail.getId() == activityDetailLocal.getId()) {
                                logger.debug("Replacing ADL with AD from server");
                                list.set(list.indexOf(existingActivityDetail), activityDetail);
                                notifyDataSetChanged();
                                //Also remove from database
                                App.get().getDatabase().getDb(ActivityDetailLocal.class).delete(activityDetailLocal);
                                break;
                            }
                        }
                    }
                } else {
                    // With no matching database row, the list is left unchanged, even if a local
                    // entry for this upload is still visible.
                    logger.error("ADL is null, wasn't in DB, skipping.");
                }
            } catch (SQLException e) {
                logger.error("Exception",e);
            }
        } else {
            // Deferred rather than dropped. loadList's onFinish retries it once the list has
            // loaded.
            activityDetailReplace = activityDetail;
            logger.error("Replace called, but list is null, saving activity detail, will replace when list loaded...");
        }
    }

    /**
     * Scans the whole list without stopping early. It matches only server items by id, which lets
     * loadList decide between updating a row in place and appending it.
     */
    public boolean alreadyInList(ActivityDetail activityDetail) {
        boolean alreadyInList = false;
        if (list != null) {
            for (IActivityDetail existingActivityDetail : list) {
                if (existingActivityDetail instanceof ActivityDetail && activityDetail.getId() == existingActivityDetail.getId()) {
                    alreadyInList = true;
                }
            }
        }
        return alreadyInList;
    }

    @Override
    protected void loadList() throws Exception {
        // All merging happens in the callback. page and allowCache are passed by value here, so
        // later changes to the fields do not affect this request.
        ActivityAction.get().getActivity(getCtx(), getUsername(), page, allowCache, new Callback<List<ActivityDetail>>(getCtx()) {

            @Override
            protected void onSuccess(List<ActivityDetail> downloaded) {
                try {
                    // Collects the feedable ids of the current user's TrainingSession entries on
                    // this page. These are the only server entries that can correspond to a local
                    // upload, and the local pass below checks against them.
                    List<Integer> idsReturned = new MyList<Integer>();
                    //First iterate through downloaded activity list to get server ids
                    for (ActivityDetail det : downloaded) {
                        if (det.isMe(getData())) {//Only do this for the current user
                            if ("TrainingSession".equals(det.getFeedableType())) {//If this is of type TrainingSession
                                idsReturned.add(det.getFeedableID());//Get all the ids, note that server id, not local id are returned
                            }
                        }
                    }
                    MyList<IActivityDetail> result = new MyList<IActivityDetail>();//Accumilate results in here
                    List<ActivityDetailLocal> toDelete = new MyList<ActivityDetailLocal>();//Collect local activities to delete
                    // Runs only for subclasses that show local items, and only on the first page,
                    // so paging further never re-adds or re-deletes local rows.
                    if (isLocalVisible() && page == 1) { //Only show the local activities on the first page
                        //First add local activity details to the result list so they're shown first...
                        //This shows local item that haven't been uploaded yet
                        List<ActivityDetailLocal> localActivities = App.get().getDatabase().getActivities();//Get all the local activities
                        logger.debug("Local Activties found: " + localActivities.size());
                        for (ActivityDetailLocal localActivity : localActivities) {
                            int serverID = localActivity.getServerId();
                            // Example: a local row with serverId 42 on a page that contains the
                            // user's TrainingSession 42 is queued for deletion and not shown. A
                            // row whose server id is not among the returned ids stays visible.
                            if (idsReturned.contains(serverID)) {//If we already have a serverID but we're still a local item, it's been uploaded, don't show the local verion
                                toDelete.add(localActivity);//Removed later
                                logger.debug("Local has server id: " + serverID);
                            } else {//If we're here our server id must not match, or must be 0
                                logger.debug("Local has no server id: adding to list: " + localActivity.getId() + " " + localActivity.isUploaded() + " " + localActivity.hasUploadFailed());
                                //If the text is blank remove from database
                                if (GenUtils.isBlank(localActivity.getText())) {
                                    logger.error("Found a local activity with null text, remove from database");
                                    toDelete.add(localActivity);
                                } else if (!replaceItem(localActivity)) {
                                    result.add(localActivity);
                                }
                            }
                        }
                    }
                    // On the first load there is no list, so everything downloaded is appended.
                    // Otherwise server items already shown are updated in place and only new ones
                    // are appended. Example: the list has ids 1 and 2 and the page returns 2 and
                    // 3, so 2 is replaced and 3 appended.
                    boolean listIsNull = list == null;
                    logger.debug("list is" + (listIsNull) + "");
                    if (!listIsNull) {
                        //The incoming data will be appended to the existing list
                        for (ActivityDetail det : downloaded) {
                            if (alreadyInList(det)) {
                                replaceItem(det);
                                //Updated item
                            } else {
                                result.add(det);
                            }
                        }
                    } else {
                        result.addAll(downloaded);
                    }


                    // result keeps local items ahead of downloaded ones, which is how pending
                    // uploads appear at the top of page 1.
                    onAppendToList(result);
                    logger.debug("list loaded. " + page);
                    if (logger.isDebug()) {
                        logger.debug("removing local details where needed: " + toDelete);
                    }
                    // Database deletes run through App.get().run once the list is updated. Each
                    // row's SQLException is caught on its own, so one failure does not stop the
                    // remaining deletes.
                    if (toDelete.size() > 0)
                        App.get().run(new Runnable() {
                            @Override
                            public void run() {
                                DatabaseHelper db = App.get().getDatabase();
                                for (ActivityDetailLocal adl : toDelete) {
                                    try {
                                        if (logger.isDebug()) {
                                            logger.debug("deleting local version of uploaded activity(" + adl.getServerId() + ")");
                                        }
                                        db.getDb(ActivityDetailLocal.class).delete(adl);
                                    } catch (SQLException e) {
                                        logger.error(e.getMessage(), e);
                                    }

                                }
                                if (logger.isDebug()) {
                                    logger.debug("done removing local details");
                                }
                            }
                        });
                } catch (Exception e) {
                    // Any failure while merging is logged and swallowed, so the spinner below is
                    // still stopped and onFinish still runs.
                    logger.error(e.getMessage(), e);
                }
                if (ptrLayout != null) {
                    ptrLayout.setRefreshComplete();
                }
            }


            @Override
            public void onError(Throwable e) {
                // A failed load only ends the spinner; the list stays as it was.
                if (ptrLayout != null) {
                    ptrLayout.setRefreshComplete();
                }
            }


            @Override
            public void onFinish() {
                super.onFinish();
                // The subclass hook runs before the deferred replacement, which now finds the list
                // if this load created it.
                onLoadListFinished();
                if (activityDetailReplace != null) {
                    ActivityDetail pendingReplace = activityDetailReplace;
                    // The field is cleared before the call, so if the list is still null,
                    // replaceLocalItemWithServer can store the item again for the next load
                    // instead of losing it.
                    activityDetailReplace = null;
                    replaceLocalItemWithServer(pendingReplace);
                }
            }

        });
    }

    public abstract void onLoadListFinished();

    /**
     * Controls both the page-1 local merge and event-bus registration. onStart and onStop each
     * check it, so it must give the same answer at both or the subscription is not undone.
     */
    public abstract boolean isLocalVisible();

    @Override
    protected boolean loadNextPage() throws Exception {
        // Advances page before loading, e.g. from 1 to 2, and returns true in every case.
        page++;
        loadList();
        return true;
    }

    @Override
    protected void onListClick(IActivityDetail item, int position) {
        // Rows that are not uploaded ignore taps. Uploaded server items open their detail screen,
        // and any other uploaded item shows the upload_wait alert instead.
        if (item.isUploaded()) {
            if (item instanceof ActivityDetail) {
                startActivity(ActivityDetailActivity.createLink(getCtx(), (ActivityDetail) item));
            } else {
                ((BriteMexActivity) getCtx()).croutonAlert(R.string.upload_wait);
            }
        }
    }

    @Override
    public int getLayoutID() {
        return R.layout.activity_list;
    }

    @Override
    public int getListID() {
        return android.R.id.list;
    }

    @Override
    public int getListItemLayoutID() {
        return R.layout.activity_item;
    }

    @Override
    protected View setupListItem(View vw, final IActivityDetail details, final int position) {
        // Recycled rows are reused only for the same item id. Example: a row built for id 5, now
        // asked to show id 9, is thrown away and a fresh one inflated, so listeners and visibility
        // set for item 5 never leak onto item 9.
        if (vw.getTag() != null && ((ViewHolderItem) vw.getTag()).detailID != details.getId()) {
            logger.debug("Activity detail ID has changed, relayout" + ((ViewHolderItem) vw.getTag()).detailID + " " + details.getId());
            //Layout has been recycled by android, create new layout
            vw = getLayoutInflater().inflate(getListItemLayoutID(), null);
        }
        final ViewHolderItem vh;
        // The holder's detailID is set from the item this row is first built for, which is what
        // the recycling check above compares against.
        if (vw.getTag() == null) {
            vh = new ViewHolderItem();
            //Look up views from the XML layout, heavyweight operation
            vh.panelRoot = vw.findViewById(R.id.panelRoot);
            vh.encouragePanel = vw.findViewById(R.id.encouragePanel);
            vh.action = (TextView) vw.findViewById(R.id.action);
            vh.title = (TextView) vw.findViewById(R.id.title);
            vh.date = (TextView) vw.findViewById(R.id.date);
            vh.additionalInfoText = (TextView) vw.findViewById(R.id.additionalInfoText);

            vh.numComments = (TextView) vw.findViewById(R.id.numComments);
            vh.numEncouragers = (TextView) vw.findViewById(R.id.numEncouragers);
            vh.encourageButton = (TextView) vw.findViewById(R.id.encourageButton);
            vh.encourageButtonHolder = vw.findViewById(R.id.encourageButtonHolder);
            vh.encourageButtonDivider = vw.findViewById(R.id.encourageButtonDivider);
            vh.commentButton = vw.findViewById(R.id.commentButton);
            vh.photosPanel = vw.findViewById(R.id.photosPanel);
            vh.buttons = vw.findViewById(R.id.buttons);
            vh.photoCarouselIndicator = (CirclePageIndicator) vw.findViewById(R.id.photoCarouselIndicator);
            vh.photoPager = (ViewPager) vw.findViewById(R.id.photoPager);
            vh.img = (ImageFrame) vw.findViewById(R.id.img);
            vh.imgIcon = (ImageView) vw.findViewById(R.id.imgIcon);
            vh.imgIconOverlay = (ImageView) vw.findViewById(R.id.imgIconOverlay);
            vh.detailID = details.getId();
            vh.uploadingHeader = vw.findViewById(R.id.uploadingHeader);
            vh.uploadingFailedHeader = vw.findViewById(R.id.uploadingFailedHeader);
            vw.setTag(vh);
        } else {
            vh = ((ViewHolderItem) vw.getTag());
        }
        //Reset the elements
        vh.uploadingFailedHeader.setVisibility(View.GONE);
        vh.uploadingHeader.setVisibility(View.GONE);
        vh.panelRoot.setBackgroundResource(R.drawable.clickable_panel_no_border_top_corners);
        vh.swipeable = "";
        //Add Link to username
        final boolean linkUsername;
        // The username is left plain only when this list sits in a ProfileActivity already showing
        // that same user.
        if (getActivity() instanceof ProfileActivity && ((ProfileActivity) getActivity()).getUsername().equals(details.getUsername())) {
            //If the profile activty's username is the same, don't make it linkable
            linkUsername = false;
        } else {
            linkUsername = true;
        }

        // The text is built as HTML: the linkable username prefix, then the item text with
        // newlines turned into <br/>, since HTML parsing treats a raw newline as ordinary
        // whitespace.
        vh.action.setText(Html.fromHtml(HelperFunctions.createLinkableUsername(details, linkUsername) + TextUtils.replace(details.getText(), "\n", "<br/>")));//Convert \n to <br/> before parsing as HTML
        // Taps on the text that do not hit a link fall through to the same handling as tapping the
        // row.
        HelperFunctions.enableLinkableTextView(vh.action, new Runnable() {
            @Override
            public void run() {
                onListClick(details, position);
            }
        });

        if (details.getIcon() == null) {
            vh.imgIcon.setVisibility(View.GONE);
            vh.imgIconOverlay.setVisibility(View.GONE);
        } else {
            vh.imgIcon.setVisibility(View.VISIBLE);
            vh.imgIconOverlay.setVisibility(View.VISIBLE);
        }

        vh.title.setText(details.getText());
        vh.date.setText(details.getFooter());
        vh.img.setUrl(details.getImage());
        vh.imgIcon.setImageResource(Const.getIconIdFromString(details.getIcon()));
        vh.img.setClickable(false);
        vh.imgIcon.setClickable(false);
        final String additionalInfo = details.getAdditionalInformation();
        vh.additionalInfoText.setText(additionalInfo);
        vh.additionalInfoText.setVisibility(View.GONE);
        // The text view is hidden first and shown only for a non-null, non-empty value, so a
        // reused row never keeps an earlier item's info visible.
        if (additionalInfo != null && !additionalInfo.equals("")) {
            vh.additionalInfoText.setText(additionalInfo);
            vh.additionalInfoText.setVisibility(View.VISIBLE);
        }
//If you select the image area, navigate to the profile page, if this is a link
        ((FrameLayout) vh.img.getParent()).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (linkUsername) {
                    startActivity(ProfileActivity.createLink(getCtx(), details.getUsername()));
                }
            }
        });

        // The photo panel stays hidden unless photoList ends up non-empty below.
        vh.photosPanel.setVisibility(View.GONE);//Make it gone to begin
        //Create a list of iphotos
        List<IPhoto> photoList = new ArrayList<IPhoto>();
        //First get all the photos from the server
        for (Photo photo : details.getPhotos()) {
            photoList.add(photo);
        }
        logger.debug("Got photos from server details " + photoList.size());

        //Only local items and training sessions can have photos to upload
        if (!(details instanceof ActivityDetail) || "TrainingSession".equals(details.getFeedableType())) {
            List<UploadablePhoto> upPhotos;
            // A local item has no server photos, so any photos stored under its local id become
            // the list, reversed for display order.
            if (!(details instanceof ActivityDetail)) {
                //In this case we're not a server activitiy so there are no server photos
                //Check if photos have been uploaded from an activityDetailLocal
                upPhotos = App.get().getDatabase().getUploadablePhotosByLocalID(details.getId());
                if (upPhotos.size() > 0) {
                    Collections.reverse(upPhotos);//For consistency reverse the photolist
                    logger.debug("Got local photos (ADL): " + details.getId() + " " + upPhotos.size());
                    //In this case, show all local photos in the order that they've been added.
                    photoList.clear();
                    photoList.addAll(upPhotos);
                }
            } else {
                //This means we have been uploaded, so check whether or not we have to delete uploaded photos
                upPhotos = App.get().getDatabase().getPhotosToUploadByTrainingSession(details.getFeedableID());
                if (upPhotos.size() > 0) {
                    Collections.reverse(upPhotos);//For consistency reverse the photolist
                    logger.debug("Got local photos (To upload): " + details.getId() + " " + upPhotos.size() + " " + details.getPhotos().size());
                    if (upPhotos.size() == details.getPhotos().size()) {//All photos uploaded?
                        logger.debug("All photos uploaded, remove from database");
                        App.get().getDatabase().removeUploadablePhotos(upPhotos);
                        upPhotos.clear();//Empty the photo lst
                        ((TextView) vw.findViewById(R.id.photoUploadingText)).setVisibility(View.GONE);
                    } else {
                        //If we're here, an upload has been started and not completed
                        logger.debug("Part way through upload, show local photos");
                        photoList.clear();//Get rid of the server photos, we want to show the local ones
                        //In this case, show all local photos in the order that they've been added.
                        photoList.addAll(upPhotos);
                    }
                }
            }
            //Do we have photos to upload text?
            if (upPhotos.size() > 0) {
                logger.debug("Photos to upload: " + upPhotos.size() + " from serverid of " + details.getFeedableID() + " " + details.getFeedableType());
                int i = 0;
                int numPhotos = 0;
                for (UploadablePhoto p : upPhotos) {
                    logger.debug("Photo: upid:" + p.getUploadID() + " ts:" + p.getTrainingSessionID() + " isup:" + p.isUploaded() + " attach:" + p.isAttachedToTrainingSession());
                    if (p.isUploaded()) {
                        i++;
                    }
                    numPhotos++;
                }
                // Example: 3 queued with 1 uploaded gives "Uploading photo 2/3", while 3 of 3
                // uploaded hides and clears the label.
                if (i >= numPhotos) {//All photos uploaded, hide the uploading text
                    ((TextView) vw.findViewById(R.id.photoUploadingText)).setVisibility(View.GONE);
                    ((TextView) vw.findViewById(R.id.photoUploadingText)).setText("");
                } else if (numPhotos > i) {
                    // put txt "X/N Photos uploaded
                    String uploadedText = "Uploading photo " + (i + 1) + "/" + numPhotos;//i is base 0
                    logger.debug("Uploaded text: " + uploadedText);
                    ((TextView) vw.findViewById(R.id.photoUploadingText)).setVisibility(View.VISIBLE);
                    ((TextView) vw.findViewById(R.id.photoUploadingText)).setText(uploadedText);
                }
            }
        }

        //See if we have any photos to display
        if (photoList != null && photoList.size() > 0) {
            PhotoPagerAdapter photoPagerAdapter = new PhotoPagerAdapter((BriteMexActivity) getActivity(), photoList);
            vh.photoPager.setAdapter(photoPagerAdapter);
            vh.photoCarouselIndicator.setViewPager(vh.photoPager);
            vh.photoCarouselIndicator.setVisibility(photoList.size() == 1 ? View.GONE : View.VISIBLE);
            vh.photosPanel.setVisibility(View.VISIBLE);
        }

        String encouragement = HelperFunctions.getEncouragementString(getCtx(), details);
        String comments = HelperFunctions.getCommentsString(getCtx(), details.getCommentsCount());

        vh.numEncouragers.setText(encouragement);
        vh.numComments.setText(comments);

        //If num enc + num comm is 0, hide encouragepanel
        if (details.getEncouragementsCount() + details.getCommentsCount() == 0) {
            vh.encouragePanel.setVisibility(View.GONE);
        } else {
            vh.encouragePanel.setVisibility(View.VISIBLE);
        }
        // The button bar is shown first because a reused row may have hidden it for a local item.
        vh.buttons.setVisibility(View.VISIBLE);//Make holder visible, then hide if local

        if (!(details instanceof ActivityDetail)) {//Hide the buttons if this is for a local item
            //No comments or encouragement
            vh.buttons.setVisibility(View.GONE);//Hide this whole menu if it's a local thing
        }
        final ViewHolderItem item = vh;
        // Encouraging is optimistic: the button, canEncourage and the count change before the
        // request is sent. Success removes the listener so a second tap sends nothing. An error
        // whose message lacks "already" reverts each change and alerts; an "already" error keeps
        // the encouraged state.
        vh.encourageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final ActivityDetail ad = (ActivityDetail) details;
                item.encourageButton.setText(R.string.comments_encouraged);
                item.encourageButton.setTextColor(getResources().getColor(R.color.link_text));
                item.encourageButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.actions_encourage_on, 0, 0, 0);
                ad.setCanEncourage(false);
                ad.setEncourageCount(ad.getEncouragementsCount() + 1);//Set it enourage and set the count to increase by 1
                String encouragers = HelperFunctions.getEncouragementString(getCtx(), ad);
                item.numEncouragers.setText(encouragers);

                //Add encourager
                item.encouragePanel.setVisibility(View.VISIBLE);
                UserAction.get().encourageActivity(getCtx(), ad.getLinks().getEncouragementURL(), new Callback<String>(getCtx()) {

                    @Override
                    protected void onSuccess(String result) {
                        //Set no longer listenable
                        item.encourageButton.setOnClickListener(null);
                    }

                    @Override
                    protected void onError(Throwable e) {
                        //In case of error to anything but already encouraged then reset text
                        if (e.getMessage() == null || !e.getMessage().contains("already")) {
                            ((BriteMexActivity) getCtx()).croutonAlert(R.string.comments_could_not_encourage);
                            item.encourageButton.setText(R.string.comments_encourage);
                            item.encourageButton.setTextColor(getResources().getColor(R.color.button_fg));
                            item.encourageButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.actions_encourage_off, 0, 0, 0);
                            ad.setCanEncourage(true);
                            ad.setEncourageCount(ad.getEncouragementsCount() - 1);
                            String encouragers = HelperFunctions.getEncouragementString(getCtx(), details);
                            item.numEncouragers.setText(encouragers);
                        }
                        logger.error(e);

                    }
                });
            }
        });
        // Other users' uploaded items get the button. When the item can no longer be encouraged,
        // it shows the encouraged state and the listener set just above is removed. Own or
        // unuploaded items hide the button and its divider.
        if (!details.isMe(getData()) && details.isUploaded()) {//The only time this doesn't happen is when the activity is mine already or has not been uploaded yet.
            if (details.canEncourage()) {
                vh.encourageButton.setText(R.string.comments_encourage);
                vh.encourageButton.setTextColor(getResources().getColor(R.color.button_fg));
                vh.encourageButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.actions_encourage_off, 0, 0, 0);

            } else {
                vh.encourageButton.setText(R.string.comments_encouraged);
                vh.encourageButton.setTextColor(getResources().getColor(R.color.link_text));
                vh.encourageButton.setOnClickListener(null);
                vh.encourageButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.actions_encourage_on, 0, 0, 0);
            }
            vh.encourageButtonHolder.setVisibility(View.VISIBLE);//Show encourage button
            vh.encourageButtonDivider.setVisibility(View.VISIBLE);
        } else {
            if (logger.isDebug()) {
                logger.debug("hiding det....");
            }
            vh.encourageButtonHolder.setVisibility(View.GONE);//Hide encourage button
            vh.encourageButtonDivider.setVisibility(View.GONE);
        }
        if (details instanceof ActivityDetail)//Don't do for local version
            vh.commentButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ActivityDetail ad = (ActivityDetail) details;
                    Intent intent = CommentActivity.createLink(getCtx(), ad.getCommentFeedURL(), ad.getCommentPostURL(), ad);
                    intent.putExtra("ActivityDetail", ad);
                    startActivityForResult(intent, ACTION_COMMENT);//For result
                }
            });


        // Uploaded server items can be swiped only when they belong to the current user. The else
        // branch handles local items: a failed one shows the failed header with a retry button,
        // and one still uploading shows the uploading header and cannot be swiped.
        if (details.isUploaded() && !(details instanceof ActivityDetailLocal)) {
            if (!UserAction.get().userIsSelf(details.getUsername())) {
                vh.swipeable = "TAG_DISALLOW_SWIPE";
            }
        } else {
            final ActivityDetailLocal adl = (ActivityDetailLocal) details;
            if (adl.hasUploadFailed()) {
                item.uploadingFailedHeader.setVisibility(View.VISIBLE);
                item.panelRoot.setBackgroundResource(R.drawable.clickable_panel_no_corners);//Fix background
                //Add listener to upload retryButton
                item.uploadingFailedHeader.findViewById(R.id.uploadRetry).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        item.uploadingFailedHeader.setVisibility(View.GONE);
                        item.uploadingHeader.setVisibility(View.VISIBLE);
                        //Retry upload
                        ActivityAction.get().postSession(adl, adl.getJSONData(), new Callback<String>(getCtx()) {

                            @Override
                            protected void onSuccess(String result) throws Exception {
                            }

                            @Override
                            protected void onError(Throwable e) {
                            }
                        });

                    }
                });
            } else {
                item.uploadingHeader.setVisibility(View.VISIBLE);
                //Don't allow swiping
                item.swipeable = "TAG_DISALLOW_SWIPE";
                item.uploadingHeader.setVisibility(View.VISIBLE);
                item.panelRoot.setBackgroundResource(R.drawable.clickable_panel_no_corners);//Fix background
            }
        }


        return vw;
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the comment screen's result is handled. It needs both "Comments" and
        // "CommentCount", and "ID" picks the row.
        if (requestCode == ACTION_COMMENT) {
            if (data != null && data.getExtras() != null) {
                if (data.hasExtra("Comments") && data.hasExtra("CommentCount")) {
                    ArrayList<Comment> comments = data.getExtras().getParcelableArrayList("Comments");
                    //Always set the commentCount total to the attached item
                    int commentCount = data.getExtras().getInt("CommentCount");
                    //Get ID of activity detail...
                    int id = data.getExtras().getInt("ID");

                    logger.debug("Got new comments: " + comments.size() + " total:" + commentCount);
                    // The returned total replaces the count on the first item with that id, of
                    // either type, and the list is redrawn. The comments list itself is only
                    // logged.
                    for (IActivityDetail det : list) {
                        if (det.getId() == id) {
                            logger.debug("Setting comment count to: " + commentCount + " for: " + id);
                            det.setCommentCount(commentCount);
                            notifyDataSetChanged();
                            break;
                        }
                    }
                } else {
                    logger.debug("Extra does not contain correct info");
                }
            } else {
                logger.debug("No Extras Returned");
            }
        }
    }

    public abstract String getType();


    /**
     * Request code sent by the comment button and matched in onActivityResult.
     */
    private static final int ACTION_COMMENT = 105;

    @Override
    protected String swipeToDeleteUndoText() {
        return getString(R.string.swipe_deleted_text_act);
    }

    @Override
    protected String swipeToDeleteUndoMultipleText() {
        return getString(R.string.swipe_deleted_text_multiple_act);
    }

    @Override
    protected void onItemSwipeDeleted(final IActivityDetail item, final int finalPosition) {
        // A swiped item is handled after the undo period. Uploaded items are deleted on the server
        // through their delete link, and the request is skipped with only a log when the links or
        // URL are missing or blank.
        if (item == null) {
            logger.error("Item is null, cannot delete");
        } else {
            if (item.isUploaded()) {
                logger.debug("Final delete of item: " + item.getId() + " " + item.getText());
                if (item.getLinks() == null) {
                    logger.error("Item links is null, cannot delete");
                    return;//Do not continue
                }
                if (item.getLinks().getDeleteURL() == null || GenUtils.isBlank(item.getLinks().getDeleteURL())) {
                    logger.error("Delete url is null or empty, cannot delete " + item.getLinks().getDeleteURL());
                } else {
                    ActivityAction.get().deleteActivity(getCtx(), item.getLinks().getDeleteURL(), new Callback<String>(getCtx()) {


                        @Override
                        protected void onSuccess(String result) throws Exception {
                        }

                        @Override
                        protected void onError(Throwable e) {
                            logger.error("Could not delete item");
                            ((I2hPagedListFragmentAsync.Adapter) getAdapter()).insert(item, finalPosition);
                            ((BriteMexActivity) getCtx()).croutonAlert(R.string.error_deleting_item);
                        }
                    });
                }
            } else {
                //This item has not been uploaded so this must be a local item
                ActivityDetailLocal adl = (ActivityDetailLocal) item;
                logger.debug("This is a local item, database delete");
                //Only remove from database if the upload has failed
                if (adl.hasUploadFailed()) {
                    logger.debug("We've failed once so ust remove from database");
                    try {
                        App.get().getDatabase().getDb(ActivityDetailLocal.class).delete(adl);
                    } catch (SQLException e) {
                        logger.error("Exception", e);
                    }
                }
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Events are received only while the fragment is started: finished or failed activities
        // and photo upload progress.
        if (isLocalVisible()) {
            //Only register if this fragment want's local items to be visible
            //Register eventbus for whenever an activity is uploaded
            logger.debug("Registering Eventbus");
            App.get().getEventBus().register(this, IActivityDetail.class);//Register for activities
            App.get().getEventBus().register(this, UploadablePhoto.class);//Register for UploadPhotos, so refilling list
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        if (isLocalVisible()) {
            logger.debug("Unregistering Eventbus");
            App.get().getEventBus().unregister(this, IActivityDetail.class);//Unregister for activities
            App.get().getEventBus().unregister(this, UploadablePhoto.class);//Unregister for UploadPhotos

        }
    }

    /**
     * Posted by the event bus when an activity has been uploaded or its upload has failed.
     */
    public void onEvent(IActivityDetail activityDetail) {
        logger.debug("Event: bus got activity detail " + activityDetail.getId());


        // For a server item the first page is fetched again without the cache, and its entry whose
        // feedable id equals the posted item's id replaces the matching local row. Example: posted
        // id 42 matches the feed entry with feedableID 42.
        if (activityDetail instanceof ActivityDetail) {
            logger.debug("Event bus got ActivityDetail");
            final ActivityDetail detail = (ActivityDetail) activityDetail;
            //Get the first set of activities
            ActivityAction.get().getActivity(getCtx(), getUsername(), 0, false, new Callback<List<ActivityDetail>>(getCtx()) {

                @Override
                protected void onSuccess(List<ActivityDetail> result) throws Exception {
                    //Scan through the details list for the id...
                    for (ActivityDetail activityDetail : result) {
                        if (detail.getId() == activityDetail.getFeedableID()) {
                            //Try and replace the local version of the item
                            replaceLocalItemWithServer(activityDetail);
                            break;//We have a match stop loop
                        }
                    }
                }
            });

        } else if (activityDetail instanceof ActivityDetailLocal) {
            //This usually means a failed upload
            logger.debug("Event bus got more different ActivityDetailLocal, usually means a failed upload...");
            // The result of replaceItem is ignored here, so a failed local item that is not
            // already in the list is not added.
            replaceItem((ActivityDetailLocal) activityDetail);//Replace the activity detail in our list
        }
    }

    public void onEvent(UploadablePhoto uploadablePhoto) {
        logger.debug("Event: Uploadable photo uploaded local:" + uploadablePhoto.getLocalID() + " ts:" + uploadablePhoto.getTrainingSessionID());
        //Redraw the list so the upload progress is refreshed
        notifyDataSetChanged();
    }
}
