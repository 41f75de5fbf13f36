/*
 * Does nothing when invoked; it is a stateless button action with no effect.
 */
package com.sysadex.amantaxidriver.views

object TripFinishCancelAction : () -> Unit {
    override fun invoke() {
    }
}
