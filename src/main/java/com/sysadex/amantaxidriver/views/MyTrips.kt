/*
 * Shows a paged, scrollable list of trips read from the trip report service for the user id stored
 * in preferences. onCreate builds the list and, when online, asks for the first page through
 * getMyTrips. getMyTrips posts the language, user id, startID and offset to the service, and
 * handleResponse turns each entry of the reply into a MyTripsModel, appends it to tripsItems and
 * refreshes the adapter. A scroll listener asks for the next page when the last row becomes
 * visible, with the last item's serial number as the new startID, and isLoading stops it while a
 * request is pending. TripsAdapter binds each model to a row and opens TripDetail with that model
 * on tap.
 */
package com.sysadex.amantaxidriver.views

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import android.support.v4.content.ContextCompat
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.DividerItemDecoration
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar

import com.android.volley.Request
import com.android.volley.RequestQueue
import com.android.volley.Response
import com.android.volley.toolbox.StringRequest
import com.android.volley.toolbox.Volley
import com.sysadex.amantaxi.extensions.customTitle
import com.sysadex.amantaxi.utils.ConnectivityReceiver
import com.sysadex.amantaxi.utils.UtilityFunctions
import com.sysadex.amantaxidriver.Models.MyTripsModel
import com.sysadex.amantaxidriver.R
import com.sysadex.amantaxidriver.utils.LocaleManager

import java.util.ArrayList
import java.util.HashMap

import kotlinx.android.synthetic.main.activity_my_trips.*
import kotlinx.android.synthetic.main.my_trips_item.view.*

import org.json.JSONException
import org.json.JSONObject

class MyTrips : AppCompatActivity() {
    private var tripsAdapter: RecyclerView.Adapter<*>? = null
    private var tripLayoutManager: RecyclerView.LayoutManager? = null
    /**
     * Stays null when onCreate starts offline, so the scroll listener checks it before use and
     * getItemCount falls back to zero; getMyTrips must only run once it is set, because
     * handleResponse adds to it with !!.
     */
    private var tripsItems: MutableList<MyTripsModel>? = null
    /**
     * Set true when a request starts and back to false when its reply or error arrives. It keeps
     * repeated scroll events from sending the same page twice.
     */
    var isLoading = false
    var queue: RequestQueue? = null
    var sharedPreferences: SharedPreferences? = null
    /**
     * Sent as the startId parameter. It is "0" for the first page and is then set, before each
     * later request, to the serialNumber of the last loaded item.
     */
    var startID = "0"
    /**
     * Sent unchanged as the offset parameter with every request; nothing in this class changes it.
     */
    var offset = "10"

    /**
     * Passes the incoming context through LocaleManager.setLocale before the activity attaches it,
     * so resources and strings read here go through the returned context.
     */
    override fun attachBaseContext(newBase: Context?) {
        super.attachBaseContext(LocaleManager.setLocale(newBase))
    }

    override fun onDestroy() {
        super.onDestroy()
        // Stops the queue's dispatchers when the screen goes away, so requests still waiting in it
        // are not processed for a destroyed activity.
        queue?.stop()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_my_trips)
        customTitle(getString(R.string.my_trips))
        queue = Volley.newRequestQueue(this)
        trips_recycler_view.setHasFixedSize(true)
        tripLayoutManager = LinearLayoutManager(this)
        trips_recycler_view.layoutManager = tripLayoutManager
        tripsAdapter = TripsAdapter()
        trips_recycler_view.adapter = tripsAdapter
        sharedPreferences =
            getSharedPreferences("com.sysadex.amantaxidriverprefs", Context.MODE_PRIVATE)
        // The list is created and the first page requested only when connected; otherwise an alert
        // with an OK button, no second button text and empty callbacks is shown and tripsItems
        // stays null.
        if (ConnectivityReceiver.isConnected()) {
            tripsItems = ArrayList()
            getMyTrips()
        } else {
            UtilityFunctions.showAlertOnActivity(
                    this,
                    getString(R.string.unable_to_connect),
                    getString(R.string.ok),
                    "",
                    false, true,
                    {}, {})
        }
        trips_recycler_view.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView?, dx: Int, dy: Int) {
                // The check below fires when the loaded count equals the last visible position
                // plus one, e.g. 10 items loaded and position 9 on screen; any other scroll, or
                // one while isLoading is true, does nothing.
                super.onScrolled(recyclerView, dx, dy)
                // Load the next page once the last item is visible
                if (tripsItems != null && tripsItems!!.size == ((tripLayoutManager as LinearLayoutManager)
                        .findLastVisibleItemPosition() + 1) && !isLoading
                ) {
                    // For example, when the last loaded entry has sl "57", the next request is
                    // sent with startId "57" and offset "10".
                    startID = tripsItems!![tripsItems!!.size - 1].serialNumber
                    if (ConnectivityReceiver.isConnected()) {
                        getMyTrips()
                    } else {
                        UtilityFunctions.showAlertOnActivity(
                                this@MyTrips,
                                getString(R.string.unable_to_connect),
                                getString(R.string.ok),
                                "",
                                false, true,
                                {}, {})
                    }
                }
            }
        })
    }

    /**
     * Creates the queue again if it is missing, marks a load as pending, shows the spinner and
     * queues a form POST. The success path clears isLoading in handleResponse and the error path
     * clears it in the error listener.
     */
    private fun getMyTrips() {
        if (queue == null) {
            queue = Volley.newRequestQueue(this)
        }
        isLoading = true
        val myRequest = object : StringRequest(
            Request.Method.POST,
            "https://taxi-app.example/api/DriverApp.asmx/GetTripsReport",
            Response.Listener<String> { response ->
                try {
                    // handleResponse throws JSONException on malformed or incomplete replies; it
                    // is caught here, so entries parsed before the bad one stay in the list and
                    // the rest of that page is dropped.
                    handleResponse(response)
                } catch (e: JSONException) {
                    e.printStackTrace()
                }
            },
            Response.ErrorListener {
                // Hides the spinner on failure so it does not stay visible behind the alert, and
                // lets a later scroll ask again.
                findViewById<ProgressBar>(R.id.progress_bar).visibility = View.GONE
                isLoading = false
                UtilityFunctions.showAlertOnActivity(
                        this@MyTrips,
                        getString(R.string.try_again_later),
                        getString(R.string.ok),
                        getString(R.string.cancel),
                        false, true,
                        {}, {})
            }) {
            // Volley calls this when it builds the request body, so startID is read at send time.
            // The user id falls back to an empty string when none is stored in preferences.
            override fun getParams(): MutableMap<String, String> {
                val hashMap = HashMap<String, String>()
                hashMap.put("lang", LocaleManager.getLanguage(this@MyTrips))
                hashMap.put(
                    "uniqueId",
                    sharedPreferences!!.getString("com.sysadex.amantaxidriveruser_id", "")!!
                )
                hashMap.put("startId", startID)
                hashMap.put("offset", offset)
                return hashMap
            }
        }
        findViewById<ProgressBar>(R.id.progress_bar).visibility = View.VISIBLE
        // Clearing the cache and disabling caching for this request makes each page come from the
        // server rather than from a stored reply.
        queue!!.cache.clear()
        myRequest.setShouldCache(false)
        queue!!.add(myRequest)
    }

    /**
     * Hides the spinner and clears isLoading before parsing, so a parse failure does not block
     * later scroll loads. Entries are added only when the reply's status string equals "true"; any
     * other status adds nothing.
     */
    fun handleResponse(response: String) {
        findViewById<ProgressBar>(R.id.progress_bar).visibility = View.GONE
        isLoading = false
        // org.json throws JSONException for text that is not JSON, or for any key read with
        // getString/getJSONObject that is absent. The listener drops the rest of that page.
        val json = JSONObject(response)
        if (json.getString("status").equals("true")) {
            val array = json.getJSONArray("data")
            for (i in 0 until array.length()) {
                // Each entry is read from three places: trip fields from the nested CTripDetails
                // object, payment fields from CTripPaymentDetails, and identity and vehicle fields
                // from the entry itself. Every value is trimmed, and a missing key throws and ends
                // the loop.
                val myTripsModel = MyTripsModel()
                myTripsModel.endLat = array.getJSONObject(i).getJSONObject("CTripDetails")
                    .getString("dropOffLat").trim()
                myTripsModel.endLong = array.getJSONObject(i).getJSONObject("CTripDetails")
                    .getString("dropOffLon").trim()
                myTripsModel.startLat =
                    array.getJSONObject(i).getJSONObject("CTripDetails").getString("lat").trim()
                myTripsModel.startLong =
                    array.getJSONObject(i).getJSONObject("CTripDetails").getString("lon").trim()
                myTripsModel.endLocationName = array.getJSONObject(i).getJSONObject("CTripDetails")
                    .getString("dropOfflocName").trim()
                myTripsModel.startLocationName =
                    array.getJSONObject(i).getJSONObject("CTripDetails").getString("locName").trim()
                myTripsModel.tripNo =
                    array.getJSONObject(i).getJSONObject("CTripDetails").getString("tripNo").trim()
                myTripsModel.tripDateTime = array.getJSONObject(i).getJSONObject("CTripDetails")
                    .getString("appliedTime").trim()
                // This serial number is what the scroll listener sends as startId for the
                // following page, so it must come from the last entry of each page.
                myTripsModel.serialNumber = array.getJSONObject(i).getString("sl").trim()
                myTripsModel.status = array.getJSONObject(i).getString("status").trim()
                myTripsModel.driverFullName = array.getJSONObject(i).getString("nme").trim()
                myTripsModel.driverMobileNumber =
                    array.getJSONObject(i).getString("mobileNo").trim()
                myTripsModel.vehicleCategory =
                    array.getJSONObject(i).getString("vehicleCateg").trim()
                myTripsModel.driverVehicle = array.getJSONObject(i).getString("vehicleName").trim()
                myTripsModel.driverVehicleNumber =
                    array.getJSONObject(i).getString("vehicleNumberPlate").trim()
                myTripsModel.totalChargeKm = array.getJSONObject(i).getJSONObject("CTripPaymentDetails")
                    .getString("totalChargeKm").trim()
                myTripsModel.kmCharge = array.getJSONObject(i).getJSONObject("CTripPaymentDetails")
                    .getString("kmCharge").trim()
                myTripsModel.ewallet = array.getJSONObject(i).getJSONObject("CTripPaymentDetails")
                    .getString("evalet").trim()
                myTripsModel.tripTime = array.getJSONObject(i).getJSONObject("CTripPaymentDetails")
                    .getString("tripTime").trim()
                myTripsModel.km = array.getJSONObject(i).getJSONObject("CTripPaymentDetails")
                    .getString("km").trim()
                myTripsModel.waitTime = array.getJSONObject(i).getJSONObject("CTripPaymentDetails")
                    .getString("waitTime").trim()
                myTripsModel.totalChargeHourly = array.getJSONObject(i).getJSONObject("CTripPaymentDetails")
                    .getString("totalChargeHourly").trim()
                myTripsModel.hourlyCharge = array.getJSONObject(i).getJSONObject("CTripPaymentDetails")
                    .getString("hourlyCharge").trim()
                myTripsModel.paidAmount = array.getJSONObject(i).getJSONObject("CTripPaymentDetails")
                    .getString("payedAmount").trim()
                myTripsModel.paidMethod = array.getJSONObject(i).getJSONObject("CTripPaymentDetails")
                    .getString("payedMethod").trim()
                myTripsModel.customerName = array.getJSONObject(i).getJSONObject("CTripDetails")
                    .getString("fullName").trim()
                myTripsModel.customerMobileNumber =
                    array.getJSONObject(i).getJSONObject("CTripDetails").getString("mobileNo").trim()
                // The adapter is told to refresh after every single item, not once per page.
                tripsItems!!.add(myTripsModel)
                tripsAdapter!!.notifyDataSetChanged()
                // A divider is built on each pass of the loop, but it is added only while the list
                // has no decoration yet, so the list ends up with one divider.
                val dividerItemDecoration = DividerItemDecoration(
                        this@MyTrips,
                        DividerItemDecoration.VERTICAL
                )
                val dividerDrawable =
                    ContextCompat.getDrawable(this@MyTrips, R.drawable.divider)
                dividerItemDecoration.setDrawable(dividerDrawable!!)
                if (trips_recycler_view.itemDecorationCount == 0)
                    trips_recycler_view.addItemDecoration(dividerItemDecoration)
            }
        }
        // The list is empty here when the first reply held no entries, had a status other than
        // "true", or failed before any item was added. Nothing in this class shows the list again
        // after this.
        if (tripsItems!!.isEmpty()) {
            no_trip_data.visibility = View.VISIBLE
            trips_recycler_view.visibility = View.GONE
        }
    }

    /**
     * Reads the activity's tripsItems directly, so appending to that list and calling
     * notifyDataSetChanged is all that is needed to show new rows.
     */
    inner class TripsAdapter : RecyclerView.Adapter<TripsAdapter.ViewHolder>() {
        inner class ViewHolder(var view: View) : RecyclerView.ViewHolder(view)

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val v = LayoutInflater.from(parent.context).inflate(
                    R.layout.my_trips_item,
                    parent,
                    false
            )
            return ViewHolder(v)
        }

        /**
         * Empty start, end and paid values show the na string, and a paid amount gets the sar
         * string after a space. Status then overrides the cash text: "Cancelled" shows the
         * cancelled string, and any status other than TripFinished, Cancelled or Payed shows trip
         * running in the primary colour. For example, status "Payed" with paidAmount "25" shows 25
         * followed by the sar string, while an empty status shows trip running.
         */
        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            holder.itemView.date_time_tv.text = tripsItems!![position].tripDateTime
            if (tripsItems!![position].startLocationName.length == 0) {
                holder.itemView.from_value_tv.text = getString(R.string.na)
            } else {
                holder.itemView.from_value_tv.text = tripsItems!![position].startLocationName

            }
            if (tripsItems!![position].endLocationName.length == 0) {
                holder.itemView.to_value_tv.text = getString(R.string.na)
            } else {
                holder.itemView.to_value_tv.text = tripsItems!![position].endLocationName
            }
            if (tripsItems!![position].paidAmount.length == 0) {
                holder.itemView.cash_value_tv.text = getString(R.string.na)
            } else {
                holder.itemView.cash_value_tv.text =
                    tripsItems!![position].paidAmount + " " + getString(R.string.sar)
            }
            if (tripsItems!![position].status == "Cancelled") {
                holder.itemView.cash_value_tv.text = getString(R.string.cancelled)
            }
            if (tripsItems!![position].status != "TripFinished" && tripsItems!![position].status != "Cancelled" &&
                    tripsItems!![position].status != "Payed") {
                holder.itemView.cash_value_tv.text = getString(R.string.trip_running)
                holder.itemView.cash_value_tv.setTextColor(
                        ContextCompat.getColor(
                                this@MyTrips,
                                R.color.colorPrimary
                        )
                )
            } else {
                // A recycled row may still carry the running colour.
                holder.itemView.cash_value_tv.setTextColor(holder.itemView.from_value_tv.textColors)
            }

            // The position is captured at bind time, and the model is passed as the "data" extra
            // for TripDetail to read.
            holder.itemView.setOnClickListener {
                this@MyTrips.startActivity(
                        Intent(
                                this@MyTrips,
                                TripDetail::class.java
                        ).putExtra("data", tripsItems!![position])
                )
            }
        }

        override fun getItemCount(): Int {
            // Returns zero while tripsItems is still null, which is the case when onCreate started
            // offline.
            return tripsItems?.size ?: 0
        }
    }
}
