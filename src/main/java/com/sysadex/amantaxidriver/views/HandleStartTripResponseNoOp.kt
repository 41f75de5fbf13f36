/*
 * Module-internal singleton, passed where a callback is mandatory but unused.
 */
package com.sysadex.amantaxidriver.views

/**
 * Invoking this does nothing; it only satisfies the () -> Unit type.
 */
internal object HandleStartTripResponseNoOp : () -> Unit {
    override fun invoke() = Unit
}
