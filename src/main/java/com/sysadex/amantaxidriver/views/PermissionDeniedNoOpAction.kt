/*
 * Does nothing when invoked; it serves as the negative action of the permission-denied alert.
 */
package com.sysadex.amantaxidriver.views

object PermissionDeniedNoOpAction : () -> Unit {
    override fun invoke() {

    }
}
