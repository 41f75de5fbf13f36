/*
 * Process-wide entry point. It publishes itself in a static slot and registers the connectivity
 * receiver once at startup.
 */
package com.sysadex.amantaxidriver.utils

import android.app.Application
import android.content.IntentFilter
import android.net.ConnectivityManager
import com.sysadex.amantaxi.utils.ConnectivityReceiver

/**
 * The application: registers the connectivity receiver, which tells the listener handed over by
 * the active screen when the connection comes back.
 */
class DriverApplication : Application() {

    override fun onCreate() {
        super.onCreate()
        // Set before the receiver is registered, because ConnectivityReceiver.isConnected reads
        // this instance.
        instance = this
        registerReceiver(ConnectivityReceiver(), IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION))
    }

    fun setConnectivityListener(listener: ConnectivityReceiver.ConnectivityReceiverListener) {
        // Replaces any earlier listener, so only one screen at a time hears connectivity changes.
        ConnectivityReceiver.connectivityReceiverListener = listener
    }

    companion object {
        private var instance: DriverApplication? = null

        @JvmStatic
        fun getInstance(): DriverApplication? = instance
    }
}
