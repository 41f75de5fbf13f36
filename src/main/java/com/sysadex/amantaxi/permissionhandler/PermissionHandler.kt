/*
 * Turns the arrays Android hands to a permission-result callback into exactly one of two
 * callbacks. One is a plain success call; the other gets a map from each denied permission name to
 * its AppPermission entry. The object holds no state, so it can be used from any screen.
 */
package com.sysadex.amantaxi.permissionhandler

import android.content.pm.PackageManager
import android.os.Build

/**
 * Splits a permission result into granted or denied.
 */
object PermissionHandler {

    /**
     * Before Android M permissions are granted at install time.
     */
    @JvmStatic
    fun isLollipopOrBelow(): Boolean = Build.VERSION.SDK_INT < Build.VERSION_CODES.M

    /**
     * Runs permissionGranted when every permission was granted; otherwise permissionDenied gets
     * the denied ones by name.
     */
    fun onRequestPermissionsResultReceived(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray,
        permissionGranted: () -> Unit,
        permissionDenied: (HashMap<String, AppPermission>) -> Unit
    ) {
        val denied = HashMap<String, AppPermission>()
        for (i in permissions.indices) {
            // getOrNull treats a missing grant result as denied, so a grantResults array shorter
            // than permissions does not throw.
            if (grantResults.getOrNull(i) != PackageManager.PERMISSION_GRANTED) {
                // A denied name with no matching AppPermission entry is left out, so the denied
                // callback can receive an empty map.
                AppPermission.values().firstOrNull { it.permissionName == permissions[i] }
                    ?.let { denied[permissions[i]] = it }
            }
        }
        // Empty permissions, or result and permission counts that differ, go to the denied branch.
        // For example, two permissions with results [GRANTED, DENIED] give a map holding only the
        // second one.
        val allGranted = permissions.isNotEmpty() && grantResults.size == permissions.size &&
            grantResults.all { it == PackageManager.PERMISSION_GRANTED }
        if (allGranted) {
            permissionGranted()
        } else {
            permissionDenied(denied)
        }
    }
}
