/*
 * Runs a live GPS recording screen on top of GpsRecorderService. It starts and binds the service,
 * then shows the recorder's state in labels refreshed by a one-second ticker and in a swipeable
 * pager of time and pace-graph pages. onCreate and onResume both call bindService. The connection
 * callback stores the recorder, files any photo taken while unbound, and then either shows the
 * countdown dialog or resumes recording. The pause, end, back and camera controls all act through
 * the shared gpsRecorder field, which is null whenever no service is bound, so most paths check it
 * before use.
 */
package com.britemex.dakota.activity;

import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.google.android.gms.location.LocationListener;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.PolylineOptions;
import com.ixdedor.util.Date;
import com.ixdedor.util.GenUtils;
import com.ixdedor.util.Logger;
import com.ixdedor.util.Printer;
import com.ixdedor.util.android.ErrorMsg;
import com.ixdedor.util.android.IFragment;
import com.ixdedor.util.data.LabelValue;
import com.britemex.dakota.App;
import com.britemex.dakota.Const;
import com.britemex.dakota.R;
import com.britemex.dakota.data.XY;
import com.britemex.dakota.gps.CountdownDialog;
import com.britemex.dakota.gps.GpsRecorderService;
import com.britemex.dakota.gps.GpsUtils;
import com.britemex.dakota.ui.CameraButton;
import com.britemex.dakota.ui.ConfirmDialog;
import com.britemex.dakota.ui.GraphFrame;
import com.britemex.dakota.ui.LinearLayoutIntercept;
import com.britemex.dakota.ui.PauseButton;
import com.viewpagerindicator.CirclePageIndicator;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * The type arguments only matter to the base class; this screen supplies no keyed fragments and
 * builds its pages as plain views inside PagerAdapter.
 */
public class GpsProgressActivity extends BriteMexActivity<Integer, IFragment>
{
    private static Logger logger = Logger.getLogger(GpsProgressActivity.class);
    
    /**
     * Zoom used when the map is first centred on an accurate fix before recording runs; it is also
     * the starting value of PagerAdapter.currentZoom.
     */
    public static final float BASE_ZOOM = 17f;
    
    ViewPager pager;
    CirclePageIndicator carouselIndicator;
    PauseButton pauseButton;
    Button endButton;
    CameraButton cameraButton;
    TextView gpsSignal;
    /**
     * Absolute path of the file handed to the camera app. It is set by createImageFile, kept
     * across recreation through PHOTO_PATH, and cleared by savePic once the recorder has taken it.
     * A non-null value at bind time means a photo still has to be filed.
     */
    String currentPhotoPath;
    
    TextView avgSpeed;
    TextView topSpeed;
    
    /**
     * Bound service instance: set by onServiceConnected, and reset to null on disconnect, binder
     * death, or the unbinds in onPause and onStop.
     */
    GpsRecorderService gpsRecorder;
    /**
     * Single-thread scheduler that drives ticker; onResume creates a new one and onPause shuts it
     * down and clears it, so paused screens do no periodic work.
     */
    ScheduledExecutorService executor;
    
    PagerAdapter pagerAdapter;
    
    Context ctx;
    
    /**
     * Request code passed with the capture intent and matched in onActivityResult to tell photo
     * results apart from others.
     */
    public static final int ACTION_TAKE_PHOTO = 666;
    private static final String PHOTO_PATH = "currentPhotoPath";
    
    @Override
    public void onCreate(Bundle icicle)
    {
        super.onCreate(icicle);
        if(logger.isDebug()) logger.debug("starting oncreate...");
        // Kept so that anonymous listeners and the static GpsRecorderService helpers get this
        // activity as their Context.
        ctx = this;
        // A photo being taken when the screen was recreated is still found through its path.
        if(icicle != null) currentPhotoPath = icicle.getString(PHOTO_PATH);
        
        getLayoutInflater().inflate(R.layout.gps_progress, this.getContentPane());
        
        this.getActBar().hide();
                
        this.pager = (ViewPager) findViewById(R.id.pager);
        this.pagerAdapter = new PagerAdapter();
        // The same adapter is registered below as the page-change listener, so it knows the
        // current page when deciding whether to redraw the graph.
        this.pager.setAdapter(pagerAdapter);
        
        carouselIndicator = (CirclePageIndicator)findViewById(R.id.circlePageIndicator);
        carouselIndicator.setViewPager(pager);
        carouselIndicator.setOnPageChangeListener(pagerAdapter);
        
        pauseButton = (PauseButton)findViewById(R.id.pauseButton);
        pauseButton.update();
                
        pauseButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Toggling and then refreshing keeps the button in step with the recorder; with no
                // recorder bound, a click only refreshes the button.
                if(gpsRecorder != null) gpsRecorder.toggle();
                pauseButton.update();
            }
        });
        
        endButton = (Button)findViewById(R.id.endButton);
        endButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                confirmEnd();
            }
        });

        cameraButton = (CameraButton)findViewById(R.id.cameraButton);
        cameraButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                clickCamera();
            }
        });

        TextView avgSpeedTitle = (TextView)findViewById(R.id.avgSpeedTitle);
        TextView topSpeedTitle = (TextView)findViewById(R.id.topSpeedTitle);
        // Both titles end with the unit label from GpsUtils, so they match the units of the speed
        // strings the ticker writes.
        avgSpeedTitle.setText("AVG SPEED " + GpsUtils.getSpeedLabel());
        topSpeedTitle.setText("TOP SPEED " + GpsUtils.getSpeedLabel());
        
        avgSpeed = (TextView)findViewById(R.id.avgSpeed);
        topSpeed = (TextView)findViewById(R.id.topSpeed);
                
        gpsSignal = (TextView)findViewById(R.id.gpsSignal);
        
        if(logger.isDebug()) logger.debug("done with init, binding service...");
        // bindService(true) starts the service if it is not running and then binds. The recorder
        // only becomes available later, in serviceConnection.onServiceConnected, so nothing after
        // this line can rely on gpsRecorder.
        bindService(true);
    }

    
    /**
     * Used by both the end button and the back key. A running recorder is paused first, so elapsed
     * time does not grow while the dialog is open. The three dialog actions then save, delete or
     * resume.
     */
    public void confirmEnd()
    {
        // pause gps and let the user decide whether to continue or not...
        if(gpsRecorder != null && gpsRecorder.isRunning())
        {
            if(logger.isDebug()) logger.debug("Pause GPS for dialog");
            gpsRecorder.pause();
            pauseButton.update();
        }
        
        ConfirmDialog dialog = new ConfirmDialog();
        dialog.setTitle(R.string.gps_stop_title);
        dialog.setMessage(R.string.gps_stop_message);
        dialog.setYesAction(R.string.gps_stop_save, new Runnable()
        {
            public void run()
            {
                // With no recorder bound there is nothing to save yet, and the screen stays.
                if(gpsRecorder == null)
                {
                    showError("No Gps recorder found!");
                    return;
                }
                // The recorder is stopped before its record id and summary title are read for
                // PostActivity. finish() then removes this screen, so going back from the post
                // screen does not land on a stopped recording.
                gpsRecorder.stop(true);
                pauseButton.update();
                
                Intent intent = PostActivity.createLink(getCtx(), gpsRecorder.getActivityRecordID(), gpsRecorder.getSummaryTitle());
                startActivity(intent);
                
                finish();
            }
        });

        dialog.setMaybeAction(R.string.gps_stop_delete, new Runnable()
        {
            public void run()
            {
                // cleanup all data for recorder
                if(gpsRecorder != null)
                {
                    // The delete path removes photos, stops the recorder with false (unlike the
                    // true used when saving) and resets it. erasePendingTrack runs even with no
                    // recorder bound, so a stored pending track is cleared either way.
                    gpsRecorder.deletePhotos();
                    gpsRecorder.stop(false);
                    gpsRecorder.reset();
                }
                
                GpsRecorderService.erasePendingTrack(ctx);                
                finish();
            }
        });

        dialog.setNoAction(R.string.gps_stop_resume, new Runnable()
        {
            public void run()
            {
                if(logger.isDebug()) logger.debug("GPS resume for dialog");
                // Resume always starts a bound recorder, even if it was already paused before the
                // dialog opened.
                if(gpsRecorder != null) gpsRecorder.start();
                pauseButton.update();                
            }
        });
        
        // The dialog goes through the base class's fragment manager; the actions above run only
        // when the user picks one.
        dialog.show(this.getFragManager());
    }

    
    /**
     * Called from onServiceConnected when the recorder was already started. The start runs on a
     * new background thread; updateImageCount then posts its view change rather than touching the
     * camera button directly. With no recorder bound, only an error is shown.
     */
    public void startRecorder()
    {
        if(this.gpsRecorder != null)
        {
            new Thread(new Runnable()
            {
                @Override
                public void run()
                {
                    log("Start recorder called");
                    gpsRecorder.start();
                    pauseButton.update();
                    updateImageCount();
                }
            }).start();
        }
        else
        {
            showError("No Gps recorder found!");
        }

        // This runs as soon as the thread is launched, usually before the recorder has finished
        // starting.
        if(logger.isDebug()) logger.debug("finishing start recorder");        
    }
        
    
    /**
     * The device must report a camera feature. A temp file is created first and passed as
     * EXTRA_OUTPUT, so the camera app writes the full image there. Any exception, including the
     * IOException from createImageFile, is shown as an error and no intent is started.
     */
    private void clickCamera()
    {
        if(getPackageManager().hasSystemFeature(
            PackageManager.FEATURE_CAMERA))
        {
            try
            {
                Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

                // Create the File where the photo should go
                File photoFile = createImageFile();
                // Continue only if the File was successfully created
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT,
                    Uri.fromFile(photoFile));
                startActivityForResult(takePictureIntent, ACTION_TAKE_PHOTO);
            }
            catch(Exception ex)
            {
                showError(ex);
            }
            
        }
        else
        {
            showError("Sorry this device doesn't have a camera available!");
        }
    }    
    
    /**
     * The prefix is the timestamp plus "_". createTempFile adds a unique part and the ".jpg"
     * suffix in the gallery directory, giving a name shaped like "<stamp>_<unique>.jpg". The path
     * is stored before returning so that onActivityResult can find the file after the camera app
     * closes.
     */
    private File createImageFile() throws IOException
    {
        // Create an image file name
        String timeStamp = new Date().toFileDate();
        String imageFileName = timeStamp + "_";
        File image = null;
        image = File.createTempFile(imageFileName,  /* prefix */
                ".jpg",         /* suffix */
                Const.getBritemexGalleryDir()      /* directory */
                );
        
        currentPhotoPath = image.getAbsolutePath();
        return image;
    }
    
    /**
     * Broadcasts a media-scan request for the file so it appears in the device gallery. It reads
     * currentPhotoPath, so savePic calls it before clearing that field.
     */
    private void galleryAddPic()
    {
        Intent mediaScanIntent = new Intent(
            Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        File f = new File(currentPhotoPath);
        Uri contentUri = Uri.fromFile(f);
        mediaScanIntent.setData(contentUri);
        this.sendBroadcast(mediaScanIntent);
    }    

    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // The camera app may be in front long enough for this activity to be destroyed; saving the
        // path lets onCreate restore it.
        outState.putString(PHOTO_PATH, currentPhotoPath);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);        
        
        // Only a RESULT_OK capture is filed; other result codes are just logged together with the
        // returned intent. The log records whether the file exists and its readable size.
        if(requestCode == ACTION_TAKE_PHOTO)
        {
            if(resultCode == RESULT_OK)
            {
                File imgFile = new File(currentPhotoPath);
                log("image(" + currentPhotoPath + ") taken(" + imgFile.exists() + ") size: " + GenUtils.readableSize(imgFile.length()));
                savePic();
            }
            else
            {
                logger.warn("Result is not ok(" + resultCode + "): " + Printer.print(data)); 
            }
        }
        else
        {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }
    
    /**
     * With no recorder bound, currentPhotoPath is left as is, so onServiceConnected can file the
     * photo once the binding arrives.
     */
    private void savePic()
    {
        if(this.gpsRecorder != null)
        {
            this.gpsRecorder.addPhoto(this.currentPhotoPath);
            this.updateImageCount();
            this.galleryAddPic();
            
            // Clearing the path marks the photo as handled, so a later reconnect does not add it
            // to the recorder a second time.
            currentPhotoPath = null;
        }
        else
        {
            logger.warn("no gps recorder!");
        }
    }
    
    /**
     * Posted rather than run directly because startRecorder calls this from a background thread,
     * and the camera button must be changed on the UI thread.
     */
    private void updateImageCount()
    {
        h.post(new Runnable() { public void run()
        {
            if(gpsRecorder != null) cameraButton.setNumPhotosTaken(gpsRecorder.numPhotos());
        }});
    }

    
    private static final String COUNTDOWN_DIALOG = "CountdownDialog";
    /**
     * Any existing fragment with the same tag is removed in the same transaction before the new
     * dialog is shown. Repeated binds therefore replace the countdown dialog rather than stacking
     * copies, and the transaction is added to the back stack.
     */
    private void showCountdownDialog()
    {
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        Fragment prev = getFragmentManager().findFragmentByTag(COUNTDOWN_DIALOG);
        if (prev != null) {
            ft.remove(prev);
        }
        ft.addToBackStack(null);
    
        // Create and show the dialog.
        CountdownDialog newFragment = new CountdownDialog();
        newFragment.show(ft, COUNTDOWN_DIALOG);
    }

    
    @Override
    protected boolean isDrawerEnabled()
    {
        // This screen hides the action bar and offers no navigation drawer.
        return false;
    }


    @Override
    protected IFragment createFragment(Integer key)
    {
        // No keyed fragments are created here; the pager pages are views built by PagerAdapter.
        return null;
    }
          
    /**
     * Runs ticker at a fixed rate of 1000 ms, with the first run immediate. Each call creates a
     * new executor, which is why onPause must shut down the previous one.
     */
    private void startTicker()
    {
        executor = Executors.newSingleThreadScheduledExecutor();        
        executor.scheduleAtFixedRate(ticker, 0, 1000, TimeUnit.MILLISECONDS);
    }
    
    /**
     * Runs on the executor thread and hops to the UI thread, because views may only be changed
     * there. The null checks let it run before binding finishes. The signal label takes its text
     * from the LabelValue label and its colour from a resource id held in its int value.
     */
    Runnable ticker = new Runnable()
    {
        @Override
        public void run()
        {
            GpsProgressActivity.this.runOnUiThread(new Runnable()
            {
                public void run()
                {
                    if(pagerAdapter != null) pagerAdapter.updateContentTick();                    
                    if(avgSpeed != null && gpsRecorder != null) avgSpeed.setText(gpsRecorder.getAvgSpeedStr());
                    if(topSpeed != null && gpsRecorder != null) topSpeed.setText(gpsRecorder.getTopSpeedStr());
                    if(gpsSignal != null && gpsRecorder != null)
                    {
                        LabelValue sig = gpsRecorder.getGpsAccuracyMessage();
                        gpsSignal.setText(sig.getLabel());
                        gpsSignal.setTextColor(getResources().getColor(sig.getValueInt()));
                    }
                }
            });            
        }
    };
    
        
    private boolean isResuming = false;
    /**
     * The ticker is stopped first. A recorder that is not started (for example, before the
     * countdown completes) has its GPS stopped, is told to stop itself and is unbound, so nothing
     * keeps running in the background. A started recorder stays bound and shows its notification,
     * so recording continues while the screen is hidden.
     */
    @Override
    protected void onPause()
    {
        if(executor != null)
        {
            executor.shutdownNow();
            executor = null;
        }
        
        super.onPause();
        
        isResuming = true;
        if(gpsRecorder == null)
        {
            logger.info("no gps recorder to stop");
        }
        else if(!gpsRecorder.isStarted())
        {
            // not recording
            logger.info("stopping gps recorder");
            gpsRecorder.stopGPS();
            
            gpsRecorder.stopSelf();
            gpsRecorder = null;
            unbindService(serviceConnection);
        }
        else
        {
            logger.info("not stopping gps recorder, isStarted(" + gpsRecorder.isStarted() + ") isRunning("  + gpsRecorder.isRunning() + ") isPaused(" + gpsRecorder.isPaused() + ") isStopped(" + gpsRecorder.isStopped() + ")");
            showNotification(true);
        }
    }    
    
    private void showNotification(boolean show)
    {
        if(gpsRecorder != null) gpsRecorder.setNotificationShown(show);
    }
    
    /**
     * The ticker restarts, bindService is a no-op if the recorder is still bound, and the
     * notification is hidden because the screen itself now shows progress.
     */
    @Override
    public void onResume()
    {        
        super.onResume();
        startTicker();
        bindService(true);
        showNotification(false);
    }
        

    /**
     * Only a recorder reporting isStopped is released here. A started or paused recording keeps
     * its binding so it can continue while the screen is not visible.
     */
    @Override
    public void onStop()
    {
        // stop gps when ui stopped and gps recording was stopped...
        if(gpsRecorder != null && gpsRecorder.isStopped())
        {
            gpsRecorder.stopGPS();
            unbindService(serviceConnection);
            gpsRecorder = null;
        }
        
        super.onStop();
    }
    
    
    /**
     * Page views are inflated once and cached in fields, so a page destroyed by the pager and
     * requested again gets the same view back. Each view's tag holds the labels that
     * updateContentTick rewrites every second.
     */
    class PagerAdapter extends android.support.v4.view.PagerAdapter implements ViewPager.OnPageChangeListener
    {
        private static final int INDEX_TIME = 0;
        private static final int INDEX_GRAPH = 1;
        private static final int INDEX_MAP = 2;
        
        @Override
        public int getCount()
        {
            // With a count of 2, the pager requests only positions 0 and 1, which are the time and
            // graph pages.
            return 2;
        }
        
        /**
         * Refreshes only the pages built so far. With no recorder bound, the first recorder call
         * throws; the catch logs it and leaves the labels as they were, so the ticker keeps
         * running.
         */
        public void updateContentTick()
        {
            try
            {
                if(timeView != null)
                {
                    TimeViewTag tag = (TimeViewTag)timeView.getTag();
                    tag.distance.setText(gpsRecorder.getDistStr(3));
                    tag.time.setText(gpsRecorder.getElapsedTimeStr());
                }

                if(mappingView != null)
                {
                    MapViewTag tag = (MapViewTag)mappingView.getTag();
                    tag.distance.setText(gpsRecorder.getDistStr(3));
                    tag.time.setText(gpsRecorder.getElapsedTimeStr());
                }
                
                if(graphView != null)
                {
                    GraphViewTag tag = (GraphViewTag)graphView.getTag();
                    tag.distance.setText(gpsRecorder.getDistStr(3));
                    tag.time.setText(gpsRecorder.getElapsedTimeStr());
                    tag.avgPace.setText(gpsRecorder.getMinsPerDistance());
                    // New pace data is pulled on every tick, but addPendingGraphData redraws only
                    // while the graph page is the current one.
                    this.addPendingGraphData();
                }
            }
            catch(Exception e)
            {
                logger.warn(e);
            }
        }
        
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
        {
        }


        @Override
        public void onPageScrollStateChanged(int state)
        {
        }


        int currentPage;
        /**
         * Redrawing on selection covers data added while another page was showing, since
         * addPendingGraphData skipped the redraw then. currentPage is updated after the redraw.
         */
        @Override
        public void onPageSelected(int position)
        {
            if(logger.isDebug()) logger.debug("pageSelected(" + position + ")");
            if(position == INDEX_GRAPH && graphView != null)
            {
                redrawGraph();
            }
            
            this.currentPage = position;
        }
        
        
        private void redrawGraph()
        {
            GraphViewTag tag = (GraphViewTag)graphView.getTag();
            if(tag.graphFrame != null)
            {
                if(logger.isDebug()) logger.debug("updating graph");
                tag.graphFrame.getGraph().redraw();
            }
        }
        
        
        /**
         * Positions other than graph and map fall through to the time page. The view is added at
         * full size and returned as the page key, which isViewFromObject compares by identity.
         */
        @Override
        public View instantiateItem(ViewGroup container, int position)
        {
            View view = null;
            switch (position)
            {
                case INDEX_GRAPH:
                    view = this.createGraphView();
                    break;
                case INDEX_MAP:
                    view = this.createMapView();
                    break;
                case INDEX_TIME:
                default:
                    view = this.createTimeView();
                    break;
            }
            
            container.addView(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            return view;
        }


        @Override
        public void destroyItem(ViewGroup container, int position, Object obj)
        {
            // Only the container link is removed; the cached field keeps the view so it can be
            // re-added later.
            container.removeView((View) obj);
        }
        
        
        @Override
        public boolean isViewFromObject(View view, Object object)
        {
            return view == object;
        }


        /**************** TIME ***************/
        
        View timeView;
        /**
         * Inflates the time page once, stores its distance and time labels in a TimeViewTag, and
         * wires the crash button to show an alert and call crashNow on the recorder.
         */
        private View createTimeView()
        {
            if(timeView == null)
            {
                timeView = getLayoutInflater().inflate(R.layout.gps_page_time, null);
                
                TimeViewTag tag = new TimeViewTag();
                tag.distance = (TextView)timeView.findViewById(R.id.distance);
                
                TextView distanceTitle =  (TextView)timeView.findViewById(R.id.distanceTitle);
                distanceTitle.setText("DISTANCE " + GpsUtils.getDistanceLabel());
                tag.time = (TextView)timeView.findViewById(R.id.time);
                
                View crashButton = timeView.findViewById(R.id.crashButton);
                crashButton.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        ((BriteMexActivity)getCtx()).croutonAlert("Crash!");
                        gpsRecorder.crashNow();
                    }
                });
                
                timeView.setTag(tag);
            }

            return timeView;
        }        
        
        /**************** Graph ***************/

        View graphView;
        /**
         * Inflates the graph page once, sets the distance, pace and axis titles with the current
         * units, gathers the labels and GraphFrame into a GraphViewTag, and builds the graph
         * through makeGraph.
         */
        private View createGraphView()
        {
            if(graphView == null)
            {
                graphView = getLayoutInflater().inflate(R.layout.gps_page_graph, null);
            
                GraphViewTag tag = new GraphViewTag();
                TextView distanceTitle =  (TextView)graphView.findViewById(R.id.distanceTitle);
                distanceTitle.setText("DISTANCE " + GpsUtils.getDistanceLabel());
                
                TextView paceTitle =  (TextView)graphView.findViewById(R.id.avgPaceTitle);
                paceTitle.setText(GpsUtils.getPaceLabel());
                
                TextView yAxis =  (TextView)graphView.findViewById(R.id.textYAxis);
                yAxis.setText(getString(R.string.pace) + " " + GpsUtils.getPaceLabel());
                
                
                tag.distance = (TextView)graphView.findViewById(R.id.distance);
                tag.time = (TextView)graphView.findViewById(R.id.time);
                tag.avgPace = (TextView)graphView.findViewById(R.id.avgPace);
                tag.graphFrame = (GraphFrame)graphView.findViewById(R.id.paceGraph);
                makeGraph(tag);            
                
                graphView.setTag(tag);
            }            
            
            return graphView;
        }
        
        
        /**
         * Creates a fresh series, reads line and fill colours from resources, and configures the
         * GraphFrame with the pace label and the RANGE_MINSKM_MINS range. It then loads whatever
         * data the recorder already has.
         */
        private void makeGraph(GraphViewTag tag)
        {
            tag.series = new GraphFrame.MyXYSeries();
            final int lineColour = getResources().getColor(R.color.gps_chart_pace_line);
            final int fillColour = getResources().getColor(R.color.gps_chart_pace_fill);
            
            tag.graphFrame.makeGraph(tag.series, GpsUtils.getPaceLabel(), true, lineColour, fillColour, GraphFrame.RANGE_MINSKM_MINS);

            addPendingGraphData();
        }
        
        
        /**
         * With no recorder bound, the graph page is hidden. Otherwise the recorder data is
         * converted with the same range constant used in makeGraph. The series, ranges and
         * visibility change only when there are at least two points, so 0 or 1 points leave the
         * graph as it was. Failures are reported to App instead of being thrown.
         */
        private void addPendingGraphData()
        {
            if(gpsRecorder == null)
            {
                logger.warn("no gps recorder for graph data");
                graphView.setVisibility(View.INVISIBLE);
            }
            else
            {
                List<? extends XY> data = GraphFrame.convertDataSet(gpsRecorder.getGraphData(), GraphFrame.RANGE_MINSKM_MINS);

                try
                {
                    if(data.size() > 1)
                    {
                        GraphViewTag tag = (GraphViewTag)graphView.getTag();
                        if(logger.isDebug()) logger.debug("updating graph with data("  + data.size() + ")");
                        tag.series.setData(data);
                        GraphFrame.updateRanges(tag.graphFrame.getGraph(), tag.series, true, GraphFrame.RANGE_MINSKM_MINS);
                        graphView.setVisibility(View.VISIBLE);
                        if(this.currentPage == INDEX_GRAPH) this.redrawGraph();
                    }
                }
                catch(Exception e)
                {
                    App.get().logException(ErrorMsg.create(e));
                }                
            }
        }
        
        
        /**************** Mapping ***************/
        View mappingView;
        /**
         * False until the camera has first been centred; until then, zoom changes are not recorded
         * and only accurate fixes may move the map.
         */
        boolean focusedFirstLocation = false;
        long lastMapUpdate;
        /**
         * 3000 ms, the minimum gap between accepted route redraws in updateMapWithRoute.
         */
        long MIN_MAP_UPDATE_INTERVAL_MS = 1000 * 3;
        
        /**
         * The map fragment is looked up in the activity's fragment manager by id, not inside the
         * inflated view. The map is delivered asynchronously to mapFound. Any failure is logged
         * along with its cause.
         */
        private View createMapView()
        {
            if(mappingView == null)
            {
                try
                {
                    mappingView = getLayoutInflater().inflate(R.layout.gps_page_map, null);
                    MapViewTag tag = new MapViewTag();
                    
                    TextView distanceTitle =  (TextView)mappingView.findViewById(R.id.distanceTitle);
                    distanceTitle.setText("DISTANCE " + GpsUtils.getDistanceLabel());
                    
                    tag.dataPanel = (LinearLayoutIntercept)mappingView.findViewById(R.id.dataPanel);

                    tag.mapFrag = (MapFragment) getFragmentManager().findFragmentById(R.id.mapFragment);
                    tag.distance = (TextView)mappingView.findViewById(R.id.distance);
                    tag.time = (TextView)mappingView.findViewById(R.id.time);
                    mappingView.setTag(tag);
                    
                    tag.mapFrag.getMapAsync(new OnMapReadyCallback()
                    {
                        @Override
                        public void onMapReady(GoogleMap googleMap)
                        {
                            mapFound(googleMap);
                        }
                    });
                }
                catch(Exception e)
                {
                    logger.error(e.getMessage(), e);
                    Throwable cause = e.getCause();
                    if(cause != null)
                    {
                        logger.error("cause: " + cause, cause);
                    }
                }
            }
            return mappingView;
        }

        /**
         * Returns null instead of throwing when the map page, its tag or the map cannot be
         * reached.
         */
        private GoogleMap getMap()
        {
            GoogleMap map = null;
            try
            {
                MapViewTag tag = (MapViewTag)pagerAdapter.mappingView.getTag();
                map = tag.mapFrag.getMap();
            }
            catch(Exception e)
            {
                if(logger.isDebug()) logger.debug("getMap failed: " + e);
            }

            return map;
        }
        
        /**
         * With no recorder bound, the map is only logged and stays unconfigured. Otherwise the map
         * is set to hybrid, the user's zoom is tracked once the first location has been focused,
         * and a listener is registered on the recorder for every location.
         */
        private void mapFound(GoogleMap map)
        {
            logger.info("found map: " + map);

            if(gpsRecorder == null)
            {
                logger.warn("need to wait to init map, no gps recorder yet....");
            }
            else
            {
                map.setMapType(GoogleMap.MAP_TYPE_HYBRID);
                map.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener()
                {
                    @Override
                    public void onCameraChange(CameraPosition cameraPosition)
                    {
                        if(logger.isDebug()) logger.debug("changing zoom (" + focusedFirstLocation + ") from(" + currentZoom + ") to: " + cameraPosition.zoom);
                        
                        // Camera changes before the first focus are ignored, so the map's initial
                        // zoom does not replace BASE_ZOOM.
                        if (focusedFirstLocation)
                        {
                            currentZoom = cameraPosition.zoom;
                        }
                    }
                });
                
                
                final LocationListener everyLocationListener = new LocationListener()
                {
                    @Override
                    public void onLocationChanged(Location loc)
                    {
                        if(logger.isDebug()) logger.debug("EveryLocationListener.onLocationChanged running(" + (gpsRecorder == null ? "null" : gpsRecorder.isRunning()) + ") focusedFirstLocation=" + focusedFirstLocation);
                        
                        // While recording runs, every fix moves the camera and asks for a
                        // throttled route redraw. Before that, the map centres once, at BASE_ZOOM,
                        // on the first fix whose accuracy is under 30 metres. For example, a 45 m
                        // fix is ignored and a 12 m fix centres the map.
                        if (gpsRecorder != null && gpsRecorder.isRunning())
                        {
                            updateMapPosition(loc);
                            focusedFirstLocation = true;
                            updateMapWithRoute();
                        }
                        else if (!focusedFirstLocation && loc.getAccuracy() < 30f)
                        {
                            if(logger.isDebug()) logger.debug("setting current zoom to base: " + BASE_ZOOM);
                            currentZoom = BASE_ZOOM;                                
                            updateMapPosition(loc);
                            focusedFirstLocation = true;                                
                        }
                    }
                };

                gpsRecorder.setEveryLocationListener(everyLocationListener);
                // Draws the route already recorded without waiting for the next location.
                updateMapWithRoute();
            }
        }
        
        
        float currentZoom = BASE_ZOOM;
        /**
         * Redraws are throttled by wall-clock time. If one is accepted at t=10000 ms, a call at
         * t=12000 ms (diff 2000) is skipped, and a call at t=13500 ms is accepted. A lastMapUpdate
         * of 0 lets the first call through. The timestamp is taken before the recorder check, so a
         * call with no recorder still uses up the window.
         */
        private void updateMapWithRoute()
        {
            if(logger.isDebug()) logger.debug("UMWR updateMapWithRoute()");
            boolean doSkip = false;
            final long now = System.currentTimeMillis();
            
            // throttle map redraws
            if(lastMapUpdate > 0)
            {
                long diff = now - lastMapUpdate;
                if(diff < MIN_MAP_UPDATE_INTERVAL_MS)
                {
                    if(logger.isInfo()) logger.info("last map update was only " + diff + "ms ago, waiting for the next one...");
                    doSkip = true;
                }
            }
            
            if(doSkip) return;
            lastMapUpdate = now;
            
            if(gpsRecorder != null)
            {
                h.post(new Runnable()
                {
                    public void run()
                    {
                        try
                        {
                            MapViewTag tag = (MapViewTag)mappingView.getTag();

                            if(logger.isDebug()) logger.debug("UMWR clearing map");
                            // The map is cleared and both route lists are added again in full each
                            // time, so the drawing always reflects the recorder's current lists
                            // rather than growing on top of earlier ones.
                            tag.mapFrag.getMap().clear();

                            // finally show route
                            if(logger.isDebug()) logger.debug("UMWR adding routes");

                            List<PolylineOptions> unfilteredRoutes = gpsRecorder.getUnfilteredRoute();
                            if(unfilteredRoutes != null)
                            {
                                log("UMWR Found " + unfilteredRoutes.size() + " unfiltered routes");
                                for(PolylineOptions rt : unfilteredRoutes)
                                {
                                    tag.mapFrag.getMap().addPolyline(rt);
                                }
                            }
                            else logger.warn("UMWR no unfiltered route found: " + unfilteredRoutes);

                            List<PolylineOptions> routes = gpsRecorder.getRoute();
                            if(routes != null)
                            {
                                log("UMWR Found " + routes.size() + " filtered routes");
                                for(PolylineOptions rt : routes)
                                {
                                    log("UMWR updateMapWithRoute size: " + rt.getPoints().size());
                                    tag.mapFrag.getMap().addPolyline(rt);
                                }
                            }
                            else logError("UMWR Route is null");
                        }
                        catch(Exception e)
                        {
                            logger.error(e.getMessage(), e);
                        }
                    }
                });
            }
            else
            {
                logError("UMWR no gps recorder to update map with");
            }
        }
        
        

        /**
         * The camera target is built on the calling thread with the zoom current at that moment;
         * only the move itself is posted. A failed move is logged as a warning.
         */
        private void updateMapPosition(Location loc)
        {
            LatLng latlng = new LatLng(loc.getLatitude(), loc.getLongitude());
            
            if(logger.isDebug()) logger.debug("moving camera position to " + latlng);
            CameraPosition.Builder cameraPosition = new CameraPosition.Builder();
            cameraPosition.target(latlng).zoom(currentZoom);
            
            final MapViewTag tag = (MapViewTag)mappingView.getTag();
            final CameraUpdate update = CameraUpdateFactory.newCameraPosition(cameraPosition.build());
            try
            {
                h.post(new Runnable()
                {
                    public void run()
                    {
                        try
                        {
                            if(logger.isDebug()) logger.debug("about to move camera at zoom(" + currentZoom + ") focusedFirst: " + focusedFirstLocation);
                            tag.mapFrag.getMap().moveCamera(update);
                        }
                        catch(Exception e)
                        {
                            logger.warn(e.getMessage(), e);
                        }
                        
                    }
                });
            }
            catch(Exception e)
            {
                logger.error(e.getMessage(), e);
            }
            finally
            {
                if(logger.isDebug()) logger.debug("finished with camera move...");
            }
        }        
    }
    
    
    private void onServiceBound()
    {
        logger.info("service bound!");
    }


    /**
     * Synchronized so that onCreate and onResume cannot both issue a bind. If already bound,
     * nothing happens. If startIfNeeded is false and the service is not running, nothing happens
     * either. Otherwise the service is started when needed and then bound. The bind flags leave
     * out BIND_AUTO_CREATE, so it relies on startService having the service running.
     */
    private synchronized void bindService(boolean startIfNeeded)
    {
        if(gpsRecorder != null)
        {
            if (logger.isDebug()) logger.debug("Service is already started and bound.");
        }
        else if(!startIfNeeded && !GpsRecorderService.isRecordingServiceRunning(ctx))
        {
            if (logger.isDebug()) logger.debug("Service is not started. Not binding it.");
        }
        else
        {
            if(startIfNeeded)
            {
                logger.info("Service is started: " + GpsRecorderService.isRecordingServiceRunning(ctx));
                if (!GpsRecorderService.isRecordingServiceRunning(ctx))
                {
                    logger.info("Starting the service.");
                    ctx.startService(new Intent(ctx, GpsRecorderService.class));
                }                
            }
            logger.info("Binding the service.");
            int flags = 0;
            if (logger.isDebug()) flags = Context.BIND_DEBUG_UNBIND;
            ctx.bindService(new Intent(ctx, GpsRecorderService.class), serviceConnection, flags);            
        }
    }


    /**
     * When the service's process dies, the recorder is cleared, so every null check treats the
     * screen as unbound.
     */
    final private IBinder.DeathRecipient deathRecipient = new IBinder.DeathRecipient()
    {
        @Override
        public void binderDied()
        {
            logger.warn("Service died.");
            logError("Bound service died.");
            setRecorder(null);
        }
    };
    private final ServiceConnection serviceConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            logger.info("Connected to the binder: " + service);
            try
            {
                // If the death link cannot be made, the failure is logged and binding carries on
                // without it.
                service.linkToDeath(deathRecipient, 0);
            }
            catch (RemoteException e)
            {
                logger.error("Failed to bind a death recipient.", e);
            }
            // The cast requires the binder to be GpsRecorderService.GpsBinder, which gives direct
            // access to the service object.
            setRecorder(((GpsRecorderService.GpsBinder) service).getService());
            logger.info("Connected to the service: " + gpsRecorder);

            showNotification(false);
            
            if (currentPhotoPath != null)
            {
                logger.info("adding pending photo to recorder...");
                savePic();
            }

            // A recorder that has not started gets the countdown dialog first; an already started
            // one is resumed directly through startRecorder.
            if(!gpsRecorder.isStarted())
            {
                if(logger.isDebug()) logger.debug("service bound, starting countdown dialog...");
                showCountdownDialog();
            }
            else
            {
                log("Recorder data is started, resume recorder");
                startRecorder();
            }
        }


        @Override
        public void onServiceDisconnected(ComponentName className)
        {
            logger.info("Disconnected from the service.");
            setRecorder(null);
        }
    };
    /**
     * The single place where the connection and death callbacks change gpsRecorder; onServiceBound
     * runs only for a non-null value.
     */
    private void setRecorder(GpsRecorderService value) {
        if(logger.isDebug()) logger.debug("setRecorder(" + value + ")");
        gpsRecorder = value;
        if (value != null) {
            onServiceBound();
        }
    }


    /**
     * Back goes through the same end-of-recording dialog, so leaving the screen always requires a
     * choice between save, delete and resume.
     */
    @Override
    public void onBackPressed()
    {
        confirmEnd();
    }


    /**
     * Labels, series and frame of the graph page, stored as that view's tag so updates do not
     * repeat findViewById lookups.
     */
    class GraphViewTag
    {
        TextView distance;
        TextView time;
        GraphFrame.MyXYSeries series;
        GraphFrame graphFrame;
        TextView avgPace;
    }

    
    class TimeViewTag
    {
        TextView distance;
        TextView time;
    }
    
    
    /**
     * Views of the map page, stored as its tag, including the MapFragment used to reach the
     * GoogleMap.
     */
    class MapViewTag
    {
        TextView distance;
        TextView time;
        MapFragment mapFrag;
        LinearLayoutIntercept dataPanel;
    }
}
