/*
 * Runs one trip on the driver's side through three stages kept in currentStage:
 * "to_pick_customer", "arrived" and "started". The stage and its counters are restored from intent
 * extras. onCreate starts a 5 s timer that polls the server for a customer cancellation, asks for
 * the map and connects a Google API location client. onMapReady then starts a 3 s timer that takes
 * a GPS fix, moves the driver marker, adds up trip time, waiting time and distance while started,
 * and posts the position to the server. Stage changes follow server replies: arrival after a photo
 * result, and start and finish once a reverse-geocoded place name is fetched.
 */
package com.sysadex.amantaxidriver.views

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.location.Location
import android.net.Uri
import android.os.AsyncTask
import android.os.Bundle
import android.os.CountDownTimer
import android.os.Environment
import android.os.Handler
import android.os.SystemClock
import android.provider.MediaStore
import android.provider.Settings
import android.support.v4.app.ActivityCompat
import android.support.v4.content.PermissionChecker
import android.support.v7.app.AlertDialog
import android.support.v7.app.AppCompatActivity
import android.util.Base64
import android.util.DisplayMetrics
import android.view.LayoutInflater
import android.view.View
import android.view.animation.LinearInterpolator
import android.widget.RelativeLayout
import android.widget.Toast

import com.android.volley.Request
import com.android.volley.RequestQueue
import com.android.volley.Response
import com.android.volley.toolbox.StringRequest
import com.android.volley.toolbox.Volley
import com.sysadex.amantaxi.permissionhandler.AppPermission
import com.sysadex.amantaxi.permissionhandler.PermissionHandler
import com.sysadex.amantaxi.utils.UtilityFunctions
import com.sysadex.amantaxidriver.R
import com.sysadex.amantaxidriver.utils.AlarmController
import com.sysadex.amantaxidriver.utils.GPSTracker
import com.sysadex.amantaxidriver.utils.JsonParser
import com.sysadex.amantaxidriver.utils.LocaleManager
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.api.GoogleApiClient
import com.google.android.gms.location.LocationListener
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationServices
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.CameraPosition
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
import com.google.android.gms.maps.model.PolylineOptions

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileInputStream
import java.util.Date
import java.util.HashMap
import java.util.Timer

import kotlinx.android.synthetic.main.activity_track_trip.*

import org.json.JSONException
import org.json.JSONObject

/**
 * Registers for map-ready, Google API client connection and fused location callbacks.
 * onLocationChanged is empty, so the fused updates requested here drive nothing. The position used
 * for tracking comes from GPSTracker on the 3 s timer.
 */
class TrackTripActivity : AppCompatActivity(), OnMapReadyCallback, GoogleApiClient
.ConnectionCallbacks, LocationListener, GoogleApiClient.OnConnectionFailedListener {

    // Null until onMapReady. Most callers use a safe call, but updateDriverLocationMarker and
    // animateMarkerFromPlay use !!. Those two run only from the timer that onMapReady starts, so a
    // map exists by then.
    var mapDriver: GoogleMap? = null
    // Latest fix as a LatLng, written by onCreate, onConnected and each timer tick that gets a
    // fix. The start and finish requests, the arrival handlers and route drawing read it, all with
    // !!.
    var currentPosition: LatLng? = null
    // Point the driver marker last animated from. It is set lazily on the first marker move and
    // advanced only when the fix has actually changed.
    var previousPosition: LatLng? = null
    // Compared exactly against "arrived" and "started" on each tick. onCreate compares it ignoring
    // case and applies !!, so a missing "current_stage" extra throws there.
    var currentStage: String? = null
    var passengerFullName: String? = null
    var passengerMobileNo: String? = null
    var passengerPickupLatLng: LatLng? = null
    var passengerDropLatLng: LatLng? = null
    var passengerLocationLat: String? = null
    var passengerLocationLon: String? = null
    // Where the driver stood when the arrival was confirmed. It comes from intent extras when
    // resuming in the arrived stage, or from currentPosition when the server accepts the arrival.
    // Each tick in the arrived stage measures the distance from this point.
    var driverArrivedLatLng: LatLng? = null
    // Waiting time in seconds, not milliseconds. When resuming a started trip it is seeded from
    // "waitingTimeSec". Each qualifying 3 s tick adds 3, and it is sent unchanged as
    // "waitingTime".
    var waitingTime: Long = 0
    var gpsTracker: GPSTracker? = null
    var driverMarker: Marker? = null
    var customerMarker: Marker? = null
    var currentLocation: Location? = null
    val mLocationRequest = LocationRequest()
    var mGoogleApiClient: GoogleApiClient? = null
    // The pair previousTripDate and previousLocationLatLng is the anchor for waiting detection. It
    // is set on the first started tick and reset whenever the driver moves 15 m or more from it.
    var previousTripDate: Date? = null
    var currentTripDate: Date? = null
    // Running time in milliseconds. It is seeded from "runningTimeSec" times 1000 and grows by
    // 3000 on every timer tick while started. The server receives it divided by 1000, in seconds.
    var tripTime = 0L
    var currentLocationLatLng: LatLng? = null
    var previousLocationLatLng: LatLng? = null
    // Total trip distance in metres, summed from Location.distanceTo segments between sample
    // points. It is sent as a Double string in the finish request.
    var tripDistance = 0.0
    // The pair previousTripDateTripDistance and previousLocationLatLngTripDistance is the start of
    // the current distance segment. It is kept apart from the waiting anchor so each can be reset
    // on its own schedule.
    var currentTripDateTripDistance: Date? = null
    var previousTripDateTripDistance: Date? = null
    var currentLocationLatLngTripDistance: LatLng? = null
    var previousLocationLatLngTripDistance: LatLng? = null
    var queue: RequestQueue? = null
    var sharedPreferences: SharedPreferences? = null
    var tripID: String? = null
    // Holds the last bearing computed for the marker. It is overwritten only when the new value's
    // integer part is above zero, so -1, NaN and values below 1 degree keep the old one.
    var bearing = 0F
    // Only the first marker move zooms the camera to level 17. Later moves keep whatever zoom the
    // map has.
    var firstTimeLoading = true
    var imageUriProfileInternal: Uri? = null
    var driverPhotoEncoded: String? = null
    var tripTimeInMinutes: Long = 0
    var waitTimeInMinutes: Long = 0
    var responseJsonObject: JSONObject? = null
    // A two-minute countdown that starts once the driver has arrived. When it finishes, the
    // cancel-trip area is shown. A successful trip start or cancel stops it.
    var cancelTripTimer: CountDownTimer? = null
    // Makes the walk-away tone play at most once for each instance of this activity.
    var startWarningTonePlayed: Boolean? = false
    var alarmController: AlarmController? = null
    // Both timers are daemon threads from kotlin.concurrent.timer. Their actions run off the UI
    // thread, so any view work inside them goes through runOnUiThread.
    var trackCustomerTimer: Timer? = null
    var updateLocationTimer: Timer? = null
    var stringRequestTrackCustomer: StringRequest? = null
    var stringRequestUpdateUserLoc: StringRequest? = null
    // Held in fields so repeated timer ticks can check isShowing and avoid stacking a new dialog
    // on every tick.
    var progressDialogCommon: Dialog? = null
    var alertDialogCommon: AlertDialog? = null
    private var locationNameParser: JsonParser? = null
    val startProgressDialog: Dialog? = null

    // Wraps the base context in LocaleManager before anything is inflated, so strings and layouts
    // resolve in the app's chosen language.
    override fun attachBaseContext(newBase: Context?) {
        super.attachBaseContext(LocaleManager.setLocale(newBase))
    }

    @SuppressLint("MissingPermission")
    override fun onConnected(bundle: Bundle?) {
        // If neither fine nor coarse location is granted, it asks for fine location and returns
        // without requesting updates. The grant callback in onRequestPermissionsResult requests
        // them later.
        if (ActivityCompat.checkSelfPermission(this@TrackTripActivity,
                Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager
                        .PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this@TrackTripActivity,
                        Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager
                        .PERMISSION_GRANTED) {
            askLocationPermission()
            return
        }
        // Uses mLocationRequest, which updateDriverLocation configures with a 750 ms interval and
        // high accuracy. Updates go to the empty onLocationChanged.
        LocationServices.FusedLocationApi.requestLocationUpdates(this.mGoogleApiClient,
                mLocationRequest, this)
        // getLastLocation can be null when no fix is cached. The zoom only runs with a fix.
        // passengerPickupLatLng is already set in onCreate; before onMapReady there is no map to
        // zoom.
        if (LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient) != null) {
            // Frames both the driver's last known position and the pickup point, with 100 px
            // padding from fixZoom.
            currentPosition = LatLng(LocationServices.FusedLocationApi
                    .getLastLocation(mGoogleApiClient).latitude,
                    LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient).longitude)
            val markersList = ArrayList<LatLng>()
            markersList.add(currentPosition!!)
            markersList.add(passengerPickupLatLng!!)
            fixZoom(markersList)
        }
    }

    // Acts only above Lollipop and only when fine location is not yet granted. If the system says
    // a rationale should be shown, an alert explains it and its positive action makes the request.
    // Otherwise it requests at once. The answer arrives in onRequestPermissionsResult.
    fun askLocationPermission() {
        var currentAppPermission = AppPermission.ACCESS_FINE_LOCATION
        if (!PermissionHandler.isLollipopOrBelow()) {
            if (PermissionChecker.checkSelfPermission(this@TrackTripActivity,
                    currentAppPermission.permissionName) !=
                    PackageManager.PERMISSION_GRANTED) {
                if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                                currentAppPermission.permissionName)) {
                    UtilityFunctions.showAlertOnActivity(this@TrackTripActivity,
                            getString(currentAppPermission.explanationMessageId),
                            getString(R.string.ok),
                            "",
                            false,
                            true, {
                        ActivityCompat.requestPermissions(this,
                                arrayOf(currentAppPermission.permissionName),
                                currentAppPermission.requestCode)
                    }, { })
                } else {
                    ActivityCompat.requestPermissions(this,
                            arrayOf(currentAppPermission.permissionName),
                            currentAppPermission.requestCode)
                }
            }
        }
    }

    // The tracking timer starts here rather than in onCreate because each tick can reach code that
    // needs a map. An initialDelay of 0 means the first tick runs right away on the timer thread.
    override fun onMapReady(googleMap: GoogleMap?) {
        mapDriver = googleMap
        mapDriver?.uiSettings?.isMyLocationButtonEnabled = false
        mapDriver?.uiSettings?.isMapToolbarEnabled = false
        mapDriver?.uiSettings?.isCompassEnabled = false
        mapDriver?.setTrafficEnabled(false)

        // Replaces the tracker created in onCreate. From now on, timer ticks read their fixes
        // through this instance.
        gpsTracker = GPSTracker(this@TrackTripActivity)

        updateLocationTimer = kotlin.concurrent.timer(name = "updateLocation",
                initialDelay = 0,
                period = 3000L,
                daemon = true,
                action = {
                    updateLocationTimerFunction()
                })
    }

    // Creates the Volley queue only if none exists yet. The 5 s poll starts in onCreate with no
    // delay and can run before onResume, so every request path also creates the queue on demand.
    override fun onResume() {
        super.onResume()
        if (queue == null)
            queue = Volley.newRequestQueue(this@TrackTripActivity)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_track_trip)
        UtilityFunctions.setTitle(supportActionBar!!, this@TrackTripActivity, getString(R.string.app_name))

        // All trip data arrives as string extras. The pickup lat and lon are later parsed with
        // parseDouble, which throws if they are missing or not numeric.
        passengerLocationLat = intent.getStringExtra("lat")
        passengerLocationLon = intent.getStringExtra("lon")
        passengerFullName = intent.getStringExtra("full_name")
        passengerMobileNo = intent.getStringExtra("mobile_no")
        tripID = intent.getStringExtra("trip_id")
        val dropLat = intent.getStringExtra("drop_lat")
        val dropLon = intent.getStringExtra("drop_lon")
        currentStage = intent.getStringExtra("current_stage")

        // Starts polling before the stage is known. The arrived and started branches below cancel
        // it at once, so polling continues only while driving to the customer.
        trackCustomerTimer = kotlin.concurrent.timer(name = "trackCustomer",
                initialDelay = 0,
                period = 5000L,
                daemon = true,
                action = {
                    trackCustomer()
                })

        if (currentStage?.equals("to_pick_customer", ignoreCase = true)!!) {
            button_action.text = getString(R.string.arrived)
        } else if (currentStage?.equals("arrived", ignoreCase = true)!!) {
            button_action.text = getString(R.string.start_trip)
            driverArrivedLatLng = LatLng(intent.getStringExtra("latitude").toDouble(),
                    intent.getStringExtra("longitude").toDouble())
            if (trackCustomerTimer != null)
                trackCustomerTimer!!.cancel()
            // onTick is empty, so only onFinish matters. After 120000 ms of waiting at the pickup,
            // the cancel option appears.
            cancelTripTimer = object : CountDownTimer(120000L, 1000) {
                override fun onTick(millisUntilFinished: Long) {
                }

                override fun onFinish() {
                    cancel_trip_layout.visibility = View.VISIBLE
                }
            }
            cancelTripTimer?.start()
        } else if (currentStage?.equals("started", ignoreCase = true)!!) {
            button_action.text = getString(R.string.finish_trip)
            time_layout.visibility = View.VISIBLE
            if (trackCustomerTimer != null)
                trackCustomerTimer!!.cancel()
            // runningTimeSec is in seconds and tripTime counts milliseconds, so "90" becomes
            // 90000. waitingTimeSec stays in seconds because waitingTime counts seconds.
            tripTime = intent.getStringExtra("runningTimeSec").toLong() * 1000
            waitingTime = intent.getStringExtra("waitingTimeSec").toLong()
        }

        // The U+200E left-to-right mark makes the number display in left-to-right order even in
        // right-to-left locales.
        customer_mobile_text_view.text = "\u200e" + passengerMobileNo
        customer_name_text_view.text = passengerFullName

        gpsTracker = GPSTracker(this@TrackTripActivity)
        // If no fix is available yet, currentPosition stays null. The two address lookups below
        // are then skipped, so the pickup marker and route are not drawn from onCreate.
        currentLocation = gpsTracker!!.getLocation(this@TrackTripActivity)
        if (currentLocation != null) {
            currentPosition = LatLng(currentLocation!!.latitude, currentLocation!!.longitude)
        }

        passengerPickupLatLng = LatLng(java.lang.Double.parseDouble(passengerLocationLat),
                java.lang.Double.parseDouble(passengerLocationLon))

        // The drop-off point is optional. Without both extras the label shows N/A and its
        // navigation icon is hidden.
        if (dropLat != null && dropLon != null) {
            passengerDropLatLng = LatLng(dropLat.toDouble(), dropLon.toDouble())
            if (currentPosition != null) {
                GetLocationNameBackground(passengerDropLatLng!!, "drop_off").execute()
            }
            image_view_navigation_icon_drop_off.visibility = View.VISIBLE
        } else {
            customer_drop_text_view.text = getString(R.string.na)
            image_view_navigation_icon_drop_off.visibility = View.GONE
        }

        // This preferences file holds the device and user ids that the location update and cancel
        // requests read. handleResponse clears it on a session mismatch.
        sharedPreferences = getSharedPreferences("com.sysadex.amantaxidriverprefs", Context.MODE_PRIVATE)

        if (currentPosition != null) {
            // The pickup lookup does more than fill in text. Its onPostExecute also adds the
            // customer marker and starts drawing the route from the driver to the pickup point.
            GetLocationNameBackground(passengerPickupLatLng!!, "pick_up").execute()
        }

        val mapFragment = supportFragmentManager.findFragmentById(R.id.driver_map) as SupportMapFragment
        // Leads to onMapReady, which starts the tracking timer.
        mapFragment.getMapAsync(this)

        if (mGoogleApiClient == null) {
            // Built only once. connect is asynchronous and reports back in onConnected or
            // onConnectionFailed.
            mGoogleApiClient = GoogleApiClient.Builder(this@TrackTripActivity)
                    .addConnectionCallbacks(this)
                    .addOnConnectionFailedListener(this)
                    .addApi(LocationServices.API)
                    .build()
        }
        mGoogleApiClient?.connect()

        updateDriverLocation()

        button_action.setOnClickListener(StageClickListener(this))

        cancel_trip_layout.setOnClickListener(CancelTripClickListener(this))

        call_customer.setOnClickListener(CallCustomerClickListener(this))

        image_view_navigation_icon_customer_loc.setOnClickListener {
            // The google.navigation URI with mode=d starts driving navigation to the point.
            // setPackage limits the intent to the Google Maps app.
            val uri = Uri.parse("google.navigation:q=" + passengerPickupLatLng!!.latitude + ","
                    + passengerPickupLatLng!!.longitude + "&mode=d")
            val intent = Intent(Intent.ACTION_VIEW, uri)
            intent.setPackage("com.google.android.apps.maps")
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            startActivity(intent)
        }

        image_view_navigation_icon_drop_off.setOnClickListener {
            val uri = Uri.parse("google.navigation:q=" + passengerDropLatLng!!.latitude + ","
                    + passengerDropLatLng!!.longitude + "&mode=d")
            val intent = Intent(Intent.ACTION_VIEW, uri)
            intent.setPackage("com.google.android.apps.maps")
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            startActivity(intent)
        }
    }

    internal fun isDeviceSupportCamera(): Boolean {
        // Reports whether the package manager lists the camera feature.
        return if (applicationContext.packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA)) {
            // this device has a camera
            true
        } else {
            // no camera on this device
            false
        }
    }

    // Returns true only for MEDIA_MOUNTED. Any other state, including read-only mounted media,
    // gives false.
    internal fun isExternalStorageWritable(): Boolean {
        val state = Environment.getExternalStorageState()
        if (Environment.MEDIA_MOUNTED == state) {
            return true
        }
        return false
    }

    // Reverse-geocodes one point, and type decides what onPostExecute does with the address.
    // "pick_up" and "drop_off" are matched ignoring case and fill labels. "start_trip" and
    // "end_trip" are matched exactly and pass the address to startTrip or tripFinish. Any other
    // type does nothing.
    inner class GetLocationNameBackground(private val location: LatLng, private val type: String) : AsyncTask<Void, Void, String>() {

        /**
         * The parser and parameter map are activity-wide, so the map is cleared before each lookup
         * fills it, on the background thread: the lookups run one after another there, while a
         * second lookup's onPreExecute may run during the first one's request.
         */
        override fun onPreExecute() {
            super.onPreExecute()
            locationNameParser = JsonParser()
        }

        override fun doInBackground(vararg voids: Void): String {
            locationNameParams.clear()
            // The latlng parameter is "lat,lng", for example "24.5,46.7".
            locationNameParams.put("latlng", location.latitude.toString() + "," + location.longitude)
            locationNameParams.put("sensor", "true")
            locationNameParams.put("key", "YOUR_GOOGLE_MAPS_API_KEY")
            locationNameParams.put("language", LocaleManager.getLanguage(this@TrackTripActivity))
            // making a request to url and getting response
            val json = locationNameParser!!.makeHttpRequest("https://maps.googleapis.com/maps/api/geocode/json", "GET", locationNameParams)

            // Returns the formatted_address of the first result. An empty results array makes
            // getJSONObject(0) throw, which gives the fallback text. A missing "results" key makes
            // getJSONArray throw, and flow reaches the final fallback return.
            if (json != null) {
                try {
                    val results = json.getJSONArray("results")
                    if (results != null) {
                        try {
                            return results.getJSONObject(0).getString("formatted_address")
                        } catch (e: JSONException) {
                            e.printStackTrace()
                            return getString(R.string.unable_to_fetch_address_info)
                        }

                    } else {
                        return getString(R.string.unable_to_fetch_address_info)
                    }
                } catch (e: JSONException) {
                    e.printStackTrace()
                }

            }
            return getString(R.string.unable_to_fetch_address_info)
        }

        /**
         * doInBackground always returns text, so in practice only an empty string is replaced by
         * the fallback message.
         */
        override fun onPostExecute(s: String?) {
            super.onPostExecute(s)
            var locationName: String? = s
            if (locationName == null || locationName.isEmpty()) {
                locationName = getString(R.string.unable_to_fetch_address_info)
            }
            if (locationName != null) {
                if (type.equals("pick_up", ignoreCase = true)) {
                    customer_location_text_view.text = locationName

                    val inflaterCustomer = getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
                    val markerViewCustomer = inflaterCustomer.inflate(R.layout.customer_marker, null)
                    // The marker icon is the customer_marker layout rendered to a bitmap by
                    // createDrawableFromView. Tag 2 marks the customer marker, and tag 1 marks the
                    // driver marker.
                    customerMarker = mapDriver?.addMarker(MarkerOptions().position(passengerPickupLatLng!!).icon(BitmapDescriptorFactory.fromBitmap(createDrawableFromView(this@TrackTripActivity, markerViewCustomer))))
                    customerMarker!!.tag = 2

                    // Draws the route from the driver's fix to the pickup point. The fix is
                    // non-null here because this lookup only runs when currentPosition was set.
                    DrawPathInBackground(currentPosition!!.latitude, currentPosition!!.longitude, passengerPickupLatLng!!.latitude, passengerPickupLatLng!!.longitude).execute()
                } else if (type.equals("drop_off", ignoreCase = true)) {
                    customer_drop_text_view.text = locationName
                } else if (type == "start_trip") {
                    startTrip(locationName)
                } else if (type == "end_trip") {
                    tripFinish(locationName)
                }
            }
        }
    }

    // A single map shared by every address lookup. It is refilled before each request, so requests
    // must not overlap in a way that lets one clear another's values.
    val locationNameParams = HashMap<String, String>()

    private fun makeDriverArrived() {
        // Reached from onActivityResult once a photo has been taken or picked.
        MakeDriverArrivedBackground().execute()
    }

    @Throws(JSONException::class)
    fun handleArrivedResponse(response: String) {
        UtilityFunctions.hideProgressDialog()
        val jsonObject = JSONObject(response)
        if (jsonObject.getBoolean("status")) {
            button_action.text = getString(R.string.start_trip)
            currentStage = "arrived"
            // The arrival point is the current fix. Later ticks measure the 200 m walk-away
            // distance from it.
            driverArrivedLatLng = LatLng(currentPosition!!.latitude, currentPosition!!.longitude)
            cancelTripTimer = object : CountDownTimer(120000L, 1000) {
                override fun onTick(millisUntilFinished: Long) {
                }

                override fun onFinish() {
                    cancel_trip_layout.visibility = View.VISIBLE
                }
            }
            cancelTripTimer?.start()
        } else {
            UtilityFunctions.showAlertOnActivity(this,
                    jsonObject.getString("message"),
                    getString(R.string.ok),
                    "",
                    false,
                    true,
                    { },
                    { })
        }
    }

    // Posts the arrival with a progress dialog shown. On success it moves to the arrived stage,
    // saves the arrival point and starts the two-minute countdown. A null reply shows a try-again
    // alert, and a false status shows the server's message.
    inner class MakeDriverArrivedBackground : AsyncTask<Void, Void, JSONObject>() {
        val activity = this@TrackTripActivity

        private var makeDriverArrived: JsonParser? = null

        override fun onPreExecute() {
            super.onPreExecute()
            makeDriverArrived = JsonParser()
            UtilityFunctions.showProgressDialog(this@TrackTripActivity, false,
                    getString(R.string.please_wait))
        }

        override fun doInBackground(vararg voids: Void): JSONObject? {

            val params = HashMap<String, String>()
            params.put("lang", LocaleManager.getLanguage(this@TrackTripActivity))
            // tripID comes from the "trip_id" extra. The !! makes the request fail early if that
            // extra was missing.
            params.put("tripNo", tripID!!)
            params.put("drImage", "")

            return makeDriverArrived!!.makeHttpRequest("https://backend.example/api/DriverApp.asmx/ReachDr", "POST", params)
        }

        override fun onPostExecute(json: JSONObject?) {
            super.onPostExecute(json)
            UtilityFunctions.hideProgressDialog()
            if (json != null) {
                val status = json.getBoolean("status")
                if (status) {
                    button_action.text = getString(R.string.start_trip)
                    currentStage = "arrived"
                    driverArrivedLatLng = LatLng(currentPosition!!.latitude, currentPosition!!.longitude)
                    cancelTripTimer = object : CountDownTimer(120000L, 1000) {
                        override fun onTick(millisUntilFinished: Long) {
                        }

                        override fun onFinish() {
                            cancel_trip_layout.visibility = View.VISIBLE
                        }
                    }
                    cancelTripTimer?.start()
                } else {
                    UtilityFunctions.showAlertOnActivity(this@TrackTripActivity,
                            json.getString("message"),
                            getString(R.string.ok),
                            "",
                            false,
                            true,
                            { },
                            { })
                }
            } else {
                UtilityFunctions.showAlertOnActivity(this@TrackTripActivity,
                        getString(R.string.try_again_later),
                        getString(R.string.ok),
                        "",
                        false,
                        true, { },
                        { })
            }
        }
    }

    // Posts the trip start with the address that the start_trip lookup resolved. Volley calls
    // getParams when it builds the body, so currentPosition is read at send time, not when this
    // method runs.
    private fun startTrip(locationName: String) {
        if (queue == null)
            queue = Volley.newRequestQueue(this@TrackTripActivity)
        val stringRequest = object : StringRequest(Request.Method.POST,
                "https://backend.example/api/DriverApp.asmx/StartCTripDr",
                Response.Listener { response ->
                    handleStartTripResponse(response)
                }, Response.ErrorListener { error ->
            UtilityFunctions.hideProgressDialog()
            UtilityFunctions.showAlertOnActivity(this@TrackTripActivity,
                    getString(R.string.try_again_later),
                    getString(R.string.ok),
                    getString(R.string.cancel),
                    false,
                    true,
                    { },
                    { })
        }) {

            override fun getParams(): Map<String, String> {
                val params = HashMap<String, String>()
                params.put("lang", LocaleManager.getLanguage(this@TrackTripActivity))
                params.put("tripNo", tripID!!)
                params.put("lat", currentPosition!!.latitude.toString())
                params.put("lon", currentPosition!!.longitude.toString())
                params.put("locationName", locationName)
                return params
            }
        }

        UtilityFunctions.showProgressDialog(this@TrackTripActivity,
                false, getString(R.string.please_wait))
        // Clears the cache and marks the request as not cacheable, so each call goes to the
        // server.
        queue!!.cache.clear()
        stringRequest.setShouldCache(false)
        queue!!.add(stringRequest)
    }

    // On success it stops the arrival countdown, hides the cancel option and enters the started
    // stage. Clearing the map removes every marker and the route. driverMarker is set to null so
    // the next tick adds a fresh driver marker. The walk-away tone is also stopped.
    fun handleStartTripResponse(response: String) {
        UtilityFunctions.hideProgressDialog()
        val jsonObject = JSONObject(response)
        val status = jsonObject.getBoolean("status")
        if (status) {
            cancelTripTimer?.cancel()
            button_action.text = getString(R.string.finish_trip)
            cancel_trip_layout.visibility = View.GONE
            currentStage = "started"
            time_layout.visibility = View.VISIBLE
            if (mapDriver != null) {
                mapDriver!!.clear()
                driverMarker = null
            }
            if (alarmController != null)
                alarmController!!.stopSound()
        } else {
            UtilityFunctions.showAlertOnActivity(this,
                    jsonObject.getString("message"),
                    getString(R.string.ok),
                    "",
                    false,
                    true,
                    { },
                    { })
        }
    }

    // Posts the finish with the resolved drop-off address and the totals gathered while started:
    // distance in metres, waiting time in seconds and running time in seconds.
    private fun tripFinish(locationName: String) {
        if (queue == null)
            queue = Volley.newRequestQueue(this@TrackTripActivity)
        val stringRequest = object : StringRequest(Request.Method.POST,
                "https://backend.example/api/DriverApp.asmx/FinishCTripDr",
                Response.Listener { response ->
                    handleTripFinishResponse(response)
                }, Response.ErrorListener { error ->

            UtilityFunctions.hideProgressDialog()
            UtilityFunctions.showAlertOnActivity(
                    this@TrackTripActivity,
                    getString(R.string.try_again_later),
                    getString(R.string.ok),
                    getString(R.string.cancel),
                    false,
                    true,
                    { },
                    { })
        }) {

            override fun getParams(): Map<String, String> {
                val params = HashMap<String, String>()
                params.put("lang", LocaleManager.getLanguage(this@TrackTripActivity))
                params.put("tripNo", tripID!!)
                params.put("lat", currentPosition!!.latitude.toString())
                params.put("lon", currentPosition!!.longitude.toString())
                params.put("locationName", locationName)
                params.put("distance", tripDistance.toString())
                params.put("waitingTime", waitingTime.toString())
                // For example, a tripTime of 1263000 ms is sent as "1263".
                params.put("runningTime", (tripTime / 1000).toString())
                return params
            }
        }
        UtilityFunctions.showProgressDialog(this@TrackTripActivity, false,
                getString(R.string.please_wait))
        queue!!.cache.clear()
        stringRequest.setShouldCache(false)
        queue!!.add(stringRequest)
    }

    // On success it stops both timers and passes the server's "data" object as a JSON string to
    // FinishTripActivity. finishAffinity then closes this activity and those below it in the task.
    // A missing "data" key throws.
    fun handleTripFinishResponse(response: String) {
        UtilityFunctions.hideProgressDialog()
        val jsonObject = JSONObject(response)
        val status = jsonObject.getBoolean("status")
        if (status) {
            updateLocationTimer?.cancel()
            trackCustomerTimer?.cancel()

            val intent = Intent(this, FinishTripActivity::class.java)
            intent.putExtra("trip_id", tripID)
            intent.putExtra("trip_detail", jsonObject.getJSONObject("data").toString())
            startActivity(intent)
            finishAffinity()
        } else {
            UtilityFunctions.showAlertOnActivity(this,
                    jsonObject.getString("message"), getString(R.string.ok),
                    "", false, true,
                    { },
                    { })
        }
    }

    override fun onBackPressed() {
        // Sends the whole task to the background instead of finishing, so the activity and its
        // timers stay alive during the trip.
        moveTaskToBack(true)
    }

    @SuppressLint("MissingPermission")
    private fun updateDriverLocation() {
        // Asks for fused updates every 750 ms at high accuracy. These settings are stored in the
        // shared mLocationRequest that onConnected and the grant callback reuse.
        mLocationRequest.interval = 750
        mLocationRequest.fastestInterval = 750
        mLocationRequest.priority =
                LocationRequest.PRIORITY_HIGH_ACCURACY
        // Checks coarse location here, while askLocationPermission asks for fine location. Both
        // results come back through onRequestPermissionsResult.
        var currentAppPermission = AppPermission.ACCESS_COARSE_LOCATION
        if (!PermissionHandler.isLollipopOrBelow()) {
            if (PermissionChecker.checkSelfPermission(this@TrackTripActivity,
                    currentAppPermission.permissionName) !=
                    PackageManager.PERMISSION_GRANTED) {
                if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                                currentAppPermission.permissionName)) {
                    UtilityFunctions.showAlertOnActivity(this@TrackTripActivity,
                            getString(currentAppPermission.explanationMessageId),
                            getString(R.string.ok),
                            "",
                            false,
                            false,
                            {
                                ActivityCompat.requestPermissions(this,
                                        arrayOf(currentAppPermission.permissionName),
                                        currentAppPermission.requestCode)
                            },
                            { })
                } else {
                    // permission has not been granted.
                    ActivityCompat.requestPermissions(this,
                            arrayOf(currentAppPermission.permissionName),
                            currentAppPermission.requestCode)
                }
            } else {
                // mGoogleApiClient is built in onCreate before this method is called. Updates are
                // requested only if the client has already connected; otherwise onConnected
                // requests them.
                if (mGoogleApiClient!!.isConnected) {
                    LocationServices.FusedLocationApi.requestLocationUpdates(this.mGoogleApiClient,
                            mLocationRequest, this)
                }
            }
        } else {
            if (mGoogleApiClient!!.isConnected) {
                LocationServices.FusedLocationApi.requestLocationUpdates(this.mGoogleApiClient,
                        mLocationRequest, this)
            }
        }
    }

    override fun onLocationChanged(location: Location?) {

    }

    override fun onConnectionSuspended(cause: Int) {
    }

    override fun onConnectionFailed(result: ConnectionResult) {
    }

    // Returns the distance in metres between two points using Location.distanceTo. The provider
    // name given to the Location objects does not affect the result.
    private fun distance(lat1: Double, lng1: Double, lat2: Double, lng2: Double): Float {
        val loc1 = Location("")
        loc1.latitude = lat1
        loc1.longitude = lng1
        val loc2 = Location("")
        loc2.latitude = lat2
        loc2.longitude = lng2
        return loc1.distanceTo(loc2)
    }

    // Runs on the 5 s timer thread and builds a new request on each tick. Failures are ignored, so
    // a missed poll is simply retried on the next tick.
    private fun trackCustomer() {
        if (queue == null)
            queue = Volley.newRequestQueue(this@TrackTripActivity)
        stringRequestTrackCustomer = object : StringRequest(Method.POST,
                "https://backend.example/api/DriverApp.asmx/TrackCust",
                Response.Listener { response ->
                    handleTrackCustomerResponse(response)
                }, Response.ErrorListener { }) {

            // Fills the shared trackCustomerParams map afresh each time. The params are built when
            // Volley sends the request.
            override fun getParams(): Map<String, String> {
                trackCustomerParams.clear()
                trackCustomerParams.put("lang", LocaleManager.getLanguage(this@TrackTripActivity))
                trackCustomerParams.put("tripNo", tripID!!)
                return trackCustomerParams
            }
        }
        if (queue == null)
            queue = Volley.newRequestQueue(this@TrackTripActivity)
        queue!!.cache.clear()
        stringRequestTrackCustomer!!.setShouldCache(false)
        queue!!.add(stringRequestTrackCustomer)
    }

    fun handleTrackCustomerResponse(response: String) {
        // A true status is handled as a cancellation by the customer: both timers stop and
        // TripCancelledActivity replaces this task. A false status changes nothing.
        val jsonObject = JSONObject(response)
        val status = jsonObject.getBoolean("status")
        if (status) {
            trackCustomerTimer?.cancel()
            updateLocationTimer?.cancel()
            startActivity(Intent(this,
                    TripCancelledActivity::class.java))
            finishAffinity()
        }
    }

    // Called every 3 s on the timer thread. It updates the clock, checks the location mode, takes
    // a fix, moves the marker, runs the arrived-stage and started-stage bookkeeping, and sends the
    // location.
    private fun updateLocationTimerFunction() {
        if (currentStage!! == "started") {
            // This increment comes before the location-mode check and the fix check, so running
            // time grows by 3 s on every tick of a started trip. Display example: 3900000 ms gives
            // 65 minutes and shows "01 : 05"; 540000 ms gives 9 and shows "09" followed by the
            // minutes label.
            tripTime += 3000L
            runOnUiThread {
                tripTimeInMinutes = (tripTime / 1000) / 60
                if (tripTimeInMinutes / 60 > 0) {
                    trip_time.text = (String.format("%02d",
                            tripTimeInMinutes / 60) + " : " + String.format(
                            "%02d", tripTimeInMinutes % 60))
                } else {
                    trip_time.text = (String.format("%02d", tripTimeInMinutes) + " " + getString(
                            R.string.mins))
                }
            }
        }
        // In any mode other than high accuracy the tick shows the settings prompt and returns, so
        // no fix, timer counting or server update happens past this point.
        if (getLocationMode() != Settings.Secure.LOCATION_MODE_HIGH_ACCURACY) {
            runOnUiThread {
                // A new alert is built only when none is showing, so a tick every 3 s does not
                // stack dialogs.
                if (alertDialogCommon == null || !alertDialogCommon!!.isShowing)
                    alertDialogCommon = UtilityFunctions.showAlertOnActivity(this@TrackTripActivity,
                            getString(R.string.please_enable_high_accuracy_in_location_settings), getString(R.string.settings),
                            "", true,
                            false,
                            {
                                startActivity(Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS))
                            }, { })
            }
            return
        } else {
            runOnUiThread {
                alertDialogCommon?.let {
                    if (it.isShowing) {
                        it.dismiss()
                    }
                }
            }
            // Reached only in high-accuracy mode. The settings alert from earlier ticks is
            // dismissed first.
            currentLocation = gpsTracker!!.getLocation(this@TrackTripActivity)
        }
        // With no fix, a single searching-for-GPS dialog is kept up, and the early return skips
        // the server update for this tick.
        if (currentLocation == null) {
            runOnUiThread {
                this@TrackTripActivity.progressDialogCommon?.let {
                    if (it.isShowing) {
                        return@runOnUiThread
                    }
                }

                progressDialogCommon = UtilityFunctions.showProgressDialog(this@TrackTripActivity, false,
                        getString(R.string.searching_for_gps))
            }
            return
        } else {
            currentPosition = LatLng(currentLocation!!.latitude, currentLocation!!.longitude)
            // Updates the shared position before moving the marker, which reads it on the UI
            // thread.
            updateDriverLocationMarker()
            runOnUiThread {
                progressDialogCommon?.let {
                    if (it.isShowing) {
                        it.dismiss()
                    }
                }
            }
            // In the arrived stage, moving more than 200 m from the arrival point starts the
            // waiting tone once. handleStartTripResponse and onDestroy stop it.
            if (currentStage!! == "arrived") {
                if (distance(currentPosition!!.latitude, currentPosition!!.longitude,
                                driverArrivedLatLng!!.latitude, driverArrivedLatLng!!.longitude) > 200) {
                    if (!startWarningTonePlayed!!) {
                        startWarningTonePlayed = true
                        alarmController = AlarmController(this@TrackTripActivity)
                        alarmController!!.playSound("android.resource://" + packageName + "/"
                                + R.raw.waitingtone)
                    }
                }
            }
            if (currentStage!! == "started") {
                if (previousTripDate == null) {
                    previousTripDate = Date()
                    previousLocationLatLng = LatLng(currentPosition!!.latitude, currentPosition!!.longitude)
                }
                currentTripDate = Date()
                // Whole seconds since the waiting anchor, from integer division of the millisecond
                // difference.
                val difference = (currentTripDate!!.time - previousTripDate!!.time) / 1000
                currentLocationLatLng = LatLng(currentPosition!!.latitude, currentPosition!!.longitude)
                // Waiting is measured from an anchor point. Once more than 45 s have passed since
                // the anchor, every 3 s tick that is still within 15 m of it adds 3 to waitingTime
                // (seconds). Moving 15 m or more resets the anchor to the current time and place.
                if (difference > 45) {
                    val waitDistance = distance(currentLocationLatLng!!.latitude, currentLocationLatLng!!.longitude,
                            previousLocationLatLng!!.latitude, previousLocationLatLng!!.longitude)
                    if (waitDistance < 15) {
                        waitingTime = waitingTime + 3
                    } else {
                        previousTripDate = Date()
                        previousLocationLatLng = LatLng(currentPosition!!.latitude, currentPosition!!.longitude)
                    }
                }
                // The first started tick sets the segment start. After that a segment is added
                // only once more than 3 s have passed. With 3 s ticks the next tick usually
                // measures exactly 3, so a segment is usually added every second tick, about every
                // 6 s.
                if (previousTripDateTripDistance == null) {
                    previousTripDateTripDistance = Date()
                    previousLocationLatLngTripDistance = LatLng(currentPosition!!.latitude, currentPosition!!.longitude)
                }
                currentTripDateTripDistance = Date()
                currentLocationLatLngTripDistance = LatLng(currentPosition!!.latitude, currentPosition!!.longitude)
                val differenceTripDistance = (currentTripDateTripDistance!!.time - previousTripDateTripDistance!!.time) / 1000
                if (differenceTripDistance > 3) {
                    tripDistance += distance(currentLocationLatLngTripDistance!!.latitude, currentLocationLatLngTripDistance!!.longitude,
                            previousLocationLatLngTripDistance!!.latitude, previousLocationLatLngTripDistance!!.longitude)
                    previousLocationLatLngTripDistance = LatLng(currentPosition!!.latitude, currentPosition!!.longitude)
                    previousTripDateTripDistance = Date()
                }
                // waitingTime is in seconds. For example, 3720 shows "01 : 02" as hours and
                // minutes, and 540 shows "09" followed by the minutes label.
                runOnUiThread {
                    if (waitingTime / 60 / 60 > 0) {
                        waiting_time.text = String.format("%02d", (waitingTime / 60 / 60)) + " : " + String.format(
                                "%02d", waitingTime / 60 % 60)
                    } else {
                        waiting_time.text = (String.format("%02d", waitingTime / 60) + " " + getString(
                                R.string.mins))
                    }
                }
            }
        }
        // Runs only on ticks that reached a fix in high-accuracy mode, since the earlier branches
        // return first.
        updateLocationToServerBackground()
    }

    // Builds a new request each tick. getParams reads currentLocation, waitingTime and tripTime at
    // send time. The cache is cleared only when the queue is first created here.
    private fun updateLocationToServerBackground() {
        stringRequestUpdateUserLoc = object : StringRequest(Method.POST,
                "https://backend.example/api/DriverApp.asmx/UpdateUserLoc", Response.Listener { response ->
            handleResponse(response)
        }, Response.ErrorListener { }) {

            override fun getParams(): Map<String, String> {
                updateLocationToServerParams.clear()
                updateLocationToServerParams.put("lang", LocaleManager.getLanguage(this@TrackTripActivity))
                // The ids are read from the shared preferences with "" as the default.
                // handleResponse clears this file if the server reports a mismatch.
                updateLocationToServerParams.put("deviceId", sharedPreferences!!.getString("com.sysadex.amantaxidriverdevice_id", ""))
                updateLocationToServerParams.put("uniqueId", sharedPreferences!!.getString("com.sysadex.amantaxidriveruser_id", ""))
                updateLocationToServerParams.put("lat", currentLocation!!.latitude.toString())
                updateLocationToServerParams.put("lon", currentLocation!!.longitude.toString())
                updateLocationToServerParams.put("tripNo", tripID!!)
                updateLocationToServerParams.put("waitingTime", waitingTime.toString())
                updateLocationToServerParams.put("runningTime", (tripTime / 1000).toString())
                return updateLocationToServerParams
            }
        }
        if (queue == null) {
            queue = Volley.newRequestQueue(this@TrackTripActivity)
            queue!!.cache.clear()
        }
        stringRequestUpdateUserLoc!!.setShouldCache(false)
        queue!!.add(stringRequestUpdateUserLoc)
    }

    fun handleResponse(response: String) {
        // Only a "mismatch" status acts. It stops the timers, countdown and queue, clears the
        // preferences synchronously with commit, and sends the driver to LoginActivity.
        responseJsonObject = JSONObject(response)
        val prefs = getSharedPreferences("com.sysadex.amantaxidriverprefs",
                Context.MODE_PRIVATE)
        if ("mismatch".equals(responseJsonObject?.getString("status"), ignoreCase = true)) {
            trackCustomerTimer?.cancel()
            updateLocationTimer?.cancel()
            cancelTripTimer?.cancel()
            queue?.stop()
            val edit = prefs.edit()
            edit.clear()
            edit.commit()
            val intent = Intent(this, LoginActivity::class.java)
            startActivity(intent)
            finishAffinity()
        }
    }

    // Reads Settings.Secure.LOCATION_MODE and returns 0 if the setting is not found.
    private fun getLocationMode(): Int {
        try {
            return Settings.Secure.getInt(
                    contentResolver,
                    Settings.Secure.LOCATION_MODE)
        } catch (e: Settings.SettingNotFoundException) {
            e.printStackTrace()
        }

        return 0
    }

    // PermissionHandler splits the result into grants and denials. A grant requests fused updates
    // with the shared mLocationRequest. A denial that still allows a rationale explains it and
    // asks again. Otherwise the user is offered the app's settings screen, or asked again if they
    // decline.
    @SuppressLint("MissingPermission")
    override fun onRequestPermissionsResult(requestCode: Int,
                                            permissions: Array<String>,
                                            grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        PermissionHandler.onRequestPermissionsResultReceived(requestCode,
                permissions,
                grantResults,
                {
                    LocationServices.FusedLocationApi.requestLocationUpdates(
                            this.mGoogleApiClient,
                            mLocationRequest, this)
                },
                { deniedPermissionHashMap: HashMap<String, AppPermission> ->
                    for (permission in deniedPermissionHashMap.values) {
                        if (ActivityCompat.shouldShowRequestPermissionRationale(this@TrackTripActivity,
                                        permission.permissionName)) {
                            UtilityFunctions.showAlertOnActivity(this@TrackTripActivity,
                                    getString(permission.explanationMessageId), getString(R.string.ok),
                                    "", false,
                                    true,
                                    {
                                        askLocationPermission()
                                    }, { })
                        } else {
                            UtilityFunctions.showAlertOnActivity(this@TrackTripActivity,
                                    getString(permission.rationaleMessageId),
                                    getString(R.string.settings),
                                    getString(R.string.cancel),
                                    false,
                                    true,
                                    {
                                        openPermissionSettingsScreen()
                                    },
                                    {
                                        askLocationPermission()
                                    })
                            // Returns from the denial lambda, so only the first permanently denied
                            // permission gets its settings alert.
                            return@onRequestPermissionsResultReceived
                        }
                    }
                })
    }

    internal fun openPermissionSettingsScreen() {
        // Opens the system details screen for this app, found through a package: URI built from
        // packageName.
        val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        val uri = Uri.fromParts("package", this.packageName, null)
        intent.data = uri
        this.startActivity(intent)
    }

    // The context must be an Activity, since it is cast to get display metrics. The raw pixel
    // sizes are passed as measure specs with no mode bits, which Android reads as UNSPECIFIED. The
    // view therefore measures at its wrap-content size, and the bitmap has exactly that size.
    fun createDrawableFromView(context: Context, view: View): Bitmap {
        val displayMetrics = DisplayMetrics()
        (context as Activity).windowManager.defaultDisplay.getMetrics(displayMetrics)
        view.layoutParams = RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT
        )
        view.measure(displayMetrics.widthPixels, displayMetrics.heightPixels)
        view.layout(0, 0, displayMetrics.widthPixels, displayMetrics.heightPixels)
        view.buildDrawingCache()
        val bitmap = Bitmap.createBitmap(view.measuredWidth, view.measuredHeight,
                Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        view.draw(canvas)
        return bitmap
    }

    // Builds bounds covering every point and moves the camera at once, with 100 px padding.
    // Nothing happens if the map is not ready.
    private fun fixZoom(locationList: List<LatLng>) {
        val builder = LatLngBounds.Builder()
        for (locationPoint in locationList)
            builder.include(locationPoint)
        mapDriver?.moveCamera(CameraUpdateFactory.newLatLngBounds(builder.build(), 100))
    }


    //Update driver Location Marker
    private fun updateDriverLocationMarker() {
        // Runs on the UI thread. The first call only adds the driver marker with tag 1. Each later
        // call can move the camera and animate the marker.
        runOnUiThread {
            val inflater = getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
            val markerView = inflater.inflate(R.layout.nearest_cab_marker, null)

            if (driverMarker != null) {
                if (previousPosition == null) {
                    previousPosition = this@TrackTripActivity.currentPosition
                }
                // The names are swapped here. startPosition holds the new fix, and the local
                // currentPosition holds the previous one. The distance check below only asks
                // whether they differ.
                val startPosition = convertLatLngToLocation(this@TrackTripActivity.currentPosition!!)
                val currentPosition = convertLatLngToLocation(previousPosition!!)
                val bearing = getBearing(previousPosition!!, this@TrackTripActivity.currentPosition!!)
                if (bearing.toInt() > 0) {
                    this@TrackTripActivity.bearing = bearing
                }
                var cameraPosition: CameraPosition
                // The first move animates to zoom 17. Later moves keep the map's current zoom and
                // only change the target.
                if (firstTimeLoading) {
                    cameraPosition = CameraPosition.Builder()
                            .target(this@TrackTripActivity.currentPosition).zoom(17f).build()
                    this@TrackTripActivity.mapDriver!!.animateCamera(
                            CameraUpdateFactory.newCameraPosition(cameraPosition)
                            , 1000, null)
                    firstTimeLoading = false
                } else {
                    cameraPosition = CameraPosition.Builder()
                            .target(this@TrackTripActivity.currentPosition)
                            .zoom(this@TrackTripActivity.mapDriver!!.cameraPosition.zoom).build()
                }
                // Animates only when the fix has changed, and moves previousPosition only then. A
                // tick with the same position leaves both the camera and the marker still.
                if (currentPosition.distanceTo(startPosition) > 0) {
                    previousPosition = this@TrackTripActivity.currentPosition
                    mapDriver!!.animateCamera(CameraUpdateFactory.newCameraPosition
                    (cameraPosition), 1000, null)
                    animateMarkerFromPlay(driverMarker!!, this@TrackTripActivity
                            .currentPosition!!, false)
                }

            } else {
                driverMarker = mapDriver!!.addMarker(
                        MarkerOptions().position(
                                currentPosition!!)
                                .icon(BitmapDescriptorFactory
                                        .fromBitmap(createDrawableFromView(this@TrackTripActivity,
                                                markerView))))
                driverMarker!!.tag = 1
            }
        }
    }

    // Handler() binds to the UI looper, since the caller runs inside runOnUiThread. Converting the
    // marker position to screen pixels and back snaps the start point to the current projection.
    // hideMarker decides whether the marker is hidden or shown when the move ends.
    private fun animateMarkerFromPlay(marker: Marker, toPosition: LatLng, hideMarker: Boolean) {

        val handler = Handler()
        val start = SystemClock.uptimeMillis()
        val proj = mapDriver!!.projection
        val startPoint = proj.toScreenLocation(marker.position)
        val startLatLng = proj.fromScreenLocation(startPoint)
        val startRotation = marker.rotation
        val duration: Long = 1000
        val interpolator = LinearInterpolator()

        handler.post(
                object : Runnable {
                    override fun run() {
                        val elapsed = SystemClock.uptimeMillis() - start
                        // LinearInterpolator returns its input, so t is elapsed / 1000, capped at 1.
                        // The marker moves in a straight line from the start to toPosition over
                        // about one second.
                        val t = interpolator.getInterpolation(minOf(1f, elapsed.toFloat() / duration))
                        // Linear interpolation between the start and the target. For example, at t
                        // 0.5 a start longitude of 46.70 and a target of 46.72 give 46.71.
                        val lng = t * toPosition.longitude + (1 - t) * startLatLng.longitude
                        val lat = t * toPosition.latitude + (1 - t) * startLatLng.latitude

                        marker.position = LatLng(lat, lng)
                        if (t < 1.0) {
                            // Post again 16ms later.
                            handler.postDelayed(this, (1000 / 60).toLong())

                        } else {
                            if (hideMarker) {
                                marker.isVisible = false

                            } else {
                                marker.isVisible = true

                            }
                        }
                    }


                })
    }

    private fun convertLatLngToLocation(latLng: LatLng): Location {
        // Wraps a LatLng in a Location so distanceTo can be used. The provider name plays no part
        // in the result.
        val loc = Location(
                "someLoc")
        loc.latitude = latLng.latitude
        loc.longitude = latLng.longitude
        return loc
    }

    // Chooses a quadrant from the signs of the coordinate differences and returns degrees
    // clockwise from north, using atan of raw degree differences. From (0,0) to (1,1) it gives 45,
    // and from (1,0) to (0,1) it gives 135. Identical points fall into the third branch, where
    // atan(0/0) is NaN. NaN converts to 0 with toInt, so the caller keeps its old bearing.
    private fun getBearing(begin: LatLng, end: LatLng): Float {
        val lat = Math.abs(begin.latitude - end.latitude)
        val lng = Math.abs(begin.longitude - end.longitude)

        if (begin.latitude < end.latitude && begin.longitude < end.longitude)
            return Math.toDegrees(Math.atan(lng / lat)).toFloat()
        else
            if (begin.latitude >= end.latitude && begin.longitude < end.longitude)
                return (90 - Math.toDegrees(Math.atan(lng / lat)) + 90).toFloat()
            else
                if (begin.latitude >= end.latitude && begin.longitude >= end.longitude)
                    return (Math.toDegrees(Math.atan(lng / lat)) + 180).toFloat()
                else
                    return if (begin.latitude < end.latitude && begin.longitude >= end.longitude)
                        (90 - Math.toDegrees(Math.atan(lng / lat)) + 270).toFloat()
                    else
                        -1f
    }

    // The request parameters are built in init, on the thread that constructs the task. The
    // directions request asks for driving routes with alternatives, but only the first route is
    // drawn.
    private inner class DrawPathInBackground(sourcelat: Double, sourcelog: Double, destlat: Double, destlog: Double) : AsyncTask<Void, Void, JSONObject>() {

        private var jsonParser: JsonParser? = null
        private val params = HashMap<String, String>()

        init {
            params.put("origin", sourcelat.toString() + "," + sourcelog)
            params.put("destination", destlat.toString() + "," + destlog)
            params.put("sensor", "false")
            params.put("mode", "driving")
            params.put("alternatives", "true")
            params.put("key", "YOUR_GOOGLE_MAPS_API_KEY")
        }

        override fun onPreExecute() {
            super.onPreExecute()
            jsonParser = JsonParser()
        }

        override fun doInBackground(vararg voids: Void): JSONObject {
            return jsonParser!!.makeHttpRequest("https://maps.googleapis.com/maps/api/directions/json"
                    , "GET",
                    params)
        }


        override fun onPostExecute(json: JSONObject?) {
            super.onPostExecute(json)
            if (json != null) {
                drawPath(json)
            }
        }
    }

    // Draws the first route's overview_polyline. A JSONException, such as from an empty routes
    // array, is caught and nothing is drawn.
    fun drawPath(json: JSONObject) {
        try {
            val routes = json.getJSONArray("routes")

            val route = routes.getJSONObject(0)

            val overviewPolylines = route.getJSONObject("overview_polyline")
            val encodedString = overviewPolylines.getString("points")
            val list = decodePoly(encodedString)

            mapDriver!!.addPolyline(PolylineOptions()
                    .addAll(list)
                    .width(12f)
                    .color(Color.parseColor("#05b1fb"))
                    .geodesic(true)
            )

        } catch (e: JSONException) {

        }

    }

    // Implements the standard encoded-polyline format. Each character minus 63 gives a 5-bit
    // chunk, and 0x20 marks that more chunks follow. An odd result is negative: a result of 3
    // becomes (3 shr 1).inv(), which is -2, and 4 becomes 2. Deltas are summed and divided by 1E5
    // to give degrees.
    private fun decodePoly(encoded: String): List<LatLng> {
        val poly = ArrayList<LatLng>()
        var index = 0
        val len = encoded.length
        var lat = 0
        var lng = 0

        while (index < len) {
            var b: Int
            var shift = 0
            var result = 0
            do {
                b = encoded[index++].toInt() - 63
                result = result or (b and 0x1f shl shift)
                shift += 5
            } while (b >= 0x20)
            val dlat = if (result and 1 != 0) (result shr 1).inv() else result shr 1
            lat += dlat

            shift = 0
            result = 0
            do {
                b = encoded[index++].toInt() - 63
                result = result or (b and 0x1f shl shift)
                shift += 5
            } while (b >= 0x20)
            val dlng = if (result and 1 != 0) (result shr 1).inv() else result shr 1
            lng += dlng

            val latLng = LatLng((lat.toDouble() / 1E5),
                    (lng.toDouble() / 1E5))
            poly.add(latLng)
        }

        return poly
    }

    // Request code 1 reads the camera's temp.jpg, 2 reads an image from the gallery, and 3 reads
    // the bitmap at imageUriProfileInternal. Each successful path Base64-encodes the image into
    // driverPhotoEncoded and then calls makeDriverArrived. The result code is checked inside the
    // code 1 branch and around the other two.
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        var thumbnail: Bitmap? = null
        var tempUri: Uri? = null
        var byteArrayOutputStream: ByteArrayOutputStream
        var byteArray: ByteArray

        if (requestCode == 1) {
            //If request from camera is successful
            if (resultCode == Activity.RESULT_OK) {
                // Scans the root of external storage for temp.jpg and deletes that file after
                // decoding it.
                var f = File(Environment.getExternalStorageDirectory().toString())
                for (temp in f.listFiles()!!) {
                    if (temp.name == "temp.jpg") {
                        f = temp
                        break
                    }
                }
                try {
                    thumbnail = decodeFile(f)
                    f.delete()
                } catch (e: Exception) {
                    e.printStackTrace()
                }

                byteArrayOutputStream = ByteArrayOutputStream()
                // Encodes as PNG, for which the quality value 100 has no effect. The gallery and
                // content-Uri paths encode as JPEG at 100.
                thumbnail!!.compress(Bitmap.CompressFormat.PNG, 100, byteArrayOutputStream)
                byteArray = byteArrayOutputStream.toByteArray()
                driverPhotoEncoded = Base64.encodeToString(byteArray, Base64.DEFAULT)

                makeDriverArrived()

            }
        } else if (resultCode == Activity.RESULT_OK) {
                //If request from gallery is successful
                if (requestCode == 2) {
                    tempUri = data?.data
                    val filePath = arrayOf(MediaStore.Images.Media.DATA)
                    // Resolves the picked Uri to a file path through the MediaStore DATA column
                    // before decoding.
                    val c = applicationContext.contentResolver.query(tempUri!!, filePath, null, null, null)
                    c!!.moveToFirst()
                    val columnIndex = c.getColumnIndex(filePath[0])
                    val picturePath = c.getString(columnIndex)
                    c.close()
                    byteArrayOutputStream = ByteArrayOutputStream()
                    thumbnail = decodeFile(File(picturePath))!!
                    thumbnail.compress(Bitmap.CompressFormat.JPEG, 100, byteArrayOutputStream)
                    byteArray = byteArrayOutputStream.toByteArray()
                    driverPhotoEncoded = Base64.encodeToString(byteArray, Base64.DEFAULT)

                    makeDriverArrived()

                } else if (requestCode == 3) {
                    applicationContext.contentResolver.notifyChange(imageUriProfileInternal, null)
                    val cr = applicationContext.contentResolver

                    try {
                        // If loading the bitmap fails, a toast is shown and the arrival call is
                        // skipped.
                        thumbnail = MediaStore.Images.Media.getBitmap(cr, imageUriProfileInternal)
                        byteArrayOutputStream = ByteArrayOutputStream()
                        thumbnail!!.compress(Bitmap.CompressFormat.JPEG, 100, byteArrayOutputStream)
                        byteArray = byteArrayOutputStream.toByteArray()
                        driverPhotoEncoded = Base64.encodeToString(byteArray, Base64.DEFAULT)

                        makeDriverArrived()
                    } catch (e: Exception) {
                        Toast.makeText(applicationContext, "Failed to load", Toast.LENGTH_SHORT).show()
                    }

                }
        }
    }

    // Decodes in two passes. The first reads only the bounds, and the second decodes with a
    // power-of-two inSampleSize. For 4000x3000 the loop halves to 2000x1500, 1000x750 and 500x375,
    // then stops because 375/2 is below 250. Scale is 8 and the result is about 500x375. Any
    // exception returns null.
    private fun decodeFile(f: File): Bitmap? {
        try {
            // Decode image size
            val o = BitmapFactory.Options()
            o.inJustDecodeBounds = true
            FileInputStream(f).use { BitmapFactory.decodeStream(it, null, o) }

            // The new size we want to scale to
            val REQUIRED_SIZE = 250

            // Find the correct scale value. It should be the power of 2.
            var width_tmp = o.outWidth
            var height_tmp = o.outHeight
            var scale = 1
            while (true) {
                if (width_tmp / 2 < REQUIRED_SIZE || height_tmp / 2 < REQUIRED_SIZE) {
                    break
                }
                width_tmp /= 2
                height_tmp /= 2
                scale *= 2
            }

            // Decode with inSampleSize
            val o2 = BitmapFactory.Options()
            o2.inSampleSize = scale
            return FileInputStream(f).use { BitmapFactory.decodeStream(it, null, o2) }
        } catch (e: Exception) {
        }

        return null
    }

    override fun onDestroy() {
        super.onDestroy()
        // The timers run on their own threads and would keep calling into this activity after
        // destroy, so they are cancelled here along with any playing tone and the location
        // updates.
        trackCustomerTimer?.cancel()
        updateLocationTimer?.cancel()
        alarmController?.stopSound()
        if (mGoogleApiClient!!.isConnected) {
            LocationServices.FusedLocationApi.removeLocationUpdates(mGoogleApiClient, this)
            mGoogleApiClient!!.disconnect()
        }
    }

    // Shared maps reused by every poll and every location update. Each getParams call clears and
    // refills its map.
    val trackCustomerParams = HashMap<String, String>()

    val updateLocationToServerParams = HashMap<String, String>()

    // Posts a cancellation with the trip number and stored user id. Status is read as a string,
    // and JSONObject.getString turns a boolean true into "true". On success it stops the queue,
    // both timers and the countdown, then shows an alert whose OK action is a
    // CancelTripPostExecuteStartHome built with this task. A null reply or another status shows
    // nothing.
    inner class CancelTripBackground : AsyncTask<Void, Void, JSONObject>() {
        val activity = this@TrackTripActivity

        private var cancelTripParser: JsonParser? = null

        override fun onPreExecute() {
            super.onPreExecute()
            cancelTripParser = JsonParser()
        }

        override fun doInBackground(vararg voids: Void): JSONObject {

            val params = HashMap<String, String>()
            params.put("lang", LocaleManager.getLanguage(this@TrackTripActivity))
            params.put("tripNo", tripID!!)
            params.put("userID", sharedPreferences!!.getString("com.sysadex.amantaxidriveruser_id", ""))

            return cancelTripParser!!.makeHttpRequest("https://backend.example/api/DriverApp.asmx/CancelCTripDr", "POST", params)

        }

        override fun onPostExecute(json: JSONObject?) {
            super.onPostExecute(json)
            try {
                if (json != null) {
                    val status = json.getString("status")
                    if (status == "true") {
                        // Stopping the queue halts any pending poll or location requests before
                        // the cancellation alert appears.
                        queue?.stop()
                        updateLocationTimer?.cancel()
                        trackCustomerTimer?.cancel()
                        cancelTripTimer?.cancel()
                        UtilityFunctions.showAlertOnActivity(this@TrackTripActivity,
                                getString(R.string.trip_cancelled),
                                getString(R.string.ok),
                                "", false,
                                false,
                                CancelTripPostExecuteStartHome(this), { })
                    }
                }
            } catch (e: JSONException) {
                e.printStackTrace()
            }

        }
    }
}
