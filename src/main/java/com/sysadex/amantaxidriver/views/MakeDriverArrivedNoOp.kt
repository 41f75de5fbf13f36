/*
 * Stateless, module-internal callback that can be passed repeatedly without allocating.
 */
package com.sysadex.amantaxidriver.views

/**
 * Empty action: invoking it has no effect and returns Unit.
 */
internal object MakeDriverArrivedNoOp : () -> Unit {
    override fun invoke() = Unit
}
