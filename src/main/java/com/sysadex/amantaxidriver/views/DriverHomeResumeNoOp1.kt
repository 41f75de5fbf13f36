package com.sysadex.amantaxidriver.views

/**
 * Callback that does nothing, for callers needing a () -> Unit.
 */
object DriverHomeResumeNoOp1 : () -> Unit {
    override fun invoke() {}
}
