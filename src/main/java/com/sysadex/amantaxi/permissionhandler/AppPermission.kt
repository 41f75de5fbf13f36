/*
 * Maps each runtime permission name to its own request code and to three string resource ids: one
 * for denial, one for explanation and one for rationale. A permission flow can look up an entry by
 * its manifest name, as PermissionHandler does, and pick the message that fits its stage.
 */
package com.sysadex.amantaxi.permissionhandler

import android.Manifest
import com.sysadex.amantaxidriver.R

/**
 * The runtime permissions the app asks for, each with its request code and its messages.
 */
enum class AppPermission(
    val permissionName: String,
    val requestCode: Int,
    val deniedMessageId: Int,
    val explanationMessageId: Int,
    val rationaleMessageId: Int
) {
    /**
     * The request codes 101, 102 and 103 are distinct, so each entry can be told apart by its code
     * alone.
     */
    ACCESS_FINE_LOCATION(
        Manifest.permission.ACCESS_FINE_LOCATION, 101, R.string.location_permission_denied,
        R.string.location_permission_explanation, R.string.location_permission_rationale
    ),
    /**
     * Uses the same three location messages as fine location; only its name and request code
     * differ.
     */
    ACCESS_COARSE_LOCATION(
        Manifest.permission.ACCESS_COARSE_LOCATION, 102, R.string.location_permission_denied,
        R.string.location_permission_explanation, R.string.location_permission_rationale
    ),
    CALL_PHONE(
        Manifest.permission.CALL_PHONE, 103, R.string.call_permission_denied,
        R.string.call_permission_explanation, R.string.call_permission_rationale
    )
}
