/*
 * Drives the driver's home screen under Robolectric against the test backend. Each test stores a
 * login for a driver key, grants location and launches the home activity, then polls the UI,
 * dialogs or backend replies until the expected state shows. Calls made through post and customer
 * set up trips and read back the driver's status, so assertions cover both what the screen shows
 * and what the server recorded. Location fixes, connectivity and secure settings are changed
 * mid-test to drive the home screen's periodic location work. Sleeping past a tick and then
 * running a wait whose condition is always true lets timer-driven work land before the next
 * assertion.
 */
package com.sysadex.amantaxidriver

import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.support.design.widget.NavigationView
import android.support.v4.view.GravityCompat
import android.support.v4.widget.DrawerLayout
import android.view.View
import android.widget.Button
import com.google.android.gms.maps.model.LatLng
import com.sysadex.amantaxidriver.views.CallRequestPageActivity
import com.sysadex.amantaxidriver.views.DriverHomeActivity
import com.sysadex.amantaxidriver.views.FinishTripActivity
import com.sysadex.amantaxidriver.views.GoogleLocationTripActivity
import com.sysadex.amantaxidriver.views.LoginActivity
import com.sysadex.amantaxidriver.views.MyTrips
import com.sysadex.amantaxidriver.views.SettingsActivity
import com.sysadex.amantaxidriver.views.TrackTripActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkInfo

/** Jobs 5 to 8 and 21: the home screen's profile, status toggle, location, drawer, reconnect. */
class HomeTest : AppTest() {

    /**
     * The login is stored and location granted before launch, so the screen starts as a logged-in
     * driver; without the grant it asks for the permission instead, under code 102.
     */
    private fun home(key: String): DriverHomeActivity {
        loggedInAs(key)
        grantLocation()
        return launch(DriverHomeActivity::class.java)
    }

    /**
     * The status line stays empty until the profile has loaded, as the reconnect test shows.
     */
    private fun status(home: DriverHomeActivity) = text(home, R.id.text_view_offline_online)

    @Test
    fun profileShowsStatusAndDrawerShowsTheName() {
        val home = home("DRV003")
        // The profile loads asynchronously, so the test waits for the offline status before
        // checking the toggle, which offers the opposite state.
        waitFor("profile") { status(home) == app.getString(R.string.you_are_offiline_now) }
        assertEquals(app.getString(R.string.online), text(home, R.id.button_offline_online))
        assertEquals(View.VISIBLE, home.findViewById<View>(R.id.offline_online_indicator).visibility)
        // Opens the drawer without animation so the header holding the driver's full name is laid
        // out at once.
        home.findViewById<DrawerLayout>(R.id.drawer_layout).openDrawer(GravityCompat.START, false)
        assertEquals("Omar Hassan", text(home, R.id.user_full_name_tv))
    }

    @Test
    fun profileStatusesLeadToTheirScreens() {
        // A blocked profile shows the server message, removes the stored user id, starts login and
        // finishes home.
        val blocked = home("BLK001")
        confirm("Your account is blocked")
        assertEquals(LoginActivity::class.java.name, nextStarted())
        assertFalse(prefs.contains("com.sysadex.amantaxidriveruser_id"))
        assertTrue(blocked.isFinishing)

        // For this key home wipes every stored preference and goes back to login, as the mismatch
        // wait shows.
        home("NOKEY1")
        waitFor("mismatch") { prefs.all.isEmpty() }
        assertEquals(LoginActivity::class.java.name, nextStarted())

        // Books a trip for DRV004 and walks it through the backend stages; after each step a fresh
        // home screen must route to the screen for the stage the profile reports.
        val trip = post("BookCTrip", "drUniqueId" to "DRV004", "startLat" to "21.5", "startLon" to "39.2",
            "custMobileNo" to "+966512345678").getJSONObject("data").getString("tripNo")
        // Each stage pairs with the backend call that reaches it; null means the booking alone
        // already leaves the trip at to_pick_customer.
        val stages = listOf("to_pick_customer" to null, "arrived" to "ReachDr", "started" to "StartCTripDr",
            "finished" to "FinishCTripDr")
        for ((stage, call) in stages) {
            if (call != null) post(call, "tripNo" to trip, "lat" to "21.5", "lon" to "39.2", "locationName" to "here",
                "distance" to "1000", "waitingTime" to "0", "runningTime" to "60")
            home("DRV004")
            val next = started(stage)
            // Every stage except finished opens the tracking screen, and finished opens the finish
            // screen; both carry the stage name and the trip number as extras.
            val screen = if (stage == "finished") FinishTripActivity::class.java else TrackTripActivity::class.java
            assertEquals(screen.name, next.component!!.className)
            assertEquals(stage, next.getStringExtra("current_stage"))
            assertEquals(trip, next.getStringExtra("trip_id"))
        }
    }

    @Test
    fun goOnlineAndOfflineAfterConfirming() {
        val home = home("DRV005")
        waitFor("profile") { status(home) == app.getString(R.string.you_are_offiline_now) }
        // The toggle asks for confirmation first, and the backend profile is read afterwards to
        // prove the change reached the server.
        home.findViewById<Button>(R.id.button_offline_online).performClick()
        confirm(app.getString(R.string.are_you_sure))
        waitFor("online") { status(home) == app.getString(R.string.you_are_online_now) }
        assertEquals(app.getString(R.string.offline), text(home, R.id.button_offline_online))
        assertEquals("online", post("GetDrProfile", "uniqueId" to "DRV005").getString("status"))
        home.findViewById<Button>(R.id.button_offline_online).performClick()
        confirm(app.getString(R.string.are_you_sure))
        waitFor("offline") { status(home) == app.getString(R.string.you_are_offiline_now) }
        assertEquals("offline", post("GetDrProfile", "uniqueId" to "DRV005").getString("status"))
    }

    @Test
    fun failedToggleRequestAsksToTryAgainLater() {
        val home = home("DRV026")
        waitFor("profile") { status(home) == app.getString(R.string.you_are_offiline_now) }
        // Inside networkDown the toggle request fails, so home shows try again later and both the
        // status line and the backend status stay offline.
        networkDown {
            home.findViewById<Button>(R.id.button_offline_online).performClick()
            confirm(app.getString(R.string.are_you_sure))
            waitFor("try again later") { alert(app.getString(R.string.try_again_later)) != null }
        }
        assertEquals(app.getString(R.string.you_are_offiline_now), status(home))
        assertEquals("offline", post("GetDrProfile", "uniqueId" to "DRV026").getString("status"))
    }

    @Test
    fun locationShowsTheDriverAndBringsTripRequests() {
        // The fix is set before launch so the first location seen places the driver marker exactly
        // at these coordinates.
        fixAt(24.70, 46.60)
        // The driver is marked online first so the customer's nearby request is offered to this
        // driver.
        post("DrOnline", "userUniqueId" to "DRV006")
        val home = home("DRV006")
        waitFor("driver marker") { home.mapDriver?.markers?.size == 1 }
        assertEquals(LatLng(24.70, 46.60), home.driverMarker!!.position)
        // The request at 24.71, 46.61 lies about 1.5 km from the driver; the offer reaches home
        // through its location updates and opens the request page within 20 seconds, carrying the
        // trip number.
        val trip = customer("RequestTrip", "custMobileNo" to "+966555555555", "lat" to "24.71", "lon" to "46.61")
            .getString("data")
        val request = started("trip request", 20)
        assertEquals(CallRequestPageActivity::class.java.name, request.component!!.className)
        assertEquals(trip, request.getStringExtra("trip_id"))
        // Cancels the trip so it is no longer open on the backend.
        customer("CancelTrip", "tripNo" to trip)
    }

    @Test
    fun destroyedHomeStopsItsLocationWork() {
        fixAt(24.5, 46.4)
        val home = home("DRV027")
        // Waits for both the marker and a connected location client, so destroying the activity
        // has something to stop.
        waitFor("driver marker") { home.driverMarker != null && home.mGoogleApiClient!!.isConnected }
        destroy(home)
        assertFalse(home.mGoogleApiClient!!.isConnected)
        // After destroy a new fix is set and more than a tick passes; the position staying at the
        // old fix shows that no timer still reads locations.
        fixAt(24.6, 46.6)
        Thread.sleep(3500)
        waitFor("a tick's time") { true }
        assertEquals(LatLng(24.5, 46.4), home.currentPosition)
    }

    @Test
    fun locationRulesSearchingPromptAndMismatch() {
        // 3 is the platform's high-accuracy location mode; in it home shows the searching dialog
        // while it waits for a first fix.
        android.provider.Settings.Secure.putInt(app.contentResolver, android.provider.Settings.Secure.LOCATION_MODE, 3)
        val home = home("DRV007")
        waitFor("searching") { home.progressDialogCommon?.isShowing == true }
        // Mode 1, device-only, makes home prompt for high-accuracy mode.
        android.provider.Settings.Secure.putInt(app.contentResolver, android.provider.Settings.Secure.LOCATION_MODE, 1)
        waitFor("gps prompt") { alert(app.getString(R.string.turn_on_gps_accuracy_mode)) != null }
        val prompt = home.alertDialogCommon
        // After another tick the same prompt must still be current and only one message dialog
        // shown, so the prompt is not stacked on each tick.
        Thread.sleep(3000)
        waitFor("next tick") { true }
        assertTrue(prompt === home.alertDialogCommon)
        assertEquals(1, org.robolectric.shadows.ShadowDialog.getShownDialogs()
            .count { it.isShowing && it.findViewById<android.widget.TextView>(R.id.message_tv) != null })

        // Once a fix exists, logging this driver in from another device makes home detect the
        // mismatch, clear the preferences and return to login within 10 seconds.
        fixAt(24.9, 46.9)
        post("LoginUser", "deviceId" to "another_device", "userUniqueId" to "DRV007")
        waitFor("mismatch", 10) { prefs.all.isEmpty() }
        assertEquals(LoginActivity::class.java.name, nextStarted())
    }

    @Test
    fun drawerOpensAddTripTripsSettingsAndLogsOut() {
        fixAt(24.6, 46.5)
        val home = home("DRV008")
        val menu = home.findViewById<NavigationView>(R.id.nav_view).menu
        // Add trip opens the location trip screen with the current fix as a maps link, here 24.6,
        // 46.5 from the fix above.
        home.onNavigationItemSelected(menu.findItem(R.id.nav_add_trip))
        val addTrip: Intent = shadowOf(app).nextStartedActivity
        assertEquals(GoogleLocationTripActivity::class.java.name, addTrip.component!!.className)
        assertEquals("https://maps.google.com/?ll=24.6,46.5", addTrip.dataString)
        home.onNavigationItemSelected(menu.findItem(R.id.nav_my_trips))
        assertEquals(MyTrips::class.java.name, nextStarted())
        home.onNavigationItemSelected(menu.findItem(R.id.nav_settings))
        assertEquals(SettingsActivity::class.java.name, nextStarted())
        // The driver is put online first, so the check below proves that logging out sets the
        // backend status back to offline.
        post("DrOnline", "userUniqueId" to "DRV008")
        home.onNavigationItemSelected(menu.findItem(R.id.nav_logout))
        confirm(app.getString(R.string.are_you_sure_logout))
        waitFor("logged out") { prefs.all.isEmpty() }
        assertEquals(LoginActivity::class.java.name, nextStarted())
        assertEquals("offline", post("GetDrProfile", "uniqueId" to "DRV008").getString("status"))
    }

    @Test
    fun reconnectReloadsTheProfile() {
        // Starting with no connection, home shows unable to connect and leaves the status empty.
        offline()
        val home = home("DRV009")
        assertNotNull(alert(app.getString(R.string.unable_to_connect)))
        assertEquals("", status(home))
        val connectivity = app.getSystemService(ConnectivityManager::class.java)
        // Restores a connected Wi-Fi network in the shadow and sends the connectivity broadcast,
        // which home answers by reloading the profile.
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
            NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED))
        app.sendBroadcast(Intent(ConnectivityManager.CONNECTIVITY_ACTION))
        waitFor("profile") { status(home) == app.getString(R.string.you_are_offiline_now) }
        // The reload only fills the screen; no other activity is started.
        assertNull(shadowOf(app).peekNextStartedActivity())
    }
}
