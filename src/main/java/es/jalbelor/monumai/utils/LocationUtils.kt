/*
 * Reports whether the GPS provider is enabled, giving false when no LocationManager is available.
 */
package es.jalbelor.monumai.utils

import android.content.Context
import android.location.LocationManager

object LocationUtils {

    fun checkLocationEnabled(context: Context): Boolean {
        return (context.getSystemService(Context.LOCATION_SERVICE ) as? LocationManager)?.isProviderEnabled(LocationManager.GPS_PROVIDER) ?: false
    }
}
