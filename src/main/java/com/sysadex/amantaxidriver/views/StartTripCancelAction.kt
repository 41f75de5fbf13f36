/*
 * Does nothing when invoked, so it can stand as a dialog button action that needs no effect.
 */
package com.sysadex.amantaxidriver.views

object StartTripCancelAction : () -> Unit {
    override fun invoke() {
    }
}
