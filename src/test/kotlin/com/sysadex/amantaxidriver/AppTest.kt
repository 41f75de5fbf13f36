/*
 * Base class for the Robolectric tests. It launches activities through controllers it remembers,
 * sets device state through shadows, calls the backend with its own small POST helper, and polls
 * the main looper while background requests finish. Subclasses call loggedInAs before opening a
 * screen that needs a driver, then move between screens with launch, follow, started and waitFor.
 * The two @After hooks undo state that would otherwise carry into the next test: timers still
 * running in activities, and FileProvider's static cache.
 */
package com.sysadex.amantaxidriver

import android.Manifest
import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.location.Location
import android.net.ConnectivityManager
import android.location.LocationManager
import android.os.Looper
import android.provider.Settings
import android.support.v4.content.FileProvider
import android.widget.Button
import android.widget.TextView
import com.sysadex.amantaxidriver.utils.DriverApplication
import com.sysadex.amantaxidriver.views.DriverHomeActivity
import com.sysadex.amantaxidriver.views.FinishTripActivity
import com.sysadex.amantaxidriver.views.TrackTripActivity
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.fail
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.time.Duration

/**
 * Runs the app under Robolectric against the backend stand-in: the device's part (permissions,
 * location, settings) done the Robolectric way, the backend reached over https like the app.
 */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    /**
     * Every controller built in this test, in launch order. destroy and current search it from the
     * end, and stopTimers walks all of it.
     */
    private val controllers = ArrayList<ActivityController<out Activity>>()

    val app: DriverApplication get() = RuntimeEnvironment.getApplication() as DriverApplication
    /**
     * The preferences file the app reads its login state from; loggedInAs writes its keys here.
     */
    val prefs get() = app.getSharedPreferences("com.sysadex.amantaxidriverprefs", Context.MODE_PRIVATE)

    @After
    fun stopTimers() {
        // Cancels the timers of each launched screen type that has them. A timer that never
        // started is null and is skipped.
        for (controller in controllers) {
            when (val activity = controller.get()) {
                is DriverHomeActivity -> activity.updateLocationTimer?.cancel()
                is TrackTripActivity -> {
                    activity.updateLocationTimer?.cancel()
                    activity.trackCustomerTimer?.cancel()
                }
                is FinishTripActivity -> activity.paymentMethodTimer?.cancel()
            }
        }
    }

    /** FileProvider keeps each authority's folders in a static cache, which outlives a test's app. */
    @After
    fun forgetFileProviderFolders() {
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
    }

    /**
     * setup drives the activity through create, start, resume and visible, so the returned screen
     * is ready to be clicked.
     */
    fun <T : Activity> launch(type: Class<T>, intent: Intent? = null): T {
        val controller = Robolectric.buildActivity(type, intent)
        controllers.add(controller)
        return controller.setup().get()
    }

    /** Waits for the app to start an activity, and takes its intent. */
    fun started(what: String, seconds: Long = 15): Intent {
        // Peeks first, so the intent stays queued until the wait succeeds, then takes it off the
        // queue.
        waitFor(what, seconds) { shadowOf(app).peekNextStartedActivity() != null }
        return shadowOf(app).nextStartedActivity
    }

    /** Waits for the app to start an activity of this type, and starts it as Android would. */
    fun <T : Activity> follow(type: Class<T>, seconds: Long = 15): T {
        // Fails with the actual class name when the app started a different screen; otherwise it
        // launches the expected one with the same intent and extras.
        val intent = started(type.simpleName, seconds)
        if (intent.component?.className != type.name) throw AssertionError("started ${intent.component?.className}")
        return launch(type, intent)
    }

    /** Destroys the activity as Android does once it has finished or is reclaimed. */
    fun destroy(activity: Activity) {
        // Finds the latest controller holding this exact instance and runs it through pause, stop
        // and destroy, so the activity's teardown code runs.
        controllers.last { it.get() === activity }.pause().stop().destroy()
    }

    /** The activity that the given one has become, after a recreate. */
    fun <T : Activity> current(activity: T): T {
        // Matches by class, not identity, so after a recreate it returns the newest instance of
        // that screen.
        @Suppress("UNCHECKED_CAST")
        return controllers.last { it.get().javaClass == activity.javaClass }.get() as T
    }

    /**
     * Takes the next started intent off the queue and returns only its class name, or null when
     * nothing was started.
     */
    fun nextStarted(): String? = shadowOf(app).nextStartedActivity?.component?.className

    /**
     * Clears the active network, so ConnectivityReceiver.isConnected returns false from then on.
     */
    fun offline() = shadowOf(app.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(null)

    /** Every request fails to connect while the block runs, as when the route to the server is down. */
    fun networkDown(block: () -> Unit) {
        // These system properties are process-wide, so this class's own post calls inside the
        // block fail too. The finally block clears them even when the block throws.
        System.setProperty("https.proxyHost", "127.0.0.1")
        System.setProperty("https.proxyPort", "9")
        try {
            block()
        } finally {
            System.clearProperty("https.proxyHost")
            System.clearProperty("https.proxyPort")
        }
    }

    /**
     * Grants both location permissions; GPSTracker accepts either one.
     */
    fun grantLocation() = shadowOf(app).grantPermissions(
        Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)

    /** High-accuracy location mode, GPS on, and a fix at the given place. */
    fun fixAt(lat: Double, lon: Double) {
        Settings.Secure.putInt(app.contentResolver, Settings.Secure.LOCATION_MODE, 3)
        val manager = app.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        // Enables GPS, the provider GPSTracker asks first, so the simulated location comes from
        // the provider it prefers.
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        val location = Location(LocationManager.GPS_PROVIDER)
        location.latitude = lat
        location.longitude = lon
        location.time = System.currentTimeMillis()
        // Becomes the last known location that GPSTracker.getLocation reads.
        shadowOf(manager).simulateLocation(location)
    }

    /** Logs the driver in at the backend and stores what LoginActivity stores. */
    fun loggedInAs(key: String) {
        // The device id is derived from the key, so each driver gets a stable id of its own; for
        // example, key A1 gives A1_test.
        val deviceId = key + "_test"
        // Logs in at the backend before the preferences are written, so the stored device id
        // matches the one the backend knows.
        post("LoginUser", "deviceId" to deviceId, "userUniqueId" to key)
        // commit writes synchronously, so a screen launched right after sees the login.
        prefs.edit().putString("com.sysadex.amantaxidriverdevice_id", deviceId)
            .putString("com.sysadex.amantaxidriveruser_id", key)
            .putBoolean("com.sysadex.amantaxidriverlogged_in", true).commit()
    }

    /** Lets the sounds play: Robolectric's media player wants to know each source. */
    fun knowTones() {
        // Each tone is registered under the same android.resource URI the app plays it from;
        // Robolectric's player rejects sources it has not been told about.
        for (name in listOf(R.raw.request_tone, R.raw.waitingtone)) {
            // MediaInfo gets a duration of 3600000 ms, which is one hour, and no preparation
            // delay, so a looping tone keeps playing through any test.
            ShadowMediaPlayer.addMediaInfo(
                DataSource.toDataSource(app, android.net.Uri.parse("android.resource://${app.packageName}/$name")),
                ShadowMediaPlayer.MediaInfo(3600000, 0))
        }
    }

    /**
     * Calls a driver API method by name with form parameters and returns the parsed JSON reply.
     */
    fun post(call: String, vararg params: Pair<String, String>) =
        request("https://backend.example/api/DriverApp.asmx/$call", *params)

    /**
     * Calls the customer side of the backend; trip uses it to read a trip back.
     */
    fun customer(call: String, vararg params: Pair<String, String>) =
        request("https://backend.example/customer/$call", *params)

    /** The trip as the backend holds it. */
    fun trip(tripNo: String): JSONObject = customer("Trip", "tripNo" to tripNo).getJSONObject("data")

    private fun request(url: String, vararg params: Pair<String, String>): JSONObject {
        // Only values are URL-encoded; keys are written as they are, so they must be plain names.
        // For example, deviceId with A1_test gives deviceId=A1_test.
        val body = params.joinToString("&") { it.first + "=" + URLEncoder.encode(it.second, "UTF-8") }
        // Runs on the test thread and blocks, so backend setup is finished before the test
        // continues.
        val connection = URL(url).openConnection() as HttpURLConnection
        connection.requestMethod = "POST"
        connection.doOutput = true
        connection.outputStream.use { it.write(body.toByteArray()) }
        // An error status makes inputStream throw and the test fails; a reply that is not a JSON
        // object fails in JSONObject.
        return JSONObject(connection.inputStream.use { it.readBytes().toString(Charsets.UTF_8) })
    }

    /** Runs the main looper until the condition holds, while network threads answer. */
    fun waitFor(what: String, seconds: Long = 15, condition: () -> Boolean) {
        // The deadline is wall-clock time. The default 15 s allows at most about 300 rounds of
        // idle, check and 50 ms sleep.
        val end = System.currentTimeMillis() + seconds * 1000
        while (System.currentTimeMillis() < end) {
            // Idling runs the main-looper tasks that network threads have posted in the meantime.
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            // Sleeping off the main looper gives network threads real time to answer.
            Thread.sleep(50)
        }
        // The failure message names what never happened.
        fail("timed out waiting for $what")
    }

    /**
     * Advances the paused main looper's clock by the given time and runs the delayed posts that
     * fall due within it.
     */
    fun idleFor(millis: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

    /**
     * Only a dialog that is showing counts; if the latest dialog is already dismissed, this gives
     * null.
     */
    fun dialog(): Dialog? = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }

    /** The showing alerts with this message, the latest last. */
    fun alerts(message: String): List<Dialog> = ShadowDialog.getShownDialogs().filter {
        // Matches on the custom alert's message view, so dialogs without that view, such as
        // progress dialogs, are skipped.
        it.isShowing && it.findViewById<TextView>(R.id.message_tv)?.text?.toString() == message
    }

    /** The showing alert with this message, the latest first. */
    fun alert(message: String): Dialog? = alerts(message).lastOrNull()

    /** Waits for the app's alert with this message and presses its OK button. */
    fun confirm(message: String) {
        waitFor("alert '$message'") { alert(message) != null }
        // Presses OK on the newest matching alert, which dismisses it and then runs its positive
        // action.
        alert(message)!!.findViewById<Button>(R.id.ok_button).performClick()
    }

    /**
     * A missing view id throws a NullPointerException here instead of returning empty text.
     */
    fun text(activity: Activity, id: Int) = activity.findViewById<TextView>(id).text.toString()
}
