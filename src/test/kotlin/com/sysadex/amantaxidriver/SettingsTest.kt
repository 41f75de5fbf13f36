/*
 * Covers the settings screen's language switch and two helpers the screens rely on. LocaleManager
 * keeps the chosen language in its own preferences file. PermissionHandler sorts a permission
 * result into either a granted callback or a map of denied permissions.
 */
package com.sysadex.amantaxidriver

import android.content.Context
import android.content.pm.PackageManager
import android.widget.TextView
import com.sysadex.amantaxi.permissionhandler.PermissionHandler
import com.sysadex.amantaxidriver.utils.LocaleManager
import com.sysadex.amantaxidriver.views.SettingsActivity
import com.sysadex.amantaxidriver.views.SplashScreen
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/** Job 20, and the language and permission rules that the screens rest on. */
class SettingsTest : AppTest() {

    @Test
    fun changingTheLanguageRestartsFromTheSplashScreen() {
        val settings = launch(SettingsActivity::class.java)
        assertEquals(app.getString(R.string.change_language_to_arabic), text(settings, R.id.change_language_text_view))
        settings.findViewById<TextView>(R.id.change_language_text_view).performClick()
        // Confirming the restart prompt stores Arabic, starts the splash screen and finishes
        // settings.
        confirm(app.getString(R.string.lang_chnge_restart_appln))
        assertEquals("ar", LocaleManager.getLanguage(app))
        assertEquals(SplashScreen::class.java.name, nextStarted())
        assertTrue(settings.isFinishing)
    }

    @Test
    fun languageOutlivesTheAppsPreferencesAndDefaultsToEnglish() {
        assertEquals("en", LocaleManager.getLanguage(app))
        LocaleManager.setNewLocale(app, "ar")
        prefs.edit().clear().commit()
        assertEquals("ar", LocaleManager.getLanguage(app))
        // setLocale returns a context whose resources use the stored language.
        assertEquals("حسنا", LocaleManager.setLocale(app)!!.getString(R.string.ok))
        assertEquals("ar", app.getSharedPreferences("com.sysadex.amantaxidriverlocale", Context.MODE_PRIVATE)
            .getString("language", null))
    }

    @Test
    fun permissionResultsSplitIntoGrantedAndDenied() {
        var granted = false
        var denied: Map<String, *>? = null
        val names = arrayOf(android.Manifest.permission.ACCESS_FINE_LOCATION, android.Manifest.permission.CALL_PHONE)
        // When every result is granted, the granted callback runs.
        PermissionHandler.onRequestPermissionsResultReceived(1, names,
            intArrayOf(PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED), { granted = true }, { denied = it })
        assertTrue(granted)
        granted = false
        // With one denial the granted callback is not called, and the denied map holds only the
        // refused permission.
        PermissionHandler.onRequestPermissionsResultReceived(1, names,
            intArrayOf(PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED), { granted = true }, { denied = it })
        assertEquals(false, granted)
        assertEquals(setOf(android.Manifest.permission.CALL_PHONE), denied!!.keys)
    }
}
