/*
 * Broadcast receiver that recomputes connectivity on each delivery and ignores the intent's
 * contents. It forwards the result to one listener kept in a static slot, which is shared across
 * the process, so whoever set the slot last receives every change.
 */
package com.sysadex.amantaxi.utils

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import com.sysadex.amantaxidriver.utils.DriverApplication

/**
 * Tells the registered listener when the connection comes or goes. DriverApplication registers
 * it for connectivity changes.
 */
class ConnectivityReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent?) {
        // With no listener set, the broadcast is dropped.
        connectivityReceiverListener?.onNetworkConnectionChanged(isConnected())
    }

    interface ConnectivityReceiverListener {
        fun onNetworkConnectionChanged(isConnected: Boolean)
    }

    companion object {
        var connectivityReceiverListener: ConnectivityReceiverListener? = null

        @JvmStatic
        fun isConnected(): Boolean {
            // Needs DriverApplication.onCreate to have run first; the !! throws while the instance
            // is still null.
            val connectivityManager = DriverApplication.getInstance()!!
                .getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            val activeNetwork = connectivityManager.activeNetworkInfo
            // No active network, and an active network that is not yet connected, both give false.
            return activeNetwork != null && activeNetwork.isConnected
        }
    }
}
