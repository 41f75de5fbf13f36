/*
 * Does nothing when invoked; it serves as the negative action of the call permission rationale
 * alert.
 */
package com.sysadex.amantaxidriver.views

object CallPermissionNoOpAction : () -> Unit {
    override fun invoke() {

    }
}
