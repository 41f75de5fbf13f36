/*
 * Singleton callback for a spot that needs a lambda but has no follow-up.
 */
package com.sysadex.amantaxidriver.views

/**
 * No-op callback; invoking it has no effect and touches no state.
 */
object DriverHomeLogoutNoOp : () -> Unit {
    override fun invoke() {
        //do nothing
    }
}
