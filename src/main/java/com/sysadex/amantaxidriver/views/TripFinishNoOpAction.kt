/*
 * Does nothing when invoked and holds no state, so it serves as a no-effect action.
 */
package com.sysadex.amantaxidriver.views

object TripFinishNoOpAction : () -> Unit {
    override fun invoke() {

    }
}
