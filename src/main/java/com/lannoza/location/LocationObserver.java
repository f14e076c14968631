package com.lannoza.location;

import android.location.Location;

/**
 * Callback for location updates; implementations receive each new fix through onLocation.
 */
public interface LocationObserver {

    /**
     * Called with the latest known Location.
     *
     * @param location           location.
     */
    void onLocation(Location location);

}
