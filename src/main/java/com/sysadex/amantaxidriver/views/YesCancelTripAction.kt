/*
 * Runs when the driver confirms cancelling the trip. With a connection, it starts the activity's
 * CancelTripBackground task. Without one, it shows a single-button unable-to-connect alert instead
 * and cancels nothing.
 */
package com.sysadex.amantaxidriver.views

import com.sysadex.amantaxi.utils.ConnectivityReceiver
import com.sysadex.amantaxi.utils.UtilityFunctions
import com.sysadex.amantaxidriver.R

class YesCancelTripAction(private val parent : CancelTripClickListener) : () -> Unit {
    override fun invoke() {
        // Connectivity is checked when Yes is tapped, so a connection lost while the confirmation
        // alert was open still blocks the cancel.
        if (ConnectivityReceiver.isConnected())
        {
            // A new CancelTripBackground instance is created and executed on each confirmed tap.
            parent.activity.CancelTripBackground().execute()
        }
        else
        {
            UtilityFunctions.showAlertOnActivity(parent.activity,
                parent.activity.getString(R.string.unable_to_connect),
                parent.activity.getString(R.string.ok), "",
                isTwoButtons = false,
                isCancelable = true,
                onPositiveBtnClick = UnableToConnectOkAction, onNegativeBtnClick = UnableToConnectDismissAction)
        }
    }

}
