/*
 * This Volley string request starts a trip. Volley calls getParams when it builds the request
 * body. The body carries the app language, the activity's trip number and the location name passed
 * in at construction.
 */
package com.sysadex.amantaxidriver.views

import com.android.volley.AuthFailureError
import com.android.volley.Response
import com.android.volley.toolbox.StringRequest
import com.sysadex.amantaxidriver.utils.LocaleManager

class StartTripRequest (private val activity : TrackTripActivity, private val locationName : String?,
                        method: Int, url: String, listener: Response.Listener<String>,
                        errorListener: Response.ErrorListener) : StringRequest(method, url, listener, errorListener){

    @Throws(AuthFailureError::class)
    override fun getParams(): Map<String, String> {
        val paramV: MutableMap<String, String> = HashMap()
        paramV["lang"] = LocaleManager.getLanguage(activity)
        // Both tripID and locationName must be set before the request is sent. The !! throws when
        // Volley reads the params, not when the request is created.
        paramV["tripNo"] = activity.tripID!!
        paramV["locName"] = locationName!!
        return paramV
    }
}
