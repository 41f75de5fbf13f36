/*
 * Does nothing when invoked and keeps no state, so it can stand as a button action with no effect.
 */
package com.sysadex.amantaxidriver.views

object StartTripNoOpAction : () -> Unit {
    override fun invoke() {
    }
}
