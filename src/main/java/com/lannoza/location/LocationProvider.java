package com.lannoza.location;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.provider.Settings;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

/**
 * Tracks the device location for an activity: asks for the location permission when it is missing,
 * then hands every fix from the enabled providers to the {@link LocationObserver}.
 * The activity must forward its permission results to {@link #onRequestPermissionsResult}.
 */
public class LocationProvider {

    /**
     * Any other request code is ignored in onRequestPermissionsResult, so this value must not
     * match another request the activity makes.
     */
    private static final int REQUEST_LOCATION_PERMISSION = 4312;
    private static final String PREFERENCES = "com.lannoza.location";
    private static final String KEY_DENIED_BEFORE = "DENIED_BEFORE";

    private final Activity activity;
    private final LocationObserver locationObserver;
    private final Runnable onPermissionDeniedFirstTime;
    private final Runnable onPermissionDeniedAgain;
    private final Runnable onPermissionDeniedForever;

    /**
     * One listener serves every provider, so a single removeUpdates in stopTrackingLocation stops
     * them all.
     */
    private final LocationListener locationListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            if (locationObserver != null) {
                locationObserver.onLocation(location);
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

    private LocationProvider(Builder builder) {
        activity = builder.activity;
        locationObserver = builder.locationObserver;
        onPermissionDeniedFirstTime = builder.onPermissionDeniedFirstTime;
        onPermissionDeniedAgain = builder.onPermissionDeniedAgain;
        onPermissionDeniedForever = builder.onPermissionDeniedForever;
    }

    /**
     * Requests the permission when neither fine nor coarse location is granted; otherwise starts
     * updates from every enabled provider (GPS and network).
     */
    public void startTrackingLocation() {
        // With no grant, tracking starts later: onRequestPermissionsResult calls this method again
        // once a permission is granted.
        if (!hasPermission()) {
            ActivityCompat.requestPermissions(activity,
                    new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION},
                    REQUEST_LOCATION_PERMISSION);
            return;
        }

        LocationManager locationManager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        if (locationManager == null) {
            return;
        }

        // Both providers feed the same listener, so the observer may get GPS and network fixes in
        // turn.
        for (String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
            if (locationManager.isProviderEnabled(provider)) {
                // A minimum time of 0 and distance of 0 ask for every fix. Callbacks come on the
                // main looper, so the observer runs on the UI thread.
                locationManager.requestLocationUpdates(provider, 0L, 0f, locationListener, Looper.getMainLooper());
            }
        }
    }

    /**
     * Stops every provider's updates at once, because they all share one listener.
     */
    public void stopTrackingLocation() {
        LocationManager locationManager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        if (locationManager != null) {
            locationManager.removeUpdates(locationListener);
        }
    }

    /**
     * A grant starts tracking. A refusal calls onPermissionDeniedForever when the system will no
     * longer show the request ("don't ask again"), onPermissionDeniedAgain when the user refused
     * before, and onPermissionDeniedFirstTime otherwise. The earlier refusal is remembered in the
     * preferences, so it outlives this provider.
     *
     * @param requestCode  request code from the activity's callback; other codes are ignored.
     * @param permissions  requested permissions.
     * @param grantResults results for each permission.
     */
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode != REQUEST_LOCATION_PERMISSION) {
            return;
        }

        SharedPreferences preferences = activity.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);

        // One granted entry, fine or coarse, is enough, as in hasPermission. Clearing the flag
        // makes a later refusal count as a first one again. An empty array goes on to the refusal
        // branches.
        for (int result : grantResults) {
            if (result == PackageManager.PERMISSION_GRANTED) {
                preferences.edit().putBoolean(KEY_DENIED_BEFORE, false).apply();
                startTrackingLocation();
                return;
            }
        }

        // This is checked before the stored flag. When the system will no longer show the request,
        // "forever" wins even after earlier refusals.
        if (!ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.ACCESS_FINE_LOCATION)) {
            run(onPermissionDeniedForever);
        } else if (preferences.getBoolean(KEY_DENIED_BEFORE, false)) {
            run(onPermissionDeniedAgain);
        } else {
            // The flag is stored so that the next refusal goes to onPermissionDeniedAgain.
            preferences.edit().putBoolean(KEY_DENIED_BEFORE, true).apply();
            run(onPermissionDeniedFirstTime);
        }
    }

    /**
     * Opens the system settings screen of the given application.
     *
     * @param packageName application package.
     */
    public void startAppSettings(String packageName) {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", packageName, null));
        // The settings screen opens in its own task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        activity.startActivity(intent);
    }

    /**
     * Either permission is enough, so a coarse-only grant still starts tracking.
     */
    private boolean hasPermission() {
        return ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Every callback is optional, and an unset one is skipped.
     */
    private static void run(Runnable callback) {
        if (callback != null) {
            callback.run();
        }
    }

    /**
     * Every setter is optional. Without an observer, fixes are dropped. Without a callback, that
     * refusal case does nothing.
     */
    public static class Builder {

        private final Activity activity;
        private LocationObserver locationObserver;
        private Runnable onPermissionDeniedFirstTime;
        private Runnable onPermissionDeniedAgain;
        private Runnable onPermissionDeniedForever;

        public Builder(Activity activity) {
            this.activity = activity;
        }

        public Builder locationObserver(LocationObserver locationObserver) {
            this.locationObserver = locationObserver;
            return this;
        }

        public Builder onPermissionDeniedFirstTime(Runnable callback) {
            this.onPermissionDeniedFirstTime = callback;
            return this;
        }

        public Builder onPermissionDeniedAgain(Runnable callback) {
            this.onPermissionDeniedAgain = callback;
            return this;
        }

        public Builder onPermissionDeniedForever(Runnable callback) {
            this.onPermissionDeniedForever = callback;
            return this;
        }

        public LocationProvider build() {
            return new LocationProvider(this);
        }
    }
}
