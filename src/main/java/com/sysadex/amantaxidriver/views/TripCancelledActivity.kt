/*
 * Screen with one button, which restarts DriverHomeActivity and closes the screens beneath it.
 */
package com.sysadex.amantaxidriver.views

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.widget.Button
import com.sysadex.amantaxidriver.R
import com.sysadex.amantaxidriver.utils.LocaleManager

/**
 * Tells the driver that the customer cancelled the trip, and takes them home.
 */
class TripCancelledActivity : AppCompatActivity() {

    override fun attachBaseContext(newBase: Context?) {
        // Wraps the base context so this screen uses the language that LocaleManager has stored.
        super.attachBaseContext(LocaleManager.setLocale(newBase))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_trip_cancelled)
        findViewById<Button>(R.id.go_home_button).setOnClickListener {
            startActivity(Intent(this, DriverHomeActivity::class.java))
            // finishAffinity closes this activity and those below it with the same affinity, so
            // back does not lead to the cancelled trip.
            finishAffinity()
        }
    }
}
