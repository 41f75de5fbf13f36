/*
 * Runs the driver's home screen, which shows a map with the driver's own marker, a navigation
 * drawer and an online/offline toggle, while a daemon timer keeps reporting the driver's position
 * to the server. On each resume it fetches the driver profile. Depending on the returned status,
 * it either shows the online or offline state or opens the screen for the driver's current trip
 * stage and finishes the task. Every 2.8 seconds the timer reads a fix from GPSTracker, moves the
 * marker on the UI thread and posts the fix, and that reply can switch to an incoming trip or back
 * to login. Fields such as currentLocation, queue, sharedPreferences and currentStage are shared
 * by timer, Volley, AsyncTask and UI callbacks. Most hand-offs cancel the timer before finishing,
 * and onDestroy cancels it as well.
 */
package com.sysadex.amantaxidriver.views

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Typeface
import android.location.Location
import android.net.Uri
import android.os.AsyncTask
import android.os.Bundle
import android.os.Handler
import android.os.SystemClock
import android.provider.Settings
import android.support.design.widget.NavigationView
import android.support.v4.app.ActivityCompat
import android.support.v4.content.PermissionChecker
import android.support.v4.view.GravityCompat
import android.support.v4.widget.DrawerLayout
import android.support.v7.app.ActionBarDrawerToggle
import android.support.v7.app.AlertDialog
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.Toolbar
import android.text.Spannable
import android.text.SpannableString
import android.util.DisplayMetrics
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.view.animation.LinearInterpolator
import android.widget.Button
import android.widget.RelativeLayout
import android.widget.TextView

import com.android.volley.Request
import com.android.volley.RequestQueue
import com.android.volley.Response
import com.android.volley.toolbox.StringRequest
import com.android.volley.toolbox.Volley
import com.sysadex.amantaxi.permissionhandler.AppPermission
import com.sysadex.amantaxi.permissionhandler.PermissionHandler
import com.sysadex.amantaxi.utils.ConnectivityReceiver
import com.sysadex.amantaxi.utils.UtilityFunctions
import com.sysadex.amantaxidriver.R
import com.sysadex.amantaxidriver.utils.CustomTypefaceSpan
import com.sysadex.amantaxidriver.utils.DriverApplication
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
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions

import java.util.HashMap
import java.util.Timer

import org.json.JSONException
import org.json.JSONObject

/**
 * Acts as its own listener for the drawer, connectivity changes, the map, the Google API client
 * and fused location, so all of those callbacks arrive on this instance and share its fields.
 */
class DriverHomeActivity : AppCompatActivity(), NavigationView.OnNavigationItemSelectedListener,
    ConnectivityReceiver.ConnectivityReceiverListener, OnMapReadyCallback,
    GoogleApiClient.ConnectionCallbacks, LocationListener,
    GoogleApiClient.OnConnectionFailedListener {

    /**
     * One request object is shared by updateDriverLocation and the grant path in
     * onRequestPermissionsResult. updateDriverLocation sets its interval and priority before any
     * permission check, so the grant path registers the same 750 ms settings.
     */
    val mLocationRequest = LocationRequest()

    override fun attachBaseContext(newBase: Context?) {
        // Wraps the base context with LocaleManager's locale before anything else runs, so
        // getString calls and layouts on this screen resolve in the chosen language.
        super.attachBaseContext(LocaleManager.setLocale(newBase))
    }

    /**
     * mapDriver stays null until this callback fires. updateDriverLocationMarker does nothing
     * until then.
     */
    override fun onMapReady(googleMap: GoogleMap?) {
        mapDriver = googleMap
        // Turns off the built-in my-location button, map toolbar and compass, leaving the marker
        // drawn by updateDriverLocationMarker as the position indicator.
        mapDriver?.uiSettings?.isMyLocationButtonEnabled = false
        mapDriver?.uiSettings?.isMapToolbarEnabled = false
        mapDriver?.uiSettings?.isCompassEnabled = false
        mapDriver?.isTrafficEnabled = false
    }

    /**
     * Called once the client built in onCreate connects. Location updates are requested only while
     * the network is up. Otherwise an alert is shown and nothing here asks again, because
     * onNetworkConnectionChanged only refetches the profile.
     */
    override fun onConnected(bundle: Bundle?) {
        if (ConnectivityReceiver.isConnected()) {
            updateDriverLocation()
        } else {
            UtilityFunctions.showAlertOnActivity(
                this@DriverHomeActivity,
                getString(R.string.unable_to_connect),
                getString(R.string.ok),
                "",
                false,
                true,
                onPositiveBtnClick = { },
                onNegativeBtnClick = { }
            )
        }
    }

    @SuppressLint("MissingPermission")
    fun updateDriverLocation() {
        // The normal and fastest intervals are both 750 ms at balanced power. They are set before
        // the permission check so the object is ready for either registration path.
        mLocationRequest.interval = 750
        mLocationRequest.fastestInterval = 750
        mLocationRequest.priority = LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY
        val permission: AppPermission = AppPermission.ACCESS_COARSE_LOCATION
        // Runtime checks apply only when PermissionHandler reports a release above Lollipop. Below
        // that, updates are requested directly.
        if (!PermissionHandler.isLollipopOrBelow()) {
            if (PermissionChecker.checkSelfPermission(
                    this@DriverHomeActivity,
                    permission.permissionName
                ) ==
                android.content.pm.PackageManager.PERMISSION_GRANTED
            ) {
                // Permission Granted
            } else {
                // Permission is not granted
                if (ActivityCompat.shouldShowRequestPermissionRationale(
                        this@DriverHomeActivity,
                        permission.permissionName
                    )
                ) {
                    // The rationale alert's OK button is what triggers the system permission
                    // request, and its negative action does nothing.
                    UtilityFunctions.showAlertOnActivity(
                        this@DriverHomeActivity,
                        getString(permission.explanationMessageId),
                        getString(R.string.ok),
                        "",
                        false,
                        false,
                        onPositiveBtnClick = {
                            ActivityCompat.requestPermissions(
                                this@DriverHomeActivity,
                                arrayOf(permission.permissionName),
                                permission.requestCode
                            )
                        },
                        onNegativeBtnClick = { }
                    )
                } else {
                    ActivityCompat.requestPermissions(
                        this@DriverHomeActivity,
                        arrayOf(permission.permissionName),
                        permission.requestCode
                    )
                }
                // Returning here leaves registration to onRequestPermissionsResult, which requests
                // the updates itself once the permission is granted.
                return
            }
        }
        // Updates go to this activity's onLocationChanged, whose body is empty. The position the
        // screen actually uses comes from gpsTracker in the timer tick.
        LocationServices.FusedLocationApi.requestLocationUpdates(
            mGoogleApiClient, mLocationRequest, this
        )
    }

    /**
     * Daemon timer created in onCreate that calls updateLocationTimerFunction every 2800 ms on its
     * own thread. It is cancelled before most hand-offs to another flow and in onDestroy.
     */
    var updateLocationTimer: Timer? = null

    var mGoogleApiClient: GoogleApiClient? = null
    /**
     * currentPosition and currentLocation are written by the timer thread, then read by the marker
     * code on the UI thread and by the upload request.
     */
    var currentPosition: LatLng? = null
    var currentLocation: Location? = null
    var mapDriver: GoogleMap? = null

    /**
     * driverMarker stays null until the first tick that has both a fix and a ready map, and after
     * that it is only moved. previousPosition is the last point the marker was animated to and is
     * used to skip redraws when the driver has not moved.
     */
    var driverMarker: Marker? = null
    var previousPosition: LatLng? = null

    /**
     * Last heading in degrees from getBearing. It keeps its old value whenever a new angle
     * truncates to 0.
     */
    var bearing = 0F

    /**
     * Stays true until the first camera move zooms to level 17. Later camera moves keep whatever
     * zoom the map currently has.
     */
    var firstTimeLoading = true

    /**
     * Holds "online" or "offline" once the profile reply or a toggle reply sets it, and stays
     * empty until then.
     */
    var currentStage: String = ""
    /**
     * alertDialogCommon is dismissed by the timer once high-accuracy mode is on.
     * progressDialogCommon is the searching-for-GPS dialog, guarded so only one is shown while no
     * fix is available.
     */
    var alertDialogCommon: AlertDialog? = null
    var progressDialogCommon: android.app.Dialog? = null
    /**
     * Runs on the timer thread. Every view or dialog change is therefore wrapped in runOnUiThread,
     * while the fix lookup and the upload are started directly from this thread.
     */
    private fun updateLocationTimerFunction() {
        if (this@DriverHomeActivity.applicationContext == null) {
            return
        }
        // Any mode other than high accuracy, including the 0 returned when the setting is missing,
        // shows the GPS settings prompt on every tick instead of reading a position.
        if (getLocationMode() == Settings.Secure.LOCATION_MODE_HIGH_ACCURACY) {
            // Dismissal is posted to the UI thread, so it runs later while this tick carries on.
            this@DriverHomeActivity.runOnUiThread {
                if (alertDialogCommon != null && alertDialogCommon!!.isShowing) {
                    alertDialogCommon!!.dismiss()
                }
            }
            // gpsTracker is created in onCreate just before the timer starts, so it is set by the
            // first tick.
            currentLocation = gpsTracker!!.getLocation(this@DriverHomeActivity)
            // With no fix, the tick stops before touching the map or the server. The isShowing
            // check inside keeps repeated ticks from stacking progress dialogs.
            if (currentLocation == null) {
                this@DriverHomeActivity.runOnUiThread {
                    if (progressDialogCommon != null && progressDialogCommon!!.isShowing) {
                        return@runOnUiThread
                    }
                    // This dialog stays up until a later tick gets a fix and dismisses it below.
                    progressDialogCommon = UtilityFunctions.showProgressDialog(
                        this@DriverHomeActivity,
                        false,
                        getString(R.string.searching_for_gps)
                    )
                }
                return
            }
            // The map code works from this LatLng copy, while the raw Location is what the upload
            // captures.
            currentPosition = LatLng(
                currentLocation!!.latitude,
                currentLocation!!.longitude
            )
            // Order matters here. currentPosition must be set before updateDriverLocationMarker
            // reads it, and currentLocation before updateLocationToServerBackground captures it.
            updateDriverLocationMarker()
            this@DriverHomeActivity.runOnUiThread {
                if (progressDialogCommon != null && progressDialogCommon!!.isShowing) {
                    progressDialogCommon!!.dismiss()
                }
            }

            // One upload per tick with a fix, which gives about one request every 2.8 seconds
            // while a position is available.
            updateLocationToServerBackground()
        } else {
            this@DriverHomeActivity.runOnUiThread(DriverHomeLocationTimerTask(this@DriverHomeActivity))
        }
    }

    /**
     * Reused parameter map and the most recent location request. Each upload replaces
     * stringRequestUpdateLoc with a new request object.
     */
    val updateLocationParams = HashMap<String, String>()
    var stringRequestUpdateLoc: StringRequest? = null
    /**
     * Posts the current fix together with the language, device id and user id, then passes the
     * reply to handleResponse, which can end this screen.
     */
    private fun updateLocationToServerBackground() {
        if (queue == null) {
            queue = Volley.newRequestQueue(this)
        }
        // Precondition: currentLocation is non-null. The timer only calls this after a non-null
        // fix.
        val location = currentLocation!!
        stringRequestUpdateLoc = object : StringRequest(
            Request.Method.POST, "https://backend.example/api/DriverApp.asmx/UpdateUserLoc",
            Response.Listener<String> { response ->
                try {
                    handleResponse(response)
                } catch (e: JSONException) {
                    e.printStackTrace()
                }
            },
            Response.ErrorListener {

            }
        ) {

            // Volley calls getParams when it builds the request body. Latitude and longitude come
            // from the fix taken when the request was queued, since a later tick may clear
            // currentLocation. The same map instance is cleared and refilled on each call.
            override fun getParams(): Map<String, String> {
                updateLocationParams.clear()
                updateLocationParams.put("lang", LocaleManager.getLanguage(this@DriverHomeActivity))
                // Both ids are read from preferences each time the body is built. A missing key
                // yields the default given here, so the !! only guards a null return.
                updateLocationParams.put(
                    "deviceId",
                    sharedPreferences!!.getString(
                        "com.sysadex.amantaxidriverdevice_id",
                        ""
                    )!!
                )
                updateLocationParams.put(
                    "uniqueId",
                    sharedPreferences!!.getString(
                        "com.sysadex.amantaxidriveruser_id",
                        ""
                    )!!
                )
                updateLocationParams.put(
                    "lat",
                    location.latitude.toString()
                )
                updateLocationParams.put(
                    "lon",
                    location.longitude.toString()
                )
                return updateLocationParams
            }
        }
        // Clearing the queue's whole cache also affects any other request sharing this queue,
        // including the profile request. Caching is turned off for this request as well.
        queue!!.cache.clear()
        stringRequestUpdateLoc!!.setShouldCache(false)
        queue!!.add(stringRequestUpdateLoc)
    }

    /**
     * Reacts to the upload reply. Only new_trip and mismatch are acted on, compared
     * case-insensitively. Any other status is ignored and the timer keeps running.
     */
    fun handleResponse(response: String) {
        val prefs = this@DriverHomeActivity.getSharedPreferences(
            "com.sysadex.amantaxidriverprefs",
            android.content.Context.MODE_PRIVATE
        )
        // A body that is not JSON, or that has no "status" key, throws JSONException; the listener
        // drops that reply.
        val jsonObject = JSONObject(response)
        if (jsonObject.getString("status").equals("new_trip", true)) {
            // Navigate to Trip detail page
            queue?.stop()
            updateLocationTimer?.cancel()
            val intent = Intent(this@DriverHomeActivity, CallRequestPageActivity::class.java)
            // In this reply, data is read as a plain string trip id, unlike the profile reply,
            // where data is an object.
            intent.putExtra("trip_id", jsonObject.getString("data"))
            startActivity(intent)
            // finishAffinity closes this activity and those below it in the task, so pressing back
            // on the next screen does not return here.
            finishAffinity()
        } else if (jsonObject.getString("status").equals("mismatch", true)) {
            queue?.stop()
            updateLocationTimer?.cancel()
            // All preferences are wiped with commit, which writes synchronously, before login
            // opens. LoginActivity therefore starts with an empty store.
            val editor = prefs.edit()
            editor.clear()
            editor.commit()
            startActivity(Intent(this@DriverHomeActivity, LoginActivity::class.java))
            finishAffinity()
        }
    }

    /**
     * Reads the system location mode, which the timer compares against high accuracy on every
     * tick.
     */
    fun getLocationMode(): Int {
        try {
            return Settings.Secure.getInt(contentResolver, Settings.Secure.LOCATION_MODE)
        } catch (e: Settings.SettingNotFoundException) {
            e.printStackTrace()
        }
        return 0
    }

    /**
     * Created lazily by whichever of onResume, getDriverDetail or the upload runs first. It is
     * stopped on new_trip and mismatch, after which queued requests are no longer dispatched.
     */
    var queue: RequestQueue? = null

    /**
     * Refetches only while the screen is in the foreground, as tracked by active. A reconnect
     * while paused does nothing, and onResume fetches anyway.
     */
    override fun onNetworkConnectionChanged(isConnected: Boolean) {
        if (isConnected) {
            if (active) {
                getDriverDetail()
            }
        }
    }

    /**
     * gpsTracker is made in onCreate. sharedPreferences is opened lazily in onResume and read with
     * !! by the request builders and AsyncTasks.
     */
    var gpsTracker: GPSTracker? = null
    var sharedPreferences: SharedPreferences? = null

    @SuppressLint("MissingPermission")
    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // On a grant, the fused updates are registered with the request already configured in
        // updateDriverLocation. On a denial, the user can open the app settings screen or close
        // the whole task.
        PermissionHandler.onRequestPermissionsResultReceived(
            requestCode,
            permissions,
            grantResults,
            permissionGranted = {
                LocationServices.FusedLocationApi.requestLocationUpdates(
                    mGoogleApiClient, mLocationRequest, this@DriverHomeActivity
                )
            },
            permissionDenied = {
                UtilityFunctions.showAlertOnActivity(
                    this@DriverHomeActivity,
                    getString(R.string.permission_denied_manually),
                    getString(R.string.ok),
                    getString(R.string.cancel),
                    false,
                    true,
                    onPositiveBtnClick = {
                        openPermissionSettingsScreen()
                    },
                    onNegativeBtnClick = {
                        finishAffinity()
                    }
                )
            }
        )
    }

    fun openPermissionSettingsScreen() {
        val myIntent = Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
        myIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        // Builds a package URI from this app's package name so the details page opens on this app,
        // and the new-task flag starts it in its own task.
        val uri = Uri.fromParts("package", this@DriverHomeActivity.packageName, null)
        myIntent.data = uri
        this@DriverHomeActivity.startActivity(myIntent)
    }

    /**
     * Builds the toolbar and drawer, styles the menu, requests the map, connects the API client
     * and starts the location timer. Loading the profile waits for onResume.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_driver_home)
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))

        UtilityFunctions.setTitle(
            supportActionBar!!,
            this@DriverHomeActivity,
            getString(R.string.app_name)
        )

        // The drawer indicator is disabled and replaced by a custom icon whose click listener
        // opens or closes the drawer itself. Opening the drawer refreshes the name header from
        // preferences, which handleDriverDetailResponse keeps up to date.
        val toggle = object : ActionBarDrawerToggle(
            this,
            findViewById<DrawerLayout>(R.id.drawer_layout),
            findViewById<Toolbar>(R.id.toolbar),
            R.string.navigation_drawer_open,
            R.string.navigation_drawer_close
        ) {
            override fun onDrawerOpened(drawerView: View) {
                super.onDrawerOpened(drawerView)
                val name: TextView = findViewById(R.id.user_full_name_tv)
                name.setText(sharedPreferences?.getString("com.sysadex.amantaxidriveruser_full_name", ""))
            }
        }
        findViewById<DrawerLayout>(R.id.drawer_layout).addDrawerListener(toggle)
        toggle.isDrawerIndicatorEnabled = false
        toggle.setHomeAsUpIndicator(R.drawable.navigation_icon)
        toggle.setToolbarNavigationClickListener(object :View.OnClickListener{
            override fun onClick(v: View?) {
                if (findViewById<DrawerLayout>(R.id.drawer_layout).isDrawerOpen(GravityCompat.START)) {
                    findViewById<DrawerLayout>(R.id.drawer_layout).closeDrawer(GravityCompat.START)
                } else {
                    findViewById<DrawerLayout>(R.id.drawer_layout).openDrawer(GravityCompat.START)
                }
            }
        })
        toggle.syncState()

        findViewById<NavigationView>(R.id.nav_view).setNavigationItemSelectedListener(this)

        val menu = findViewById<NavigationView>(R.id.nav_view).menu

        // Each sub-menu's items are styled before their parent item, so every item and sub-item
        // gets the font once.
        for (i in 0 until menu.size()) {
            var menuItem = menu.getItem(i)
            var subMenu = menuItem.subMenu
            if (subMenu != null && subMenu.size() > 0) {
                for (j in 0 until subMenu.size()) {
                    var subMenuItem = subMenu.getItem(j)
                    applyFontToMenuItem(subMenuItem)
                }
            }
            applyFontToMenuItem(menuItem)
        }

        findViewById<TextView>(R.id.text_view_offline_online).isSelected = true

        val mapFragment =
            supportFragmentManager.findFragmentById(R.id.map_view_driver) as SupportMapFragment
        mapFragment.getMapAsync(this)

        // The client is built once per instance and connected here. onConnected continues with the
        // location request, and onDestroy disconnects it.
        if (mGoogleApiClient == null) {
            mGoogleApiClient = GoogleApiClient.Builder(this@DriverHomeActivity)
                .addConnectionCallbacks(this@DriverHomeActivity)
                .addOnConnectionFailedListener(this@DriverHomeActivity)
                .addApi(LocationServices.API).build()
        }
        mGoogleApiClient?.connect()

        // A tap asks for confirmation; OnlineOfflineConfirmAction then picks the task from
        // currentStage.
        findViewById<Button>(R.id.button_offline_online).setOnClickListener(OnlineOfflineClickListener(this))

        gpsTracker = GPSTracker(this@DriverHomeActivity)
        // Arguments are a daemon thread named updateLocation, no initial delay and a 2800 ms
        // period. Being a daemon, the thread does not keep the process alive by itself.
        updateLocationTimer = kotlin.concurrent.timer("updateLocation", true, 0, 2800) {
            updateLocationTimerFunction()
        }
    }

    private fun applyFontToMenuItem(mi: MenuItem) {
        // Loads the typeface from assets on every call, which means once per menu item, then spans
        // the whole title inclusively so the font covers all of it.
        val font = Typeface.createFromAsset(assets, "fonts/cairo_regular.ttf")
        val mNewTitle = SpannableString(mi.title)
        mNewTitle.setSpan(
            CustomTypefaceSpan("", font),
            0,
            mNewTitle.length,
            Spannable.SPAN_INCLUSIVE_INCLUSIVE
        )
        mi.title = mNewTitle
    }

    override fun onBackPressed() {
        if (findViewById<DrawerLayout>(R.id.drawer_layout).isDrawerOpen(GravityCompat.START)) {
            findViewById<DrawerLayout>(R.id.drawer_layout).closeDrawer(GravityCompat.START)
        } else {
            // With the drawer closed, back sends the task to the background instead of finishing
            // it, so the activity, its timer and its uploads keep running.
            moveTaskToBack(true)
        }
    }

    /**
     * True between onResume and onPause. It gates profile refetches on reconnect.
     */
    var active = false

    override fun onPause() {
        super.onPause()
        active = false
    }

    /**
     * The timer and the location updates would outlive the screen, so they stop with it.
     */
    override fun onDestroy() {
        super.onDestroy()
        updateLocationTimer?.cancel()
        // Updates are removed and the client disconnected only when it reports connected.
        if (mGoogleApiClient!!.isConnected) {
            LocationServices.FusedLocationApi.removeLocationUpdates(mGoogleApiClient, this@DriverHomeActivity)
            mGoogleApiClient!!.disconnect()
        }
    }

    override fun onResume() {
        super.onResume()
        active = true
        // Registered again on each resume so that connectivity changes reach
        // onNetworkConnectionChanged.
        DriverApplication.getInstance()!!.setConnectivityListener(this)

        // The indicator stays hidden until a profile reply shows online or offline, so a failed
        // fetch leaves it hidden.
        findViewById<View>(R.id.offline_online_indicator).setVisibility(View.GONE)

        if (sharedPreferences == null) {
            sharedPreferences = getSharedPreferences(
                "com.sysadex.amantaxidriverprefs",
                android.content.Context.MODE_PRIVATE
            )
        }

        if (queue == null) {
            queue = Volley.newRequestQueue(this@DriverHomeActivity)
        }

        if (ConnectivityReceiver.isConnected()) {
            getDriverDetail()
        } else {
            UtilityFunctions.showAlertOnActivity(
                this@DriverHomeActivity,
                getString(R.string.unable_to_connect),
                getString(R.string.ok),
                "",
                false,
                true,
                onPositiveBtnClick = { },
                onNegativeBtnClick = { }
            )
        }
    }

    /**
     * Progress dialog for the profile request. Both the reply handler and the error listener
     * dismiss it.
     */
    var driverDetailDialog: android.app.Dialog? = null

    /**
     * Posts the language and user id to the profile endpoint behind a please-wait dialog. The
     * reply is passed to handleDriverDetailResponse.
     */
    private fun getDriverDetail() {
        if (queue == null) {
            queue = Volley.newRequestQueue(this)
        }
        val stringRequest = object : StringRequest(
            Request.Method.POST, "https://backend.example/api/DriverApp.asmx/GetDrProfile",
            Response.Listener<String> { response ->
                handleDriverDetailResponse(response)
            },
            Response.ErrorListener {
                // A failed fetch leaves currentStage unchanged. The OK and cancel buttons only
                // close the alert.
                driverDetailDialog?.dismiss()
                UtilityFunctions.showAlertOnActivity(
                    this@DriverHomeActivity,
                    getString(R.string.try_again_later),
                    getString(R.string.ok),
                    getString(R.string.cancel),
                    false,
                    true,
                    onPositiveBtnClick = {

                    },
                    onNegativeBtnClick = {

                    }
                )
            }
        ) {

            override fun getParams(): Map<String, String> {
                val params = HashMap<String, String>()
                params.put("lang", LocaleManager.getLanguage(this@DriverHomeActivity))
                params.put(
                    "uniqueId",
                    sharedPreferences?.getString(
                        "com.sysadex.amantaxidriveruser_id",
                        ""
                    )!!
                )
                return params
            }
        }

        // The dialog is shown after the request object is built but before it is queued.
        driverDetailDialog = UtilityFunctions.showProgressDialog(
            this@DriverHomeActivity,
            false,
            getString(R.string.please_wait)
        )

        queue!!.cache.clear()
        stringRequest.setShouldCache(false)
        queue!!.add(stringRequest)
    }

    /**
     * Dispatches on the profile status, compared case-insensitively: blocked, online, offline,
     * three active-trip stages, finished and mismatch. Other statuses only dismiss the dialog and
     * store the name.
     */
    fun handleDriverDetailResponse(response: String) {
        driverDetailDialog?.dismiss()
        val prefs = this@DriverHomeActivity.getSharedPreferences(
            "com.sysadex.amantaxidriverprefs",
            android.content.Context.MODE_PRIVATE
        )
        // data.nme is read before the status is checked, so every reply that reaches a branch
        // below has a data object with that field. A missing one throws from getJSONObject before
        // any branch runs.
        val jsonObject = JSONObject(response)
        prefs.edit()
            .putString(
                "com.sysadex.amantaxidriveruser_full_name",
                jsonObject.getJSONObject("data").getString(
                    "nme"
                )
            ).commit()
        if (jsonObject.getString("status").equals("blocked", true)) {
            // When blocked, the server message is shown on the label and in an alert. The alert's
            // OK action cancels the timer, clears preferences and opens login.
            findViewById<TextView>(R.id.text_view_offline_online).setText(jsonObject.getString("message"))
            UtilityFunctions.showAlertOnActivity(
                this@DriverHomeActivity,
                jsonObject.getString("message"),
                getString(R.string.ok),
                "",
                false,
                false,
                onPositiveBtnClick = {
                    updateLocationTimer?.cancel()
                    prefs.edit().clear().commit()
                    val intent = Intent(this@DriverHomeActivity, LoginActivity::class.java)
                    startActivity(intent)
                    finishAffinity()
                },
                onNegativeBtnClick = { }
            )
        } else if (jsonObject.getString("status").equals("online", true)) {
            // The button shows the action opposite to the current state, so online shows the
            // offline label. currentStage records the state for the toggle.
            currentStage = "online"
            findViewById<Button>(R.id.button_offline_online).setText(
                getString(R.string.offline)
            )
            findViewById<TextView>(R.id.text_view_offline_online).setText(getString(R.string.you_are_online_now))
            findViewById<View>(R.id.offline_online_indicator).setBackgroundResource(R.drawable.online_button_bg)
            findViewById<View>(R.id.offline_online_indicator).setVisibility(View.VISIBLE)
            findViewById<TextView>(R.id.text_view_offline_online).setSelected(true)
            // The blink animation is reloaded and restarted on every status update.
            val blinkAnimation: Animation = AnimationUtils.loadAnimation(this, R.anim.blink)
            findViewById<View>(R.id.offline_online_indicator).startAnimation(blinkAnimation)

            saveDriverDetail(jsonObject)
        } else if (jsonObject.getString("status").equals("offline", true)) {
            currentStage = "offline"
            findViewById<Button>(R.id.button_offline_online).setText(getString(R.string.online))
            findViewById<TextView>(R.id.text_view_offline_online).setText(getString(R.string.you_are_offiline_now))
            findViewById<View>(R.id.offline_online_indicator).setBackgroundResource(R.drawable.offline_button_bg)
            findViewById<View>(R.id.offline_online_indicator).setVisibility(View.VISIBLE)
            findViewById<TextView>(R.id.text_view_offline_online).setSelected(true)
            val blinkAnimation: Animation = AnimationUtils.loadAnimation(this, R.anim.blink)
            findViewById<View>(R.id.offline_online_indicator).startAnimation(blinkAnimation)

            saveDriverDetail(jsonObject)
        } else if (jsonObject.getString("status").equals("GoingToCust", true)) {
            // Navigate to GoingToCust page
            updateLocationTimer?.cancel()
            // The three active-trip branches build the same TrackTripActivity extras and differ
            // only in current_stage: GoingToCust gives to_pick_customer, Reached gives arrived,
            // and RunningTrip gives started plus two timers. The pickup lat and lon are sent
            // twice, under lat/lon and under latitude/longitude.
            val intent = Intent(this@DriverHomeActivity, TrackTripActivity::class.java)
            intent.putExtra(
                "lat",
                jsonObject.getJSONObject("data").getJSONObject("CTripDetails")
                    .getString("lat")
            )
            intent.putExtra(
                "lon",
                jsonObject.getJSONObject("data").getJSONObject("CTripDetails")
                    .getString("lon")
            )
            intent.putExtra(
                "full_name",
                jsonObject.getJSONObject("data").getJSONObject("CTripDetails")
                    .getString("fullName")
            )
            intent.putExtra(
                "mobile_no",
                jsonObject.getJSONObject("data").getJSONObject("CTripDetails")
                    .getString("mobileNo")
            )
            intent.putExtra("current_stage", "to_pick_customer")
            // Drop-off extras are added only when dropOffLat has non-blank text, so a value of "
            // " is skipped. dropOffLon is not checked on its own.
            if (jsonObject.getJSONObject("data").getJSONObject("CTripDetails")
                    .getString("dropOffLat").trim().length > 0
            ) {
                intent.putExtra(
                    "drop_lat",
                    jsonObject.getJSONObject("data").getJSONObject("CTripDetails")
                        .getString("dropOffLat")
                )
                intent.putExtra(
                    "drop_lon",
                    jsonObject.getJSONObject("data").getJSONObject("CTripDetails")
                        .getString("dropOffLon")
                )
            }
            intent.putExtra(
                "trip_id",
                jsonObject.getJSONObject("data").getJSONObject("CTripDetails").getString("tripNo")
            )
            intent.putExtra(
                "latitude",
                jsonObject.getJSONObject("data").getJSONObject("CTripDetails").getString("lat")
            )
            intent.putExtra(
                "longitude",
                jsonObject.getJSONObject("data").getJSONObject("CTripDetails").getString("lon")
            )
            startActivity(intent)
            finishAffinity()
        } else if (jsonObject.getString("status").equals("Reached", true)) {
            updateLocationTimer?.cancel()
            val intent = Intent(this@DriverHomeActivity, TrackTripActivity::class.java)
            intent.putExtra(
                "lat",
                jsonObject.getJSONObject("data").getJSONObject("CTripDetails")
                    .getString("lat")
            )
            intent.putExtra(
                "lon",
                jsonObject.getJSONObject("data").getJSONObject("CTripDetails")
                    .getString("lon")
            )
            intent.putExtra(
                "full_name",
                jsonObject.getJSONObject("data").getJSONObject("CTripDetails")
                    .getString("fullName")
            )
            intent.putExtra(
                "mobile_no",
                jsonObject.getJSONObject("data").getJSONObject("CTripDetails")
                    .getString("mobileNo")
            )
            intent.putExtra("current_stage", "arrived")
            if (jsonObject.getJSONObject("data").getJSONObject("CTripDetails")
                    .getString("dropOffLat").trim().length > 0
            ) {
                intent.putExtra(
                    "drop_lat",
                    jsonObject.getJSONObject("data").getJSONObject("CTripDetails")
                        .getString("dropOffLat")
                )
                intent.putExtra(
                    "drop_lon",
                    jsonObject.getJSONObject("data").getJSONObject("CTripDetails")
                        .getString("dropOffLon")
                )
            }
            intent.putExtra(
                "trip_id",
                jsonObject.getJSONObject("data").getJSONObject("CTripDetails").getString("tripNo")
            )
            intent.putExtra(
                "latitude",
                jsonObject.getJSONObject("data").getJSONObject("CTripDetails").getString("lat")
            )
            intent.putExtra(
                "longitude",
                jsonObject.getJSONObject("data").getJSONObject("CTripDetails").getString("lon")
            )
            startActivity(intent)
            finishAffinity()
        } else if (jsonObject.getString("status").equals("RunningTrip", true)) {
            updateLocationTimer?.cancel()
            val intent = Intent(this@DriverHomeActivity, TrackTripActivity::class.java)
            intent.putExtra(
                "lat",
                jsonObject.getJSONObject("data").getJSONObject("CTripDetails")
                    .getString("lat")
            )
            intent.putExtra(
                "lon",
                jsonObject.getJSONObject("data").getJSONObject("CTripDetails")
                    .getString("lon")
            )
            intent.putExtra(
                "full_name",
                jsonObject.getJSONObject("data").getJSONObject("CTripDetails")
                    .getString("fullName")
            )
            intent.putExtra(
                "mobile_no",
                jsonObject.getJSONObject("data").getJSONObject("CTripDetails")
                    .getString("mobileNo")
            )
            intent.putExtra("current_stage", "started")
            if (jsonObject.getJSONObject("data").getJSONObject("CTripDetails")
                    .getString("dropOffLat").trim().length > 0
            ) {
                intent.putExtra(
                    "drop_lat",
                    jsonObject.getJSONObject("data").getJSONObject("CTripDetails")
                        .getString("dropOffLat")
                )
                intent.putExtra(
                    "drop_lon",
                    jsonObject.getJSONObject("data").getJSONObject("CTripDetails")
                        .getString("dropOffLon")
                )
            }
            intent.putExtra(
                "trip_id",
                jsonObject.getJSONObject("data").getJSONObject("CTripDetails").getString("tripNo")
            )
            intent.putExtra(
                "latitude",
                jsonObject.getJSONObject("data").getJSONObject("CTripDetails").getString("lat")
            )
            intent.putExtra(
                "longitude",
                jsonObject.getJSONObject("data").getJSONObject("CTripDetails").getString("lon")
            )
            // Each timer is sent as text and defaults to "0" when the field is empty. A field that
            // is absent throws from getString instead.
            if ((jsonObject.getJSONObject("data").getJSONObject("CTripDetails")
                    .getString("waitingTimeSec") == null) ||
                (jsonObject.getJSONObject("data").getJSONObject("CTripDetails")
                    .getString("waitingTimeSec").length == 0)
            ) {
                intent.putExtra(
                    "waitingTimeSec",
                    "0"
                )
            } else {
                intent.putExtra(
                    "waitingTimeSec",
                    jsonObject.getJSONObject("data").getJSONObject("CTripDetails")
                        .getString("waitingTimeSec")
                )
            }
            if ((jsonObject.getJSONObject("data").getJSONObject("CTripDetails")
                    .getString("runningTimeSec") == null) ||
                (jsonObject.getJSONObject("data").getJSONObject("CTripDetails")
                    .getString("runningTimeSec").length == 0)
            ) {
                intent.putExtra(
                    "runningTimeSec",
                    "0"
                )
            } else {
                intent.putExtra(
                    "runningTimeSec",
                    jsonObject.getJSONObject("data").getJSONObject("CTripDetails")
                        .getString("runningTimeSec")
                )
            }
            startActivity(intent)
            finishAffinity()
        } else if (jsonObject.getString("status").equals("FinishedTrip", true)) {
            updateLocationTimer?.cancel()
            // A finished trip opens FinishTripActivity, which also gets the payment details object
            // serialized to a JSON string under trip_detail.
            val intent = Intent(this@DriverHomeActivity, FinishTripActivity::class.java)
            intent.putExtra(
                "lat",
                jsonObject.getJSONObject("data").getJSONObject("CTripDetails")
                    .getString("lat")
            )
            intent.putExtra(
                "lon",
                jsonObject.getJSONObject("data").getJSONObject("CTripDetails")
                    .getString("lon")
            )
            intent.putExtra(
                "full_name",
                jsonObject.getJSONObject("data").getJSONObject("CTripDetails")
                    .getString("fullName")
            )
            intent.putExtra(
                "mobile_no",
                jsonObject.getJSONObject("data").getJSONObject("CTripDetails")
                    .getString("mobileNo")
            )
            intent.putExtra("current_stage", "finished")
            if (jsonObject.getJSONObject("data").getJSONObject("CTripDetails")
                    .getString("dropOffLat").trim().length > 0
            ) {
                intent.putExtra(
                    "drop_lat",
                    jsonObject.getJSONObject("data").getJSONObject("CTripDetails")
                        .getString("dropOffLat")
                )
                intent.putExtra(
                    "drop_lon",
                    jsonObject.getJSONObject("data").getJSONObject("CTripDetails")
                        .getString("dropOffLon")
                )
            }
            intent.putExtra(
                "trip_id",
                jsonObject.getJSONObject("data").getJSONObject("CTripDetails").getString("tripNo")
            )
            intent.putExtra(
                "trip_detail",
                jsonObject.getJSONObject("data").getJSONObject("CTripPaymentDetails").toString()
            )
            startActivity(intent)
            finishAffinity()
        } else if (jsonObject.getString("status").equals("mismatch", true)) {
            // Same logout-on-mismatch steps as in handleResponse.
            queue?.stop()
            updateLocationTimer?.cancel()
            val editor = prefs.edit()
            editor.clear()
            editor.commit()
            startActivity(Intent(this@DriverHomeActivity, LoginActivity::class.java))
            finishAffinity()
        }
    }

    private fun saveDriverDetail(jsonObject: JSONObject) {
        sharedPreferences?.edit()
            ?.putString(
                "com.sysadex.amantaxidriveruser_full_name",
                jsonObject.getJSONObject("data").getString("nme")
            )

    }

    /**
     * Handles drawer taps. Every item closes the drawer afterwards, and the tap is always reported
     * as consumed.
     */
    override fun onNavigationItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.nav_add_trip -> {
                // Adding a trip needs both a usable provider and a fix. If either is missing, the
                // same location alert is shown.
                if (gpsTracker!!.canGetLocation(this@DriverHomeActivity)) {
                    var currentLocation = gpsTracker!!.getLocation(this@DriverHomeActivity)
                    if (currentLocation != null) {
                        // The fix is passed as a map URI whose ll parameter is "lat,lon"; for
                        // example, a fix at 24.5, 46.7 gives ll=24.5,46.7.
                        startActivity(
                            Intent(this@DriverHomeActivity, GoogleLocationTripActivity::class.java)
                                .setData(
                                    Uri.parse(
                                        "https://maps.google.com/?ll=" +
                                                currentLocation.latitude + "," +
                                                currentLocation.longitude
                                    )
                                )
                        )
                    } else {
                        UtilityFunctions.showAlertOnActivity(
                            this@DriverHomeActivity,
                            getString(R.string.unable_to_fetch_location),
                            getString(R.string.ok),
                            "",
                            false,
                            true,
                            onPositiveBtnClick = {
                            },
                            onNegativeBtnClick = { }
                        )
                    }
                } else {
                    UtilityFunctions.showAlertOnActivity(
                        this@DriverHomeActivity,
                        getString(R.string.unable_to_fetch_location),
                        getString(R.string.ok),
                        "",
                        false,
                        true,
                        onPositiveBtnClick = {
                        },
                        onNegativeBtnClick = { }
                    )
                }
            }

            R.id.nav_logout -> {
                // Logout asks for confirmation first, and only a yes starts LogoutDriverBg.
                UtilityFunctions.showAlertOnActivity(
                    this@DriverHomeActivity,
                    getString(R.string.are_you_sure_logout),
                    getString(R.string.yes),
                    getString(R.string.no),
                    true,
                    true,
                    onPositiveBtnClick = {
                        LogoutDriverBg().execute()
                    },
                    onNegativeBtnClick = {

                    }
                )

            }
            R.id.nav_my_trips -> {
                startActivity(Intent(this@DriverHomeActivity, MyTrips::class.java))
            }
            R.id.nav_settings -> {
                startActivity(Intent(this@DriverHomeActivity, SettingsActivity::class.java))
            }
        }

        findViewById<DrawerLayout>(R.id.drawer_layout).closeDrawer(GravityCompat.START)
        return true
    }

    /**
     * Runs the logout call off the UI thread. onPreExecute builds the params and a progress dialog
     * on the UI thread, doInBackground posts them, and onPostExecute handles the JSON reply back
     * on the UI thread.
     */
    inner class LogoutDriverBg : AsyncTask<Void, Void, JSONObject>() {
        private var logoutParser: JsonParser? = null
        private var params: HashMap<String, String>? = null

        override fun onPreExecute() {
            super.onPreExecute()
            params = HashMap<String, String>()
            // The params are built here on the UI thread, so preferences are read before the
            // background call starts.
            params!!.put("lang", LocaleManager.getLanguage(this@DriverHomeActivity))
            params!!.put(
                "userUniqueId",
                sharedPreferences!!.getString(
                    "com.sysadex.amantaxidriveruser_id",
                    ""
                )!!
            )
            logoutParser = JsonParser()

            UtilityFunctions.showProgressDialog(
                this@DriverHomeActivity,
                false,
                getString(R.string.please_wait)
            )
        }

        /**
         * Posts to the offline endpoint, the same one MakeOfflineBackground uses, so logout is an
         * offline call followed by clearing local state.
         */
        override fun doInBackground(vararg args: Void?): JSONObject {
            // getting JSON string from URL
            return logoutParser!!.makeHttpRequest(
                "https://backend.example/api/DriverApp.asmx/DrOffline",
                "POST",
                params
            )
        }

        override fun onPostExecute(jsonObject: JSONObject?) {
            super.onPostExecute(jsonObject)
            // The progress dialog is hidden before any branch runs, including the one for a null
            // reply.
            UtilityFunctions.hideProgressDialog()
            if (jsonObject != null) {
                try {
                    // A true status clears all preferences synchronously and opens login,
                    // finishing the task. A false status shows the server message and keeps the
                    // driver on this screen.
                    if (jsonObject.getBoolean("status")) {
                        // Remove all preferences
                        val prefs = this@DriverHomeActivity.getSharedPreferences(
                            "com.sysadex.amantaxidriverprefs",
                            android.content.Context.MODE_PRIVATE
                        )
                        prefs.edit().clear().commit()

                        val intent = Intent(this@DriverHomeActivity, LoginActivity::class.java)
                        startActivity(intent)
                        finishAffinity()
                    } else {
                        UtilityFunctions.showAlertOnActivity(
                            this@DriverHomeActivity,
                            jsonObject.getString("message"),
                            getString(R.string.ok),
                            "",
                            false,
                            true,
                            onPositiveBtnClick = {

                            },
                            onNegativeBtnClick = {

                            }
                        )
                    }
                } catch (e: JSONException) {
                    // A reply missing status, or missing message on the false path, only logs the
                    // exception, and no alert is shown.
                    e.printStackTrace()
                }
            } else {
                UtilityFunctions.showAlertOnActivity(
                    this@DriverHomeActivity,
                    getString(R.string.try_again_later),
                    getString(R.string.ok),
                    "",
                    false,
                    true,
                    onPositiveBtnClick = {
                    },
                    onNegativeBtnClick = {

                    }
                )
            }
        }
    }

    /**
     * Switches the driver offline through the same endpoint as logout but keeps preferences. On
     * success it repaints the status views the same way the offline profile branch does.
     */
    inner class MakeOfflineBackground : AsyncTask<Void, Void, JSONObject>() {
        private var offlineParser: JsonParser? = null
        private var params: HashMap<String, String>? = null

        override fun onPreExecute() {
            super.onPreExecute()
            params = HashMap<String, String>()
            params!!.put("lang", LocaleManager.getLanguage(this@DriverHomeActivity))
            params!!.put(
                "userUniqueId",
                sharedPreferences!!.getString(
                    "com.sysadex.amantaxidriveruser_id",
                    ""
                )!!
            )
            offlineParser = JsonParser()

            UtilityFunctions.showProgressDialog(
                this@DriverHomeActivity,
                false,
                getString(R.string.please_wait)
            )
        }

        override fun doInBackground(vararg args: Void?): JSONObject {
            // getting JSON string from URL
            return offlineParser!!.makeHttpRequest(
                "https://backend.example/api/DriverApp.asmx/DrOffline",
                "POST",
                params
            )
        }

        override fun onPostExecute(jsonObject: JSONObject?) {
            super.onPostExecute(jsonObject)
            UtilityFunctions.hideProgressDialog()

            if (jsonObject != null) {
                try {

                    // getBoolean accepts a JSON boolean or the strings true or false in any case.
                    // Anything else throws and lands in the catch below.
                    if (jsonObject.getBoolean("status")) {

                        // currentStage changes to offline, so the next toggle tap treats the
                        // driver as offline.
                        currentStage = "offline"
                        findViewById<Button>(R.id.button_offline_online).setText(getString(R.string.online))
                        findViewById<TextView>(R.id.text_view_offline_online).setText(getString(R.string.you_are_offiline_now))
                        findViewById<View>(R.id.offline_online_indicator).setBackgroundResource(R.drawable.offline_button_bg)
                        findViewById<View>(R.id.offline_online_indicator).setVisibility(View.VISIBLE)
                        findViewById<TextView>(R.id.text_view_offline_online).setSelected(true)
                        val blinkAnimation: Animation =
                            AnimationUtils.loadAnimation(this@DriverHomeActivity, R.anim.blink)
                        findViewById<View>(R.id.offline_online_indicator).startAnimation(blinkAnimation)

                    } else {
                        UtilityFunctions.showAlertOnActivity(
                            this@DriverHomeActivity,
                            jsonObject.getString("message"),
                            getString(R.string.ok),
                            "",
                            false,
                            true,
                            onPositiveBtnClick = {

                            },
                            onNegativeBtnClick = {

                            }
                        )
                    }
                } catch (e: JSONException) {
                    e.printStackTrace()
                }
            } else {
                UtilityFunctions.showAlertOnActivity(
                    this@DriverHomeActivity,
                    getString(R.string.try_again_later),
                    getString(R.string.ok),
                    "",
                    false,
                    true,
                    onPositiveBtnClick = {
                    },
                    onNegativeBtnClick = {

                    }
                )
            }
        }
    }

    /**
     * Mirror of MakeOfflineBackground for going online, posting to the online endpoint. On success
     * it sets the online state.
     */
    inner class MakeOnlineBackground : AsyncTask<Void, Void, JSONObject>() {
        private var onlineParser: JsonParser? = null
        private var params: HashMap<String, String>? = null

        override fun onPreExecute() {
            super.onPreExecute()
            params = HashMap<String, String>()
            params!!.put("lang", LocaleManager.getLanguage(this@DriverHomeActivity))
            params!!.put(
                "userUniqueId",
                sharedPreferences!!.getString(
                    "com.sysadex.amantaxidriveruser_id",
                    ""
                )!!
            )
            onlineParser = JsonParser()

            UtilityFunctions.showProgressDialog(
                this@DriverHomeActivity,
                false,
                getString(R.string.please_wait)
            )
        }

        override fun doInBackground(vararg args: Void?): JSONObject {
            // getting JSON string from URL
            return onlineParser!!.makeHttpRequest(
                "https://backend.example/api/DriverApp.asmx/DrOnline",
                "POST",
                params
            )
        }

        override fun onPostExecute(jsonObject: JSONObject?) {
            super.onPostExecute(jsonObject)
            UtilityFunctions.hideProgressDialog()
            if (jsonObject != null) {
                try {

                    // The status is compared as text. getString turns a JSON boolean true into
                    // "true", so either that boolean or the exact lowercase string matches, while
                    // "True" does not.
                    if (jsonObject.getString("status").equals("true")) {

                        currentStage = "online"
                        findViewById<Button>(R.id.button_offline_online).setText(getString(R.string.offline))
                        findViewById<TextView>(R.id.text_view_offline_online).setText(getString(R.string.you_are_online_now))
                        findViewById<View>(R.id.offline_online_indicator).setBackgroundResource(R.drawable.online_button_bg)
                        findViewById<View>(R.id.offline_online_indicator).setVisibility(View.VISIBLE)
                        findViewById<TextView>(R.id.text_view_offline_online).setSelected(true)
                        val blinkAnimation: Animation =
                            AnimationUtils.loadAnimation(this@DriverHomeActivity, R.anim.blink)
                        findViewById<View>(R.id.offline_online_indicator).startAnimation(blinkAnimation)

                    } else {
                        UtilityFunctions.showAlertOnActivity(
                            this@DriverHomeActivity,
                            jsonObject.getString("message"),
                            getString(R.string.ok),
                            "",
                            false,
                            true,
                            onPositiveBtnClick = {

                            },
                            onNegativeBtnClick = {

                            }
                        )
                    }
                } catch (e: JSONException) {
                    e.printStackTrace()
                }
            } else {
                UtilityFunctions.showAlertOnActivity(
                    this@DriverHomeActivity,
                    getString(R.string.try_again_later),
                    getString(R.string.ok),
                    "",
                    false,
                    true,
                    onPositiveBtnClick = {
                    },
                    onNegativeBtnClick = {

                    }
                )
            }
        }
    }

    override fun onConnectionSuspended(cause: Int) {

    }

    override fun onConnectionFailed(result: ConnectionResult) {

    }

    override fun onLocationChanged(location: Location?) {

    }

    /**
     * Skips until both a fix and the map exist. The first call only adds the marker. The second
     * call zooms to 17, because previousPosition starts equal to the fix and the distance is 0.
     * Later calls pan and animate the marker only when the position has changed.
     */
    fun updateDriverLocationMarker() {
        if (currentPosition != null && mapDriver != null) {
            this@DriverHomeActivity.runOnUiThread {
                val mMarkerView = (this@DriverHomeActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater)
                    .inflate(R.layout.nearest_cab_marker, null)

                if (driverMarker != null) {

                    if (previousPosition == null) {
                        previousPosition = currentPosition
                    }

                    val locationA = convertLatLngToLocation(currentPosition!!)
                    val locationB = convertLatLngToLocation(previousPosition!!)

                    val angle = getBearing(previousPosition!!, currentPosition!!)

                    // Only angles whose integer part is positive replace bearing. For example, 0.7
                    // degrees truncates to 0 and is ignored, and identical points give NaN in
                    // getBearing, which toInt also turns into 0.
                    if (angle.toInt() > 0) {
                        bearing = angle
                    }

                    val cameraPosition: CameraPosition
                    // The first camera move zooms to 17 over 1000 ms. Later moves reuse the map's
                    // current zoom, so any zoom the driver set is kept.
                    if (firstTimeLoading) {
                        cameraPosition = CameraPosition.Builder()
                            .target(currentPosition)
                            .zoom(17F).build()
                        mapDriver!!.animateCamera(
                            CameraUpdateFactory.newCameraPosition(cameraPosition),
                            1000,
                            null
                        )
                        firstTimeLoading = false
                    } else {
                        cameraPosition = CameraPosition.Builder()
                            .target(currentPosition)
                            .zoom(mapDriver!!.cameraPosition.zoom).build()
                    }

                    // Any nonzero distance in metres counts as movement. previousPosition is
                    // updated first, so the next tick measures from the new point.
                    if (locationB.distanceTo(locationA) > 0) {

                        previousPosition = currentPosition

                        mapDriver!!.animateCamera(
                            CameraUpdateFactory.newCameraPosition(cameraPosition),
                            1000,
                            null
                        )

                        animateMarkerFromPlay(driverMarker!!, currentPosition!!, false)
                    }
                } else {
                    // On the first call, the marker icon is a bitmap rendered from the inflated
                    // marker layout.
                    driverMarker = mapDriver!!.addMarker(
                        MarkerOptions().position(currentPosition!!)
                            .icon(
                                BitmapDescriptorFactory.fromBitmap(
                                    createDrawableFromView(
                                        this@DriverHomeActivity,
                                        mMarkerView
                                    )
                                )
                            )
                    )
                    driverMarker!!.tag = 1
                }
            }
        }
    }

    /**
     * Renders a view that is not attached to any window into a bitmap. The view gets wrap-content
     * params, is measured and laid out against the display size, and is then drawn onto a canvas
     * backed by an ARGB_8888 bitmap of its measured size.
     */
    fun createDrawableFromView(context: Context, view: View): Bitmap {
        val displayMetrics = DisplayMetrics()
        (context as Activity).windowManager.defaultDisplay.getMetrics(displayMetrics)
        view.setLayoutParams(RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT))
        view.measure(displayMetrics.widthPixels, displayMetrics.heightPixels)
        view.layout(0, 0, displayMetrics.widthPixels, displayMetrics.heightPixels)
        view.buildDrawingCache()
        val bitmap = Bitmap.createBitmap(view.getMeasuredWidth(), view.getMeasuredHeight(), Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        view.draw(canvas)
        return bitmap
    }

    /**
     * Slides the marker from its current position to toPosition in straight latitude and longitude
     * steps over 1000 ms, on the calling thread's looper, then shows or hides it according to
     * hideMarker.
     */
    fun animateMarkerFromPlay(marker: Marker, toPosition: LatLng, hideMarker: Boolean) {
        val handler = Handler()
        val start = SystemClock.uptimeMillis()
        val proj = mapDriver!!.projection
        // The start point is converted to screen coordinates and back, so it is the marker
        // position as placed on the current projection.
        val startPoint = proj.toScreenLocation(marker.getPosition())
        val startLatLng = proj.fromScreenLocation(startPoint)
        val startRotation = marker.getRotation()
        val duration: Long = 1000

        val interpolator = LinearInterpolator()

        handler.post(object : Runnable {
            override fun run() {
                val elapsed = SystemClock.uptimeMillis() - start
                // The linear interpolator returns its input, so t is elapsed / 1000, capped at 1.
                // At 500 ms t is 0.5 and the marker sits halfway between the start and the target.
                val t = interpolator.getInterpolation(minOf(1f, elapsed.toFloat() / duration))
                val lng = t * toPosition.longitude + (1 - t) * startLatLng.longitude
                val lat = t * toPosition.latitude + (1 - t) * startLatLng.latitude
                marker.setPosition(LatLng(lat, lng))

                if (t < 1.0) {
                    // Post again 1ms later.
                    handler.postDelayed(this, 1)
                } else {
                    // The last frame lands exactly on the target. With hideMarker false, as
                    // updateDriverLocationMarker passes, the marker ends visible.
                    if (hideMarker) {
                        marker.setVisible(false)
                    } else {
                        marker.setVisible(true)
                    }
                }
            }
        })
    }

    /**
     * Wraps a LatLng in a Location so distanceTo can return metres. The provider name is only a
     * label.
     */
    private fun convertLatLngToLocation(latLng: LatLng): Location {
        val location = Location("someLoc")
        location.setLatitude(latLng.latitude)
        location.setLongitude(latLng.longitude)
        return location
    }

    /**
     * Returns a heading in degrees clockwise from north, chosen by quadrant from the absolute
     * latitude and longitude differences. For example, (0,0) to (1,1) gives atan(1) = 45, and
     * (1,0) to (0,1) takes the second branch and gives 90 - 45 + 90 = 135. Identical points take
     * the third branch with 0/0 and give NaN.
     */
    private fun getBearing(begin: LatLng, end: LatLng): Float {
        val lat = Math.abs(begin.latitude - end.latitude)
        val lng = Math.abs(begin.longitude - end.longitude)

        if (begin.latitude < end.latitude && begin.longitude < end.longitude)
            return Math.toDegrees(Math.atan(lng / lat)).toFloat()
        else if (begin.latitude >= end.latitude && begin.longitude < end.longitude)
            return (90 - Math.toDegrees(Math.atan(lng / lat)) + 90).toFloat()
        else if (begin.latitude >= end.latitude && begin.longitude >= end.longitude)
            return (Math.toDegrees(Math.atan(lng / lat)) + 180).toFloat()
        else if (begin.latitude < end.latitude && begin.longitude >= end.longitude)
            return (90 - Math.toDegrees(Math.atan(lng / lat)) + 270).toFloat()
        return -1F
    }

    private fun rotateMarker(marker: Marker, toRotation: Float, map: GoogleMap) {
        val handler = Handler()
        val start = SystemClock.uptimeMillis()
        val startRotation = marker.getRotation()
        val duration: Long = 1000

        val interpolator = LinearInterpolator()

        handler.post(object : Runnable {
            override fun run() {
                val elapsed = SystemClock.uptimeMillis() - start
                val t = interpolator.getInterpolation(elapsed.toFloat() / duration)
                val rot = t * toRotation + (1 - t) * startRotation
                marker.setRotation(-rot)
                if (t < 1.0) {
                    // Post again 1ms later.
                    handler.postDelayed(this, 1)
                }
            }
        })
    }
}
