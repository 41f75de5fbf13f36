/*
 * Reads the activity's current stage when the user confirms, not when the dialog opened, and
 * starts the matching background task on DriverHomeActivity.
 */
package com.sysadex.amantaxidriver.views

/**
 * Confirmation action that flips the driver between online and offline.
 */
class OnlineOfflineConfirmAction(private val listener: OnlineOfflineClickListener) : () -> Unit {
    override fun invoke() {
        // Any stage other than exactly "offline", including null, takes the go-offline branch.
        if (listener.activity.currentStage == "offline") {
            // A new task object is built on every confirmation.
            listener.activity.MakeOnlineBackground().execute()
        } else {
            listener.activity.MakeOfflineBackground().execute()
        }
    }
}
