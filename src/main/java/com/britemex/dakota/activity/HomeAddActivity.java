/*
 * A start screen with three actions: record a GPS track, pick an exercise to start a new workout,
 * or open the workout list. initData loads any pending GPS track. The record button uses that
 * track to choose one of three paths: send the user to location settings when GPS is off, offer to
 * resume or restart an unfinished track, or start a recording straight away.
 */
package com.britemex.dakota.activity;

import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import com.ixdedor.util.Logger;
import com.ixdedor.util.android.I2hFragmentLoader;
import com.britemex.dakota.R;
import com.britemex.dakota.gps.GpsRecorderService;
import com.britemex.dakota.gps.TrackData;
import com.britemex.dakota.ui.ConfirmDialog;

public class HomeAddActivity  extends SingleFragmentActivity<HomeAddActivity.HomeAddActivityFragment> {
	private static Logger logger = Logger.getLogger(HomeAddActivity.class);

	@Override
	protected HomeAddActivityFragment createFragment() {
		return new HomeAddActivityFragment();
	}
	
	
	public static final class HomeAddActivityFragment extends I2hFragmentLoader {
		/**
		 * Set by initData; the click handler treats null as having no pending track.
		 */
		TrackData pendingTrack;

		
		@Override
		protected int getLayoutID() {
			return R.layout.home_add_activity;
		} //getLayoutID

		@Override
		protected void initData() throws Exception 	{
			if (logger.isDebug()) logger.debug("initData - loading pending track");
			pendingTrack = GpsRecorderService.getPendingTrack(getCtx());
		}	//initData

		@Override
		protected void initUI() throws Exception {
			
			ImageView startGpsButton = (ImageView)findViewById(R.id.startGpsButton);
			startGpsButton.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					
					LocationManager locationManager = (LocationManager)getCtx().getSystemService( Context.LOCATION_SERVICE );

					// With the GPS provider off, no recording is started; the dialog only offers
					// the system location-source settings or Cancel.
					if ( !locationManager.isProviderEnabled( LocationManager.GPS_PROVIDER ) ) {
						final ConfirmDialog c = new ConfirmDialog();

						c.setTitle("GPS is disabled");
						c.setMessage("Britemex requires \"GPS satellites\". Please enable it to continue.");
						c.setYesAction("GPS Settings", 
							new Runnable(){  public void run() {
									Intent intent = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
									startActivity(intent);
								}
							}
						);

						c.setNoAction("Cancel"); 
						c.show(getFragManager());
					}//if gps not enabled
					else
					{				
						// Only a track that has been started counts as unfinished; when no track
						// is loaded, or it has not started, a new recording opens directly.
						if (pendingTrack != null && pendingTrack.isStarted())
						{
							final ConfirmDialog instance = new ConfirmDialog();
							instance.setTitle("Unfinished Recording");
							instance.setMessage("We found an unfinished track, do you want to continue it or start a new recording?");
							// Resuming only opens GpsProgressActivity and leaves the pending track
							// in place.
							instance.setYesAction(R.string.gps_stop_resume, new Runnable(){  public void run() { 
									getCtx().startActivity(new Intent(getCtx(), GpsProgressActivity.class)); 
							} });
							instance.setNoAction("Start New",  new Runnable(){  public void run() { 
								// Starting anew erases the pending track on a separate thread,
								// then opens GpsProgressActivity and finishes this screen, so the
								// erase finishes before the progress screen opens.
								Thread transition  = new Thread(new Runnable() {
									
									@Override
									public void run() {
										
										if (logger.isDebug())logger.debug("erasing pending resume track because user wants to start a new one");
										GpsRecorderService.erasePendingTrack(getCtx());
										getCtx().startActivity(new Intent(getCtx(), GpsProgressActivity.class)); 
										getCtx().finish();
									}
								});
								transition.start();
						} });

						instance.show(getFragManager());
					}
					//else start new service regardless
					else
					{
						getCtx().startActivity(new Intent(getCtx(), GpsProgressActivity.class)); 
					}
					}//starting workout
				}
			});
			
			View addActivityButton = findViewById(R.id.addActivityButton);
			addActivityButton.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// Passing true makes ExerciseSelectionActivity start a new workout with the
					// chosen exercise instead of only returning it.
					Intent intent = ExerciseSelectionActivity.createLink(getCtx(), true);
					startActivity(intent);
					
				}
			});
			
			Button myWorkoutsButton = (Button)findViewById(R.id.myWorkoutsButton);
			myWorkoutsButton.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// Opens the workout list.
					Intent intent = WorkoutListActivity.createLink(getCtx());
					startActivity(intent);
				}
			});
		}
	}
}
