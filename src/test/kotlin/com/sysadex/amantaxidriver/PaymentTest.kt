/*
 * Checks the finish screen where the driver takes payment. A trip is booked and driven through
 * reach, start and finish on the backend, then the home screen is launched so it routes to the
 * finish screen for that trip. The finish button stays disabled until a payment method is chosen,
 * either by the driver through a radio button or by the customer through the backend. The screen
 * then checks the method, the amount and the connection before it sends the payment.
 */
package com.sysadex.amantaxidriver

import android.content.Intent
import android.widget.Button
import android.widget.RadioButton
import com.sysadex.amantaxidriver.views.DriverHomeActivity
import com.sysadex.amantaxidriver.views.FinishTripActivity
import net.cachapa.expandablelayout.ExpandableLayout
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** Job 16: the payment on the finish screen. */
class PaymentTest : AppTest() {

    /**
     * The customer phone is built from the key's last three characters, so DRV020 and DRV021 book
     * for different customers.
     */
    private fun finishedTrip(key: String): String {
        loggedInAs(key)
        val tripNo = post("BookCTrip", "drUniqueId" to key, "startLat" to "20.0", "startLon" to "20.0",
            "custMobileNo" to "+9665" + key.takeLast(3) + "00000").getJSONObject("data").getString("tripNo")
        post("ReachDr", "tripNo" to tripNo, "drImage" to "")
        post("StartCTripDr", "tripNo" to tripNo, "lat" to "20.0", "lon" to "20.0", "locationName" to "start")
        // The finish sends 5000 m, 120 s of waiting and 1800 s of running; the charges the screen
        // shows are read back from the backend, not computed here.
        post("FinishCTripDr", "tripNo" to tripNo, "lat" to "20.1", "lon" to "20.1", "locationName" to "end",
            "distance" to "5000", "waitingTime" to "120", "runningTime" to "1800")
        return tripNo
    }

    /** The finish screen as the home screen opens it for a finished trip. */
    private fun finishScreen(): FinishTripActivity {
        // Home reads the finished trip from the profile and opens the finish screen, which follow
        // picks up.
        grantLocation()
        launch(DriverHomeActivity::class.java)
        return follow(FinishTripActivity::class.java)
    }

    private fun finishButton(finish: FinishTripActivity) = finish.findViewById<Button>(R.id.button_finish)

    @Test
    fun driverPicksTheMethodAndTakesThePayment() {
        val tripNo = finishedTrip("DRV020")
        val finish = finishScreen()
        val charges = trip(tripNo).getJSONObject("charges")
        // Each charge field shows the backend's value as text.
        assertEquals(charges.getString("totalChargeKm"), text(finish, R.id.total_km_charge_text_view))
        assertEquals(charges.getString("totalChargeHourly"), text(finish, R.id.total_hourly_charge_text_view))
        assertEquals(charges.getString("kmCharge"), text(finish, R.id.km_charge_text_view))
        assertFalse(finishButton(finish).isEnabled)
        // Picking km expands its section, but the button is enabled only after 15 seconds of idle
        // time.
        finish.findViewById<RadioButton>(R.id.km_charge_radio).performClick()
        assertTrue(finish.findViewById<ExpandableLayout>(R.id.expandableLayoutKmCharge).isExpanded)
        assertFalse(finishButton(finish).isEnabled)
        idleFor(15000)
        assertTrue(finishButton(finish).isEnabled)
        finishButton(finish).performClick()
        // Two confirmations follow, are you sure and then amount paid, after which home is
        // started.
        confirm(app.getString(R.string.are_you_sure))
        confirm(app.getString(R.string.amount_paid_successfully))
        assertEquals(DriverHomeActivity::class.java.name, nextStarted())
        // The backend records the km total as the paid amount under method km, with Payed as its
        // status string.
        assertEquals("Payed", trip(tripNo).getString("status"))
        assertEquals(charges.getString("totalChargeKm"), trip(tripNo).getString("payedAmount"))
        assertEquals("km", trip(tripNo).getString("payedMethod"))
    }

    @Test
    fun customersChoiceIsAppliedAndEachCheckStopsThePayment() {
        val tripNo = finishedTrip("DRV021")
        val finish = finishScreen()
        // Without a method, the button only shows the select payment method prompt.
        finishButton(finish).performClick()
        assertNotNull(alert(app.getString(R.string.select_payment_method)))
        // The customer's choice reaches the screen within 10 seconds: it selects hourly, expands
        // that section, enables the button and sets the amount to the hourly total.
        customer("ChoosePaymentMethod", "tripNo" to tripNo, "method" to "hourly")
        waitFor("customer's choice", 10) { finish.paymentMethod == "hourly" }
        assertTrue(finishButton(finish).isEnabled)
        assertTrue(finish.findViewById<RadioButton>(R.id.hourly_charge_radio).isChecked)
        assertTrue(finish.findViewById<ExpandableLayout>(R.id.expandableLayoutHourlyCharge).isExpanded)
        assertEquals(trip(tripNo).getJSONObject("charges").getString("totalChargeHourly"), finish.tripAmount)
        // Offline, pressing finish stops at unable to connect.
        offline()
        finishButton(finish).performClick()
        assertNotNull(alert(app.getString(R.string.unable_to_connect)))

        // A copy of the charges with an empty km total makes the amount check fail once km is
        // chosen by tapping the distance row.
        val noAmount = JSONObject(trip(tripNo).getJSONObject("charges").toString()).put("totalChargeKm", "")
        val empty = launch(FinishTripActivity::class.java, Intent().putExtra("trip_id", tripNo)
            .putExtra("trip_detail", noAmount.toString()))
        empty.findViewById<android.view.View>(R.id.distance_layout).performClick()
        assertEquals("km", empty.paymentMethod)
        finishButton(empty).performClick()
        assertNotNull(alert(app.getString(R.string.please_enter_trip_amount)))
        // None of the stopped attempts paid, so the trip is still TripFinished.
        assertEquals("TripFinished", trip(tripNo).getString("status"))
    }
}
