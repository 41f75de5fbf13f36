package com.sysadex.amantaxidriver.views

import android.os.CountDownTimer
import android.view.View
import android.widget.LinearLayout

import com.sysadex.amantaxidriver.R

/**
 * Counts down from the driver's arrival and then shows the trip screen's cancel option.
 */
class MakeDriverArrivedCountDownTimer(
    private val background: TrackTripActivity.MakeDriverArrivedBackground,
    millisInFuture: Long,
    countDownInterval: Long
) : CountDownTimer(millisInFuture, countDownInterval) {

    /**
     * Intermediate ticks are ignored; only the end of the countdown matters.
     */
    override fun onTick(millisUntilFinished: Long) {}

    /**
     * The cancel-trip layout is shown only after the full countdown elapses.
     */
    override fun onFinish() {
        background.activity.findViewById<LinearLayout>(R.id.cancel_trip_layout).visibility =
                View.VISIBLE
    }
}
