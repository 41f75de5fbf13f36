/*
 * Shows one trip as lines of text. It reads the model from the intent, puts each field behind a
 * localized label, and joins the lines into a single TextView. Empty fields still produce their
 * label with nothing after it.
 */
package com.sysadex.amantaxidriver.views

import android.content.Context
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.widget.TextView
import com.sysadex.amantaxi.extensions.customTitle
import com.sysadex.amantaxidriver.Models.MyTripsModel
import com.sysadex.amantaxidriver.R
import com.sysadex.amantaxidriver.utils.LocaleManager

/**
 * Shows the trip tapped in MyTrips, handed over as the "data" extra.
 */
class TripDetail : AppCompatActivity() {

    override fun attachBaseContext(newBase: Context?) {
        super.attachBaseContext(LocaleManager.setLocale(newBase))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_trip_detail)
        customTitle(getString(R.string.trip_details))
        // The cast throws if the extra is missing or has another type, so the starting screen must
        // put a MyTripsModel under data.
        val trip = intent.getSerializableExtra("data") as MyTripsModel
        val rows = listOf(
            trip.tripDateTime,
            getString(R.string.from) + ": " + trip.startLocationName,
            getString(R.string.to) + ": " + trip.endLocationName,
            getString(R.string.customer) + ": " + trip.customerName + " \u200e" + trip.customerMobileNumber,
            getString(R.string.status) + ": " + trip.status,
            getString(R.string.distance) + ": " + trip.km,
            getString(R.string.trip_time) + ": " + trip.tripTime,
            getString(R.string.waiting_time) + ": " + trip.waitTime,
            getString(R.string.km_charge) + ": " + trip.kmCharge + " / " + getString(R.string.total) + " " + trip.totalChargeKm,
            getString(R.string.hourly_charge) + ": " + trip.hourlyCharge + " / " + getString(R.string.total) + " " + trip.totalChargeHourly,
            getString(R.string.paid) + ": " + trip.paidAmount + " " + getString(R.string.sar) + " (" + trip.paidMethod + ")"
        )
        // Lines are joined with \n in the order listed, so the date always comes first and payment
        // last.
        findViewById<TextView>(R.id.trip_detail_text_view).text = rows.joinToString("\n")
    }
}
