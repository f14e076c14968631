// Stand-in for the Mapbox Maps SDK's Mapbox entry point: keeps the access token the app installs so
// the geocoding calls and the place picker can read it back.
package com.mapbox.mapboxsdk;

import android.content.Context;

public final class Mapbox {

    private static Mapbox instance;
    private String accessToken;

    private Mapbox(String accessToken) {
        this.accessToken = accessToken;
    }

    public static synchronized Mapbox getInstance(Context context, String accessToken) {
        if (instance == null) {
            instance = new Mapbox(accessToken);
        } else {
            instance.accessToken = accessToken;
        }
        return instance;
    }

    public static synchronized String getAccessToken() {
        // Null before getInstance; the library throws instead.
        return instance == null ? null : instance.accessToken;
    }
}
