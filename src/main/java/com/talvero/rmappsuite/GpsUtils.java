package com.talvero.rmappsuite;

import android.app.Activity;
import android.content.Context;
import android.location.LocationManager;

public class GpsUtils {

    /*
     * Check to see if the GPS is enabled by checking the location provider
     */
    public static boolean isGpsEnabled(Activity context) {
        // True only when the GPS provider is enabled. Other location providers are not checked.
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }
}
