/*
 * Checks a runtime permission for an activity. If the permission is granted, it runs the callback
 * at once; otherwise it asks the system for the permission. When a request is made, the caller
 * gets null and the user's answer arrives later through the activity's permission result, tagged
 * with the enum's request code.
 */
package es.jalbelor.monumai.convenience

import android.Manifest
import android.app.Activity
import android.content.pm.PackageManager

import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

class PermissionsManager(val activity: Activity) {

    enum class MyPermissions (val requestCode: Int, val value: String) {
        externalStorage(1, Manifest.permission.WRITE_EXTERNAL_STORAGE),
        camera(2, Manifest.permission.CAMERA)
    }

    /**
     * The result is non-null only when the permission was already granted and the callback
     * returned a value.
     */
    fun <T> request (permission: MyPermissions, onSuccess: (permission: MyPermissions) -> T): T? {
        var result  : T? = null
        if (ContextCompat.checkSelfPermission(activity, permission.value) != PackageManager.PERMISSION_GRANTED)
        {
            // Asked again after a decline too; the system stops asking once the user chooses never
            // to be asked.
            ActivityCompat.requestPermissions(activity, arrayOf(permission.value), permission.requestCode)
        } else {
            result = onSuccess(permission)
        }
        return result
    }
}
