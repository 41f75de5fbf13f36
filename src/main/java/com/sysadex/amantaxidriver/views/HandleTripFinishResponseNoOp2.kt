package com.sysadex.amantaxidriver.views

/**
 * Invoking this action does nothing and returns Unit straight away.
 */
internal object HandleTripFinishResponseNoOp2 : () -> Unit {
    override fun invoke() = Unit
}
