/*
 * Opens the activity's permission settings screen, which it reaches through the
 * PermissionDeniedHandler it was given.
 */
package com.sysadex.amantaxidriver.views

class OpenSettingsAction(private val parent : PermissionDeniedHandler) : () -> Unit {
    override fun invoke() {
        parent.activity.openPermissionSettingsScreen()
    }

}
