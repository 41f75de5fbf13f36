/*
 * Follows a trip request and the trip screens against the test backend. A customer request is
 * placed just north of an online driver, and the driver's location update returns it as new_trip;
 * the request page rings, vibrates and is answered by sliding. The tracking screen is opened the
 * way home opens it from the profile, and it moves through to_pick_customer, arrived and started
 * to the finish screen. The driver confirms each step, and the trip's status on the backend is
 * checked after it. Location fixes, the camera, storage state and idle time are staged so that
 * timer ticks, the arrival photo and the cancel window can be observed.
 */
package com.sysadex.amantaxidriver

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.media.MediaPlayer
import android.net.Uri
import android.os.Environment
import android.provider.MediaStore
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.os.Vibrator
import android.provider.Settings
import android.view.MotionEvent
import android.view.View
import android.widget.Button
import android.widget.ImageView
import com.google.android.gms.maps.model.LatLng
import com.sysadex.amantaxidriver.utils.AlarmController
import com.sysadex.amantaxidriver.views.CallRequestPageActivity
import com.sysadex.amantaxidriver.views.DriverHomeActivity
import com.sysadex.amantaxidriver.views.FinishTripActivity
import com.sysadex.amantaxidriver.views.TrackTripActivity
import com.sysadex.amantaxidriver.views.TripCancelledActivity
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowEnvironment
import org.robolectric.shadows.util.DataSource
import java.io.File
import java.util.Date

/** Jobs 9 to 15: a trip request, then the trip from the way to the customer to its finish. */
class TripTest : AppTest() {

    /** A customer's request near the online driver, offered to the driver by the backend. */
    private fun offeredTrip(key: String, lat: Double, lon: Double): String {
        loggedInAs(key)
        post("DrOnline", "userUniqueId" to key)
        // Pickup is 0.01 degrees north of the driver and drop-off 0.05 degrees north and east, for
        // example 10.01, 10.0 and 10.05, 10.05 for a driver at 10.0, 10.0.
        val tripNo = customer("RequestTrip", "custMobileNo" to "+966512345678", "lat" to "${lat + 0.01}",
            "lon" to "$lon", "dropOffLat" to "${lat + 0.05}", "dropOffLon" to "${lon + 0.05}").getString("data")
        // The update comes from the key plus _test as device id, and its reply must offer the trip
        // just requested.
        val offer = post("UpdateUserLoc", "deviceId" to key + "_test", "uniqueId" to key, "lat" to "$lat", "lon" to "$lon")
        assertEquals("new_trip", offer.getString("status"))
        assertEquals(tripNo, offer.getString("data"))
        return tripNo
    }

    /**
     * The page is launched directly with the trip number, as a new_trip reply would open it.
     */
    private fun requestPage(tripNo: String): CallRequestPageActivity {
        knowTones()
        return launch(CallRequestPageActivity::class.java, Intent().putExtra("trip_id", tripNo))
    }

    /**
     * Presses the slider at x 160 and lifts it at toX 100 ms later; 310 reaches far enough right
     * to accept and 10 far enough left to reject.
     */
    private fun slide(page: Activity, toX: Float) {
        val slider = page.findViewById<ImageView>(R.id.slider)
        slider.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 160f, 10f, 0))
        idleFor(100)
        slider.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, toX, 10f, 0))
    }

    /** The trip screen as the home screen opens it from the driver's profile. */
    private fun trackTrip(lat: Double, lon: Double): TrackTripActivity {
        grantLocation()
        fixAt(lat, lon)
        knowTones()
        launch(DriverHomeActivity::class.java)
        return follow(TrackTripActivity::class.java)
    }

    private fun accepted(key: String, lat: Double, lon: Double): String {
        val tripNo = offeredTrip(key, lat, lon)
        post("AcceptCTrip", "tripNo" to tripNo)
        return tripNo
    }

    private fun stageButton(track: TrackTripActivity) = track.findViewById<Button>(R.id.button_action)

    @Test
    fun tripRequestRingsAndSlidingRightAccepts() {
        val tripNo = offeredTrip("DRV010", 10.0, 10.0)
        val page = requestPage(tripNo)
        // The player is private, so it is read by reflection; the page must be playing the request
        // tone resource.
        val player = AlarmController::class.java.getDeclaredField("mediaPlayer")
            .apply { isAccessible = true }.get(page.alarmController) as MediaPlayer
        assertTrue(player.isPlaying)
        assertEquals(DataSource.toDataSource(app, Uri.parse("android.resource://${app.packageName}/${R.raw.request_tone}")),
            shadowOf(player).dataSource)
        assertTrue(shadowOf(app.getSystemService(Vibrator::class.java)).isVibrating)
        // Sliding right accepts: tracking opens at to_pick_customer with the customer's name, and
        // the backend now lists this driver on a GoingToCust trip.
        slide(page, 310f)
        val track = started("accepted")
        assertEquals(TrackTripActivity::class.java.name, track.component!!.className)
        assertEquals("to_pick_customer", track.getStringExtra("current_stage"))
        assertEquals("Sara Ahmed", track.getStringExtra("full_name"))
        assertEquals("GoingToCust", trip(tripNo).getString("status"))
        assertEquals("DRV010", trip(tripNo).getString("driver"))
    }

    @Test
    fun requestThatIsGoneRejectedOrUnansweredGoesHome() {
        // A cancelled or already accepted trip cannot be taken; the page shows the reason and goes
        // home after confirmation.
        val cancelled = offeredTrip("DRV011", 11.0, 11.0)
        customer("CancelTrip", "tripNo" to cancelled)
        slide(requestPage(cancelled), 310f)
        confirm("The customer cancelled this trip")
        assertEquals(DriverHomeActivity::class.java.name, nextStarted())

        val taken = offeredTrip("DRV011", 11.0, 11.0)
        post("AcceptCTrip", "tripNo" to taken)
        slide(requestPage(taken), 310f)
        confirm("This trip is already accepted")
        assertEquals(DriverHomeActivity::class.java.name, nextStarted())
        customer("CancelTrip", "tripNo" to taken)

        // Sliding left rejects: home starts and the backend clears offeredTo.
        val rejected = offeredTrip("DRV011", 11.0, 11.0)
        slide(requestPage(rejected), 10f)
        assertEquals(DriverHomeActivity::class.java.name, started("rejected").component!!.className)
        assertEquals("", trip(rejected).getString("offeredTo"))

        // A separate driver and spot keep this request apart from the ones above; the page waits a
        // full 30 seconds, 29000 ms plus 1000 ms, before going home on its own.
        val unanswered = offeredTrip("DRV012", 11.5, 11.5)
        val page = requestPage(unanswered)
        idleFor(29000)
        assertEquals(null, nextStarted())
        idleFor(1000)
        assertEquals(DriverHomeActivity::class.java.name, nextStarted())
        assertTrue(page.isFinishing)
        // Cancelling the rejected and unanswered trips leaves none of them open.
        customer("CancelTrip", "tripNo" to rejected)
        customer("CancelTrip", "tripNo" to unanswered)
    }

    @Test
    fun goToTheCustomerTakeThePhotoAndArrive() {
        val tripNo = accepted("DRV013", 12.0, 12.0)
        val track = trackTrip(12.0, 12.0)
        // Addresses come back as Street near followed by coordinates with five decimals; the
        // pickup is 12.01, 12.0 for a driver at 12.0.
        waitFor("addresses") { text(track, R.id.customer_location_text_view).startsWith("Street near 12.01000") }
        waitFor("drop-off") { text(track, R.id.customer_drop_text_view) == "Street near 12.05000, 12.05000" }
        waitFor("route") { track.mapDriver!!.polylines.size == 1 }
        // The route runs from the driver to the pickup, and the customer marker sits at the
        // pickup.
        val route = track.mapDriver!!.polylines[0].points
        assertEquals(LatLng(12.0, 12.0), route.first())
        assertEquals(LatLng(12.01, 12.0), route.last())
        waitFor("markers") { track.customerMarker != null && track.driverMarker != null }
        assertEquals(LatLng(12.01, 12.0), track.customerMarker!!.position)

        // A camera feature, mounted external storage and an activity that answers the capture
        // intent lead the screen to use request code 1 with temp.jpg in external storage.
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_CAMERA, true)
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED)
        val cameraApp = ResolveInfo()
        cameraApp.activityInfo = ActivityInfo()
        cameraApp.activityInfo.packageName = "com.example.camera"
        cameraApp.activityInfo.name = "Camera"
        shadowOf(app.packageManager).addResolveInfoForIntent(Intent(MediaStore.ACTION_IMAGE_CAPTURE), cameraApp)
        stageButton(track).performClick()
        confirm(app.getString(R.string.are_you_sure))
        val camera = shadowOf(track).nextStartedActivityForResult
        assertEquals(1, camera.requestCode)
        // The photo file is written before the result arrives, as a camera app would; the result
        // then reports the arrival and the stage becomes arrived.
        File(Environment.getExternalStorageDirectory(), "temp.jpg").writeBytes(onePixelPng())
        shadowOf(track).receiveResult(camera.intent, Activity.RESULT_OK, Intent())
        waitFor("arrived") { track.currentStage == "arrived" }
        assertEquals(app.getString(R.string.start_trip), stageButton(track).text.toString())
        assertEquals("Reached", trip(tripNo).getString("status"))
    }

    @Test
    fun photoKeptInAppStorageAlsoReportsTheArrival() {
        val tripNo = accepted("DRV019", 12.5, 12.5)
        val track = trackTrip(12.5, 12.5)
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_CAMERA, true)
        // With storage unmounted the capture uses request code 3 and a content Uri from the app,
        // so the photo is written through the content resolver.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED)
        stageButton(track).performClick()
        confirm(app.getString(R.string.are_you_sure))
        val camera = shadowOf(track).nextStartedActivityForResult
        assertEquals(3, camera.requestCode)
        val photo = camera.intent.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!
        assertEquals("content", photo.scheme)
        app.contentResolver.openOutputStream(photo)!!.use { it.write(onePixelPng()) }
        shadowOf(track).receiveResult(camera.intent, Activity.RESULT_OK, Intent())
        waitFor("arrived") { track.currentStage == "arrived" }
        assertEquals("Reached", trip(tripNo).getString("status"))
    }

    @Test
    fun startTheTripWarnOnceWhenAwayAndOfferCancelLater() {
        val tripNo = accepted("DRV014", 13.0, 13.0)
        post("ReachDr", "tripNo" to tripNo, "drImage" to "")
        // The driver sits at the pickup, 13.01, 13.0.
        val track = trackTrip(13.01, 13.0)
        assertEquals(View.GONE, track.findViewById<View>(R.id.cancel_trip_layout).visibility)
        // The cancel option stays hidden through 120000 ms of waiting and shows afterwards.
        idleFor(120000)
        assertEquals(View.VISIBLE, track.findViewById<View>(R.id.cancel_trip_layout).visibility)
        waitFor("first fix") { track.driverMarker != null }
        // At the pickup no warning tone plays.
        assertEquals(null, track.alarmController)
        // Moving 0.003 degrees east triggers the warning; after another tick the same controller
        // remains, so the tone is not restarted on each tick.
        fixAt(13.01, 13.003)
        waitFor("warning tone") { track.alarmController != null }
        val warning = track.alarmController
        Thread.sleep(3500)
        waitFor("next tick") { true }
        assertTrue(warning === track.alarmController)

        stageButton(track).performClick()
        confirm(app.getString(R.string.are_you_sure))
        waitFor("started") { track.currentStage == "started" }
        assertEquals(View.VISIBLE, track.findViewById<View>(R.id.time_layout).visibility)
        assertEquals(View.GONE, track.findViewById<View>(R.id.cancel_trip_layout).visibility)
        assertEquals("RunningTrip", trip(tripNo).getString("status"))
        // The start reports the name built from the current fix.
        assertEquals("Street near 13.01000, 13.00300", trip(tripNo).getString("locName"))
    }

    @Test
    fun runTheTripCountingTimeAndDistanceThenFinish() {
        val tripNo = accepted("DRV015", 14.0, 14.0)
        post("ReachDr", "tripNo" to tripNo, "drImage" to "")
        // The trip is already started on the backend, so home opens tracking in the started stage.
        post("StartCTripDr", "tripNo" to tripNo, "lat" to "14.0", "lon" to "14.0", "locationName" to "start")
        val track = trackTrip(14.0, 14.0)
        waitFor("first tick") { track.previousTripDateTripDistance != null }
        val waited = track.waitingTime
        // Moving the previous tick's date a minute back makes the next tick add to the waiting
        // time; the assertion pins that addition at 3.
        track.previousTripDate = Date(System.currentTimeMillis() - 60000)
        waitFor("waiting counted", 5) { track.waitingTime > waited }
        assertEquals(waited + 3, track.waitingTime)
        // 0.01 degrees of longitude at latitude 14 is about 1.08 km, enough to push tripDistance
        // past 1000 m.
        fixAt(14.0, 14.01)
        // The next tick reads the new fix on the timer's thread, with the main looper left idle.
        val tick = track.currentTripDate
        val end = System.currentTimeMillis() + 10000
        // Polls for a new tick date for up to 10 seconds without running the main looper.
        while (track.currentTripDate === tick && System.currentTimeMillis() < end) Thread.sleep(20)
        assertEquals(LatLng(14.0, 14.01), track.currentPosition)
        waitFor("distance", 20) { track.tripDistance > 1000 }
        // The running time must be reported to the backend at 6 seconds or more.
        waitFor("reported", 10) { trip(tripNo).getString("runningTimeSec").toInt() >= 6 }
        assertTrue(text(track, R.id.trip_time).endsWith(app.getString(R.string.mins)))

        stageButton(track).performClick()
        confirm(app.getString(R.string.are_you_sure))
        val finish = started("finish screen")
        assertEquals(FinishTripActivity::class.java.name, finish.component!!.className)
        // The finish intent carries the backend's charges unchanged, and the km travelled is over
        // 1.
        val charges = JSONObject(finish.getStringExtra("trip_detail")!!)
        assertEquals(trip(tripNo).getJSONObject("charges").toString(), charges.toString())
        assertTrue(charges.getString("km").toDouble() > 1.0)
        assertEquals("TripFinished", trip(tripNo).getString("status"))
    }

    @Test
    fun tripAndWaitingTimesShowMinutesUnderAnHourAndHoursOver() {
        // 600 seconds shows as 10 mins, and 3720 seconds, one hour and two minutes, shows as 01 :
        // 02, for both trip and waiting time.
        for ((seconds, shown) in listOf("600" to "10 mins", "3720" to "01 : 02")) {
            fixAt(15.0, 15.0)
            grantLocation()
            val track = launch(TrackTripActivity::class.java, Intent().putExtra("current_stage", "started")
                .putExtra("lat", "15.0").putExtra("lon", "15.0").putExtra("trip_id", "0")
                .putExtra("runningTimeSec", seconds).putExtra("waitingTimeSec", seconds))
            waitFor("tick") { text(track, R.id.waiting_time).isNotEmpty() }
            assertEquals(shown, text(track, R.id.trip_time))
            assertEquals(shown, text(track, R.id.waiting_time))
        }
    }

    @Test
    fun highAccuracyPromptShowsOnce() {
        grantLocation()
        // Mode 1 is the platform's device-only mode, which makes tracking ask for high accuracy;
        // after another tick exactly one such alert exists.
        Settings.Secure.putInt(app.contentResolver, Settings.Secure.LOCATION_MODE, 1)
        launch(TrackTripActivity::class.java, Intent().putExtra("current_stage", "to_pick_customer")
            .putExtra("lat", "38.6").putExtra("lon", "-120.3").putExtra("trip_id", "0"))
        val message = app.getString(R.string.please_enable_high_accuracy_in_location_settings)
        waitFor("prompt") { alert(message) != null }
        Thread.sleep(3500)
        waitFor("next tick") { true }
        assertEquals(1, alerts(message).size)
    }

    @Test
    fun routeIsDecodedFromAKnownPolyline() {
        val track = launch(TrackTripActivity::class.java, Intent().putExtra("current_stage", "to_pick_customer")
            .putExtra("lat", "38.5").putExtra("lon", "-120.2").putExtra("trip_id", "0"))
        waitFor("map") { track.mapDriver != null }
        // drawPath reads routes[0].overview_polyline.points and draws the decoded points as the
        // map's last polyline.
        track.drawPath(JSONObject("{\"routes\":[{\"overview_polyline\":{\"points\":\"_p~iF~ps|U_ulLnnqC_mqNvxq`@\"}}]}"))
        assertEquals(listOf(LatLng(38.5, -120.2), LatLng(40.7, -120.95), LatLng(43.252, -126.453)),
            track.mapDriver!!.polylines.last().points)
    }

    @Test
    fun driverCancelsAfterWaiting() {
        val tripNo = accepted("DRV016", 16.0, 16.0)
        post("ReachDr", "tripNo" to tripNo, "drImage" to "")
        val track = trackTrip(16.0, 16.0)
        // Only after 120 s of waiting past arrival can the driver use the cancel option.
        idleFor(120000)
        track.findViewById<View>(R.id.cancel_trip_layout).performClick()
        confirm(app.getString(R.string.are_you_sure))
        confirm(app.getString(R.string.trip_cancelled))
        assertEquals(DriverHomeActivity::class.java.name, nextStarted())
        assertEquals("Cancelled", trip(tripNo).getString("status"))
    }

    @Test
    fun customerCancelsWhileTheDriverIsOnTheWay() {
        val tripNo = accepted("DRV017", 17.0, 17.0)
        val track = trackTrip(17.0, 17.0)
        // A customer cancel reaches the screen within 10 seconds: the cancelled screen opens,
        // tracking finishes, and destroying it disconnects the location client.
        customer("CancelTrip", "tripNo" to tripNo)
        val cancelled = follow(TripCancelledActivity::class.java, 10)
        assertTrue(track.isFinishing)
        destroy(track)
        assertFalse(track.mGoogleApiClient!!.isConnected)
        cancelled.findViewById<Button>(R.id.go_home_button).performClick()
        assertEquals(DriverHomeActivity::class.java.name, nextStarted())
    }

    @Test
    fun callTheCustomerAndNavigate() {
        accepted("DRV018", 18.0, 18.0)
        val track = trackTrip(18.0, 18.0)
        // The first attempt only requests CALL_PHONE; once it is granted, the same steps place the
        // call to the customer's number.
        track.findViewById<View>(R.id.call_customer).performClick()
        confirm(app.getString(R.string.call_customer_qn))
        assertEquals(Manifest.permission.CALL_PHONE, shadowOf(track).lastRequestedPermission.requestedPermissions[0])
        shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE)
        track.findViewById<View>(R.id.call_customer).performClick()
        confirm(app.getString(R.string.call_customer_qn))
        val call = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_CALL, call.action)
        assertEquals("tel:+966512345678", call.dataString)

        // The navigation icons open driving directions in the Google Maps app, to the pickup at
        // 18.01, 18.0 and to the drop-off at 18.05, 18.05.
        track.findViewById<View>(R.id.image_view_navigation_icon_customer_loc).performClick()
        val pickup = shadowOf(app).nextStartedActivity
        assertEquals("google.navigation:q=18.01,18.0&mode=d", pickup.dataString)
        assertEquals("com.google.android.apps.maps", pickup.`package`)
        track.findViewById<View>(R.id.image_view_navigation_icon_drop_off).performClick()
        assertEquals("google.navigation:q=18.05,18.05&mode=d", shadowOf(app).nextStartedActivity.dataString)
    }

    /**
     * Image bytes that both camera tests write as the captured photo, decoded from the Base64
     * literal with default flags.
     */
    private fun onePixelPng(): ByteArray = android.util.Base64.decode(
        "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNk+M9QDwADhgGAWjR9awAAAABJRU5ErkJggg==", 0)
}
