/*
 * Animates a marker's rotation from startRotation toward toRotation, one frame per run. Each run
 * derives progress from the time since start, sets the rotation, and posts itself again on the
 * handler until progress reaches 1.
 */
package com.sysadex.amantaxidriver.views

import android.os.Handler
import android.os.SystemClock
import android.view.animation.LinearInterpolator

import com.google.android.gms.maps.model.Marker

class MarkerRotationRunnable(
    private val start: Long,
    private val interpolator: LinearInterpolator,
    private val duration: Long,
    private val toRotation: Float,
    private val startRotation: Float,
    private val marker: Marker,
    private val handler: Handler
) : Runnable {

    override fun run() {
        val elapsed = SystemClock.uptimeMillis() - start
        // LinearInterpolator returns the fraction unchanged, e.g. 250 ms into 1000 ms gives 0.25.
        val interpolation = interpolator.getInterpolation(elapsed.toFloat() / duration)
        var rot = ((toRotation) * interpolation + (1 - interpolation) * (startRotation))
        // Rotations below -180 are halved, e.g. -270 becomes -135.
        rot = if (-rot > 180) rot / 2 else rot
        marker.rotation = rot
        // Re-post every 16 ms until the animation has finished
        if (interpolation < 1.0) {
            handler.postDelayed(this, 16)
        }
    }
}
