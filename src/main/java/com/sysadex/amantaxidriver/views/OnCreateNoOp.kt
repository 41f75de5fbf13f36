/*
 * A shared, module-internal instance for callers that need a function value.
 */
package com.sysadex.amantaxidriver.views

/**
 * Invoking this action does nothing and returns Unit straight away.
 */
internal object OnCreateNoOp : () -> Unit {
    override fun invoke() = Unit
}
