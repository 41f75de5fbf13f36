/*
 * This Volley string request finishes a trip. getParams reads the trip number, distance, waiting
 * time and current position from the activity when Volley builds the body, not when the request is
 * created. It also adds the app language and the location name passed in.
 */
package com.sysadex.amantaxidriver.views

import com.android.volley.AuthFailureError
import com.android.volley.Response
import com.android.volley.toolbox.StringRequest
import com.sysadex.amantaxidriver.utils.LocaleManager

class TripFinishRequest (private val activity : TrackTripActivity, private val locationName : String?,
                         method: Int, url: String, listener: Response.Listener<String>,
                         errorListener: Response.ErrorListener) : StringRequest(method, url, listener, errorListener){

    @Throws(AuthFailureError::class)
    override fun getParams(): Map<String, String> {
        val paramV: MutableMap<String, String> = HashMap()
        paramV["lang"] = LocaleManager.getLanguage(activity)
        paramV["tripNo"] = activity.tripID!!
        // The value is divided by 1000, then rounded to the nearest whole number. For example,
        // 12345 gives 12.345, which rounds to 12, and 12500 rounds to 13.
        paramV["distance"] = "" + Math.round(activity.tripDistance / 1000).toString()
        paramV["waitTime"] = "" + activity.waitingTime.toString()
        // currentPosition must be non-null or the !! throws. It is read separately for lat and
        // lon.
        paramV["lat"] = activity.currentPosition!!.latitude.toString()
        paramV["lon"] = activity.currentPosition!!.longitude.toString()
        paramV["locName"] = locationName!!
        return paramV
    }
}
