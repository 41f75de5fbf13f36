/*
 * Shows an incoming trip request for 30 seconds with a tone and vibration, and lets the driver
 * slide an image left to reject it or right to accept it. Either slide silences the tone, cancels
 * the timer and vibration, then posts the trip id and language to the matching endpoint through a
 * Volley queue. The response handler picks the next screen. If the timer runs out, the activity
 * opens DriverHomeActivity and calls finishAffinity. onCreate must run before any slide, because
 * it reads tripID from the launching intent.
 */
package com.sysadex.amantaxidriver.views

import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.os.CountDownTimer
import android.os.VibrationEffect
import android.os.Vibrator
import android.support.v7.app.AppCompatActivity

import com.android.volley.AuthFailureError
import com.android.volley.Request
import com.android.volley.RequestQueue
import com.android.volley.Response
import com.android.volley.toolbox.StringRequest
import com.android.volley.toolbox.Volley
import com.sysadex.amantaxi.utils.UtilityFunctions
import com.sysadex.amantaxidriver.R
import com.sysadex.amantaxidriver.utils.AlarmController
import com.sysadex.amantaxidriver.utils.ImageTouchSlider
import com.sysadex.amantaxidriver.utils.LocaleManager

import java.util.HashMap

import org.json.JSONObject

class CallRequestPageActivity : AppCompatActivity() , ImageTouchSlider.OnImageSliderChangedListener {
    /**
     * Set in onCreate and cancelled by either slide and by onDestroy, so onFinish cannot send the
     * driver home after a choice has been made.
     */
    var countDownTimerFinishCallRequestPage: CountDownTimer? = null
    var alarmController: AlarmController? = null
    var queue: RequestQueue? = null
    /**
     * Read from the "trip_id" extra; both getParams overrides use !!, so a missing extra throws
     * when the request body is built.
     */
    var tripID: String? = null
    var vibrator: Vibrator? = null
    /**
     * The direction must equal "left" or "right" exactly; any other string does nothing, and null
     * throws because of the !!.
     */
    override fun onChanged(direction: String?) {
        if (direction!!.equals("left")){

            // Feedback is stopped before the request goes out, so the tone ends even while the
            // reply is pending.
            alarmController?.stopSound()
            if (countDownTimerFinishCallRequestPage != null)
                countDownTimerFinishCallRequestPage!!.cancel()
            vibrator?.cancel()
            rejectTrip()


        }else if (direction.equals("right")){

            alarmController?.stopSound()
            if (countDownTimerFinishCallRequestPage != null)
                countDownTimerFinishCallRequestPage!!.cancel()
            vibrator?.cancel()
            acceptTrip()

        }
    }

    override fun onResume() {
        super.onResume()

        // The queue is created here only if absent; acceptTrip and rejectTrip also create it
        // lazily, so a slide works whichever runs first.
        if (queue == null)
            queue = Volley.newRequestQueue(this)


    }

    /**
     * Stops the tone, timer, vibration and request queue so none of them outlive the screen.
     */
    override fun onDestroy() {
        super.onDestroy()
        queue?.stop()
        if (alarmController != null)
            alarmController!!.stopSound()
        if (countDownTimerFinishCallRequestPage != null)
            countDownTimerFinishCallRequestPage!!.cancel()
        if (vibrator != null)
            vibrator!!.cancel()

    }

    /**
     * Wraps the base context so strings and layouts resolve in the language LocaleManager returns.
     */
    override fun attachBaseContext(newBase: Context?) {
        super.attachBaseContext(LocaleManager.setLocale(newBase))
    }
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_call_request_page)
        supportActionBar?.hide()
        alarmController = AlarmController(this)
        tripID=intent.getStringExtra("trip_id")
        // raw resource id of the request tone
        alarmController!!.playSound(
            "android.resource://" +
                    packageName + "/" + R.raw.request_tone
        )
        val sliderImg = findViewById<ImageTouchSlider>(R.id.slider_image)
        sliderImg.setOnImageSliderChangedListener(this@CallRequestPageActivity)
        vibrator = getSystemService(VIBRATOR_SERVICE) as Vibrator
        //param pattern Length of on and off times of vibrator
        //param repeat  Index in the pattern you want to repeat from.
        //              If -1, then there is no repetition.

        val pattern = longArrayOf(0, 100, 2500)
        val repeat = 0
        // On API 26 and later, a single 2500 ms buzz plays. On older versions the pattern loops
        // from index 0 (wait 0 ms, buzz 100 ms, pause 2500 ms) until vibrator.cancel() is called.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val vibrationEffect =
                VibrationEffect.createOneShot(2500, VibrationEffect.DEFAULT_AMPLITUDE)
            vibrator!!.vibrate(vibrationEffect)

        } else {
            vibrator!!.vibrate(pattern, repeat)
        }
        // Runs 30000 ms with 1000 ms ticks; onTick is empty, so only onFinish has an effect.
        countDownTimerFinishCallRequestPage = object : CountDownTimer(30000, 1000) {
            override fun onTick(millisUntilFinished: Long) {
            }

            override fun onFinish() {
                alarmController?.stopSound()
                vibrator?.cancel()
                startActivity(
                    Intent(
                        this@CallRequestPageActivity,
                        DriverHomeActivity::class.java
                    )
                )
                // Closes this activity and those below it in the same task, so Back from the home
                // screen does not return to the expired request.
                finishAffinity()
            }
        }
        countDownTimerFinishCallRequestPage!!.start()


    }
    /**
     * Back does not dismiss the request; the task moves to the background while the timer keeps
     * running.
     */
    override fun onBackPressed() {
        moveTaskToBack(true)
    }

    private fun acceptTrip(){

        if (queue == null)
            queue = Volley.newRequestQueue(this@CallRequestPageActivity)
        // Form POST; a reply goes to handleAcceptResponse. On a network or HTTP error, the dialog
        // is hidden and a one-button try-later alert appears, and the screen stays open with the
        // timer already cancelled.
        val acceptTripOrderRequest = object : StringRequest(
            Request.Method.POST,
            "https://ride-service.example/api/DriverApp.asmx/AcceptCTrip", { response ->
                handleAcceptResponse(response)
            },
            Response.ErrorListener { volleyError ->
                UtilityFunctions.hideProgressDialog()
                UtilityFunctions.showAlertOnActivity(
                    this@CallRequestPageActivity, getString(R.string.try_again_later),
                    getString(R.string.ok), getString(R.string.cancel),
                    isTwoButtons = false, isCancelable = true,
                    onPositiveBtnClick = {},
                    onNegativeBtnClick = {}
                )

            }) {
            // The body carries only lang and tripNo.
            @Throws(AuthFailureError::class)
            override fun getParams(): Map<String, String> {
                val params = HashMap<String, String>()
                params["lang"] = LocaleManager.getLanguage(this@CallRequestPageActivity)
                params["tripNo"] = tripID!!
                return params
            }


        }
        // Shown before the request is queued; both the success and error paths hide it.
        UtilityFunctions.showProgressDialog(
            this@CallRequestPageActivity, false,
            getString(R.string.please_wait)
        )
        // Clears the queue's whole cache and disables caching for this request, so each slide
        // sends a fresh POST.
        queue!!.cache.clear()
        acceptTripOrderRequest.setShouldCache(false)
        queue!!.add(acceptTripOrderRequest)

    }

    /**
     * status is compared as a string: "true" means accepted, and "alreadyAccepted" or
     * "alreadyCancelled" are handled apart. A malformed body or a missing key throws JSONException
     * out of the listener.
     */
    fun handleAcceptResponse(response: String) {

        UtilityFunctions.hideProgressDialog()
        var myJson = JSONObject(response)
        var status = myJson.getString("status").equals("true")
        if (status) {

            val ii = Intent(this@CallRequestPageActivity, TrackTripActivity::class.java)
            // Each extra comes from the "data" object, so a success reply needs lat, lon, fullName
            // and mobileNo there.
            ii.putExtra("lat",myJson.getJSONObject("data").getString("lat"))
            ii.putExtra("lon",myJson.getJSONObject("data").getString("lon"))
            ii.putExtra("full_name",myJson.getJSONObject("data").getString("fullName"))
            ii.putExtra("mobile_no",myJson.getJSONObject("data").getString("mobileNo"))
            ii.putExtra("current_stage","to_pick_customer")
            // Drop-off extras are added only when dropOffLat is non-empty; for example, "" skips
            // both. dropOffLon is read without its own check.
            if (myJson.getJSONObject("data").getString("dropOffLat").length>0){
                ii.putExtra("drop_lat",myJson.getJSONObject("data").getString("dropOffLat"))
                ii.putExtra("drop_lon",myJson.getJSONObject("data").getString("dropOffLon"))
            }
            // The same trip id that was posted is passed on, so TrackTripActivity works on the
            // accepted trip.
            ii.putExtra("trip_id",tripID)
            startActivity(ii)
            finishAffinity()

        } else {
            // Both "alreadyAccepted" and "alreadyCancelled" show the server message and return
            // home when OK is pressed.
            if (myJson.getString("status").equals("alreadyAccepted") ){

                UtilityFunctions.showAlertOnActivity(
                    this@CallRequestPageActivity, myJson.getString("message"),
                    getString(R.string.ok),"",
                    isTwoButtons = false, isCancelable = true,

                    onPositiveBtnClick = {
                        val intent = Intent(
                            this@CallRequestPageActivity,
                            DriverHomeActivity::class.java
                        )
                        startActivity(intent)
                        finishAffinity()
                    },
                    onNegativeBtnClick = {})

            }else if(myJson.getString("status").equals("alreadyCancelled")){
                UtilityFunctions.showAlertOnActivity(
                    this@CallRequestPageActivity, myJson.getString("message"),
                    getString(R.string.ok),"",
                    isTwoButtons = false, isCancelable = true,

                    onPositiveBtnClick = {
                        val intent = Intent(
                            this@CallRequestPageActivity,
                            DriverHomeActivity::class.java
                        )
                        startActivity(intent)
                        finishAffinity()
                    },
                    onNegativeBtnClick = {})

            }else{
            // Any other status shows the message with no-op buttons and leaves the driver on this
            // screen.
            UtilityFunctions.showAlertOnActivity(
                this@CallRequestPageActivity, myJson.getString("message"),
                getString(R.string.ok),"",
                isTwoButtons = false, isCancelable = true,

                onPositiveBtnClick = {},
                onNegativeBtnClick = {})
            }
        }

    }

    /**
     * Mirrors acceptTrip with the RejectCTrip endpoint, the same body fields and the same cache
     * and dialog handling.
     */
    private fun rejectTrip(){


        if (queue == null)
            queue = Volley.newRequestQueue(this@CallRequestPageActivity)
        val rejectTripRequest = object : StringRequest(
            Request.Method.POST,
            "https://ride-service.example/api/DriverApp.asmx/RejectCTrip", { response ->
                handleRejectResponse(response)
            },
            Response.ErrorListener { volleyError ->
                UtilityFunctions.hideProgressDialog()
                UtilityFunctions.showAlertOnActivity(
                    this@CallRequestPageActivity, getString(R.string.try_again_later),
                    getString(R.string.ok), getString(R.string.cancel),
                    isTwoButtons = false, isCancelable = true,
                    onPositiveBtnClick = {},
                    onNegativeBtnClick = {}
                )

            }) {
            @Throws(AuthFailureError::class)
            override fun getParams(): Map<String, String> {
                val params = HashMap<String, String>()
                params["lang"] = LocaleManager.getLanguage(this@CallRequestPageActivity)
                params["tripNo"] = tripID!!
                return params
            }


        }
        UtilityFunctions.showProgressDialog(
            this@CallRequestPageActivity, false,
            getString(R.string.please_wait)
        )
        queue!!.cache.clear()
        rejectTripRequest.setShouldCache(false)
        queue!!.add(rejectTripRequest)



    }
    /**
     * Unlike the accept path, status is read with getBoolean, which takes JSON true/false or the
     * strings "true"/"false" ignoring case. Any other value, such as "alreadyCancelled", throws
     * JSONException.
     */
    fun handleRejectResponse(response: String) {

        UtilityFunctions.hideProgressDialog()
        var myJson = JSONObject(response)
        var status = myJson.getBoolean("status")
        if (status) {
            // A successful rejection returns home and clears the task, just as the timeout does.
            startActivity(Intent(this@CallRequestPageActivity,DriverHomeActivity::class.java))
            finishAffinity()
        } else {

            // On a refusal the message is shown and the screen stays, with the timer and tone
            // already stopped.
            UtilityFunctions.showAlertOnActivity(
                this@CallRequestPageActivity, myJson.getString("message"),
                getString(R.string.ok), "",
                isTwoButtons = false, isCancelable = true,
                onPositiveBtnClick = {},
                onNegativeBtnClick = {})

        }

    }
}
