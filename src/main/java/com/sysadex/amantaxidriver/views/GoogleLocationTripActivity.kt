/*
 * Turns a coordinate-bearing intent URI into a trip booking screen for a driver. onCreate parses
 * the first two decimal numbers of the URI into the latitude and longitude strings. onMapReady
 * uses them to centre the map and place a customer marker, and GetLocationNameBackground sends
 * them to the Google Geocoding API to show a readable address. The driver enters the customer's
 * phone number through a country code picker; once the number passes the checks, mobileNumber is
 * set and AddTripBg posts the coordinates, the stored driver id and that number to the trip
 * service. A successful reply opens TrackTripActivity and clears the task, while other replies
 * show the server's message.
 */
package com.sysadex.amantaxidriver.views

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Typeface
import android.os.AsyncTask
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.text.Editable
import android.text.TextWatcher
import android.util.DisplayMetrics
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.RelativeLayout
import android.widget.TextView

import com.sysadex.amantaxi.utils.ConnectivityReceiver
import com.sysadex.amantaxi.utils.UtilityFunctions
import com.sysadex.amantaxidriver.R
import com.sysadex.amantaxidriver.utils.JsonParser
import com.sysadex.amantaxidriver.utils.LocaleManager
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.MarkerOptions
import com.hbb20.CountryCodePicker

import java.util.regex.Pattern

import org.json.JSONException
import org.json.JSONObject

class GoogleLocationTripActivity : AppCompatActivity(), OnMapReadyCallback {

    /**
     * Null until onMapReady assigns it; moveToDriverLocation and addPassengerMarker dereference it
     * with !!, so they must only run after the map callback.
     */
    var googleMap : GoogleMap? = null

    var sharedPreferences: SharedPreferences? = null

    var url = ""
    var latitude = ""
    var longitude = ""

    /**
     * Filled from the picker just before AddTripBg runs, because doInBackground reads it off the
     * main thread.
     */
    var mobileNumber = ""

    override fun onMapReady(map: GoogleMap?) {
        googleMap = map
        // Turns off the compass and the marker toolbar so the map only shows the pickup point.
        googleMap!!.uiSettings.isCompassEnabled = false
        googleMap!!.uiSettings.isMapToolbarEnabled = false
        // The coordinates were parsed in onCreate before getMapAsync was requested, so they are
        // already set when this callback arrives.
        moveToDriverLocation()
    }

    override fun onCreate(savedInstanceState : Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_google_location_trip)
        var title = getString(R.string.amantaxi_add_trip)
        UtilityFunctions.setTitle(supportActionBar!!, this, title)
        val intentData = intent.data
        url = intentData.scheme + ":" + intentData.schemeSpecificPart
        val coord = intentData.schemeSpecificPart
        // The first two decimal numbers in the URI are taken as latitude and longitude
        var cnt = 1
        // For "24.7136,46.6753?z=15" the pattern matches "24.7136" and then "46.6753". The "15"
        // has no decimal point and is skipped, and a leading minus is kept, so "-33.86" stays
        // negative. Later matches are still found but ignored once cnt reaches 3.
        val m = Pattern.compile("(\\-?[0-9]+\\.[0-9]+)").matcher(coord)
        while(m.find()){
            if (cnt == 1) {
                latitude = m.group(1)
                cnt++
            } else if (cnt == 2){
                longitude = m.group(1)
                cnt++
            }
        }
        // The map is requested asynchronously, and onMapReady runs later on the main thread.
        val mapFragment = supportFragmentManager.findFragmentById(R.id.map_view_driver) as SupportMapFragment
        mapFragment.getMapAsync(this)
        // The address lookup is only attempted when online; otherwise the text view keeps whatever
        // the layout gives it.
        if (ConnectivityReceiver.isConnected()){
            GetLocationNameBackground().execute()
        }
        findViewById<EditText>(R.id.editText_carrierNumber).addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                // A leading zero is not allowed in the carrier number
                if (s!!.length == 1) {
                    if (s.toString() == "0") {
                        findViewById<EditText>(R.id.editText_carrierNumber).setText("")
                    }
                }
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

            }
        })
        // The same font is applied to the picker and to its country selection dialog.
        val customTypeface = Typeface.createFromAsset(assets, "fonts/cairo_regular.ttf")
        findViewById<CountryCodePicker>(R.id.ccp).setTypeFace(customTypeface)
        findViewById<CountryCodePicker>(R.id.ccp).setDialogTypeFace(customTypeface)
        // Registering the field lets the picker judge isValidFullNumber and build
        // fullNumberWithPlus from the selected country code plus the typed digits.
        findViewById<CountryCodePicker>(R.id.ccp).registerCarrierNumberEditText(findViewById<EditText>(R.id.editText_carrierNumber))
        // Preselects the country by its name code and hides that code next to the picker.
        findViewById<CountryCodePicker>(R.id.ccp).setCountryForNameCode("SA")
        findViewById<CountryCodePicker>(R.id.ccp).showNameCode(false)
        sharedPreferences = getSharedPreferences("com.sysadex.amantaxidriverprefs", Context.MODE_PRIVATE)
        // The login flag is read from the app's private preferences, and a missing flag counts as
        // false. On OK the user goes to LoginActivity, and finishAffinity drops this screen
        // together with the activities below it.
        if (!sharedPreferences!!.getBoolean("com.sysadex.amantaxidriverlogged_in", false)) {
            title = getString(R.string.not_logged_in_login_to_continue)
            val confirmText = getString(R.string.ok)
            UtilityFunctions.showAlertOnActivity(this, title, confirmText, "", false, false, {
                val intent = Intent(this, LoginActivity::class.java)
                startActivity(intent)
                finishAffinity()
            }, {

            })
        }
        findViewById<Button>(R.id.add_trip_button).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v : View) {
                // Three checks run in order, and each returns early. An empty field gets an inline
                // error and focus, a number the picker rejects shows an alert, and a lack of
                // connectivity shows an alert instead of starting the request.
                if (findViewById<EditText>(R.id.editText_carrierNumber).text.toString().length == 0) {
                    findViewById<EditText>(R.id.editText_carrierNumber).error = getString(R.string.pls_enter_mobile_number)
                    findViewById<EditText>(R.id.editText_carrierNumber).requestFocus()
                    return
                }
                if (!findViewById<CountryCodePicker>(R.id.ccp).isValidFullNumber) {
                    val title = getString(R.string.invalid_mobile_number)
                    val confirmText = getString(R.string.ok)
                    UtilityFunctions.showAlertOnActivity(this@GoogleLocationTripActivity, title, confirmText, "", false, true, {

                    }, {

                    })
                    return
                }
                if (ConnectivityReceiver.isConnected()) {
                    // Assigned before execute so that the background task sends this exact number.
                    mobileNumber = findViewById<CountryCodePicker>(R.id.ccp).fullNumberWithPlus
                    AddTripBg().execute()
                } else {
                    val title = getString(R.string.unable_to_connect)
                    val confirmText = getString(R.string.ok)
                    UtilityFunctions.showAlertOnActivity(this@GoogleLocationTripActivity, title, confirmText, "", false, true, {

                    }, {

                    })
                }
            }
        })
    }

    private fun moveToDriverLocation() {
        // The string coordinates are converted here; zoom 14 frames the point, and the marker is
        // then drawn at the same place.
        googleMap!!.moveCamera(CameraUpdateFactory.newLatLngZoom(LatLng(latitude.toDouble(), longitude.toDouble()), 14f))
        addPassengerMarker(false)
    }

    private fun addPassengerMarker(isAddNew : Boolean) {
        // Inflates the marker layout without a parent and turns it into a bitmap icon, because map
        // markers take bitmaps rather than views.
        val inflater = getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val marker = inflater.inflate(R.layout.customer_marker, null)
        if (marker != null) {
            googleMap!!.addMarker(MarkerOptions().position(LatLng(latitude.toDouble(), longitude.toDouble())).icon(BitmapDescriptorFactory.fromBitmap(createDrawableFromView(this, marker))))
        }
    }

    /**
     * Renders an unattached view into a bitmap. The view gets wrap-content layout params, is
     * measured and laid out against the display's pixel size, and is then drawn onto a canvas
     * backed by an ARGB_8888 bitmap of its measured width and height. The context must be an
     * Activity, since the cast is used to reach the window manager.
     */
    private fun createDrawableFromView(context: Context, view: View): Bitmap {
        val displayMetrics = DisplayMetrics()
        (context as Activity).windowManager.defaultDisplay.getMetrics(displayMetrics)
        view.layoutParams = RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT)
        view.measure(displayMetrics.widthPixels, displayMetrics.heightPixels)
        view.layout(0, 0, displayMetrics.widthPixels, displayMetrics.heightPixels)
        view.buildDrawingCache()
        val bitmap = Bitmap.createBitmap(view.measuredWidth, view.measuredHeight, Bitmap.Config.ARGB_8888)

        val canvas = Canvas(bitmap)
        view.draw(canvas)
        return  bitmap
    }

    /**
     * Reverse-geocodes latitude and longitude into a single address line for
     * type_location_text_view.
     */
    private inner class GetLocationNameBackground : AsyncTask<Void, Void, String>() {

        var locationNameParser: JsonParser? = null

        override fun onPreExecute() {
            super.onPreExecute()
            // The parser is created on the main thread before doInBackground uses it.
            locationNameParser = JsonParser()
        }

        override fun doInBackground(vararg params: Void?): String {
            val hashMap = HashMap<String, String>()
            // latlng is "lat,lon" exactly as parsed, and the language follows the app locale so
            // the address comes back in that language.
            hashMap.put("latlng", latitude + "," + longitude)
            hashMap.put("sensor", "true")
            hashMap.put("key", "YOUR_GOOGLE_MAPS_API_KEY")
            hashMap.put("language", LocaleManager.getLanguage(this@GoogleLocationTripActivity))
            val jsonObject = locationNameParser!!.makeHttpRequest("https://maps.googleapis.com/maps/api/geocode/json", "GET", hashMap)
            if (jsonObject != null) {
                try {
                    // getJSONArray throws JSONException when results is absent, and that is caught
                    // below. The first result is taken as the address. An empty array, as in a
                    // reply with no matches, makes getJSONObject(0) throw and yields the fallback
                    // text.
                    val results = jsonObject.getJSONArray("results")
                    if (results != null) {
                        return try {
                            results.getJSONObject(0).getString("formatted_address")
                        } catch (e: JSONException) {
                            e.printStackTrace()
                            getString(R.string.unable_to_fetch_address_info)
                        }
                    } else {
                        return getString(R.string.unable_to_fetch_address_info)
                    }
                } catch (e: JSONException) {
                    e.printStackTrace()
                }
            }
            // Reached when the request returned null or the reply had no results, so every failure
            // ends in the same fallback string.
            return getString(R.string.unable_to_fetch_address_info)
        }

        override fun onPostExecute(result: String?) {
            super.onPostExecute(result)
            var locationName = result
            // A null or empty result is replaced with the fallback text before it is shown.
            if (locationName == null || locationName.isEmpty()) {
                locationName = getString(R.string.unable_to_fetch_address_info)
            }
            if (locationName != null) {
                findViewById<TextView>(R.id.type_location_text_view).text = locationName
                findViewById<TextView>(R.id.type_location_text_view).isSelected = true
            }
        }
    }

    /**
     * Posts the booking and routes the driver according to the reply's status.
     */
    inner class AddTripBg : AsyncTask<Void, Void, JSONObject>() {

        /**
         * A separate preferences handle, opened in onPreExecute on the main thread rather than
         * shared with the activity's field.
         */
        var sharedPreferences : SharedPreferences? = null
        var jsonParser : JsonParser? = null

        override fun onPreExecute() {
            super.onPreExecute()
            sharedPreferences = getSharedPreferences("com.sysadex.amantaxidriverprefs", Context.MODE_PRIVATE)
            jsonParser = JsonParser()
            var title = getString(R.string.please_wait)
            // The progress dialog is shown before the request, and onPostExecute hides it first so
            // that every outcome dismisses it.
            UtilityFunctions.showProgressDialog(this@GoogleLocationTripActivity, false, title)
        }

        override fun doInBackground(vararg params: Void?): JSONObject? {
            val hashMap = HashMap<String, String>()
            hashMap.put("lang", LocaleManager.getLanguage(this@GoogleLocationTripActivity))
            // Sends the driver id stored at login, or an empty string when none is stored.
            hashMap.put("drUniqueId", sharedPreferences!!.getString("com.sysadex.amantaxidriveruser_id", ""))
            hashMap.put("startLat", latitude)
            hashMap.put("startLon", longitude)
            hashMap.put("custMobileNo", mobileNumber)
            // Returns the parser's JSON reply, or null, which onPostExecute treats as a failed
            // attempt.
            val jsonObject = jsonParser!!.makeHttpRequest("https://taxi-service.example/api/DriverApp.asmx/BookCTrip", "POST", hashMap)
            return jsonObject
        }

        override fun onPostExecute(result: JSONObject?) {
            super.onPostExecute(result)
            UtilityFunctions.hideProgressDialog()
            if (result != null) {
                // "true" opens tracking. "alreadyAccepted" and "alreadyCancelled" show the server
                // message and send the driver home on OK. Any other status shows the message and
                // keeps this screen open for another try.
                if (result.getString("status") == "true") {
                    val trackTripIntent = Intent(this@GoogleLocationTripActivity, TrackTripActivity::class.java)
                    trackTripIntent.putExtra("lat", result.getJSONObject("data").getString("lat"))
                    trackTripIntent.putExtra("lon", result.getJSONObject("data").getString("lon"))
                    trackTripIntent.putExtra("full_name", result.getJSONObject("data").getString("fullName"))
                    trackTripIntent.putExtra("mobile_no", result.getJSONObject("data").getString("mobileNo"))
                    // Tracking starts at the stage of driving to pick up the customer.
                    trackTripIntent.putExtra("current_stage", "to_pick_customer")
                    // Drop-off extras are added only when the server returns a non-empty drop-off
                    // latitude.
                    if (result.getJSONObject("data").getString("dropOffLat").length > 0) {
                        trackTripIntent.putExtra("drop_lat", result.getJSONObject("data").getString("dropOffLat"))
                        trackTripIntent.putExtra("drop_lon", result.getJSONObject("data").getString("dropOffLon"))
                    }
                    trackTripIntent.putExtra("trip_id", result.getJSONObject("data").getString("tripNo"))
                    startActivity(trackTripIntent)
                    // finishAffinity closes this screen and the activities below it, so Back does
                    // not return to the booking form.
                    finishAffinity()
                } else if (result.getString("status") == "alreadyAccepted") {
                    val message = result.getString("message")
                    val positiveButtonText = getString(R.string.ok)
                    UtilityFunctions.showAlertOnActivity(this@GoogleLocationTripActivity, message, positiveButtonText, "", false, true, {
                        val intent = Intent(this@GoogleLocationTripActivity, DriverHomeActivity::class.java)
                        startActivity(intent)
                        finishAffinity()
                    }, {

                    })
                } else if (result.getString("status") == "alreadyCancelled") {
                    val message = result.getString("message")
                    val positiveButtonText = getString(R.string.ok)
                    UtilityFunctions.showAlertOnActivity(this@GoogleLocationTripActivity, message, positiveButtonText, "", false, true, {
                        val intent = Intent(this@GoogleLocationTripActivity, DriverHomeActivity::class.java)
                        startActivity(intent)
                        finishAffinity()
                    }, {

                    })
                } else {
                    val message = result.getString("message")
                    val positiveButtonText = getString(R.string.ok)
                    UtilityFunctions.showAlertOnActivity(this@GoogleLocationTripActivity, message, positiveButtonText, "", false, true, {

                    }, {

                    })
                }
            } else {
                // A null reply shows a generic try-again message and leaves the form open.
                val message = getString(R.string.try_again_later)
                val positiveButtonText = getString(R.string.ok)
                UtilityFunctions.showAlertOnActivity(this@GoogleLocationTripActivity, message, positiveButtonText, "", false, true, {

                }, {

                })
            }
        }
    }


}
