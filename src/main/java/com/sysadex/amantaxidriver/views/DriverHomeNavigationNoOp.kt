/*
 * One shared instance serves every caller; it holds no fields at all.
 */
package com.sysadex.amantaxidriver.views

/**
 * Callback that does nothing, for callers needing a () -> Unit.
 */
object DriverHomeNavigationNoOp : () -> Unit {
    override fun invoke() {}
}
