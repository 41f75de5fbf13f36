/*
 * Given as the No action in OnlineOfflineClickListener; the dialog is already closed when it runs.
 */
package com.sysadex.amantaxidriver.views

/**
 * No-op callback; invoking it has no effect and touches no state.
 */
object OnlineOfflineCancelAction : () -> Unit {
    override fun invoke() {
        //user cancel dialog
    }
}
