/*
 * Callback run with a denied AppPermission that shows an alert with that permission's denied
 * message and a settings button leading to the activity's permission settings screen.
 */
package com.sysadex.amantaxidriver.views

import com.sysadex.amantaxi.permissionhandler.AppPermission
import com.sysadex.amantaxi.utils.UtilityFunctions
import com.sysadex.amantaxidriver.R

class DriverHomePermissionDeniedHandler(private val activity: DriverHomeActivity) :
    (AppPermission) -> Unit {
    override fun invoke(permission: AppPermission) {
        // The alert is not stored or checked first, so each denial shows a fresh alert.
        UtilityFunctions.showAlertOnActivity(activity,
            activity.getString(permission.deniedMessageId),
            activity.getString(R.string.settings),
            "",
            false,
            false,
            onPositiveBtnClick = { activity.openPermissionSettingsScreen() },
            onNegativeBtnClick = { })
    }
}
