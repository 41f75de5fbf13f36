package com.sysadex.amantaxidriver.views

/**
 * Empty action with no side effects; invoking it returns Unit.
 */
internal object HandleTripFinishResponseNoOp4 : () -> Unit {
    override fun invoke() = Unit
}
