package com.sysadex.amantaxidriver.views

// Extracted from a lambda defined inside TrackTripActivity.handleStartTripResponse.
internal object HandleStartTripResponseNoOp1 : () -> Unit {
    /**
     * Invoking this action does nothing and returns Unit straight away.
     */
    override fun invoke() = Unit
}
