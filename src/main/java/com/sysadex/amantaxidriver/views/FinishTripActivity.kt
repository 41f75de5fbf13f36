/*
 * Shows the charges for a finished trip under two pricing options, by distance and by hour, and
 * posts the chosen option and its amount to the server to settle payment. onCreate fills the views
 * from the trip_detail JSON extra. It also starts a 15-second delay before the finish button may
 * be enabled, and a timer that polls every 2.5 seconds for the customer's own choice. The fields
 * paymentMethod, tripAmount, paymentMethodSelected and enableButton are shared by the radio and
 * layout handlers, the delayed runnable and the poll result. The driver's own pick enables the
 * button only after the delay, while a choice reported by the poll enables it at once. After
 * confirmation, tripFinish sends the request, and on a true status the user is sent back to
 * DriverHomeActivity.
 */
package com.sysadex.amantaxidriver.views

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.os.AsyncTask
import android.os.Bundle
import android.os.Handler
import android.support.v4.content.ContextCompat
import android.support.v7.app.AppCompatActivity
import android.view.View

import com.android.volley.AuthFailureError
import com.android.volley.Request
import com.android.volley.RequestQueue
import com.android.volley.Response
import com.android.volley.toolbox.StringRequest
import com.android.volley.toolbox.Volley
import com.sysadex.amantaxi.extensions.customTitle
import com.sysadex.amantaxi.utils.ConnectivityReceiver
import com.sysadex.amantaxi.utils.UtilityFunctions
import com.sysadex.amantaxidriver.R
import com.sysadex.amantaxidriver.utils.JsonParser
import com.sysadex.amantaxidriver.utils.LocaleManager

import java.util.Timer

import kotlin.concurrent.timer

import kotlinx.android.synthetic.main.activity_finish_trip.*

import org.json.JSONObject

class FinishTripActivity : AppCompatActivity() {
    /**
     * Read from the trip_id extra and sent as tripNo by both the finish request and every poll;
     * both use !! so a missing extra throws at send time.
     */
    var tripID: String? = null
    /**
     * Created lazily by onResume or tripFinish, whichever runs first, and stopped in onDestroy.
     */
    var queue: RequestQueue? = null
    /**
     * Copied from the chosen option's main charge view; it stays empty until some option is
     * picked.
     */
    var tripAmount: String? = ""
    /**
     * Holds "km" or "hourly" once an option is picked; empty means no choice yet, which the finish
     * button checks first.
     */
    var paymentMethod: String? = ""
    /**
     * Lets the delayed runnable enable the button at the end of the 15 seconds when an option was
     * already picked earlier.
     */
    var paymentMethodSelected: Boolean = false
    var paymentMethodTimer: Timer? = null
    /**
     * Reused by every poll task instead of a fresh map per request.
     */
    var trackParams: HashMap<String, String> = HashMap()
    /**
     * Turns true 15 seconds after onCreate; until then the pick handlers record the choice but
     * leave the finish button as it is.
     */
    var enableButton:Boolean = false

    override fun onResume() {
        super.onResume()
        // tripFinish repeats this check, so a request can still be sent if it runs before
        // onResume.
        if (queue == null){
            queue = Volley.newRequestQueue(this)
        }
    }
    override fun attachBaseContext(newBase: Context?) {
        // The base context is passed through LocaleManager before it is attached, so getString
        // calls here resolve through the context it returns.
        super.attachBaseContext(LocaleManager.setLocale(newBase))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_finish_trip)
        customTitle(getString(R.string.app_name))

        tripID = intent.getStringExtra("trip_id")

        // getString throws JSONException when any of the keys below is missing.
        val tripDetails = JSONObject(intent.getStringExtra("trip_detail"))

        // Each total is written to two views; the main view is the one later copied into
        // tripAmount.
        total_km_charge_text_view.text = tripDetails.getString("totalChargeKm")
        km_charge_main_text_view.text = tripDetails.getString("totalChargeKm")
        km_charge_text_view.text = tripDetails.getString("kmCharge")
        hourly_charge_text_view.text = tripDetails.getString("hourlyCharge")
        km_text_view.text = tripDetails.getString("km")
        trip_time_km_text_view.text = tripDetails.getString("tripTime")
        wait_time_km_text_view.text = tripDetails.getString("waitTime")
        total_hourly_charge_text_view.text = tripDetails.getString("totalChargeHourly")
        hourly_charge_main_text_view.text = tripDetails.getString("totalChargeHourly")
        trip_time_hourly_text_view.text = tripDetails.getString("tripTime")

        button_finish.setOnClickListener {
            // Checks run in order: method chosen, amount present, network available, then a
            // confirmation. For example, with nothing picked only the select_payment_method alert
            // appears.
            if (paymentMethod!!.isNotEmpty()) {
                if (tripAmount!!.isNotEmpty()) {
                    if (ConnectivityReceiver.isConnected()) {
                        // Only the positive button calls tripFinish; the negative one just closes
                        // the alert.
                        UtilityFunctions.showAlertOnActivity(
                            this,
                            getString(R.string.are_you_sure),
                            getString(R.string.yes),
                            getString(R.string.no),
                            isTwoButtons = true,
                            isCancelable = false,
                            onPositiveBtnClick = {
                                tripFinish()
                            },
                            onNegativeBtnClick = {

                            }
                        )
                    } else {
                        UtilityFunctions.showAlertOnActivity(
                            this,
                            getString(R.string.unable_to_connect),
                            getString(R.string.ok),
                            "",
                            isTwoButtons = false,
                            isCancelable = true,
                            onPositiveBtnClick = {
                            },
                            onNegativeBtnClick = {
                            }
                        )
                    }
                } else {
                    UtilityFunctions.showAlertOnActivity(
                        this,
                        getString(R.string.please_enter_trip_amount),
                        getString(R.string.ok),
                        getString(R.string.cancel),
                        isTwoButtons = false,
                        isCancelable = true,
                        onPositiveBtnClick = {
                        },
                        onNegativeBtnClick = {
                        }
                    )
                }
            } else {
                UtilityFunctions.showAlertOnActivity(
                    this,
                    getString(R.string.select_payment_method),
                    getString(R.string.ok),
                    getString(R.string.cancel),
                    isTwoButtons = false,
                    isCancelable = true,
                    onPositiveBtnClick = {

                    },
                    onNegativeBtnClick = {

                    }
                )
            }
        }

        // Collapses the distance details and re-enables both layouts so another option can be
        // picked; paymentMethod and tripAmount keep their last values.
        close_button.setOnClickListener {
            if (expandableLayoutKmCharge.isExpanded) {
                expandableLayoutKmCharge.collapse()
            }
            hourly_layout.isEnabled = true
            distance_layout.isEnabled = true
        }

        close_button_hour.setOnClickListener {
            if (expandableLayoutHourlyCharge.isExpanded) {
                expandableLayoutHourlyCharge.collapse()
            }
            hourly_layout.isEnabled = true
            distance_layout.isEnabled = true
        }

        // Posted on the thread that runs onCreate. If an option was picked in the first 15
        // seconds, the button is enabled here; otherwise the next pick enables it.
        Handler().postDelayed({
            enableButton = true
            if (paymentMethodSelected)
                button_finish.isEnabled = true

        }, 15000)

        // Daemon timer with no initial delay: the first poll starts at once, then one every 2500
        // ms. Each tick starts a new AsyncTask until a poll result or onDestroy cancels the timer.
        paymentMethodTimer = timer("paymentMethod", true, 0, 2500) {
            CheckCustomerSelectedPaymentBg().execute()
        }
    }

    /**
     * Cancelling stops the polling thread. Otherwise its ticks would keep starting tasks that
     * touch this activity's views. Stopping the queue ends its threads and drops pending replies.
     */
    override fun onDestroy() {
        super.onDestroy()
        paymentMethodTimer?.cancel()
        queue?.stop()
    }

    override fun onBackPressed() {
     // Sends the task to the background instead of finishing, so the activity and its polling stay
     // alive.
     moveTaskToBack(true)
    }

    /**
     * Posts trip number, amount and method to the payment endpoint behind a progress dialog; the
     * result goes to handleTripFinishResponse, and an error hides the dialog and shows a try-again
     * alert with no retry.
     */
    private fun tripFinish() {
        if (queue == null) {
            queue = Volley.newRequestQueue(this)
        }
        val request = object : StringRequest(
            Request.Method.POST,
            "https://driver-api.example/api/DriverApp.asmx/PayCTripCharge",
            Response.Listener {
                handleTripFinishResponse(it)
            },
            Response.ErrorListener { error ->
                UtilityFunctions.hideProgressDialog()
                UtilityFunctions.showAlertOnActivity(
                    this@FinishTripActivity,
                    getString(R.string.try_again_later),
                    getString(R.string.ok),
                    getString(R.string.cancel),
                    isTwoButtons = false,
                    isCancelable = true,
                    onPositiveBtnClick = {

                    },
                    onNegativeBtnClick = {

                    }
                )
            }
        ) {
            @Throws(AuthFailureError::class)
            override fun getParams(): MutableMap<String, String> {
                val params = HashMap<String, String>()
                params["lang"] = LocaleManager.getLanguage(this@FinishTripActivity)
                params["tripNo"] = tripID!!
                params["amount"] = tripAmount!!
                params["method"] = paymentMethod!!
                return params
            }
        }

        UtilityFunctions.showProgressDialog(this, false, getString(R.string.please_wait))

        // Clearing the cache and turning caching off makes the reply come from the server and not
        // from an earlier stored response.
        queue!!.cache.clear()
        request.setShouldCache(false)
        queue!!.add(request)
    }

    /**
     * Hides the progress dialog, then parses the reply; a false status shows nothing and leaves
     * the driver on this screen. On true, the alert's OK opens DriverHomeActivity and finishes
     * this activity.
     */
    fun handleTripFinishResponse(response: String) {
        UtilityFunctions.hideProgressDialog()
        // Throws JSONException if the body is not a JSON object or lacks status.
        val jsonObj = JSONObject(response)
        val isSuccess = jsonObj.getBoolean("status")
        if (isSuccess) {
            UtilityFunctions.showAlertOnActivity(
                this,
                getString(R.string.amount_paid_successfully),
                getString(R.string.ok),
                "",
                isTwoButtons = false,
                isCancelable = true,
                onPositiveBtnClick = {
                    val homeIntent = Intent(
                        this,
                        DriverHomeActivity::class.java
                    )
                    startActivity(homeIntent)
                    finish()
                },
                onNegativeBtnClick = {

                }
            )
        }
    }

    @SuppressLint("NewApi")
    fun onRadioButtonClicked(v: View) {
        when (v.id) {
            R.id.km_charge_radio -> {
                hourly_layout.setBackgroundColor(
                    ContextCompat.getColor(
                        this,
                        R.color.lighter_gray
                    )
                )
                distance_layout.background =
                    ContextCompat.getDrawable(this, R.drawable.payment_layout_background)
                km_charge_layout.background = ContextCompat.getDrawable(this, R.drawable.payment_main_bg)
                km_charge_radio.isChecked = true
                hourly_charge_radio.isChecked = false
                expandableLayoutKmCharge.expand()
                hourly_layout.isEnabled = false
                distance_layout.isEnabled = false
                paymentMethod = "km"
                // Holds the totalChargeKm value that onCreate put into this view.
                tripAmount = km_charge_main_text_view.text.toString()
                paymentMethodSelected = true
                // Before the delay ends only the flags change; the delayed runnable enables the
                // button later.
                if (enableButton)
                    button_finish.isEnabled = true
            }
            R.id.hourly_charge_radio -> {
                distance_layout.setBackgroundColor(
                    ContextCompat.getColor(
                        this,
                        R.color.lighter_gray
                    )
                )
                hourly_layout.background =
                    ContextCompat.getDrawable(this, R.drawable.payment_layout_background)
                hourly_charge_layout.background = ContextCompat.getDrawable(this, R.drawable.payment_main_bg)
                hourly_charge_radio.isChecked = true
                km_charge_radio.isChecked = false
                expandableLayoutHourlyCharge.expand()
                hourly_layout.isEnabled = false
                distance_layout.isEnabled = false
                // Holds the totalChargeHourly value written in onCreate.
                tripAmount = hourly_charge_main_text_view.text.toString()
                paymentMethod = "hourly"
                paymentMethodSelected = true
                if (enableButton)
                    button_finish.isEnabled = true

            }
        }
    }

    /**
     * Same selection as onRadioButtonClicked, keyed on the container layout ids, so tapping either
     * the row or its radio button gives the same state.
     */
    fun layoutButtonClicked(v: View) {
        when (v.id) {
            R.id.distance_layout -> {
                hourly_layout.setBackgroundColor(
                    ContextCompat.getColor(
                        this,
                        R.color.lighter_gray
                    )
                )
                distance_layout.background =
                    ContextCompat.getDrawable(this, R.drawable.payment_layout_background)
                km_charge_layout.background = ContextCompat.getDrawable(this, R.drawable.payment_main_bg)
                km_charge_radio.isChecked = true
                hourly_charge_radio.isChecked = false
                expandableLayoutKmCharge.expand()
                hourly_layout.isEnabled = false
                distance_layout.isEnabled = false
                tripAmount = km_charge_main_text_view.text.toString()
                paymentMethod = "km"
                paymentMethodSelected = true
                if (enableButton)
                    button_finish.isEnabled = true

            }
            R.id.hourly_layout -> {
                distance_layout.setBackgroundColor(
                    ContextCompat.getColor(
                        this,
                        R.color.lighter_gray
                    )
                )
                hourly_layout.background =
                    ContextCompat.getDrawable(this, R.drawable.payment_layout_background)
                hourly_charge_layout.background = ContextCompat.getDrawable(this, R.drawable.payment_main_bg)
                hourly_charge_radio.isChecked = true
                km_charge_radio.isChecked = false
                expandableLayoutHourlyCharge.expand()
                hourly_layout.isEnabled = false
                distance_layout.isEnabled = false
                tripAmount = hourly_charge_main_text_view.text.toString()
                paymentMethod = "hourly"
                paymentMethodSelected = true
                if (enableButton)
                    button_finish.isEnabled = true

            }
        }
    }

    //-----------------------------Tracking Background AsyncTask-----------------------------
    @SuppressLint("StaticFieldLeak")
    inner class CheckCustomerSelectedPaymentBg :
        AsyncTask<Void, Void, JSONObject>() {
        val checkParser =
            JsonParser()

        /**
         * Runs on the main thread. A null result or a false status changes nothing, and polling
         * continues. On true, the timer is cancelled so no further tasks start, and the customer's
         * choice is applied.
         */
        override fun onPostExecute(result: JSONObject?) {
            super.onPostExecute(result)
            if (result != null) {
                val status = result.getBoolean("status")
                if (status) {
                    // Tasks already started before this cancel can still finish and apply the same
                    // choice again.
                    paymentMethodTimer?.cancel()
                    val data = result.getJSONObject("data")
                    // This local shadows the field, so the field is written below through
                    // this@FinishTripActivity.
                    val paymentMethod = data.getString("custChoosedPaymentMethod")
                    // Only "km" selects the distance option; any other value, including an unknown
                    // one, takes the hourly branch.
                    if (paymentMethod == "km"){
                        hourly_layout.setBackgroundColor(
                            ContextCompat.getColor(
                                this@FinishTripActivity,
                                R.color.lighter_gray
                            )
                        )
                        distance_layout.background =
                            ContextCompat.getDrawable(this@FinishTripActivity, R.drawable.payment_layout_background)
                        km_charge_layout.background = ContextCompat.getDrawable(this@FinishTripActivity, R.drawable.payment_main_bg)
                        km_charge_radio.isChecked = true
                        hourly_charge_radio.isChecked = false
                        expandableLayoutKmCharge.expand()
                        hourly_layout.isEnabled = false
                        distance_layout.isEnabled = false
                        tripAmount = km_charge_main_text_view.text.toString()
                        this@FinishTripActivity.paymentMethod = "km"
                        paymentMethodSelected = true
                        // Unlike the driver's own pick, this enables the button without waiting
                        // for the 15-second delay.
                        button_finish.isEnabled = true
                        // Disabling both close buttons keeps the driver from reopening the choice
                        // the customer made.
                        close_button.isEnabled = false
                        close_button_hour.isEnabled = false
                    } else {
                        distance_layout.setBackgroundColor(
                            ContextCompat.getColor(
                                this@FinishTripActivity,
                                R.color.lighter_gray
                            )
                        )
                        hourly_layout.background =
                            ContextCompat.getDrawable(this@FinishTripActivity, R.drawable.payment_layout_background)
                        hourly_charge_layout.background = ContextCompat.getDrawable(this@FinishTripActivity, R.drawable.payment_main_bg)
                        hourly_charge_radio.isChecked = true
                        km_charge_radio.isChecked = false
                        expandableLayoutHourlyCharge.expand()
                        hourly_layout.isEnabled = false
                        distance_layout.isEnabled = false
                        tripAmount = hourly_charge_main_text_view.text.toString()
                        this@FinishTripActivity.paymentMethod = "hourly"
                        paymentMethodSelected = true
                        button_finish.isEnabled = true
                        close_button.isEnabled = false
                        close_button_hour.isEnabled = false
                    }
                    // The customer's choice stays: neither layout nor radio button takes a tap.
                    hourly_layout.isEnabled = false
                    distance_layout.isEnabled = false
                    hourly_charge_radio.isEnabled = false
                    km_charge_radio.isEnabled = false
                }
            }
        }

        /**
         * Runs on a worker thread and returns whatever the parser yields for the tracking
         * endpoint; onPostExecute still checks for null.
         */
        override fun doInBackground(vararg args: Void?): JSONObject {
            // The map is shared by every task the timer starts. The tasks run here one after
            // another, while the timer thread starts the next one at any time, so it is emptied
            // here each time.
            trackParams.clear()
            trackParams["lang"] = LocaleManager.getLanguage(this@FinishTripActivity)
            trackParams["tripNo"] = tripID!!
            return checkParser.makeHttpRequest(
                "https://driver-api.example/api/DriverApp.asmx/TrackCustChoosedPaymentMethod",
                "POST",
                trackParams
            )
        }
    }
}
