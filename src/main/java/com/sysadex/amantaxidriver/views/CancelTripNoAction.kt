/*
 * Does nothing when invoked; it serves as the No action of the cancel-trip confirmation alert.
 */
package com.sysadex.amantaxidriver.views

object CancelTripNoAction : () -> Unit {
    override fun invoke() {

    }
}
