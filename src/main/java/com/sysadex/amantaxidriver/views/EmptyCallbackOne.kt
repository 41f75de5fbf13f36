package com.sysadex.amantaxidriver.views

import kotlin.jvm.functions.Function0

/**
 * A callback that does nothing, for dialogs that need no reaction.
 */
internal object EmptyCallbackOne : Function0<Unit> {
    override fun invoke() {
    }
}
