/*
 * Chooses, among the enabled location providers, the cached last fix with the smallest reported
 * accuracy radius, without asking for a new fix. Returns null when no enabled provider has a fix.
 */
package com.talvero.rmappsuite;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import java.util.List;

/**
 * Returns the most accurate last known location of the enabled providers
 */
public class LocationHelper {

    public static Location getBestLocation(Context context) {
        Location bestLocation = null;

        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        List<String> providers = locationManager.getProviders(true);

        for(String provider: providers) {
            // Any exception from one provider, such as SecurityException without location
            // permission, only skips that provider.
            try {
                Location currentLocation = locationManager.getLastKnownLocation(provider);
                // getAccuracy is a radius in meters, so smaller wins, and on a tie the earlier
                // provider's fix is kept.
                if (currentLocation != null && (bestLocation == null || currentLocation.getAccuracy() < bestLocation.getAccuracy())) {
                    bestLocation = currentLocation;
                }
            } catch (SecurityException ex) {
                // do nothing
            } catch (Exception ex) {
                // do nothing
            }
        }

        return bestLocation;
    }
}
