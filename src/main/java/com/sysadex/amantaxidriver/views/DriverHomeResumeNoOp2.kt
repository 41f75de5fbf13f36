package com.sysadex.amantaxidriver.views

/**
 * Callback that does nothing, for callers needing a () -> Unit.
 */
object DriverHomeResumeNoOp2 : () -> Unit {
    override fun invoke() {}
}
