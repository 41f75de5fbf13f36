package com.sysadex.amantaxidriver.views

/**
 * Empty action: invoking it has no effect and returns Unit.
 */
internal object HandleStartTripResponseNoOp2 : () -> Unit {
    override fun invoke() = Unit
}
