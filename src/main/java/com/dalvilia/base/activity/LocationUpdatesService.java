/*
 * Runs a bound service that, once requestLocationUpdates is called, receives each GPS fix and
 * re-sends it inside the app as a local broadcast with the Location as an extra. Clients bind,
 * reach the service through LocalBinder.getService, then call requestLocationUpdates and later
 * removeLocationUpdates. Both calls use the same listener object, which is what lets removal stop
 * the updates.
 */
package com.dalvilia.base.activity;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

/**
 * Bound service that reports the device's GPS location as a local broadcast
 */
public class LocationUpdatesService extends Service {

    private final IBinder mBinder = new LocalBinder();

    /**
     * One listener instance lives as long as the service, because LocationManager.removeUpdates
     * stops only the listener object that was registered.
     */
    private final LocationListener mListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            Log.i("gps", "location update");
            // Receivers must register with LocalBroadcastManager for this action and read the fix
            // from the location extra, since the broadcast stays within the process.
            Intent intent = new Intent("com.dalvilia.base.activity.broadcast");
            intent.putExtra("com.dalvilia.base.activity.location", location);
            LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) { }

        @Override
        public void onProviderEnabled(String provider) { }

        @Override
        public void onProviderDisabled(String provider) { }
    };

    public class LocalBinder extends Binder {
        LocationUpdatesService getService() {
            return LocationUpdatesService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    // the caller checks the fine location permission first
    @SuppressLint("MissingPermission")
    public void requestLocationUpdates() {
        LocationManager lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        // A minimum time and distance of zero ask for every fix the GPS provider produces. Without
        // the location permission, this call throws a SecurityException.
        lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, mListener);
    }

    public void removeLocationUpdates() {
        LocationManager lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        lm.removeUpdates(mListener);
    }
}
