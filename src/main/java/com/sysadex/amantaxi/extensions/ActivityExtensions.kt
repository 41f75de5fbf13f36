/*
 * Gives every AppCompatActivity a one-call title setter that hands the text to Activity.setTitle.
 */
package com.sysadex.amantaxi.extensions

import android.support.v7.app.AppCompatActivity

/**
 * Sets the screen's title in its action bar.
 */
fun AppCompatActivity.customTitle(title: String) {
    setTitle(title)
}
