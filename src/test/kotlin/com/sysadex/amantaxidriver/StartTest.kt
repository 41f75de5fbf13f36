/*
 * Launches the splash screen twice and idles the main looper to pin the routing delay: nothing
 * starts at 1400 ms, login starts by 1500 ms, and once the logged_in flag is set the same delay
 * leads to home.
 */
package com.sysadex.amantaxidriver

import com.sysadex.amantaxidriver.views.DriverHomeActivity
import com.sysadex.amantaxidriver.views.LoginActivity
import com.sysadex.amantaxidriver.views.SplashScreen
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

/** Job 1: the launcher activity routes by the stored login flag after 1.5 s. */
class StartTest : AppTest() {

    @Test
    fun startLandsOnLoginThenHomeOnceLoggedIn() {
        launch(SplashScreen::class.java)
        idleFor(1400)
        assertNull(nextStarted())
        idleFor(100)
        val landed = nextStarted()
        println("SplashScreen landed on $landed")
        assertEquals(LoginActivity::class.java.name, landed)

        prefs.edit().putBoolean("com.sysadex.amantaxidriverlogged_in", true).commit()
        launch(SplashScreen::class.java)
        idleFor(1500)
        assertEquals(DriverHomeActivity::class.java.name, nextStarted())
    }
}
