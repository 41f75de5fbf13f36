/*
 * Click handler for the online and offline switch on DriverHomeActivity. It checks connectivity at
 * tap time. When connected, it asks for confirmation, and the Yes action chooses the direction.
 * When not connected, it shows a one-button alert and starts nothing.
 */
package com.sysadex.amantaxidriver.views

import android.view.View

import com.sysadex.amantaxi.utils.ConnectivityReceiver
import com.sysadex.amantaxi.utils.UtilityFunctions
import com.sysadex.amantaxidriver.R

/**
 * activity is public because OnlineOfflineConfirmAction reads it through this listener.
 */
class OnlineOfflineClickListener(val activity: DriverHomeActivity) : View.OnClickListener {
    /**
     * The confirmation cannot be cancelled, so only Yes or No closes it; the no-connection alert
     * can be dismissed with back.
     */
    override fun onClick(view: View?) {
        // Connectivity is checked at click time, so each tap rechecks it.
        if (ConnectivityReceiver.isConnected()) {
            // Connected: the toggle runs only after the user confirms.
            UtilityFunctions.showAlertOnActivity(activity, activity.getString(R.string.are_you_sure), activity.getString(R.string.yes), activity.getString(R.string.no), true, false,
                OnlineOfflineConfirmAction(this),
                OnlineOfflineCancelAction)
        } else {
            // Not connected: an alert is shown and neither toggle task is started.
            UtilityFunctions.showAlertOnActivity(activity, activity.getString(R.string.unable_to_connect), activity.getString(R.string.ok), "", false, true,
                UnableToConnectOkAction,
                UnableToConnectDismissAction)
        }
    }
}
