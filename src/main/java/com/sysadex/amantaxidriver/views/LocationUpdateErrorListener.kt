/*
 * Volley error listener that ignores every error, so failures go unreported.
 */
package com.sysadex.amantaxidriver.views

import com.android.volley.Response
import com.android.volley.VolleyError

object LocationUpdateErrorListener : Response.ErrorListener {
    override fun onErrorResponse(error: VolleyError?) {
    }
}
