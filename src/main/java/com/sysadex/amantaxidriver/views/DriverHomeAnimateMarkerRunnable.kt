/*
 * One animation step that reschedules itself. Each run computes progress from the elapsed time,
 * moves the marker to the blended point, and posts itself again on the given handler until
 * progress reaches the end. The caller posts it once to begin, and the last frame decides whether
 * the marker stays visible.
 */
package com.sysadex.amantaxidriver.views

import android.os.Handler
import android.os.SystemClock
import android.view.animation.LinearInterpolator

import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.Marker

/**
 * Moves the marker from startLatLng toward toPosition over duration ms. start must come from
 * SystemClock.uptimeMillis, the clock run() measures against.
 */
class DriverHomeAnimateMarkerRunnable(
    private val start: Long,
    private val interpolator: LinearInterpolator,
    private val duration: Long,
    private val
    toPosition: LatLng, private val startLatLng: LatLng, private val marker: Marker, private val handler: Handler,
    private val hideMarker: Boolean
) : Runnable {
    override fun run() {
        // Uses uptime, the same clock as start, so the two values subtract correctly.
        val elapsed = SystemClock.uptimeMillis() - start
        // With a linear interpolator t is the elapsed fraction, capped at 1; duration 1000 and
        // elapsed 250 give t = 0.25.
        val t = interpolator.getInterpolation(minOf(1f, elapsed.toFloat() / duration))
        // Longitude is blended in the same way; a start of 46.0 and a target of 46.4 at t = 0.25
        // give 46.1.
        val lng = t * toPosition.longitude + (1 - t) * startLatLng.longitude
        // Straight blend of the two points; at t = 0.25 the marker is a quarter of the way along.
        val lat = t * toPosition.latitude + (1 - t) * startLatLng.latitude
        marker.position = LatLng(lat, lng)
        // Shown on every frame, so the info window follows the moving marker.
        marker.showInfoWindow()
        // Reposts itself every 100 ms until t reaches 1, so about ten frames per second.
        if (t < 1.0) {
            // Post again 100ms later.
            handler.postDelayed(this, 100)
            marker.showInfoWindow()
        } else {
            marker.showInfoWindow()
            // Visibility is set only on the last frame, so the marker stays visible while it
            // moves.
            marker.isVisible = !hideMarker
        }
    }

}
