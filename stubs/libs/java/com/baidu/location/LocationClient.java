// Stands in for the Baidu location SDK (com.baidu.location, not served): start() takes one location from
// Android's LocationManager (the newest last known fix, else a single update from the network or GPS
// provider, else a failure after TIMEOUT), names its city with Geocoder off the main thread, and
// reports it to the registered listeners on the main thread. Without a fix or permission it reports a
// failed location (no city).
package com.baidu.location;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class LocationClient {
    private static final long TIMEOUT = 15000;
    private final LocationManager manager;
    private final Geocoder geocoder;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final List<BDAbstractLocationListener> listeners = new ArrayList<>();
    private boolean started;
    private final LocationListener update = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            manager.removeUpdates(this);
            main.removeCallbacks(timeout);
            locate(location);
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
    };
    private final Runnable timeout = new Runnable() {
        @Override
        public void run() {
            manager.removeUpdates(update);
            locate(null);
        }
    };

    public LocationClient(Context context) {
        this.manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        this.geocoder = new Geocoder(context.getApplicationContext(), Locale.getDefault());
    }

    public void registerLocationListener(BDAbstractLocationListener listener) {
        if (!listeners.contains(listener)) listeners.add(listener);
    }

    public void start() {
        if (started) return;
        started = true;
        Location best = null;
        try {
            for (String provider : manager.getProviders(true)) {
                Location last = manager.getLastKnownLocation(provider);
                if (last != null && (best == null || last.getTime() > best.getTime())) best = last;
            }
            String provider = manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER) ? LocationManager.NETWORK_PROVIDER
                    : manager.isProviderEnabled(LocationManager.GPS_PROVIDER) ? LocationManager.GPS_PROVIDER : null;
            if (best == null && provider != null) {
                manager.requestSingleUpdate(provider, update, Looper.getMainLooper());
                main.postDelayed(timeout, TIMEOUT);
                return;
            }
        } catch (SecurityException e) {
            best = null;
        }
        locate(best);
    }

    /** Names the city off the main thread, then reports it. */
    private void locate(final Location location) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                String city = null;
                if (location != null && Geocoder.isPresent()) {
                    try {
                        List<Address> found = geocoder.getFromLocation(location.getLatitude(), location.getLongitude(), 1);
                        if (found != null && !found.isEmpty()) city = found.get(0).getLocality();
                    } catch (IOException e) {
                        city = null;
                    }
                }
                // Latitude and longitude come straight from Android's providers in WGS84, whereas
                // the Baidu SDK reports GCJ-02 coordinates by default, so the same spot can differ
                // by a few hundred metres.
                final BDLocation result = location == null ? new BDLocation(Double.MIN_VALUE, Double.MIN_VALUE, null)
                        : new BDLocation(location.getLatitude(), location.getLongitude(), city);
                main.post(new Runnable() {
                    @Override
                    public void run() {
                        started = false;
                        for (BDAbstractLocationListener listener : new ArrayList<>(listeners)) listener.onReceiveLocation(result);
                    }
                });
            }
        }).start();
    }
}
