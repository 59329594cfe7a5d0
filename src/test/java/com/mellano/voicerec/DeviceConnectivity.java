package com.mellano.voicerec;

import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowNetworkInfo;

/**
 * The device's connections (registered in robolectric.properties), with the carrier's MMS link as a
 * phone that still offers the legacy routing calls brings it up: asked for the "enableMMS" feature,
 * it connects the MMS APN of the current carrier (the APN table's first of type mms) and broadcasts
 * CONNECTIVITY_ACTION with that TYPE_MOBILE_MMS connection, its APN name as the extra info; a route
 * to a host over it is granted. (Android 6 and later refuse these calls to apps targeting them.)
 */
@Implements(ConnectivityManager.class)
public class DeviceConnectivity extends ShadowConnectivityManager {

    @Implementation
    protected int startUsingNetworkFeature(int networkType, String feature) {
        if (!"enableMMS".equals(feature)) return -1;
        Application app = RuntimeEnvironment.getApplication();
        String apn = null;
        try (Cursor c = app.getContentResolver().query(Uri.parse("content://telephony/carriers/current"),
                new String[] { "apn", "type" }, null, null, null)) {
            while (c != null && c.moveToNext()) {
                if (c.getString(1) == null || c.getString(1).contains("mms")) {
                    apn = c.getString(0);
                    break;
                }
            }
        } catch (RuntimeException e) {
            // no APN table: no MMS link
        }
        if (apn == null) return 3; // APN type not available
        NetworkInfo mms = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_MOBILE_MMS, 0,
                true, NetworkInfo.State.CONNECTED);
        mms.setExtraInfo(apn);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, mms));
        return 1; // request started
    }

    @Implementation
    protected int stopUsingNetworkFeature(int networkType, String feature) {
        return 1;
    }

    @Implementation
    protected boolean requestRouteToHost(int networkType, int hostAddress) {
        return networkType == ConnectivityManager.TYPE_MOBILE_MMS;
    }
}
