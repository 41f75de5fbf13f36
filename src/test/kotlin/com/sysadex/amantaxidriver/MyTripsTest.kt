/*
 * Covers the trips list and one trip's detail. Trips are created on the backend before launch: a
 * number of paid trips, one cancelled and one left booked, so rows come newest first with the
 * booked trip, then the cancelled one, then the paid trips in reverse order. The first page holds
 * ten rows and scrolling to the last row asks for more. Rows are bound by hand through the adapter
 * so their text can be read without layout.
 */
package com.sysadex.amantaxidriver

import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.TextView
import com.sysadex.amantaxidriver.views.MyTrips
import com.sysadex.amantaxidriver.views.TripDetail
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/** Jobs 18 and 19: the driver's trips, page by page, and one trip's detail. */
class MyTripsTest : AppTest() {

    /**
     * Each paid trip runs the whole backend path: booked, reached, started at From i, finished at
     * To i after 4000 m, then paid i.00 by km; with paid = 10 the calls make 12 trips.
     */
    private fun trips(key: String, paid: Int) {
        for (i in 1..paid) {
            val tripNo = post("BookCTrip", "drUniqueId" to key, "startLat" to "30.0", "startLon" to "30.0",
                "custMobileNo" to "+966524000001").getJSONObject("data").getString("tripNo")
            post("ReachDr", "tripNo" to tripNo, "drImage" to "")
            post("StartCTripDr", "tripNo" to tripNo, "lat" to "30.0", "lon" to "30.0", "locationName" to "From $i")
            post("FinishCTripDr", "tripNo" to tripNo, "lat" to "30.1", "lon" to "30.1", "locationName" to "To $i",
                "distance" to "4000", "waitingTime" to "60", "runningTime" to "900")
            post("PayCTripCharge", "tripNo" to tripNo, "amount" to "$i.00", "method" to "km")
        }
        val cancelled = post("BookCTrip", "drUniqueId" to key, "startLat" to "30.0", "startLon" to "30.0",
            "custMobileNo" to "+966524000001").getJSONObject("data").getString("tripNo")
        // The cancelled trip and the final booking, left open, give the two rows that show a
        // status instead of an amount.
        post("CancelCTripDr", "tripNo" to cancelled, "userID" to key)
        post("BookCTrip", "drUniqueId" to key, "startLat" to "30.0", "startLon" to "30.0", "custMobileNo" to "+966524000002")
    }

    /** Binds the row as the list does when it scrolls to it. */
    private fun rowView(list: RecyclerView, position: Int): View {
        @Suppress("UNCHECKED_CAST")
        val adapter = list.adapter as RecyclerView.Adapter<RecyclerView.ViewHolder>
        // Only view type 0 is requested; the holder is built and bound outside the list's layout,
        // so any position the adapter holds can be read.
        val holder = adapter.createViewHolder(list, 0)
        adapter.bindViewHolder(holder, position)
        return holder.itemView
    }

    private fun row(list: RecyclerView, position: Int, id: Int) =
        rowView(list, position).findViewById<TextView>(id).text.toString()

    @Test
    fun tripsComePageByPageAndOpenTheirDetail() {
        loggedInAs("DRV024")
        trips("DRV024", 10)
        val screen = launch(MyTrips::class.java)
        val list = screen.findViewById<RecyclerView>(R.id.trips_recycler_view)
        // Twelve trips exist, but the first page shows ten.
        waitFor("first page") { list.adapter!!.itemCount == 10 }
        idleFor(100)
        assertEquals(1, list.itemDecorationCount)
        assertEquals(app.getString(R.string.trip_running), row(list, 0, R.id.cash_value_tv))
        assertEquals(app.getString(R.string.cancelled), row(list, 1, R.id.cash_value_tv))
        // Row 2 is the newest paid trip, number 10, paid 10.00 and shown with the SAR suffix.
        assertEquals("10.00 SAR", row(list, 2, R.id.cash_value_tv))
        assertEquals("From 10", row(list, 2, R.id.from_value_tv))
        assertEquals("To 10", row(list, 2, R.id.to_value_tv))
        // A failed page load under networkDown shows try again later and leaves the list at ten
        // rows.
        networkDown {
            list.scrollToPosition(9)
            waitFor("failed page") { alert(app.getString(R.string.try_again_later)) != null }
        }
        // Scrolling back to the top and down again makes the list ask for the page once more, now
        // with the network up, bringing in the last two trips.
        list.scrollToPosition(0)
        idleFor(100)
        list.scrollToPosition(9)
        waitFor("next page") { list.adapter!!.itemCount == 12 }

        // Clicking a bound row opens the detail screen for that trip.
        rowView(list, 2).performClick()
        val detail = follow(TripDetail::class.java)
        val shown = text(detail, R.id.trip_detail_text_view)
        assertTrue(shown, shown.contains("From: From 10"))
        // The detail text lists the km charge with the total, and the paid line repeats the amount
        // with its method in brackets.
        assertTrue(shown, shown.contains(app.getString(R.string.km_charge) + ": 10.00 / " + app.getString(R.string.total) + " 20.50"))
        assertTrue(shown, shown.contains(app.getString(R.string.paid) + ": 10.00 SAR (km)"))
    }

    @Test
    fun noTripsShowsTheEmptyText() {
        loggedInAs("DRV025")
        val screen = launch(MyTrips::class.java)
        // With no trips the empty text is shown and the list is hidden.
        waitFor("empty list") { screen.findViewById<View>(R.id.no_trip_data).visibility == View.VISIBLE }
        assertEquals(View.GONE, screen.findViewById<View>(R.id.trips_recycler_view).visibility)
    }
}
