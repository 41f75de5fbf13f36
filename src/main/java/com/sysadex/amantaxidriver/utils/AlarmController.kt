/*
 * Keeps at most one looping MediaPlayer. playSound tears down any current player and builds a new
 * one from the URI string; stopSound releases it.
 */
package com.sysadex.amantaxidriver.utils

import android.content.Context
import android.media.MediaPlayer
import android.net.Uri
import android.util.Log

/**
 * Plays a sound resource over and over until stopSound.
 */
class AlarmController(private val context: Context) {
    private var mediaPlayer: MediaPlayer? = null

    fun playSound(uri: String) {
        // Stopping first means two playSound calls in a row never leave two players running.
        stopSound()
        try {
            val player = MediaPlayer()
            // Stored before setup, so a failure during setDataSource or prepare still leaves the
            // player for stopSound to release.
            mediaPlayer = player
            player.setDataSource(context, Uri.parse(uri))
            player.isLooping = true
            player.prepare()
            player.start()
        } catch (e: Exception) {
            Log.e("AlarmController", "unable to play $uri", e)
        }
    }

    fun stopSound() {
        mediaPlayer?.let {
            if (it.isPlaying) {
                it.stop()
            }
            it.release()
        }
        mediaPlayer = null
    }
}
