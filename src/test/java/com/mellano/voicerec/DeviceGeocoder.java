package com.mellano.voicerec;

import android.location.Address;
import android.location.Geocoder;
import android.location.Location;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

/**
 * The device's geocoder (registered in robolectric.properties): it knows the places the start
 * named (AppDriver.location with a place name). A position is answered with the nearest known
 * place within 5 km, a name with the known places of that name.
 */
@Implements(Geocoder.class)
public class DeviceGeocoder {

    private static final List<Address> places = new ArrayList<>();

    /** A place the geocoder knows: its locality at the point. */
    public static synchronized void addPlace(double latitude, double longitude, String locality) {
        Address address = new Address(Locale.getDefault());
        address.setLatitude(latitude);
        address.setLongitude(longitude);
        address.setLocality(locality);
        address.setAddressLine(0, locality);
        places.add(address);
    }

    @Implementation
    protected static boolean isPresent() {
        return true;
    }

    @Implementation
    protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
        Address best = null;
        float nearest = 5000;
        synchronized (DeviceGeocoder.class) {
            for (Address place : places) {
                float[] metres = new float[1];
                Location.distanceBetween(latitude, longitude, place.getLatitude(), place.getLongitude(), metres);
                if (metres[0] < nearest) {
                    nearest = metres[0];
                    best = place;
                }
            }
        }
        List<Address> out = new ArrayList<>();
        if (best != null && maxResults > 0) out.add(best);
        return out;
    }

    @Implementation
    protected List<Address> getFromLocationName(String name, int maxResults) {
        List<Address> out = new ArrayList<>();
        synchronized (DeviceGeocoder.class) {
            for (Address place : places) {
                if (out.size() < maxResults && place.getLocality().equalsIgnoreCase(name.trim())) out.add(place);
            }
        }
        return out;
    }

    @Resetter
    public static synchronized void reset() {
        places.clear();
    }
}
