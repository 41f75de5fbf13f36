/*
 * Exercises the login screen: entering a driver key in the pin view and pressing OK, checking the
 * key before any request, switching the screen's language and asking for runtime permissions. A
 * successful login is read back from shared preferences and from the backend, which accepts a
 * location update from the device id stored at login. Failures are told apart by their dialogs: a
 * local key check, no connection, a server refusal, or a failed request under networkDown.
 */
package com.sysadex.amantaxidriver

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.provider.Settings
import android.widget.Button
import com.sysadex.amantaxidriver.utils.LocaleManager
import com.sysadex.amantaxidriver.views.DriverHomeActivity
import com.sysadex.amantaxidriver.views.LoginActivity
import me.philio.pinentry.PinEntryView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/** Jobs 2 to 4: logging in, the login screen's language, the runtime permissions. */
class LoginTest : AppTest() {

    /**
     * Launches a fresh login screen on each call, so every attempt starts from an empty pin view.
     */
    private fun logIn(key: String): LoginActivity {
        val login = launch(LoginActivity::class.java)
        login.findViewById<PinEntryView>(R.id.unlock_key_edit_text).setText(key)
        login.findViewById<Button>(R.id.button_ok).performClick()
        return login
    }

    @Test
    fun logInStoresTheDeviceAndOpensHome() {
        logIn("DRV001")
        // The logged_in flag is written when login succeeds, so waiting on it marks the point
        // where home has been started.
        waitFor("home") { prefs.getBoolean("com.sysadex.amantaxidriverlogged_in", false) }
        assertEquals(DriverHomeActivity::class.java.name, nextStarted())
        assertEquals("DRV001", prefs.getString("com.sysadex.amantaxidriveruser_id", null))
        val deviceId = prefs.getString("com.sysadex.amantaxidriverdevice_id", null)!!
        // The stored device id is the key followed by an underscore and a per-device part.
        assertTrue(deviceId.startsWith("DRV001_"))
        // the backend holds this device as the driver's current one
        val reply = post("UpdateUserLoc", "deviceId" to deviceId, "uniqueId" to "DRV001", "lat" to "1", "lon" to "1")
        assertEquals("true", reply.getString("status"))
    }

    @Test
    fun keyIsCheckedBeforeAnythingIsSent() {
        // Both the empty key and the five-character DRV01 are refused locally with the same
        // prompt; each dialog is dismissed so the next alert check cannot find the old one.
        logIn("")
        assertNotNull(alert(app.getString(R.string.please_enter_your_key)))
        dialog()!!.dismiss()
        logIn("DRV01")
        assertNotNull(alert(app.getString(R.string.please_enter_your_key)))
        dialog()!!.dismiss()
        // With no connection a well-formed key stops at unable to connect before any request is
        // sent.
        offline()
        logIn("DRV001")
        assertNotNull(alert(app.getString(R.string.unable_to_connect)))
    }

    @Test
    fun refusedKeyShowsTheServerMessageAndFailedRequestAsksToTryLater() {
        logIn("ZZZ999")
        // An unknown key gets the server's own message, and the logged_in flag stays false.
        waitFor("server message") { alert("Invalid key") != null }
        assertFalse(prefs.getBoolean("com.sysadex.amantaxidriverlogged_in", false))
        networkDown {
            logIn("DRV001")
            waitFor("try again later") { alert(app.getString(R.string.try_again_later)) != null }
        }
        assertFalse(prefs.getBoolean("com.sysadex.amantaxidriverlogged_in", false))
    }

    @Test
    fun languageButtonSwitchesBetweenEnglishAndArabic() {
        val login = launch(LoginActivity::class.java)
        // The language button names the other language: Arabic while the screen is in English,
        // English once it is in Arabic.
        assertEquals(app.getString(R.string.arabic), text(login, R.id.language_button))
        login.findViewById<Button>(R.id.language_button).performClick()
        // Pressing it recreates the activity, so the test waits until the current instance differs
        // from the one it holds.
        waitFor("recreate") { current(login) !== login }
        assertEquals("ar", LocaleManager.getLanguage(app))
        val arabic = current(login)
        assertEquals("English", text(arabic, R.id.language_button))
        assertEquals("حسنا", arabic.getString(R.string.ok))
        arabic.findViewById<Button>(R.id.language_button).performClick()
        waitFor("recreate") { current(login) !== arabic }
        assertEquals("en", LocaleManager.getLanguage(app))
    }

    @Test
    fun permissionsAreAskedOnceGrantedAndDenialOffersSettings() {
        val first = launch(LoginActivity::class.java)
        val asked = shadowOf(first).lastRequestedPermission
        // The first launch asks for nine permissions under request code 200.
        assertEquals(200, asked.requestCode)
        assertEquals(9, asked.requestedPermissions.size)
        grantLocation()
        // Only the location permissions are granted in the result, and the second launch no longer
        // asks for fine location, so granted permissions are left out of later requests.
        first.onRequestPermissionsResult(200, asked.requestedPermissions,
            IntArray(9) { if (asked.requestedPermissions[it].contains("LOCATION")) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED })
        val second = launch(LoginActivity::class.java)
        assertFalse(shadowOf(second).lastRequestedPermission.requestedPermissions.contains(Manifest.permission.ACCESS_FINE_LOCATION))

        // home without the location permission asks for it; a denial offers the settings screen
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        loggedInAs("DRV002")
        val home = launch(DriverHomeActivity::class.java)
        // Home asks for location under code 102 when the permission is missing; a denial, once
        // confirmed, opens the app details settings screen.
        waitFor("permission request") { shadowOf(home).lastRequestedPermission?.requestCode == 102 }
        home.onRequestPermissionsResult(102, arrayOf(Manifest.permission.ACCESS_COARSE_LOCATION), intArrayOf(PackageManager.PERMISSION_DENIED))
        confirm(app.getString(R.string.permission_denied_manually))
        val settings: Intent = shadowOf(app).nextStartedActivity
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.action)
    }
}
