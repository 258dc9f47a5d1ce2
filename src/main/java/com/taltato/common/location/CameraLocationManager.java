package com.taltato.common.location;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import com.taltato.common.utils.LogUtil;

/**
 * Location for the photo's GPS tag: while recording is on it listens to the GPS and network
 * providers and keeps the newest fix; without a fix it answers the providers' last known one.
 */
public class CameraLocationManager {
    private static final String TAG = "CameraLocationManager";
    private static final long MIN_TIME_MS = 1000;
    private static final float MIN_DISTANCE_M = 0f;
    private static final String[] PROVIDERS = {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER};

    private final Context mContext;
    private final LocationManager mLocationManager;
    private final LocationListener mListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            synchronized (CameraLocationManager.this) {
                if (isBetter(location, mLastLocation)) {
                    mLastLocation = location;
                }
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
    };
    private boolean mRecording;
    private Location mLastLocation;

    public CameraLocationManager(Context context) {
        mContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        mLocationManager = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
    }

    private boolean hasPermission() {
        return mContext.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                || mContext.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    public synchronized void recordLocation(boolean enable) {
        if (enable == mRecording || mLocationManager == null) {
            return;
        }
        if (enable) {
            if (!hasPermission()) {
                LogUtil.w(TAG, "recordLocation: no location permission");
                return;
            }
            for (String provider : PROVIDERS) {
                try {
                    if (mLocationManager.isProviderEnabled(provider)) {
                        mLocationManager.requestLocationUpdates(provider, MIN_TIME_MS, MIN_DISTANCE_M,
                                mListener, Looper.getMainLooper());
                    }
                } catch (SecurityException | IllegalArgumentException e) {
                    LogUtil.w(TAG, "requestLocationUpdates " + provider + " failed: " + e);
                }
            }
            mRecording = true;
        } else {
            stop();
        }
    }

    private void stop() {
        if (mLocationManager != null) {
            mLocationManager.removeUpdates(mListener);
        }
        mRecording = false;
        mLastLocation = null;
    }

    /** The newest fix, or the best last known one while recording; null when off or unknown. */
    public synchronized Location getCurrentLocation() {
        if (!mRecording) {
            return null;
        }
        if (mLastLocation != null) {
            return mLastLocation;
        }
        Location best = null;
        for (String provider : PROVIDERS) {
            try {
                Location known = mLocationManager.getLastKnownLocation(provider);
                if (isBetter(known, best)) {
                    best = known;
                }
            } catch (SecurityException | IllegalArgumentException e) {
                LogUtil.w(TAG, "getLastKnownLocation " + provider + " failed: " + e);
            }
        }
        return best;
    }

    public synchronized void onDestroy() {
        stop();
    }

    private static boolean isBetter(Location candidate, Location current) {
        return candidate != null && (current == null || candidate.getTime() > current.getTime());
    }
}
