/*
 * A stateless singleton, so it can be reused across screens and calls.
 */
package com.sysadex.amantaxidriver.views

/**
 * Callback that does nothing, for callers needing a () -> Unit.
 */
object DriverHomeResumeNoOp : () -> Unit {
    override fun invoke() {}
}
