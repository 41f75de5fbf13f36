/*
 * Module-internal, with no fields, so every use shares one instance.
 */
package com.sysadex.amantaxidriver.views

/**
 * Empty action: calling it changes nothing and simply returns Unit.
 */
internal object HandleTripFinishResponseNoOp : () -> Unit {
    override fun invoke() = Unit
}
