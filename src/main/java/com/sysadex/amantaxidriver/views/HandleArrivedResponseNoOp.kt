/*
 * Visible within this module only; one instance with no fields, reused everywhere.
 */
package com.sysadex.amantaxidriver.views

/**
 * Empty action with no side effects; invoking it returns Unit.
 */
internal object HandleArrivedResponseNoOp : () -> Unit {
    override fun invoke() = Unit
}
