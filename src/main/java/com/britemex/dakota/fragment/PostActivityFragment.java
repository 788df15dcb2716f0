/*
 * Shows a finished GPS session so the user can add a comment, pick a sport, choose sharing options
 * and publish it, or else delete it or go back to recording. initData loads the
 * ActivityDetailLocal named by the "ID" argument, and every other method works on that record.
 * initUI wires the widgets and restores a draft comment and the last chosen exercise from
 * getData(). postActivity saves the comment, passes the session and switch states to
 * ActivityAction, then opens ActivityActivity and finishes. The privacy switch and the location,
 * Facebook and Twitter switches exclude each other, and the draft comment is saved on every pause.
 */
package com.britemex.dakota.fragment;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.ixdedor.util.Callback;
import com.ixdedor.util.GenUtils;
import com.ixdedor.util.Logger;
import com.ixdedor.util.android.I2hFragmentLoader;
import com.ixdedor.util.ui.ImageSwitch;
import com.britemex.dakota.App;
import com.britemex.dakota.R;
import com.britemex.dakota.action.ActivityAction;
import com.britemex.dakota.activity.ActivityActivity;
import com.britemex.dakota.activity.ExerciseSelectionGPSActivity;
import com.britemex.dakota.activity.GpsProgressActivity;
import com.britemex.dakota.activity.HomeAddActivity;
import com.britemex.dakota.activity.PhotoViewActivity;
import com.britemex.dakota.activity.BriteMexActivity;
import com.britemex.dakota.data.ActivityDetailLocal;
import com.britemex.dakota.data.Exercise;
import com.britemex.dakota.gps.GpsRecorderService;
import com.britemex.dakota.ui.CameraButton;
import com.britemex.dakota.ui.ConfirmDialog;

import java.sql.SQLException;

public class PostActivityFragment extends I2hFragmentLoader
{
    private static Logger logger = Logger.getLogger(PostActivityFragment.class);
    CameraButton cameraButton;
    EditText comment;
    public View saveAsWorkoutInfoPanel;
    ImageSwitch saveAsWorkoutSwitch;
    ImageSwitch privacySwitch;
    private TextView privacySwitchLabel;
    ImageSwitch locationSwitch;
    ImageSwitch fbSwitch, twitterSwitch;
    ImageSwitch locationIcon, fbIcon, twitterIcon;
    private TextView sportValue;
    /**
     * Request code that onActivityResult checks so that it only handles the exercise picker's
     * result.
     */
    private static final int ACTION_GPS_EXERCISE_SELECTION = 162;
    /**
     * -1 means no sport has been chosen; postActivity then replaces it with the id found by the
     * name "Running".
     */
    private int exerciseID = -1;
    private int id;
    /**
     * Stops a second post while one is running; it is reset only when posting fails, because
     * success finishes the screen.
     */
    boolean postInProgress = false;
    
    protected ActivityDetailLocal details;
    
    @Override 
    protected int getLayoutID() { return R.layout.post_activity; }
    
    @Override
    protected void initData() throws Exception 
    {
        // An id of 0 is the default for a missing argument, so it is treated as no id.
        this.id = getArgumentInt("ID", 0);
        if (this.id == 0)
        	throw new Exception("No activity detail id found!");
        
        this.details = App.get().getDatabase().getActivityDetail(this.id);
        if (this.details == null)
        	throw new Exception("No activity details found with id "+this.id);
    }
    
    @Override
    protected void initUI() throws Exception 
    {
    	logger.debug("Init UI");
    	
    	findViewById(R.id.datePanel).setVisibility(View.GONE);
    	findViewById(R.id.saveAsWorkoutPanel).setVisibility(View.GONE);
    	this.sportValue = (TextView) findViewById(R.id.sportValue);
    	this.saveAsWorkoutInfoPanel =  findViewById(R.id.saveAsWorkoutInfoPanel);
    	this.saveAsWorkoutInfoPanel.setVisibility(View.GONE);
    	this.comment = (EditText)findViewById(R.id.comment);
    	this.cameraButton = (CameraButton)findViewById(R.id.cameraButton);
    	// The photo list may be null, in which case the camera button keeps its default count.
    	if (this.details.getPhotos() != null)
    		cameraButton.setNumPhotosTaken(this.details.getPhotos().size());
    	cameraButton.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {
               camerButtonClick();
			}});
    	
		View sportPanel = findViewById(R.id.sportPanel);
		sportPanel.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {
				// The chosen exercise comes back through onActivityResult with
				// ACTION_GPS_EXERCISE_SELECTION.
				startActivityForResult(ExerciseSelectionGPSActivity.createLink(getCtx()), ACTION_GPS_EXERCISE_SELECTION);
			}});
		
    	this.saveAsWorkoutSwitch = (ImageSwitch)findViewById(R.id.saveAsWorkoutSwitch);
    	this.privacySwitch = (ImageSwitch)findViewById(R.id.privacySwitch);
    	this.privacySwitchLabel = (TextView)findViewById(R.id.privacySwitchLabel);
    	
    	this.locationIcon = (ImageSwitch)findViewById(R.id.locationIcon);
    	this.locationSwitch = (ImageSwitch)findViewById(R.id.locationSwitch);
    	this.fbIcon = (ImageSwitch)findViewById(R.id.fbIcon);
    	this.fbSwitch = (ImageSwitch)findViewById(R.id.fbSwitch);
    	this.twitterIcon = (ImageSwitch)findViewById(R.id.twitterIcon);
    	this.twitterSwitch = (ImageSwitch)findViewById(R.id.twitterSwitch);

    	privacySwitch.setOnClickListener(new ImageSwitch.OnClickListener()
		  {
			public void onClick(ImageSwitch imgSwitch)
			{
				boolean checked = imgSwitch.isChecked();
				setPrivacySwitches(checked);
			}
		  });

    	// Each sharing switch moves its icon with it, and turning one on clears the private
    	// switch, so private and shared cannot both be checked.
    	locationSwitch.setOnClickListener(new ImageSwitch.OnClickListener()
  		  {
  			public void onClick(ImageSwitch imgSwitch)
  			{
  				boolean checked = imgSwitch.isChecked();
  				locationIcon.setChecked(checked);
  				if (checked)
  					privacySwitch.setChecked(false);
  			}
  		  });
    	
    	fbSwitch.setOnClickListener(new ImageSwitch.OnClickListener()
		  {
			public void onClick(ImageSwitch imgSwitch)
			{
				boolean checked = imgSwitch.isChecked();
				fbIcon.setChecked(checked);
				if (checked)
					privacySwitch.setChecked(false);
			}
		  });
    	
    	twitterSwitch.setOnClickListener(new ImageSwitch.OnClickListener()
		  {
			public void onClick(ImageSwitch imgSwitch)
			{
				boolean checked = imgSwitch.isChecked();
				twitterIcon.setChecked(checked);
				if (checked)
					privacySwitch.setChecked(false);
			}
		  });
    	
    	// Starts from the stored privacy default, which is false (public) when unset.
    	setPrivacySwitches(getData().is(getString(R.string.settings_key_privacy_posts), false));
    	
    	final Button postFailFirstTime = ((Button)findViewById(R.id.postFailFirstTime));
    	final Button postDelayed = ((Button)findViewById(R.id.postDelayed));
		// Sets a flag on the shared ActivityAction before the usual post, then closes the screen
		// right away.
		postFailFirstTime.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				ActivityAction.get().failFirstTime = true;
				postActivity();
         		getCtx().finish();				
			}
		});
		
		postDelayed.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				ActivityAction.get().delay10Seconds = true;
				postActivity();
         		getCtx().finish();				
			}
		});
    	
        final Button deleteButton = (Button)findViewById(R.id.deleteButton);
        
        deleteButton.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				deleteButtonClick();				
			}
		});
        
		// The draft is restored only if it belongs to this session; for example, a draft saved for
		// detail 7 comes back for detail 7 but is ignored for detail 8.
		int savedId = getData().getInt("PostCommentID", -1);
		logger.debug("Loading: "+savedId+" "+details.getId());
		if (savedId == this.details.getId())
		{
			this.comment.setText(getData().getString("PostComment",""));
		}
		
		// The last chosen exercise carries over between sessions; if it is no longer in the
		// database, the label keeps its default text but exerciseID stays set.
		exerciseID = getData().getInt("LAST_GPS_EXERCISE_ID", -1);
		if (exerciseID != -1)
		{
			Exercise exercise = App.get().getDatabase().getExercise(exerciseID);
			if  (exercise != null)
			{
				sportValue.setText(exercise.getName());			
			}			
		}
    }
    
    @Override
    public void onResume()
    {
    	super.onResume();
    	
    	logger.debug("onResume");
    	
    	try 
		{
			if (this.details != null)
			{
				// Reloads the record so the photo count matches what is stored when returning from
				// another screen. SQLException is only logged, so the old count stays.
				this.details = App.get().getDatabase().getActivityDetail(this.details.getId());
				if (this.details != null)
				{
					if (this.details.getPhotos() != null)
						cameraButton.setNumPhotosTaken(this.details.getPhotos().size());
				}
			}
		} 
		catch (SQLException e) 
		{
			logger.error("Exception", e);
		}
    }
    
    @Override
    public void onPause()
    {
    	super.onPause();
    	logger.debug("onPause");
    	// Saves the comment text with this session's id so initUI can restore it next time.
    	saveTempWorkoutData();
    }
    
    public void deleteButtonClick()
    {
    	confirmResume(R.string.gps_delete_title, R.string.gps_delete_message);
    }
    
    public void camerButtonClick()
    {
    	Intent intent = PhotoViewActivity.createLink(getCtx(), this.id);
    	startActivity(intent);
    }
    
	/**
	 * Sets the sharing controls from the privacy state: private clears and disables location,
	 * Facebook and Twitter; public turns every icon on, sets each switch from its stored setting
	 * (map defaults to true, the others to false), and enables them. The four debug lines only log
	 * settings and change nothing.
	 */
	private void setPrivacySwitches(boolean checked)
	{
		logger.debug("Privacy settings: "+getData().is(getString(R.string.settings_key_privacy_posts),false));
		logger.debug("Privacy fb: "+getData().is(getString(R.string.settings_key_privacy_facebook),false));
		logger.debug("Privacy twitter: "+getData().is(getString(R.string.settings_key_privacy_twitter),false));
		logger.debug("Privacy twitter: "+getData().is(getString(R.string.settings_key_privacy_map),false));
		
		privacySwitchLabel.setText(checked ? R.string.privacy_private : R.string.privacy_public);
		
		if (checked)
		{
			privacySwitch.setChecked(true);
			locationIcon.setChecked(false);
			locationSwitch.setChecked(false);
			fbIcon.setChecked(false);
			fbSwitch.setChecked(false);
			twitterIcon.setChecked(false);
			twitterSwitch.setChecked(false);
			
			locationSwitch.setEnabled(false);			
			fbSwitch.setEnabled(false);
			twitterSwitch.setEnabled(false);
        	
		}
		else
		{
			// All icons are checked here even when their switch is off; the switch listeners bring
			// each icon back in line after the next tap.
			locationIcon.setChecked(true);
			twitterIcon.setChecked(true);
			fbIcon.setChecked(true);
			locationSwitch.setChecked(getData().is(getString(R.string.settings_key_privacy_map), true));
			fbSwitch.setChecked(getData().is(getString(R.string.settings_key_privacy_facebook), false));
			twitterSwitch.setChecked(getData().is(getString(R.string.settings_key_privacy_twitter), false));
			
			locationSwitch.setEnabled(true);			
			fbSwitch.setEnabled(true);
			twitterSwitch.setEnabled(true);
		}
	}
    
    /**
     * Builds a dialog with three choices: the yes button has no action, the maybe button deletes
     * the session and goes home, and the no button goes back to the recording screen.
     */
    public void confirmResume(int titleID, int msgID)
	{
		    final ConfirmDialog d = new ConfirmDialog();
		    d.setTitle(titleID);
		    d.setMessage(msgID);
		    d.setYesAction(R.string.gps_stop_save, null);
		    
		    d.setMaybeAction(R.string.gps_stop_delete, new Runnable()
		    {
				@Override
				public void run()
				{
					try
					{
						// Reads the id again from the arguments instead of using this.details, so
						// the delete works on the stored record.
						int id = getArgumentInt("ID", 0);
			            if (id == 0)
			            	throw new Exception("No activity detail id found!");
			            
			            ActivityDetailLocal details = App.get().getDatabase().getActivityDetail(id);
			            if (details == null)
			            	throw new Exception("No activity details found with id "+id);
			            
			            // Removes the pending photo uploads first, so none are left pointing at
			            // the deleted record.
			            App.get().getDatabase().removeUploadablePhotosByPhoto(details.getPhotos());
			            App.get().getDatabase().getDb(ActivityDetailLocal.class).delete(details);
			            
			            GpsRecorderService.erasePendingTrack(getActivity());
					}
					catch (Exception e)
					{
						logger.error(e); 
						App.get().logException(e);					
					}
		            
		            // This navigation is outside the try block, so it happens even when the delete
		            // failed; the error is only logged and reported.
		            Intent i = new Intent(getCtx(), HomeAddActivity.class);
		            // CLEAR_TOP returns to an existing HomeAddActivity and removes the screens
		            // above it.
		            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		            startActivity(i);
		            
		    		getCtx().finish();
				}
		    });
		    
		    d.setNoAction(R.string.gps_stop_resume, new Runnable()
		    {
				@Override
				public void run()
				{
					if (logger.isDebug())
						logger.debug("resume GpsProgressActivity...");
					
					startActivity(new Intent(getCtx(), GpsProgressActivity.class));
					
					getCtx().finish();
				}
		    });
	    
		    // The dialog is shown through the fragment manager; its actions run only when the user
		    // picks one.
		    d.show(getFragManager());		
			
	}
    
	@Override
	public BriteMexActivity getCtx()
	{
		return (BriteMexActivity)super.getCtx();
	}
	
	/**
	 * Ignores clicks while a post is in progress. Otherwise it runs the post through
	 * App.get().run, reloading the record, storing the comment and then calling
	 * ActivityAction.postGpsSession.
	 */
	public void postActivity()
	{
		if (this.postInProgress)
		{
			logger.debug("Post in progress - ignoring second click...");
			return;
		}
		else
		{
			App.get().run(new Runnable()
			{
				public void run()
				{
			        try
					{
			        	// Set at the start of the runnable, so any later click is dropped until
			        	// this attempt fails.
			        	postInProgress = true;
						
						int id = getArgumentInt("ID", 0);
			            if (id == 0)
			            	throw new Exception("No activity detail id found!");
			            
			            ActivityDetailLocal details = App.get().getDatabase().getActivityDetail(id);
			            if (details == null)
			            	throw new Exception("No activity details found with id "+id);
			            
			            if (logger.isDebug())
			            	logger.trace("loaded details: "+details);
			            
			            // The comment is written to the database before posting, so postGpsSession
			            // gets the updated record.
			            details.setComment(comment.getText().toString());
			            App.get().getDatabase().getDb(ActivityDetailLocal.class).update(details);
			            
			            GenUtils.hideKeyboard(comment);
			            Callback<String> callback;
			            // The callback only records a "post" tracking event on success; onFinish
			            // does nothing.
			            callback = new Callback<String>(getCtx())
			    		{
			    			protected void onSuccess(String result)
			    			{
			    				App.track(getActivity(),
			    						"post", 
			    						"GPS Session", 
			    						"success", null);
			    			}

							public void onFinish()
							{
							}
			    		};
			    		
			    		// fall back to running when no sport was chosen
			    		if (exerciseID == -1)
						{
							exerciseID = App.get().getDatabase().getExerciseByName("Running");
						}
			    		
			    		// The switch states are passed in the order private, Twitter, Facebook,
			    		// location, together with the exercise id chosen or looked up above.
			    		ActivityAction.get().postGpsSession(details, 
			    				                            privacySwitch.isChecked(), twitterSwitch.isChecked(), fbSwitch.isChecked(), locationSwitch.isChecked(), 
			    				                            exerciseID, callback);
			    		
			    		logger.debug("Finishing activity1");
			    		// Opens the activity list and finishes without waiting for the callback,
			    		// so the post's outcome is only seen through tracking.
			    		startActivity(ActivityActivity.createLink(getCtx()));
			    		logger.debug("Finishing activity2");
			    		getCtx().finish();
					}
					catch (Exception e)
					{
						// Clearing the flag lets the user press post again after the error is
						// shown.
						postInProgress = false;
						showError(e);
					}
				}
			});
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Cancelled picks and other request codes are ignored, which leaves the current sport
		// unchanged.
		if (requestCode == ACTION_GPS_EXERCISE_SELECTION
				&& resultCode == Activity.RESULT_OK)
		{
			
			Exercise exercise = (Exercise) data.getExtras().getParcelable("Exercise");
			exerciseID = exercise.getId();
			sportValue.setText(exercise.getName());
			// The choice is only remembered when it has a real id, so a -1 never overwrites the
			// stored last exercise.
			if (exerciseID != -1)
			{
				getData().set("LAST_GPS_EXERCISE_ID", exerciseID);
			}
		}
	}
	
	/**
	 * Stores the detail id and the comment as a pair; initUI only restores the comment when the
	 * stored id matches the session being shown.
	 */
	public void saveTempWorkoutData()
	{
		logger.debug("Saving: "+details.getId());
		getData().set("PostCommentID", details.getId());
		getData().set("PostComment", comment.getText().toString());
	}
}
