package com.sysadex.amantaxidriver.views

import android.support.v4.app.ActivityCompat

import com.sysadex.amantaxi.permissionhandler.AppPermission

/**
 * Asks the system for the given location permission on behalf of the trip screen.
 */
internal class RequestLocationPermissionAction(
    private val permission: AppPermission,
    private val activity: TrackTripActivity
) : () -> Unit {
    /**
     * The result arrives in the activity's onRequestPermissionsResult, tagged with
     * permission.requestCode.
     */
    override fun invoke() {
        ActivityCompat.requestPermissions(
            activity,
            arrayOf(permission.permissionName),
            permission.requestCode
        )
    }
}
