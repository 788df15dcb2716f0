/*
 * Base fragment for screens with an embedded MapView. onCreateView inflates the subclass layout,
 * sets up the MapView found by getMapViewID and requests the map asynchronously for mapFound. It
 * then runs initData through App.get().run, followed by initUI on the handler. The lifecycle
 * overrides forward resume, pause, destroy, state saving and low memory to the MapView, which
 * needs those calls to work.
 */
package com.britemex.dakota.gps;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.ixdedor.util.Logger;
import com.ixdedor.util.Printer;
import com.ixdedor.util.android.I2hFragment;
import com.ixdedor.util.android.IFragment;
import com.britemex.dakota.App;

public abstract class I2hMapFragment extends I2hFragment implements IFragment {

    private static Logger logger = Logger.getLogger(I2hMapFragment.class);

    protected Handler h;

    View contentPanel;
    private MapView mapView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The handler is created in onCreate, which runs before onCreateView, so it exists by the
        // time the loader runnable posts to it.
        h = new Handler();
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {

        if (logger.isDebug())
            logger.debug("I2hMapFragment.create");

        contentPanel = inflater.inflate(getLayoutID(), container, false);

        // When the view is recreated, the MapView from the previous layout is destroyed before the
        // field is pointed at the one in the new layout.
        if (mapView != null)
            mapView.onDestroy();
        mapView = (MapView) findViewById(getMapViewID());
        // A failure in MapView.onCreate is only logged, so getMapAsync and the rest of the setup
        // still run.
        try {
            mapView.onCreate(savedInstanceState);
        }catch(Exception e){
            logger.warn(e.getMessage(), e);
        }
        // mapFound and initUI are not ordered against each other; either may run first.
        mapView.getMapAsync(new OnMapReadyCallback() {
           @Override
           public void onMapReady(GoogleMap googleMap) {
               mapFound(googleMap);
           }
        });

        App.get().run(new Runnable() {

            @Override
            public void run() {
                try {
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
                } catch (Exception e) {
                    showError(e);
                }

            }
        });

        if (logger.isDebug())
            logger.debug("done.");

        return contentPanel;
    }

    protected View findViewById(int id) {
        View v = contentPanel.findViewById(id);
        if (v == null){
            String err = "No resource found with id("+id+") in this: "+ Printer.print(contentPanel);
            if (logger.isDebug())
                Printer.printStack(err);
        }
        return v;
    }

    public MapView getMapView(){
        return mapView;
    }

    protected abstract int getLayoutID();

    public abstract int getMapViewID();

    protected abstract void initData() throws Exception;

    protected abstract void initUI() throws Exception;

    /**
     * Called once the map is ready to be edited.
     */
    protected abstract void mapFound(final GoogleMap map);

    @Override
    public void onResume() {
        // Each lifecycle call goes to the MapView before the superclass call and is skipped while
        // no view has been created yet.
        if (mapView != null)
            mapView.onResume();
        super.onResume();
    }

    @Override
    public void onPause() {
        if (mapView != null)
            mapView.onPause();
        super.onPause();
    }

    @Override
    public void onDestroy() {
        if (mapView != null)
            mapView.onDestroy();
        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        if (mapView != null)
            mapView.onSaveInstanceState(outState);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onLowMemory() {
        if (mapView != null)
            mapView.onLowMemory();
        super.onLowMemory();
    }

}
