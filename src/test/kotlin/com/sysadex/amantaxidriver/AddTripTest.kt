/*
 * Drives the add-trip screen end to end. It opens the screen from a maps link carrying
 * coordinates, types a customer number, and checks both the screen and the trip the backend then
 * holds. The second test walks the failure paths in order: not logged in, a rejected leading
 * digit, an empty number, a too-short number, and a server refusal.
 */
package com.sysadex.amantaxidriver

import android.content.Intent
import android.net.Uri
import android.widget.Button
import android.widget.EditText
import com.google.android.gms.maps.model.LatLng
import com.sysadex.amantaxidriver.views.GoogleLocationTripActivity
import com.sysadex.amantaxidriver.views.LoginActivity
import com.sysadex.amantaxidriver.views.TrackTripActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test

/** Job 17: the driver adds a trip for a customer at the current fix. */
class AddTripTest : AppTest() {

    /**
     * The coordinates travel in the link's ll parameter, which is where the screen takes the
     * trip's start from.
     */
    private fun addTrip(lat: String, lon: String) = launch(GoogleLocationTripActivity::class.java,
        Intent().setData(Uri.parse("https://maps.google.com/?ll=$lat,$lon")))

    private fun number(screen: GoogleLocationTripActivity) = screen.findViewById<EditText>(R.id.editText_carrierNumber)

    private fun add(screen: GoogleLocationTripActivity, typed: String) {
        number(screen).setText(typed)
        screen.findViewById<Button>(R.id.add_trip_button).performClick()
    }

    @Test
    fun addATripForACustomer() {
        loggedInAs("DRV022")
        val screen = addTrip("19.5", "19.6")
        // The address arrives asynchronously, so the test polls for it rather than asserting at
        // once.
        waitFor("address") { text(screen, R.id.type_location_text_view) == "Street near 19.50000, 19.60000" }
        assertEquals(LatLng(19.5, 19.6), screen.googleMap!!.markers[0].position)
        // The country code defaults to +966 and is put in front of the typed digits, giving
        // +966533333333 below.
        assertEquals("+966", text(screen, R.id.ccp))
        add(screen, "533333333")
        val track = started("trip screen")
        assertEquals(TrackTripActivity::class.java.name, track.component!!.className)
        assertEquals("Huda Saleh", track.getStringExtra("full_name"))
        assertEquals("+966533333333", track.getStringExtra("mobile_no"))
        val booked = trip(track.getStringExtra("trip_id")!!)
        assertEquals("GoingToCust", booked.getString("status"))
        assertEquals("DRV022", booked.getString("driver"))
    }

    @Test
    fun numberLoginAndServerChecks() {
        addTrip("19.7", "19.8")
        // Without a login, the screen shows this alert, and confirming it opens LoginActivity.
        confirm(app.getString(R.string.not_logged_in_login_to_continue))
        assertEquals(LoginActivity::class.java.name, nextStarted())

        loggedInAs("DRV023")
        val screen = addTrip("19.7", "19.8")
        // Typing 0 leaves the field empty, so a leading zero never reaches the number.
        number(screen).setText("0")
        assertEquals("", number(screen).text.toString())
        add(screen, "")
        assertEquals(app.getString(R.string.pls_enter_mobile_number), number(screen).error.toString())
        add(screen, "12345")
        assertNotNull(alert(app.getString(R.string.invalid_mobile_number)))
        // Books a trip for the same driver directly at the backend, so the screen's next add is
        // refused.
        post("BookCTrip", "drUniqueId" to "DRV023", "startLat" to "19.7", "startLon" to "19.8", "custMobileNo" to "+966511111111")
        add(screen, "533333333")
        waitFor("server message") { alert("Finish your current trip first") != null }
        // Nothing was started after the refusal, so the driver stays on this screen.
        assertEquals(null, nextStarted())
    }
}
