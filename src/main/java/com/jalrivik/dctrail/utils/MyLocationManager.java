/*
 * Keeps one location helper per application context: getManager creates or reuses it and records
 * the calling context, which the permission checks, alerts and settings jump then use.
 * getMyLocation picks the newest cached fix of the GPS and network providers without waiting for a
 * new one. openLocationChangeListener registers this object with each enabled provider, and
 * onLocationChanged forwards every fix to the stored Handler until closeLocationChangeListener
 * unregisters it. gps2m turns two coordinates into a distance in metres.
 */
package com.jalrivik.dctrail.utils;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;
import android.view.View;

import com.jalrivik.dctrail.R;
import com.jalrivik.dctrail.view.component.PermissionAlert;

/**
 * The device location for the whole app: the last known fix and a listener that hands each new
 * fix to a Handler.
 */
public class MyLocationManager implements LocationListener {
    /**
     * GPS is asked first, and in getMyLocation a network fix replaces it only when the network fix
     * is strictly newer.
     */
    private static final String[] PROVIDERS = {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER};
    private static MyLocationManager manager;

    private Context application;
    private Context context;
    private LocationManager locationManager;
    private Handler handler;
    private int what;
    private boolean isListening;

    /**
     * One manager for the application; the latest context given is the one its alerts show on.
     */
    public static MyLocationManager getManager(Context context) {
        Context application = context.getApplicationContext();
        // A different application context replaces the manager, so the LocationManager it holds
        // always comes from the current application.
        if (manager == null || manager.application != application) {
            manager = new MyLocationManager();
            manager.application = application;
            manager.locationManager = (LocationManager) application.getSystemService(Context.LOCATION_SERVICE);
        }
        // Updated on every call, so the latest caller's context is the one used for permission
        // checks and dialogs. That context stays referenced until the next call.
        manager.context = context;
        return manager;
    }

    private boolean hasPermission() {
        // Either fine or coarse permission is enough.
        return AppUtil.checkPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)
                || AppUtil.checkPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    /**
     * The newest last known location of the providers, or null.
     */
    @SuppressLint("MissingPermission")
    public Location getMyLocation() {
        if (!hasPermission()) {
            return null;
        }
        Location best = null;
        for (String provider : PROVIDERS) {
            Location location = locationManager.getLastKnownLocation(provider);
            // Example: a GPS fix timed 1000 and a network fix timed 2000 give the network fix. On
            // equal times the GPS fix is kept.
            if (location != null && (best == null || location.getTime() > best.getTime())) {
                best = location;
            }
        }
        return best;
    }

    /**
     * False without location permission or an enabled provider. Otherwise listens, once however
     * often it is called, and sends each new location to the handler as message what.
     */
    @SuppressLint("MissingPermission")
    public boolean openLocationChangeListener(Handler handler, int what) {
        if (!hasPermission()) {
            return false;
        }
        boolean enabled = false;
        for (String provider : PROVIDERS) {
            // Counts as enabled when at least one provider is on. With none on, nothing is
            // registered and false is returned.
            enabled |= locationManager.isProviderEnabled(provider);
        }
        if (!enabled) {
            return false;
        }
        // A null handler keeps the handler and what from an earlier call, so a later call can
        // restart listening without losing the receiver.
        if (handler != null) {
            this.handler = handler;
            this.what = what;
        }
        // isListening stops this listener from being registered twice, and only
        // closeLocationChangeListener clears it. Updates come at most every 1000 ms with no
        // minimum distance, and they arrive on the main looper.
        if (!isListening) {
            for (String provider : PROVIDERS) {
                if (locationManager.isProviderEnabled(provider)) {
                    locationManager.requestLocationUpdates(provider, 1000, 0, this, Looper.getMainLooper());
                }
            }
            isListening = true;
        }
        return true;
    }

    public void closeLocationChangeListener() {
        locationManager.removeUpdates(this);
        isListening = false;
    }

    @Override
    public void onLocationChanged(Location location) {
        // The fix travels in the message data under "LocationObject". When no handler is set,
        // fixes are dropped.
        if (handler != null) {
            Message message = handler.obtainMessage(what);
            Bundle data = new Bundle();
            data.putParcelable("LocationObject", location);
            message.setData(data);
            handler.sendMessage(message);
        }
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }

    /**
     * The right button dismisses the dialog and opens this app's page in system settings through
     * the stored context.
     */
    public void showPermissionAlert() {
        final PermissionAlert alert = new PermissionAlert(context);
        alert.setTitle("Location is unavailable");
        alert.setMessage("To find the attractions near you, turn on Location Permission and Location Service in Settings.");
        alert.setLeftButton(context.getString(R.string.Cancel), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alert.dismiss();
            }
        });
        alert.setRightButton(context.getString(R.string.Settings), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alert.dismiss();
                context.startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                        Uri.parse("package:" + context.getPackageName())));
            }
        });
    }

    public void showLocationNotFoundAlert() {
        final PermissionAlert alert = new PermissionAlert(context);
        alert.setTitle("Location not found");
        alert.setMessage("Your location could not be found yet. Please try again in a moment.");
        alert.setPositiveButton(context.getString(R.string.OK), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alert.dismiss();
            }
        });
    }

    /**
     * Distance in metres between two points on the earth (haversine).
     */
    public double gps2m(double lat1, double lng1, double lat2, double lng2) {
        double radLat1 = Math.toRadians(lat1);
        double radLat2 = Math.toRadians(lat2);
        double dLat = radLat2 - radLat1;
        double dLng = Math.toRadians(lng2 - lng1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(radLat1) * Math.cos(radLat2) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        // Uses 6378137 m as the earth radius. Example: 1° of latitude along a meridian gives dLat
        // ≈ 0.017453 rad and a ≈ 7.615e-5, so asin(√a) ≈ 0.0087266, which times 2 × 6378137 gives
        // ≈ 111319 m.
        return 2 * 6378137.0 * Math.asin(Math.sqrt(a));
    }
}
