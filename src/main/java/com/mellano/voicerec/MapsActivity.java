/*
 * Shows a map with a single overlay at zoom 15 and moves it to an address found by geocoding. The
 * layout and map view are chosen by screen size and flags read in onCreate. navigateTo and
 * getDestination reach the activity through the static instance set in onCreate, so both need
 * onCreate to have run first. navigateTo clears the destination, then a worker thread makes up to
 * five geocoder lookups 500 ms apart. The first match is stored as a GeoPoint and the map animates
 * to it on the UI thread.
 */
package com.mellano.voicerec;

import android.location.Address;
import android.location.Geocoder;
import android.os.Bundle;
import android.view.KeyEvent;
import android.widget.LinearLayout;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapActivity;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;

import java.util.List;

public class MapsActivity extends MapActivity {
    MapView             mapView;
    MapController       mapController;
    ActivityMain        mainActivity;
    GeoPoint            destination;
    static MapsActivity instance;

    // public interface to obtain the destination found by navigateTo
    public static GeoPoint getDestination() {
       // Returns null while a lookup is still running or after all five tries have failed.
       return instance.destination;
    }

    // geocode the address and move the map to it
    public static void    navigateTo(final String destinationAddress) {
        // Cleared first so that a caller polling getDestination never sees the point from an
        // earlier address while the new lookup runs.
        instance.destination=null;
        new Thread(new Runnable() {
            public void run () {
                int     retryCt=0;
                Geocoder coder=new Geocoder(instance);
                List destList = null;
                // The post-increment test allows exactly five attempts; an empty result or an
                // exception falls through to the 500 ms pause and tries again.
                while (retryCt++<5) {
                    try {
                        destList=coder.getFromLocationName(destinationAddress, 5);
                        if (destList.size()>0) {
                            Address addr = (Address) destList.get(0);
                            double lat = addr.getLatitude();
                            double lng = addr.getLongitude();
                            // GeoPoint takes integer microdegrees, so a latitude of 40.5 becomes
                            // 40500000; the cast truncates any remaining fraction.
                            final GeoPoint found=new GeoPoint((int) (lat*1e6), (int) (lng*1e6));
                            instance.destination=found;
                            // Views may only be changed on the UI thread, so the animation is
                            // posted there rather than run on the worker thread.
                            instance.runOnUiThread(new Runnable() {
                                public void run () {
                                    instance.mapController.animateTo(found);
                                }
                            });
                            break;
                        }
                    } catch (Exception ee) {
                    }
                    try {
                        Thread.sleep(500);
                    } catch (Exception ee) {
                    }
                }
            }
        }).start();
    }


    @Override
    protected boolean isRouteDisplayed() {
        return false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        MapOverlay overlay;
        List        overlays;

        // Set before anything else, because the static methods reach the map controller and
        // destination through this reference.
        instance=this;
        mainActivity=ActivityMain.K;

        if (TextUtils2.isLargeScreen(mainActivity)) {
            if (ActivityMain.x || ActivityMain.w || !ActivityMain.r) {
                setContentView(LayoutIds.I);
                mapView = (MapView) findViewById(ViewIds.bJ);
            } else {
                setContentView(LayoutIds.H);
                mapView = (MapView) findViewById(ViewIds.bI);
            }
        } else {
            setContentView(LayoutIds.G);
            mapView = (MapView) findViewById(ViewIds.bH);
        }
        LinearLayout screen1zoomView = (LinearLayout) findViewById(ViewIds.cZ );
        screen1zoomView.addView(mapView.getZoomControls(),new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT) );

        mapView.displayZoomControls(true);
        // controller used to zoom and move the map
        mapController = mapView.getController();
        overlay = new MapOverlay(this);


        //This part of the code adds the overlay to the map activity. We are clearing any existing overlays
        //and then adding the new overlay
        overlays = mapView.getOverlays();
        // Clearing before adding leaves exactly one overlay, even when the activity is created
        // again.
        overlays.clear();
        overlays.add(overlay);
        mapController.setZoom(15);

        mapView.invalidate();

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        MapController   controller;

        controller = mapView.getController();
        switch(keyCode)
        {
            // In KeyEvent, code 10 is the 3 key and code 8 is the 1 key.
            case 10:
                controller.zoomIn();
                break;
            case 8:
                controller.zoomOut();
                break;
        }

        // Every key, including the zoom keys, still goes to the superclass, so handling a zoom
        // here does not consume the event.
        return super.onKeyDown(keyCode, event);
    }
}
