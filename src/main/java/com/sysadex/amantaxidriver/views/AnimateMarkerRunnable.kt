package com.sysadex.amantaxidriver.views

import android.os.Handler
import android.os.SystemClock
import android.view.animation.LinearInterpolator

import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.Marker

/**
 * Moves the marker from startLatLng toward toPosition over duration ms, one frame at a time.
 */
class AnimateMarkerRunnable(
    private val start: Long,
    private val interpolator: LinearInterpolator,
    private val duration: Long,
    private val toPosition: LatLng,
    private val startLatLng: LatLng,
    private val marker: Marker,
    private val handler: Handler,
    private val hideMarker: Boolean
) : Runnable {

    override fun run() {
        val elapsed = SystemClock.uptimeMillis() - start
        // Fraction of the duration elapsed, capped at 1, e.g. 500 ms into 2000 ms gives t = 0.25.
        val t = interpolator.getInterpolation(minOf(1f, elapsed.toFloat() / duration))
        // Linear blend of the two positions: t = 0 gives startLatLng, t = 1 gives toPosition.
        val lng = t * toPosition.longitude + (1 - t) * startLatLng.longitude
        val lat = t * toPosition.latitude + (1 - t) * startLatLng.latitude
        marker.position = LatLng(lat, lng)
        marker.showInfoWindow()

        // Reposts every 100 ms until t reaches 1.
        if (t < 1.0) {
            // Post again 100ms later.
            handler.postDelayed(this, 100)
            marker.showInfoWindow()
        } else {
            marker.showInfoWindow()
            // On the final frame the marker is hidden only if hideMarker is set.
            marker.isVisible = !hideMarker
        }
    }
}
