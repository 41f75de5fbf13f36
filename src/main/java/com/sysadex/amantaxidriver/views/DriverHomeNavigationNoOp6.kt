package com.sysadex.amantaxidriver.views

/**
 * Callback that does nothing, for callers needing a () -> Unit.
 */
object DriverHomeNavigationNoOp6 : () -> Unit {
    override fun invoke() {}
}
