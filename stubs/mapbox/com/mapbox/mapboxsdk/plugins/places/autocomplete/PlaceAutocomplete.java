// Stand-in for the Mapbox places plugin's PlaceAutocomplete: builds the intent that opens the place
// picker (PlaceAutocompleteActivity), reads the picked CarmenFeature back from its result and clears
// the picker's history of recent picks.
package com.mapbox.mapboxsdk.plugins.places.autocomplete;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.mapbox.api.geocoding.v5.models.CarmenFeature;
import com.mapbox.mapboxsdk.plugins.places.autocomplete.model.PlaceOptions;

public final class PlaceAutocomplete {

    static final String EXTRA_ACCESS_TOKEN = "com.mapbox.mapboxsdk.plugins.places.accessToken";
    static final String EXTRA_PLACE_OPTIONS = "com.mapbox.mapboxsdk.plugins.places.placeOptions";
    static final String EXTRA_PLACE = "com.mapbox.mapboxsdk.plugins.places.place";

    private PlaceAutocomplete() {
    }

    public static CarmenFeature getPlace(Intent data) {
        String json = data == null ? null : data.getStringExtra(EXTRA_PLACE);
        return json == null ? null : CarmenFeature.fromJson(json);
    }

    public static void clearRecentHistory(Context context) {
        // This stub clears the store that PlaceAutocompleteActivity.history returns. The Mapbox
        // places plugin keeps its recent searches in a database instead.
        PlaceAutocompleteActivity.history(context).edit().clear().apply();
    }

    public static class IntentBuilder {
        private String accessToken;
        private PlaceOptions placeOptions;

        public IntentBuilder accessToken(String accessToken) {
            this.accessToken = accessToken;
            return this;
        }

        public IntentBuilder placeOptions(PlaceOptions placeOptions) {
            this.placeOptions = placeOptions;
            return this;
        }

        public Intent build(Activity activity) {
            return new Intent(activity, PlaceAutocompleteActivity.class)
                .putExtra(EXTRA_ACCESS_TOKEN, accessToken)
                .putExtra(EXTRA_PLACE_OPTIONS, placeOptions == null ? PlaceOptions.builder().build(PlaceOptions.MODE_CARDS) : placeOptions);
        }
    }
}
