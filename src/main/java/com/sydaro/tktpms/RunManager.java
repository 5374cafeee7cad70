/*
 * Holds one process-wide GPS tracker: get creates it once from the application context, and
 * startLocationUpdates registers a listener only when both location permissions are granted. Each
 * fix is stored as the last location and broadcast within this app's package as ACTION_LOCATION,
 * with the Location under KEY_LOCATION_CHANGED. isRunning keeps a second start from registering
 * again until stopLocationUpdates clears it. getLastLocation returns the latest fix, seeded with
 * the provider's last known location at start.
 */
package com.sydaro.tktpms;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.util.Log;

import features.Debug;

public class RunManager {

    private static final String TAG = "RunManager";

    static final String ACTION_LOCATION = "com.sydaro.tktpms.ACTION_LOCATION";

    private LocationManager mLocationManager;
    private Location lastLocation;
    private Context mAppContext;
    private boolean isRunning = false;
    private LocationListener locationListener;

    /**
     * Created by the first call to get and returned by every later call.
     */
    private static RunManager INSTANCE;

    private RunManager(Context appContext) {
        mAppContext = appContext;
        mLocationManager = (LocationManager)mAppContext
                .getSystemService(Context.LOCATION_SERVICE);
    }

    public static RunManager get(Context c) {
        if (INSTANCE == null) {
            // Stores the application context, so the long-lived instance keeps no Activity alive.
            INSTANCE = new RunManager(c.getApplicationContext());
        }
        return INSTANCE;
    }

    public void startLocationUpdates() {
        if (mLocationManager != null && !isRunning) {
            // If either permission is missing nothing is registered and isRunning stays false, so
            // a later call tries again.
            if ((ActivityCompat.checkSelfPermission(mAppContext, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) &&
                    (ActivityCompat.checkSelfPermission(mAppContext, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)) {
                locationListener = new TKLocationListener();
                // Asks for GPS fixes at most every 5000 ms and only after 10 m of movement.
                mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 5000, 10, locationListener);

                // May be null before any fix exists; it is copied into the field below, so
                // getLastLocation can return null until onLocationChanged runs.
                Location lastLocation = mLocationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                if (lastLocation != null) {
                    Log.d(TAG, lastLocation.getLatitude() + " : " + lastLocation.getLongitude() + " : " + lastLocation.getAltitude());
                } else {
                    Debug.get().addCommand("LOCATION IS NULL");
                }
                Debug.get().addCommand("LOCATION UPDATES");
                this.lastLocation = lastLocation;
                isRunning = true;
                Log.i(TAG, "START WORKING");
            }
        }
    }

    public void stopLocationUpdates() {
        // locationListener stays null until a start succeeds, so calling stop before any start
        // does nothing.
        if (locationListener != null) {
            isRunning = false;
            mLocationManager.removeUpdates(locationListener);
            Log.i(TAG, "STOP WORKING");
        }
    }

    /**
     * Returns the newest fix seen, or null when none has arrived yet.
     */
    public Location getLastLocation() {
        return lastLocation;
    }


    private class TKLocationListener implements LocationListener {

        @Override
        public void onLocationChanged(Location location) {
            double latitude = location.getLatitude();
            double longitude = location.getLongitude();
            double altitude = location.getAltitude();
            lastLocation = location;
            Log.d(TAG, latitude + " : " + longitude + " : " + altitude);
            // mService's LocationReceiver takes each fix for the measurements.
            mAppContext.sendBroadcast(new Intent(ACTION_LOCATION).setPackage(mAppContext.getPackageName())
                    .putExtra(LocationManager.KEY_LOCATION_CHANGED, location));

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
    }
}
