/*
 * Reads the coordinates of PictureItem.current, builds a static map image URL from them and loads
 * it with Picasso into the image view. The loader spinner is hidden whether loading succeeds or
 * fails. If either coordinate is missing, it shows an error toast and finishes. The system
 * property "monumai.mapbox.url" replaces the map host; the tests set it to the stub server.
 */
package es.jalbelor.monumai.views.activities

import android.os.Bundle
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.Toast


import com.mapbox.api.staticmap.v1.MapboxStaticMap
import com.mapbox.api.staticmap.v1.StaticMapCriteria
import com.mapbox.api.staticmap.v1.models.StaticMarkerAnnotation
import com.mapbox.geojson.Point
import com.mapbox.mapboxsdk.Mapbox
import com.squareup.picasso.Callback
import com.squareup.picasso.Picasso

import es.jalbelor.monumai.R
import es.jalbelor.monumai.models.PictureItem
import es.jalbelor.monumai.utils.ViewUtils

/**
 * Shows the place of PictureItem.current: its name as title and a static map centred on its
 * position with a marker.
 */
class MapActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_map)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setDisplayShowHomeEnabled(true)

        // PictureItem.current is shared static state set before this screen opens; a null item
        // makes both coordinates null and takes the error path below.
        val pictureItem = PictureItem.current
        val latitude = pictureItem?.latitude
        val longitude = pictureItem?.longitude

        // Without a position there is nothing to show.
        if (latitude == null || longitude == null) {
            Toast.makeText(this, R.string.error, Toast.LENGTH_SHORT).show()
            finish()
            return
        }

        // Here the item cannot be null, because the coordinates came from it; the safe call is
        // needed only because the compiler cannot infer that.
        supportActionBar?.title = pictureItem?.place

        // Longitude comes first, in GeoJSON order; swapping the two would centre the map and pin
        // somewhere else.
        val point = Point.fromLngLat(longitude, latitude)

        // The image is asked in dp at the screen's size (the API allows 1 to 1280), doubled on
        // dense screens.
        val metrics = resources.displayMetrics
        // Example: a 1080x1920 px screen at density 3.0 gives 360x640, and retina is then true.
        val width = (metrics.widthPixels / metrics.density).toInt().coerceIn(1, 1280)
        val height = (metrics.heightPixels / metrics.density).toInt().coerceIn(1, 1280)

        // Falls back to the string resource when the Mapbox SDK holds no token.
        val builder = MapboxStaticMap.builder()
            .accessToken(Mapbox.getAccessToken() ?: getString(R.string.mapbox_access_token))
            .styleId(StaticMapCriteria.STREET_STYLE)
            .cameraPoint(point)
            .cameraZoom(15.0)
            .width(width)
            .height(height)
            .retina(metrics.density >= 2)
            .staticMarkerAnnotations(listOf(
                StaticMarkerAnnotation.builder()
                    .name(StaticMapCriteria.LARGE_PIN)
                    .lnglat(point)
                    .build()
            ))

        // This must run before build(), which fixes the URL.
        System.getProperty("monumai.mapbox.url")?.let {
            builder.baseUrl(it)
        }

        val url = builder.build().url().toString()

        // On error the image view stays empty and no message is shown; only the spinner goes away.
        Picasso.get().load(url).into(findViewById<ImageView>(R.id.mapImage), object : Callback {
            override fun onSuccess() {
                ViewUtils.animHideView(findViewById<ProgressBar>(R.id.mapLoader))
            }

            override fun onError(ex: Exception?) {
                ViewUtils.animHideView(findViewById<ProgressBar>(R.id.mapLoader))
            }
        })
    }
}
