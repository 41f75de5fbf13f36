/*
 * When invoked, asks Android to grant one AppPermission, passing its requestCode so the activity's
 * result callback can match the reply.
 */
package com.sysadex.amantaxidriver.views

import android.support.v4.app.ActivityCompat

import com.sysadex.amantaxi.permissionhandler.AppPermission

class PermissionRequestAction(
    private val permission: AppPermission,
    private val activity: DriverHomeActivity
) : () -> Unit {
    override fun invoke() {
        ActivityCompat.requestPermissions(
            activity,
            arrayOf(permission.permissionName),
            permission.requestCode
        )
    }
}
