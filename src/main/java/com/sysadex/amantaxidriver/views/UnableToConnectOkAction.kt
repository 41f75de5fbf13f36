/*
 * Used as the OK action of the no-connection alert; the dialog closes itself before calling it.
 */
package com.sysadex.amantaxidriver.views

/**
 * A callback that does nothing, for dialogs that need no reaction.
 */
internal object UnableToConnectOkAction : Function0<Unit> {
    override fun invoke() {
    }
}
