// Stand-in for the Mapbox places plugin's PlaceOptions: the picker's settings (colours, hint, search
// filters and the features injected as suggestions), built with a builder and sent in the intent.
package com.mapbox.mapboxsdk.plugins.places.autocomplete.model;

import com.mapbox.api.geocoding.v5.models.CarmenFeature;
import com.mapbox.geojson.Point;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class PlaceOptions implements Serializable {

    public static final int MODE_FULLSCREEN = 1;
    public static final int MODE_CARDS = 2;

    private int backgroundColor = 0xFFFFFFFF;
    private String hint;
    private String[] geocodingTypes;
    private String language;
    private int limit = 10;
    private String proximityJson;
    private final ArrayList<String> injectedFeatureJsons = new ArrayList<>();
    private int viewMode = MODE_CARDS;

    public static Builder builder() {
        return new Builder();
    }

    public int backgroundColor() { return backgroundColor; }
    public String hint() { return hint; }
    public String[] geocodingTypes() { return geocodingTypes; }
    public String language() { return language; }
    public int limit() { return limit; }
    public int viewMode() { return viewMode; }

    public Point proximity() {
        return proximityJson == null ? null : Point.fromJson(proximityJson);
    }

    public List<CarmenFeature> injectedPlaces() {
        List<CarmenFeature> features = new ArrayList<>();
        for (String json : injectedFeatureJsons) {
            features.add(CarmenFeature.fromJson(json));
        }
        return features;
    }

    public static class Builder {
        private final PlaceOptions options = new PlaceOptions();

        public Builder backgroundColor(int color) { options.backgroundColor = color; return this; }
        public Builder hint(String hint) { options.hint = hint; return this; }
        public Builder geocodingTypes(String... types) { options.geocodingTypes = types; return this; }
        public Builder language(String language) { options.language = language; return this; }
        public Builder limit(int limit) { options.limit = limit; return this; }
        public Builder proximity(Point proximity) { options.proximityJson = proximity == null ? null : proximity.toJson(); return this; }

        public Builder addInjectedFeature(CarmenFeature feature) {
            options.injectedFeatureJsons.add(feature.toJson());
            return this;
        }

        public PlaceOptions build(int viewMode) {
            options.viewMode = viewMode;
            return options;
        }
    }
}
