/*
 * A base broadcast receiver that takes a Location out of the intent and passes it, with the
 * context, to the subclass.
 */
package com.sydaro.tktpms;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;

/**
 * Receives RunManager.ACTION_LOCATION and hands the fix, sent under
 * LocationManager.KEY_LOCATION_CHANGED, to onLocationReceived.
 */
public abstract class LocationReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // If the intent has no such extra, loc is null, and onLocationReceived must cope with
        // that.
        onLocationReceived(context, (Location) intent.getParcelableExtra(LocationManager.KEY_LOCATION_CHANGED));
    }

    protected abstract void onLocationReceived(Context context, Location loc);
}
