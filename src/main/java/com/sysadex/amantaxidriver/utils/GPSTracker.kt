/*
 * Gives a one-shot, best-effort location. After a permission check, it walks the providers in a
 * fixed order, subscribes itself to each enabled one, and returns the first cached location it
 * finds. It returns null when nothing is available. canGetLocation answers the cheaper question of
 * whether any provider is on.
 */
package com.sysadex.amantaxidriver.utils

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Looper
import android.support.v4.content.ContextCompat

/**
 * Reads the device's current fix from LocationManager, GPS first, then network. Updates are
 * requested on the main looper so that a fix comes in.
 */
class GPSTracker(activity: Activity) : LocationListener {

    private val locationManager =
        activity.applicationContext.getSystemService(Context.LOCATION_SERVICE) as LocationManager

    @SuppressLint("MissingPermission")
    fun getLocation(activity: Activity): Location? {
        // Either location permission is enough. Only when both are missing does it return null
        // without touching the manager.
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) !=
            PackageManager.PERMISSION_GRANTED &&
            ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_COARSE_LOCATION) !=
            PackageManager.PERMISSION_GRANTED
        ) {
            return null
        }
        for (provider in PROVIDERS) {
            if (locationManager.isProviderEnabled(provider)) {
                // Asks for updates every 1000 ms with no minimum distance, then reads the
                // provider's last known location, which may be old or absent.
                locationManager.requestLocationUpdates(provider, 1000L, 0f, this, Looper.getMainLooper())
                val location = locationManager.getLastKnownLocation(provider)
                if (location != null) {
                    return location
                }
            }
        }
        // Reached when no provider is on, or when the enabled ones hold no cached location yet. A
        // later call may succeed once updates have arrived.
        return null
    }

    /**
     * A provider is on.
     */
    fun canGetLocation(activity: Activity): Boolean =
        PROVIDERS.any { locationManager.isProviderEnabled(it) }

    override fun onLocationChanged(location: Location) {
    }

    companion object {
        /**
         * The order sets priority: a GPS location wins over a network one, and network is asked
         * only when GPS is off or has nothing cached.
         */
        private val PROVIDERS = arrayOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER)
    }
}
