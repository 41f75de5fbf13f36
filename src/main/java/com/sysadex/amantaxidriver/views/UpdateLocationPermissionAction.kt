/*
 * When invoked, this action requests the given permission from TrackTripActivity with that
 * permission's own request code. The answer comes back through the activity's permission result
 * callback.
 */
package com.sysadex.amantaxidriver.views

import android.support.v4.app.ActivityCompat
import com.sysadex.amantaxi.permissionhandler.AppPermission

class UpdateLocationPermissionAction(private val permission : AppPermission, private val activity: TrackTripActivity) : () -> Unit {
    override fun invoke() {
        ActivityCompat.requestPermissions(activity, arrayOf(permission.permissionName),
            permission.requestCode)
    }
}
