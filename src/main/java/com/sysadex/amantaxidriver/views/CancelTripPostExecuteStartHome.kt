/*
 * Launches DriverHomeActivity from the cancel-trip background's activity, then closes that
 * activity's task stack.
 */
package com.sysadex.amantaxidriver.views

import android.content.Intent

internal class CancelTripPostExecuteStartHome(
    private val background: TrackTripActivity.CancelTripBackground
) : () -> Unit {
    override fun invoke() {
        background.activity.startActivity(Intent(background.activity, DriverHomeActivity::class.java))
        // Finishes this activity and those below it with the same affinity.
        background.activity.finishAffinity()
    }
}
