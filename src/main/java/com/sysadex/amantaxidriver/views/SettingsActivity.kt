/*
 * Offers one setting that toggles the app language between Arabic and English. The label names the
 * other language; tapping it asks for confirmation, saves the other language through LocaleManager
 * and restarts the app from the splash screen.
 */
package com.sysadex.amantaxidriver.views

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.widget.TextView

import com.sysadex.amantaxi.extensions.customTitle
import com.sysadex.amantaxi.utils.UtilityFunctions
import com.sysadex.amantaxidriver.R
import com.sysadex.amantaxidriver.utils.LocaleManager

class SettingsActivity : AppCompatActivity() {
    override fun attachBaseContext(newBase: Context?) {
        // Attaches the context that LocaleManager.setLocale returns, so every string this activity
        // loads comes from that context.
        super.attachBaseContext(LocaleManager.setLocale(newBase))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_settings)

        val title = getString(R.string.settings)
        customTitle(title)

        // Only "ar", in any letter case, counts as Arabic; any other value shows the label for
        // switching to Arabic.
        if (LocaleManager.getLanguage(applicationContext).equals("ar", ignoreCase = true))
            findViewById<TextView>(R.id.change_language_text_view)
                .text = getString(R.string.chgn)
        else findViewById<TextView>(R.id.change_language_text_view)
            .text = getString(R.string.change_language_to_arabic)

        findViewById<TextView>(R.id.change_language_text_view).setOnClickListener() {
            UtilityFunctions.showAlertOnActivity(this, getString(R.string.lang_chnge_restart_appln),
                getString(R.string.yes), getString(R.string.no), true, true, {
                    //yes action
                    if (LocaleManager.getLanguage(applicationContext).equals("ar", ignoreCase = true)) {
                        LocaleManager.setNewLocale(this@SettingsActivity, "en")
                        this.recreate()

                    } else {
                        LocaleManager.setNewLocale(this@SettingsActivity, "ar")
                        this.recreate()
                    }
                    // Starting the splash screen and then calling finishAffinity closes this
                    // task's activities, so the app begins again under the saved language.
                    startActivity(Intent(this, SplashScreen::class.java))
                    finishAffinity()
                },{
                    //no action
                })
        }
    }
}
