/*
 * Overrides both paint hooks so the given Typeface is used when text is measured and when it is
 * drawn, instead of a typeface looked up by family name.
 */
package com.sysadex.amantaxidriver.utils

import android.graphics.Paint
import android.graphics.Typeface
import android.text.TextPaint
import android.text.style.TypefaceSpan

/**
 * A TypefaceSpan that draws its text with the given typeface.
 */
class CustomTypefaceSpan(family: String, private val typeface: Typeface) : TypefaceSpan(family) {

    override fun updateDrawState(ds: TextPaint) {
        applyTypeface(ds)
    }

    override fun updateMeasureState(paint: TextPaint) {
        applyTypeface(paint)
    }

    /**
     * Replaces the paint's typeface outright, so styles set by other spans are not merged in.
     */
    private fun applyTypeface(paint: Paint) {
        paint.typeface = typeface
    }
}
