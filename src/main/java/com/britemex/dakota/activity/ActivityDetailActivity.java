/*
 * Shows one recorded activity in full: the hosting activity creates the screen's single fragment
 * and owns the share menu item, while the nested fragment loads the record and fills the layout.
 * initData picks the record from one of three sources (server JSON in the intent, a parcelled
 * detail, or a local database row by ID) and stores it in the shared details field, which initUI
 * then reads to build the text, header image, stats, map, pace and elevation graphs, photo pager
 * and comment panel. Uploaded server records also fetch comments, encouragement state and any
 * linked workout asynchronously, and their callbacks update views when they return. The comment
 * screen is opened with ACTION_COMMENT, and the comments it returns are merged into the panel,
 * which keeps at most three comment rows. Sharing appears only after initData calls back into the
 * activity, which fills the share provider and refreshes the menu.
 */
package com.britemex.dakota.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.ShareActionProvider;
import android.text.Html;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.ixdedor.util.Callback;
import com.ixdedor.util.GenUtils;
import com.ixdedor.util.Langs;
import com.ixdedor.util.Logger;
import com.ixdedor.util.Printer;
import com.ixdedor.util.TextUtils;
import com.ixdedor.util.Url;
import com.ixdedor.util.android.I2hFragmentLoader;
import com.ixdedor.util.android.LockedAxisTouchListener;
import com.ixdedor.util.android.PagerContainer;
import com.ixdedor.util.image.ImageFrame;
import com.ixdedor.util.location.Coordinate;
import com.britemex.dakota.App;
import com.britemex.dakota.Const;
import com.britemex.dakota.R;
import com.britemex.dakota.action.ActivityAction;
import com.britemex.dakota.action.UserAction;
import com.britemex.dakota.action.WorkoutAction;
import com.britemex.dakota.data.ActivityDetail;
import com.britemex.dakota.data.ActivityDetailLocal;
import com.britemex.dakota.data.ActivityDetailServer;
import com.britemex.dakota.data.Comment;
import com.britemex.dakota.data.GpxLoadedEvent;
import com.britemex.dakota.data.IActivityDetail;
import com.britemex.dakota.data.IPhoto;
import com.britemex.dakota.data.Photo;
import com.britemex.dakota.data.UploadablePhoto;
import com.britemex.dakota.data.Workout;
import com.britemex.dakota.fragment.CommentsFragment;
import com.britemex.dakota.fragment.GalleryDialogFragment;
import com.britemex.dakota.gps.GpsUtils;
import com.britemex.dakota.ui.CommentDialog;
import com.britemex.dakota.ui.GraphFrame;
import com.britemex.dakota.ui.HelperFunctions;
import com.britemex.dakota.ui.WorkoutButton;

import java.util.ArrayList;
import java.util.List;

public class ActivityDetailActivity extends SingleFragmentActivity<ActivityDetailActivity.ActivityDetailFragment> {
    private static Logger logger = Logger.getLogger(ActivityDetailActivity.class);
    private ShareActionProvider mShareActionProvider;
	/**
	 * Starts false so onPrepareOptionsMenu hides the share item until setShareIntent has built an
	 * intent for an uploaded record the user owns.
	 */
	private boolean hasIntentToShare = false;
	/**
	 * Request code passed to startActivityForResult for every comment screen launch;
	 * onActivityResult ignores results with any other code.
	 */
	private static final int ACTION_COMMENT = 105;
	
	/** create link with deatils already loaded */
    public static Intent createLink(Context ctx, ActivityDetail details) {
    	// The ID extra is set next to the parcelled detail, so the fragment has both the record
    	// and its key; initData prefers the parcel over a database lookup when no JSON extra is
    	// present.
    	int activityRecordID = details.getId();
        Intent i = new Intent(ctx, ActivityDetailActivity.class);
        i.putExtra("ID", activityRecordID);
        i.putExtra("ActivityDetail", details);
        return i;
    }
    
    
    /** create link from json on server */
    public static Intent createLink(Context ctx, String jsonFromServer, int activityRecordID) {
        // With a JSON extra, initData parses the server record from it and, when the ID is above
        // zero, attaches the local database record to it as well.
        Intent i = new Intent(ctx, ActivityDetailActivity.class);
        i.putExtra("Json", jsonFromServer);
        i.putExtra("ID", activityRecordID);
        return i;
    }
    
    @Override
	public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.activity_detail, menu);

        //Create Share Intent
        MenuItem menuExport = menu.findItem(R.id.menu_item_share);
        // The provider is kept so setShareIntent can fill it later; it stays null until the menu
        // has been inflated.
        mShareActionProvider = (ShareActionProvider )
                MenuItemCompat.getActionProvider(menuExport);
        
        return true;
    }


	@Override
	protected boolean isDrawerEnabled() {
		return false;
	}


	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		logger.debug("Showing item to share: " + hasIntentToShare);
		// Runs each time the menu is invalidated, which is how the share item turns visible after
		// setShareIntent has set the flag.
		menu.findItem(R.id.menu_item_share).setVisible(hasIntentToShare);
		return super.onPrepareOptionsMenu(menu);
	}
	
	/**
	 * Builds a plain-text ACTION_SEND intent from the share_text string, the stored username and
	 * the record's feedable ID. The flag is set first and the provider update plus menu
	 * invalidation are posted to the UI thread, so onPrepareOptionsMenu then sees the flag as
	 * true. If the menu has not been created yet the provider is null, only an error is logged and
	 * the item stays hidden.
	 */
	private void setShareIntent(){
		if(mShareActionProvider != null){
	    	final Intent sendIntent = new Intent();
	    	sendIntent.setAction(Intent.ACTION_SEND);
			IActivityDetail detail = getFragment().details;
			String sms = Langs.get(R.string.share_text, "https://api.fitness-app.example", getData().getString("DATA_USERNAME", ""), detail.getFeedableID());
	    	sendIntent.putExtra(Intent.EXTRA_TEXT, sms);
			sendIntent.setType("text/plain");
			hasIntentToShare = true;
			this.runOnUiThread(new Runnable(){
				@Override
				public void run() {
					mShareActionProvider.setShareIntent(sendIntent);
					supportInvalidateOptionsMenu();
				}
			});
		}else{
			logger.error("Error mShareActionProvider null");
		}
	}
	
	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	// No item has its own case, so every selection, including the share item, falls through to
    	// the superclass handler.
    	switch(item.getItemId()) {
		default:
			break;
    	}
    	return super.onOptionsItemSelected(item);
    }
    
	
	
    @Override
    protected ActivityDetailFragment createFragment() {
    	if(logger.isDebug())logger.debug("creating fragment (with GraphFrame)");
        // Each call returns a fresh, empty fragment; it gets its record from the intent extras
        // during initData, not through constructor arguments.
        return new ActivityDetailFragment();
    }

    
    public static final class ActivityDetailFragment extends I2hFragmentLoader {
        /**
         * Tag values set on the header and comment row views so they can be located and removed
         * again inside panelComments without tracking references.
         */
        private static final String COMMENT_HEADER = "CommentHeader";
        private static final String COMMENT_LIST = "CommentList";
    
        /**
         * Set by initData and read by initUI, the comment callbacks, the gallery and the log
         * email, so those paths depend on initData having run first.
         */
        IActivityDetail details;
        GalleryDialogFragment gallery;
        ScrollView sv;
        ImageFrame img;
        PagerAdapter pagerAdapter;
        ViewPager viewPager;
        /**
         * Square side length in pixels of each photo page, computed in initUI and used by
         * PagerAdapter when it adds page views.
         */
        int imgDimension;
        String userImgUrl;
        boolean isMine;
        boolean gpxAvailable = true;
        
        
		/** open the gpx file, load it and post the result on the event bus */
        private void startGpxLoad() {
        	if(logger.isDebug())logger.debug("starting gpx load...");
        	details.loadGpx(new Callback<List<Coordinate>>(getCtx()) {
				@Override
				protected void onSuccess(List<Coordinate> result) {
					try {
						logger.debug("GPXLoad onSuccess");
						if(result == null) {
							throw new Exception("Result is null");
						}
						if(result.size() == 0) throw new Exception ("Result has no locations");
						GpxLoadedEvent gle = new GpxLoadedEvent(result, details.getBounds(), details.getId());
						if(logger.isDebug())logger.debug("gpx load finished, map should load now. Created: "+gle);
						App.get().getEventBus().postSticky(gle);
					} catch (Exception e) {
						error(e);
					}
				}
				
				@Override
				protected void onError(Throwable e) {
					super.onError(e);
					logger.warn("loadgpx failed!");
		        	App.get().getEventBus().postSticky(new GpxLoadedEvent(e, details.getId()));
				}
			});
        }


		private LinearLayout panelComments;

		/**
		 * Falls back to an empty string when no username is stored, so callers always get a
		 * non-null value.
		 */
		public String getOwnUserName() {
			return getData().getString("DATA_USERNAME", "");
		}


		private boolean isSendLogAvailable() {
			return true;
		}


		@Override
		protected int getLayoutID() {
			return R.layout.activity_detail;
		}


		@Override
		protected void initData() throws Exception {
			// The spinner is switched off at the end of this method, so it stays visible for the
			// whole lookup.
			getCtx().showActivitySpinner(true);
			if(logger.isDebug())logger.debug("start initData");
			int id = getArgumentInt("ID", 0);
			String json = getArgumentString("Json");
			ActivityDetail detailItem = (ActivityDetail)getCtx().getIntent().getParcelableExtra("ActivityDetail");
			// Sources are tried in order: JSON from the server, then a parcelled detail, then a
			// local database row. Only the last path needs a positive ID; an ID of 0 or a missing
			// row throws and stops the load.
			if(json != null) {
				Gson gson = new Gson();
	        	ActivityDetailServer ads = gson.fromJson(json , ActivityDetailServer.class);
	        	// The local row, when one exists for this ID, is attached to the parsed server
	        	// record so it carries both views of the same activity.
	        	if(id > 0) {
	        		ActivityDetailLocal details = App.get().getDatabase().getActivityDetail(id);
		        	ads.setDetail(details);
	        	}
				details = (IActivityDetail)ads;
			}else if(detailItem != null) {
	    		// The parcelled detail is converted into the server-side detail type through
	    		// ActivityAction rather than used directly.
	    		details = ActivityAction.get().getActivityDetailServer(detailItem);
			}else {
				if(id == 0) {
					throw new Exception("No activity detail id found!");
				}
				//this should be a local record
				details = App.get().getDatabase().getActivityDetail(id);
				if(details == null) {
					throw new Exception("No track details found");
				}
				if(logger.isDebug())logger.debug("details loaded.");
			}
			// Ownership is decided by comparing the record's username with the stored
			// DATA_USERNAME.
			isMine = details.getUsername().equals(getData().getString("DATA_USERNAME"));
			logger.debug("Sharing 1:" + (details==null?false:true));
			logger.debug("Sharing 2:" + details.isMe(getData()));
			logger.debug("Sharing 3:" + details.isUploaded());
			// Sharing is offered only for the user's own records that have been uploaded; the cast
			// assumes the fragment is hosted by ActivityDetailActivity.
			if(details != null && details.isMe(getData()) && details.isUploaded()){
				((ActivityDetailActivity)getActivity()).setShareIntent();
			}
			if(logger.isDebug())logger.debug("finish initData");
			getCtx().showActivitySpinner(false);
		}

		
		@Override
		protected void initUI() throws Exception {
			if(logger.isDebug())logger.debug("starting initUI");
			try{
				// Failures while refreshing the menu are only logged, so the rest of the screen
				// still builds.
				getCtx().invalidateOptionsMenu();
			}catch(Exception e){
				logger.warn(e);
			}
			View emailLayout = findViewById(R.id.sharePanel);
			Button btnEmail = (Button) findViewById(R.id.emailButton);
			//checking to see if email button is available
			if(!isSendLogAvailable()) {
				emailLayout.setVisibility(View.GONE);
			}else {
				emailLayout.setVisibility(View.VISIBLE);
			    btnEmail.setOnClickListener(new OnClickListener(){
						@Override
						public void onClick(View view) {
							CommentDialog cd = new CommentDialog();
							cd.setTitle("Send details");
							cd.setMessage("Click send to email the log file to Acme Apps.");
							cd.setYesAction("Send", new CommentDialog.ConfirmTextAction(){
								@Override
								public void onConfirm(String comment) {
									try {
										sendLogEmail(comment);
									}catch(Exception e) {
										showError(e);
									}
								}
							});
							cd.setNoAction("Cancel");
							cd.show(getFragManager());
						}
			    });
			}
			
			emailLayout.setVisibility(View.GONE);
			
			sv = (ScrollView) findViewById(R.id.scrollView);
			TextView action = (TextView) findViewById(R.id.action);
			// Html.fromHtml collapses plain newlines, so they are replaced with <br/> to keep the
			// line breaks; the linkable username markup is placed in front of the text.
			action.setText(Html.fromHtml(HelperFunctions.createLinkableUsername(details, true)+TextUtils.replace(details.getText(), "\n", "<br/>")));
			HelperFunctions.enableLinkableTextView(action);
			
			getCtx().setPageTitle(details.getSummaryTitle());
			img = (ImageFrame)findViewById(R.id.img);
			// A preset userImgUrl wins over the record's image, but for records that are not
			// uploaded both are replaced by the current user's profile picture.
			if(userImgUrl != null){
				img.setUrl(userImgUrl);
			}else{
				img.setUrl(details.getImage());
			}
			if(!details.isUploaded()){
				img.setUrl(UserAction.get().getProfilePicture());
			}

			ImageView imgIcon = (ImageView)findViewById(R.id.imgIcon);
			imgIcon.setImageResource(Const.getIconIdFromString(details.getIcon()));
			// The icon resource is set first and then hidden when the record has no icon name,
			// together with its overlay view.
			if(details.getIcon()==null) {
				imgIcon.setVisibility(View.GONE);
				findViewById(R.id.imgIconOverlay).setVisibility(View.GONE);
			}
			
			TextView date = (TextView)findViewById(R.id.date);
			date.setText(details.getFooter());
			
			//Buttons for encourage and comment
			View buttons = findViewById(R.id.buttons);
			final View encourageButtonHolder = buttons.findViewById(R.id.encourageButtonHolder);
			final View encourageButtonDivider = buttons.findViewById(R.id.encourageButtonDivider);
			buttons.setVisibility(View.VISIBLE);
			
			// Encourage and comment buttons only make sense for records on the server, so local
			// records hide the whole button row.
			if(!details.isUploaded()){
				buttons.setVisibility(View.GONE);
				logger.debug("Local activity, hiding buttons");
			}else{
				if(logger.isDebug())logger.debug("Local activity has been uploaded?");
			}
			
			final TextView encourageButton = (TextView)buttons.findViewById(R.id.encourageButton);
			// The encourage button is hidden for the user's own activity; the comments callback
			// applies the same rule again when it runs.
			if(details.isMe(getData())) {
				encourageButtonHolder.setVisibility(View.GONE);
				encourageButtonDivider.setVisibility(View.GONE);
			}
			
			//ACTIVITY COMMENTING
			panelComments = (LinearLayout)findViewById(R.id.panelComments);
			
			//Load the comments if the activity has been uploaded
			if(details.isUploaded() && details instanceof ActivityDetailServer){ 
				// Comments, encouragement and additional info are shown only when the wrapped
				// detail is an ActivityDetail, since those calls belong to that type.
				ActivityDetailServer ads = ((ActivityDetailServer)details);
				if(ads.getDetail() instanceof ActivityDetail){
					final ActivityDetail activityDetail = (ActivityDetail)ads.getDetail();
					
					String additionalInfo = activityDetail.getAdditionalInformation();
					// Both null and empty additional info leave the text view in its default state
					// from the layout.
					if(additionalInfo != null && !additionalInfo.equals("")){
						TextView additionalInfoText = (TextView)findViewById(R.id.additionalInfoText);
						additionalInfoText.setText(additionalInfo);
						additionalInfoText.setVisibility(View.VISIBLE);
					}
					
					panelComments.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							Intent intent = CommentActivity.createLink(
									getCtx(), 
									activityDetail.getCommentFeedURL(), 
									activityDetail.getCommentPostURL(), 
									activityDetail);
							startActivityForResult(intent, ACTION_COMMENT);
						}
					});
					
					//Get the comments to show the up to date
				    UserAction.get().getComments(getCtx(), details.getCommentFeedURL(), new Callback<ArrayList<Comment>>(getCtx()) {

						@Override
						protected void onSuccess(ArrayList<Comment> result) {
							h.post(new Runnable(){
								@Override
								public void run() {
									if(getCtx() != null){
										logger.debug("Encouragement count: " + activityDetail.getEncouragementsCount() + " " + activityDetail.getCommentsCount());
										
										//delete the comment header view
										View commentHeaderView = panelComments.findViewWithTag(COMMENT_HEADER);
										if(commentHeaderView!=null){
											panelComments.removeView(commentHeaderView);				
										}
										
										commentHeaderView = CommentsFragment.setupCommentHeader(getCtx(), activityDetail);
										commentHeaderView.setTag(COMMENT_HEADER);
										panelComments.addView(commentHeaderView);
										
										// The encourage panel is looked up inside the freshly
										// added header, so it refers to the current header's
										// views.
										final View encouragePanel = panelComments.findViewById(R.id.encouragePanel);
										
										//show all comments
										View previousCommentsPanel = panelComments.findViewById(R.id.previousCommentsPanel);
										previousCommentsPanel.setOnClickListener(new View.OnClickListener() {
											@Override
											public void onClick(View v) {
												Intent intent = CommentActivity.createLink(
														getCtx(), 
														activityDetail.getCommentFeedURL(), 
														activityDetail.getCommentPostURL(), 
														activityDetail, true);
												startActivityForResult(intent, ACTION_COMMENT);
											}
										});
										
										// The panel shows when there is at least one encouragement
										// or comment; for example 0 encouragements and 2 comments
										// gives a sum of 2, so it is visible.
										if((activityDetail.getEncouragementsCount() + activityDetail.getCommentsCount()) > 0){
											encouragePanel.setVisibility(View.VISIBLE);
											String encourageString = HelperFunctions.getEncouragementString(getCtx(), details);
											String commentString = HelperFunctions.getCommentsString(getCtx(), details.getCommentsCount());
											TextView numEncouragers = (TextView)encouragePanel.findViewById(R.id.numEncouragers);
											TextView numComments = (TextView)encouragePanel.findViewById(R.id.numComments);
											numEncouragers.setText(encourageString);
											numComments.setText(commentString);
										}else{
											logger.debug("Hiding encrouagement panel");
											encouragePanel.setVisibility(View.GONE);
										}
										
										encourageButton.setOnClickListener(new OnClickListener(){
											@Override
											public void onClick(View view) {
												// On success the button switches to its encouraged
												// state and drops its listener so it cannot be
												// pressed again, and the local count is raised by
												// one (for example from 2 to 3) before the panel
												// text is rebuilt; nothing is re-fetched from the
												// server.
												UserAction.get().encourageActivity(getCtx(), activityDetail.getLinks().getEncouragementURL(), new Callback<String>(getCtx()) {
													@Override
													protected void onSuccess(String result) {
														encourageButton.setText(R.string.comments_encouraged);
														encourageButton.setOnClickListener(null);
														encourageButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.actions_encourage_on, 0, 0, 0);
														activityDetail.setCanEncourage(false);
														logger.debug("AD count1" + activityDetail.getEncouragementsCount());
														activityDetail.setEncourageCount(activityDetail.getEncouragementsCount()+1);
														logger.debug("AD count2" + activityDetail.getEncouragementsCount());
														String encourageString = HelperFunctions.getEncouragementString(ActivityDetailFragment.this.getCtx(), activityDetail);
														logger.debug("AD count2" + encourageString);
														TextView numEncouragers = (TextView)encouragePanel.findViewById(R.id.numEncouragers);
														numEncouragers.setText(encourageString);
														encouragePanel.setVisibility(View.VISIBLE);
													}
													
													@Override
													protected void onError(Throwable e) {
														ActivityDetailFragment.this.getCtx().croutonAlert("Could not encourage, try again later");
														logger.error(e);
													}
												});	
											}
										});
										
										// The user's own or not-uploaded activities hide the
										// encourage controls; otherwise canEncourage chooses
										// between the active button and the encouraged state with
										// no listener.
										if(activityDetail.isMe(getData()) || !activityDetail.isUploaded()){
											if(logger.isDebug())logger.debug("hiding det....");
											encourageButtonHolder.setVisibility(View.GONE);
											encourageButtonDivider.setVisibility(View.GONE);
										}else{
											if(activityDetail.canEncourage()){
												encourageButton.setText(R.string.comments_encourage);
												encourageButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.actions_encourage_off, 0, 0, 0);
											}else{
												encourageButton.setText(R.string.comments_encouraged);
												encourageButton.setOnClickListener(null);
												encourageButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.actions_encourage_on, 0, 0, 0);
											}
											encourageButtonHolder.setVisibility(View.VISIBLE);
											encourageButtonDivider.setVisibility(View.VISIBLE);
										}
										
										// The comment button gets a listener only when there is a
										// comment feed URL to open.
										if(activityDetail.getCommentFeedURL() != null){
											View commentButton = findViewById(R.id.commentButton);
											commentButton.setOnClickListener(new OnClickListener(){
												@Override
												public void onClick(View view) {
													Intent intent = CommentActivity.createLink(
															getCtx(), 
															activityDetail.getCommentFeedURL(), 
															activityDetail.getCommentPostURL(), 
															((ActivityDetail)((ActivityDetailServer)details).getDetail()));
													startActivityForResult(intent, ACTION_COMMENT);
												}
											});
										}
										
										// Built last, so the comment rows are added to
										// panelComments after the header view.
										createCommentListView(result);
									}
								}
							});	

						}
					});
					
				}
			}else{
				// Records that are not uploaded server records have no comment support, so the
				// button row is hidden here as well.
				buttons.setVisibility(View.GONE);
			}
			
			View distanceActivityPanel = findViewById(R.id.distanceActivityPanel);
			// Distance and time are filled in below even when the panel is hidden, which keeps the
			// views set in both cases.
			if(details.hasMap()) {
				distanceActivityPanel.setVisibility(View.VISIBLE);
			}else {
				distanceActivityPanel.setVisibility(View.GONE);
			}
			TextView distanceTitle = (TextView)findViewById(R.id.distanceTitle);
			// Unit labels come from GpsUtils, so distance text follows its current setting rather
			// than always kilometres.
			distanceTitle.setText("DISTANCE " + GpsUtils.getDistanceLabel() );
			TextView distanceKmValue = (TextView)findViewById(R.id.distanceKmValue);
			distanceKmValue.setText(GpsUtils.getDistanceStr(details.getDistanceKm()));
			TextView timeValue = (TextView)findViewById(R.id.timeValue);
			logger.debug("Getting time value1:" + details.getTime() + " ");
			timeValue.setText(details.getTime());
			Button splitsButton = (Button)findViewById(R.id.splitsButton);
			// With no splits the button is hidden; otherwise a click opens the splits screen with
			// the record's title and splits.
			if(details.getSplits() == null || details.getSplits().size() == 0){
				splitsButton.setVisibility(View.GONE);
			}else{
				splitsButton.setOnClickListener(new OnClickListener(){
					@Override
					public void onClick(View view) {
						Intent i = SplitsActivity.createLink(getCtx(), details.getSummaryTitle(), details.getSplits());
				    	startActivity(i);
					}
				});
			}
			
			
			logger.debug("Type: " + details.getFeedableType() + " " + details.getFeedableID());
			// Only records whose feedable type is exactly "Workout" fetch the workout; the workout
			// row is revealed only on a successful load.
			if(details.getFeedableType() != null && details.getFeedableType().equals("Workout")){
				WorkoutAction.get().getWorkout(getCtx(), details.getFeedableID(), new Callback<Workout>(getCtx()) {

					@Override
					protected void onSuccess(Workout result) throws Exception {
						findViewById(R.id.layoutInMyWorkouts).setVisibility(View.VISIBLE);
						((WorkoutButton)findViewById(R.id.buttonWorkout)).setWorkout(result);
					}
				});
			}
			
			
			// Average and top speed and pace appear only for server records that carry a training
			// log; pace and speed rows get their matching unit labels.
			if(details instanceof ActivityDetailServer && (((ActivityDetailServer)details).getTrainingLog()) != null) {
				
				TextView avgPace = (TextView)findViewById(R.id.avgPace);
				TextView avgSpeed = (TextView)findViewById(R.id.avgSpeed);
				TextView topSpeed = (TextView)findViewById(R.id.topSpeed);
				TextView topPace = (TextView)findViewById(R.id.topPace);
				
				TextView avgPaceLabel = (TextView)findViewById(R.id.avgPaceLabel);
				TextView avgSpeedLabel = (TextView)findViewById(R.id.avgSpeedLabel);
				TextView topPaceLabel = (TextView)findViewById(R.id.topPaceLabel);
				TextView topSpeedLabel = (TextView)findViewById(R.id.topSpeedLabel);
				
				
				avgPace.setText(details.getAvgPace());
				avgSpeed.setText(details.getAvgSpeed());
				topSpeed.setText(details.getTopSpeed());
				topPace.setText(details.getTopPace());
				avgPaceLabel.setText(" "+GpsUtils.getPaceLabel());
				avgSpeedLabel.setText(" "+GpsUtils.getSpeedLabel());
				topSpeedLabel.setText(" "+GpsUtils.getSpeedLabel());
				topPaceLabel.setText(" "+GpsUtils.getPaceLabel());
			}
			ImageFrame mapFrame = (ImageFrame)findViewById(R.id.mapFrame);
			// The map is shown only when the record has one and its static map URL is not blank;
			// otherwise the frame is hidden.
			if(details.hasMap() && !GenUtils.isBlank(details.getStaticMapURL())) {
				mapFrame.setVisibility(View.VISIBLE);
				String mapUrl = details.getStaticMapURL();

				if(logger.isDebug())logger.debug("converting map url: "+mapUrl);
				Url resizedMapUrl = new Url(mapUrl);
				int w = GenUtils.getScreenWidth(getCtx());
				int h = getResources().getDimensionPixelSize(R.dimen.activityDetailMapHeight);
				// The size argument on the map URL is replaced with a width of 640 and a height
				// from GenUtils.getHeightAtWidth, given the screen width and the map height
				// dimension.
				String targetSize = "640x"+GenUtils.getHeightAtWidth(w, h, 640);
				resizedMapUrl.setArg("size", targetSize);
				if(logger.isDebug())logger.debug("loading map url   : "+resizedMapUrl);
				mapFrame.setUrl(resizedMapUrl);
			}else {
				logger.warn("not showing map, hasMap("+details.hasMap()+") mapUrl()");
				mapFrame.setVisibility(View.GONE);
			}

			int lineColour = getResources().getColor(R.color.gps_chart_pace_line);
			int fillColour = getResources().getColor(R.color.gps_chart_pace_fill);
			if(logger.isDebug())logger.trace("pace data: "+details.getPaceData());
			View paceGraphHolder = findViewById(R.id.paceGraphHolder);
			GraphFrame paceGraph = (GraphFrame)findViewById(R.id.paceGraph);
			// Old graph views are cleared before drawing, so running initUI again does not stack a
			// second graph in the frame.
			paceGraph.removeAllViews();
			if((details.getPaceData() == null) || details.getPaceData().size() == 0) {
				paceGraphHolder.setVisibility(View.GONE);
			}else {
				((TextView)paceGraphHolder.findViewById(R.id.textYAxis)).setText("Pace "+GpsUtils.getPaceLabel());
				paceGraph.makeGraph(details.getPaceData(), GpsUtils.getPaceLabel(), true, lineColour, fillColour, GraphFrame.RANGE_MINSKM_SECS);
				// Only server records supply the average pace shown beside the graph, read from
				// their training log.
				if(details instanceof ActivityDetailServer) {
					ActivityDetailServer ads = ((ActivityDetailServer)details);
					((TextView)paceGraphHolder.findViewById(R.id.avgPace)).setText(ads.getTrainingLog().getAveragePaceStr());
					((TextView)paceGraphHolder.findViewById(R.id.avgPaceTitle)).setText(GpsUtils.getPaceLabel());
				}
			}

			if(logger.isDebug())logger.trace("elevation data: "+details.getAltitudeData());
			lineColour = getResources().getColor(R.color.gps_chart_alt_line);
			fillColour = getResources().getColor(R.color.gps_chart_alt_fill);
			View elevationGraphHolder = findViewById(R.id.elevationGraphHolder);
			GraphFrame elevationGraph = (GraphFrame)findViewById(R.id.elevationGraph);
			// As with the pace graph, earlier children are removed first; the graph and its
			// altitude gain and loss text show only when altitude data is present.
			elevationGraph.removeAllViews();
			if(details.getAltitudeData() == null || details.getAltitudeData().size() == 0) {
				elevationGraphHolder.setVisibility(View.GONE);
			}else {
				elevationGraph.makeGraph(details.getAltitudeData(), GpsUtils.getDistanceSubLabel(), true, lineColour, fillColour, GraphFrame.RANGE_METERS);
				((TextView)elevationGraphHolder.findViewById(R.id.textYAxis)).setText("Elevation " + GpsUtils.getDistanceSubLabel());
				if(details instanceof ActivityDetailServer) {
					ActivityDetailServer ads = ((ActivityDetailServer)details);
					((TextView)findViewById(R.id.metersGained)).setText(ads.getTrainingLog().getAltGainStr());
					((TextView)findViewById(R.id.metersLost)).setText(ads.getTrainingLog().getAltLossStr());
				}
			}


			PagerContainer pagerContainer = (PagerContainer)findViewById(R.id.pagerContainer);
			List<IPhoto> photoList = new ArrayList<IPhoto>();
			// Starts from the server photos; the local upload queue below may replace this list.
			for(Photo p : details.getPhotos()){
				photoList.add(p);
			}
				
			//Load any photos that are saved locally to be uploaded
			List<UploadablePhoto> uploadablePhotos = App.get().getDatabase().getPhotosToUploadByTrainingSession(details.getFeedableID());
			if(uploadablePhotos.size() > 0){
				logger.debug("Got local photos (To upload): " + details.getId() + " " + uploadablePhotos.size() + " " + details.getPhotos().size());
				if(uploadablePhotos.size() == details.getPhotos().size()){
					//no need to show these images, all photos have been uploaded
					logger.debug("All photos uploaded, remove from database");
					App.get().getDatabase().removeUploadablePhotos(uploadablePhotos);
					uploadablePhotos.clear();
				}else{
					logger.debug("Part way through upload, show local photos");
					photoList.clear();
					photoList.addAll(uploadablePhotos);
				}
			}  
			
			if(logger.isDebug())logger.debug("showing photos: "+Printer.print(photoList));
			if((photoList != null) && (photoList.size() > 0)) {
				viewPager = (ViewPager)findViewById(R.id.pager);
				pagerAdapter = new PagerAdapter(photoList);
				viewPager.setAdapter(pagerAdapter);
				viewPager.setOnTouchListener(pagerTouchListener);
				float imgWidthPercent = 0.8f;
				// Several photos use 80% of the shorter screen side so the neighbouring pages peek
				// in; a single photo uses the full side. For a 720x1280 screen that is 576 px with
				// several photos and 720 px with one.
				if(photoList.size() <= 1) imgWidthPercent = 1f;
				int dim = Math.min(GenUtils.getScreenWidth(getCtx()), GenUtils.getScreenHeight(getCtx()));
		        this.imgDimension = (int)(((float)dim)*imgWidthPercent); 
		        int gapPx = GenUtils.toPixels(5f, getCtx());
		        if(logger.isDebug())logger.trace("pagerWidth("+imgDimension+") gapPx("+gapPx+")");
				ViewGroup.LayoutParams p = viewPager.getLayoutParams();
				// A pager without layout params gets new square ones; existing params are resized
				// in place so other layout fields stay as they are.
				if(p == null) {
					p = new ViewGroup.LayoutParams(imgDimension, imgDimension);
				}else {
					p.width = imgDimension;
					p.height = imgDimension;
				}
				viewPager.setLayoutParams(p);
				viewPager.setPageMargin(gapPx);
				// Two pages are kept on each side and children are not clipped, which lets the
				// gap-separated neighbours stay drawn beside the current page.
				viewPager.setOffscreenPageLimit(2);
				viewPager.setClipChildren(false);
				
			}else {
				pagerContainer.setVisibility(View.GONE);
			}

			if(logger.isDebug())logger.debug("done with initUI");
		}
 
        /**
         * All tagged comment rows are removed first, then only the last three comments are added.
         * With 7 comments the start index is 4, so comments 4, 5 and 6 are shown; with 2 comments
         * the index goes from -1 to 0 and both are shown.
         */
        private void createCommentListView(ArrayList<Comment> comments){
        	//delete the comment list
			View commentView = panelComments.findViewWithTag(COMMENT_LIST);
			while(commentView != null){
				panelComments.removeView(commentView);
				commentView = panelComments.findViewWithTag(COMMENT_LIST);
			}
			
			int commentLength = comments.size()-3;
			if(commentLength < 0){
				commentLength = 0;	
			}
			
			List<Comment> lastComments = comments.subList(commentLength, comments.size());
			for(Comment comment : lastComments){
				logger.debug("ADA Comment View: " + comment.canEncourage() + " " + comment.getEncouragmentCount());
				commentView = getLayoutInflater().inflate(R.layout.comment_item, null);
				commentView.setTag(COMMENT_LIST);
				CommentsFragment.setupCommentView(getCtx(), commentView, comment);
				panelComments.addView(commentView);
			}
        }
        
        /**
         * New rows are appended after the existing ones, then tagged rows are counted and the
         * earliest are removed until three remain. For example 3 existing plus 2 new gives 5, so
         * the first 2 tagged rows are removed. Tags are compared by reference, which matches
         * because every row is tagged with the same constant.
         */
        private void updateCommentListView(ArrayList<Comment> newComments){
			for(Comment comment : newComments){
				View commentView = getLayoutInflater().inflate(R.layout.comment_item, null);
				commentView.setTag(COMMENT_LIST);
				logger.debug("Comment is null " + (comment==null));
				logger.debug("Comment is null " + comment.getContent());
				CommentsFragment.setupCommentView(getCtx(), commentView, comment);
				panelComments.addView(commentView);
			}
			
			int commentCount = 0;
			for(int i=0;i<panelComments.getChildCount();i++){
				if(panelComments.getChildAt(i).getTag() == COMMENT_LIST){
					commentCount ++;
				}
			}
			// Views are collected first and removed afterwards, so the child indexes stay stable
			// while the loop scans them.
			ArrayList<View> commentViewsToRemove = new ArrayList<View>();
			int i=0;
			while(commentCount > 3){
				if(panelComments.getChildAt(i).getTag() == COMMENT_LIST){
					commentCount --;
					commentViewsToRemove.add(panelComments.getChildAt(i));
				}
				i++;
			}
			
			for(View view : commentViewsToRemove){
				panelComments.removeView(view);
			}

        }

		@Override
		public void onActivityResult(int requestCode, int resultCode, Intent data) {
		    if (requestCode == ACTION_COMMENT) {
		    	// Both the Comments and CommentCount extras must be present; without them the
		    	// result is only logged and the panel is left unchanged.
		    	if(data != null && data.getExtras() != null){
		    		if(data.hasExtra("Comments") && data.hasExtra("CommentCount")){
			    		ArrayList<Comment> comment = data.getExtras().getParcelableArrayList("Comments");
				    	int commentCount = data.getExtras().getInt("CommentCount");
				    	data.getExtras().getInt("ID");
				    	logger.debug("Got new comments: " + comment.size() + " total:" + commentCount);
				    	// panelComments is bound in initUI, so a result that arrives before that
				    	// point is not shown.
				    	if(panelComments != null){
				    		updateCommentListView(comment);
				    	}	
		    		}else{
		    			logger.debug("Extra does not contain correct info");
		    		}
		    	}else{
		    		logger.debug("No Extras Returned");
		    	}
		    }
		}
		
	    /**
	     * Pages are square views of size imgDimension. instantiateItem returns the inflated view
	     * itself, which is why isViewFromObject can compare by identity and destroyItem can remove
	     * the object directly.
	     */
	    class PagerAdapter extends android.support.v4.view.PagerAdapter {
	    	List<IPhoto> photos;
	    	PagerAdapter(List<IPhoto> photos) {
	    		this.photos = photos;
	    	}
			
			@Override
			public int getCount() {
				return this.photos.size();
			}
	
			@Override
			public View instantiateItem(ViewGroup container, int position) {
				ViewGroup v = (ViewGroup)getLayoutInflater().inflate(R.layout.activity_detail_photo, container, false);
				ImageFrame frame = (ImageFrame)v.findViewById(R.id.img);
				IPhoto photo = photos.get(position);
				String path = photo.getShow();
				
	            if(path.contains("http")) {
	            	frame.setUrl(path);   
		        }else {
		        	frame.setUrl("file://"+path);
		        }
	            
	            frame.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {if(logger.isDebug())logger.debug("clicked on image, numImages: "+photos.size());
						// The gallery opens at the pager's current item rather than the position
						// this page was created for.
						openFullscreenGallery(viewPager.getCurrentItem());
					}
				});
	            
	            container.addView(v, imgDimension, imgDimension);
				return v;
			}
			
			@Override
			public void destroyItem(ViewGroup container, int position, Object object) {
				container.removeView((View)object);
			}
	
	
			@Override
			public boolean isViewFromObject(View view, Object object) {
				return view==object;
			}
	    }
	    
        public void openFullscreenGallery(int index) {
        	if(logger.isDebug())logger.debug("openFullscreenGallery("+index+")");
        	FragmentManager fm = getFragManager();
			gallery = new GalleryDialogFragment();
        	Bundle b = new Bundle();
        	b.putInt("Index", index);
        	List<Photo> photoPaths = details.getPhotos();
        	String[] fileUrls = new String[photoPaths.size()];
        	int i = 0;
			for(Photo photo : photoPaths) {
				if(photo.getShow().contains("http")){
					fileUrls[i++] = photo.getShow();
				}else{
					fileUrls[i++] = "file://"+photo.getShow();
				}
			}
			b.putStringArray("List", fileUrls);
			gallery.setArguments(b);
			gallery.setPageChangeListener(new GalleryDialogFragment.PageChangeListener() {
				@Override
				public void onPageSelected(int position) {
					setPagerPosition(position);
				}
			});
			gallery.show(fm,"gallery");
        }
        
        public void setPagerPosition(int index) {
        	// Needs viewPager, which initUI sets only when at least one photo is shown.
        	viewPager.setCurrentItem(index);
        }
        
	    /**
	     * Resolves each gesture to one axis: horizontal moves are left to the pager, and vertical
	     * moves are forwarded to the scroll view and consumed.
	     */
	    View.OnTouchListener pagerTouchListener = new LockedAxisTouchListener() {
	    	@Override
	    	public void onNewGesture() {
	    		pulldownChecked = false;
	    	}
	    	boolean pulldownChecked;
			@Override
			public boolean consumeScrollEvent(View view, boolean horizontalScroll,
					boolean movingAway, MotionEvent event) {
	    		if(logger.isDebug())logger.debug("ptl: pagerTouchListener.consumeScrollEvent("+horizontalScroll+","+eventName(event)+")");
	    		boolean consumed = true;
		        // The pager's grandparent is told not to intercept touches, so this listener
		        // decides which view handles the move.
		        view.getParent().getParent().requestDisallowInterceptTouchEvent(true);
				if(horizontalScroll) {
					// left to the pager
					consumed = false;
				}else{
					if(logger.isDebug())logger.debug("ptl: pagerTouchListener - sending vertical move to listview");
					sv.dispatchTouchEvent(event);
				}
				return consumed;
			}
        };
        
 		/**
 		 * Narrows the context type so the BriteMexActivity methods used here, such as the spinner,
 		 * page title and crouton alert, can be called without casts.
 		 */
 		@Override
		public BriteMexActivity getCtx() {
			return (BriteMexActivity)super.getCtx();
		}
		/**
		 * Opens a chooser for a log email built from the user's comment, the record's title and
		 * footer, and the stored username; any failure is shown through showError instead of being
		 * thrown to the caller.
		 */
		public void sendLogEmail(String comment) throws Exception {
			try {
	    		startActivity(Intent.createChooser(GpsUtils.createLog(comment, details.getSummaryTitle(), details.getFooter(), getData().getString("DATA_USERNAME")), "Send email..."));
			} catch(Exception e) {
				showError(e);
			}
		}
		
    }
	
}
