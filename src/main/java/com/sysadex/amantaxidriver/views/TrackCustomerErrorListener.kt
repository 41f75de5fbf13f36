/*
 * Discards any Volley error it receives, so a failed request reports nothing.
 */
package com.sysadex.amantaxidriver.views

import com.android.volley.Response
import com.android.volley.VolleyError

object TrackCustomerErrorListener : Response.ErrorListener {
    override fun onErrorResponse(error: VolleyError?) {
    }
}
