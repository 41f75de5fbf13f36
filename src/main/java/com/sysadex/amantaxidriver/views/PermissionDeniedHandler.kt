/*
 * Called with a permission the driver refused, this handler shows that permission's denied message
 * in a single-button alert that cannot be cancelled. The one button is labelled settings and runs
 * OpenSettingsAction, which is given this handler so it can reach the activity's settings screen.
 * The negative label is empty and its action does nothing.
 */
package com.sysadex.amantaxidriver.views

import com.sysadex.amantaxi.permissionhandler.AppPermission
import com.sysadex.amantaxi.utils.UtilityFunctions
import com.sysadex.amantaxidriver.R

class PermissionDeniedHandler(val activity : TrackTripActivity) : (AppPermission) -> Unit {

    override fun invoke(permission: AppPermission) {
        UtilityFunctions.showAlertOnActivity(
            activity,
            activity.getString(permission.deniedMessageId),
            activity.getString(R.string.settings),
            "",
            isTwoButtons = false,
            isCancelable = false,
            onPositiveBtnClick = OpenSettingsAction(this),
            onNegativeBtnClick = PermissionDeniedNoOpAction)
    }
}
