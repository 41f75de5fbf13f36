/*
 * Singleton no-argument action whose invocation does nothing, returning Unit immediately.
 */
package com.sysadex.amantaxidriver.views

internal object CancelTripPostExecuteNoOp : () -> Unit {
    override fun invoke() = Unit
}
