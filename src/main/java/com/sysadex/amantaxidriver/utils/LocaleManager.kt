/*
 * Stores a language code and rebuilds a context whose configuration carries that language.
 * Activities call setLocale from attachBaseContext, so every screen inflates in the stored
 * language. setNewLocale both saves a new choice and applies it.
 */
package com.sysadex.amantaxidriver.utils

import android.content.Context
import android.content.res.Configuration
import java.util.Locale

/**
 * Keeps the chosen language (en or ar) in preferences of its own, so that clearing the app's
 * preferences on logout keeps it, and applies it to a context.
 */
object LocaleManager {
    private const val PREFERENCES = "com.sysadex.amantaxidriverlocale"
    private const val LANGUAGE_KEY = "language"

    /**
     * Returns the context in the stored language.
     */
    @JvmStatic
    fun setLocale(context: Context?): Context? =
        context?.let { updateResources(it, getLanguage(it)) }

    /**
     * Falls back to en when nothing has been stored yet.
     */
    @JvmStatic
    fun getLanguage(context: Context): String =
        context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
            .getString(LANGUAGE_KEY, "en") ?: "en"

    /**
     * Stores the language and returns the context in it.
     */
    @JvmStatic
    fun setNewLocale(context: Context, language: String): Context {
        // commit writes synchronously, so the choice is saved before the new context is built.
        context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).edit()
            .putString(LANGUAGE_KEY, language).commit()
        return updateResources(context, language)
    }

    private fun updateResources(context: Context, language: String): Context {
        val locale = Locale(language)
        // Also changes the JVM default locale, which affects formatting across the whole process,
        // not only this context.
        Locale.setDefault(locale)
        val configuration = Configuration(context.resources.configuration)
        configuration.setLocale(locale)
        // Layout direction follows the locale, so ar turns screens right-to-left.
        configuration.setLayoutDirection(locale)
        // Returns a new context; the context passed in keeps its old configuration.
        return context.createConfigurationContext(configuration)
    }
}
