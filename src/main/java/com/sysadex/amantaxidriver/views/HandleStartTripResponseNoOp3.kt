package com.sysadex.amantaxidriver.views

/**
 * Empty action with no side effects; invoking it returns Unit.
 */
internal object HandleStartTripResponseNoOp3 : () -> Unit {
    override fun invoke() = Unit
}
