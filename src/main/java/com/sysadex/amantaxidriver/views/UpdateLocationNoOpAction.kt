/*
 * Does nothing when invoked; it is a stateless action for a button that needs no effect.
 */
package com.sysadex.amantaxidriver.views

object UpdateLocationNoOpAction : () -> Unit {
    override fun invoke() {

    }
}
