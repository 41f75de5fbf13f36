/*
 * Runnable that prompts the driver to switch location accuracy on: the OK button opens the system
 * location source settings and Cancel does nothing.
 */
package com.sysadex.amantaxidriver.views

import android.content.Intent
import android.provider.Settings

import com.sysadex.amantaxi.utils.UtilityFunctions
import com.sysadex.amantaxidriver.R

class DriverHomeLocationTimerTask(private val activity: DriverHomeActivity) : Runnable {
    override fun run() {
        // A new alert is built only when none is stored or the stored one is hidden, so repeated
        // runs never stack dialogs; the new alert is saved for the next check.
        if (activity.alertDialogCommon == null || !activity.alertDialogCommon!!.isShowing)
            activity.alertDialogCommon = UtilityFunctions.showAlertOnActivity(activity,
                activity.getString(R.string.turn_on_gps_accuracy_mode),
                activity.getString(R.string.ok),
                activity.getString(R.string.cancel),
                false,
                true,
                onPositiveBtnClick = {
                    activity.startActivity(Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS))
                },
                onNegativeBtnClick = { })
    }
}
