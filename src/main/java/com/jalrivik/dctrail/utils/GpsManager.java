/*
 * A lazily created single instance that copies the newest last known location from
 * MyLocationManager into DataStorage, as decimal strings under "lat" and "lng".
 */
package com.jalrivik.dctrail.utils;

import android.app.Activity;
import android.location.Location;

/**
 * Stores the current location for the pages (SDKJsInterface.getLatLng).
 */
public class GpsManager {
    private static GpsManager gpsManager;

    public static GpsManager getInstance() {
        if (gpsManager == null) {
            gpsManager = new GpsManager();
        }
        return gpsManager;
    }

    public void getLocationInfo(Activity activity) {
        Location location = MyLocationManager.getManager(activity).getMyLocation();
        // With no location permission or no fix yet, the previously stored lat and lng stay as
        // they were.
        if (location != null) {
            DataStorage.getInstance().putString(activity, "lat", String.valueOf(location.getLatitude()));
            DataStorage.getInstance().putString(activity, "lng", String.valueOf(location.getLongitude()));
        }
    }
}
