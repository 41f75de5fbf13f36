/*
 * Shows a full-screen splash layout for 1500 ms, then opens the driver home screen or the login
 * screen based on a saved login flag. It finishes itself in both cases so Back does not return
 * here.
 */
package com.sysadex.amantaxidriver.views

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.support.v7.app.AppCompatActivity
import android.view.View

import com.sysadex.amantaxidriver.R
import com.sysadex.amantaxidriver.utils.LocaleManager

class SplashScreen : AppCompatActivity() {

    override fun attachBaseContext(newBase: Context?) {
        super.attachBaseContext(LocaleManager.setLocale(newBase))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_splash_screen)
        supportActionBar?.hide()
        window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_FULLSCREEN
        // Handler() binds to the looper of the thread running onCreate, which is the main thread,
        // so the delayed block runs on the UI thread.
        Handler().postDelayed({
            val prefs = getSharedPreferences(
                "com.sysadex.amantaxidriverprefs",
                Context.MODE_PRIVATE
            )
            // A missing flag reads as false, so a fresh install goes to LoginActivity.
            if (prefs.getBoolean("com.sysadex.amantaxidriverlogged_in", false)) {
                startActivity(Intent(applicationContext, DriverHomeActivity::class.java))
                finish()
            } else {
                startActivity(Intent(applicationContext, LoginActivity::class.java))
                finish()
            }
        }, 1500)
    }
}
