/*
 * Shows the driver login screen, where the driver enters a six-character key and the app POSTs it,
 * with a generated device id and the current language, to a login endpoint through a Volley queue.
 * A successful reply stores both ids and a logged-in flag in private preferences, then opens the
 * driver home screen. The same preferences file also records which runtime permissions were
 * granted, so that they are not requested again. A language button switches between Arabic and
 * English and recreates the activity so the new locale takes effect.
 */
package com.sysadex.amantaxidriver.views

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.util.Log
import android.view.View
import android.widget.Button
import com.android.volley.Request
import com.android.volley.RequestQueue
import com.android.volley.Response
import com.android.volley.toolbox.StringRequest
import com.android.volley.toolbox.Volley
import com.sysadex.amantaxi.utils.ConnectivityReceiver
import com.sysadex.amantaxi.utils.UtilityFunctions
import com.sysadex.amantaxidriver.R
import com.sysadex.amantaxidriver.utils.LocaleManager
import me.philio.pinentry.PinEntryView
import org.json.JSONException
import org.json.JSONObject
import java.util.Date

class LoginActivity : AppCompatActivity() {

    /**
     * Created lazily by loginUser or onResume, and stopped in onDestroy.
     */
    var queue: RequestQueue? = null
    /**
     * Set by loginUser just before each request, then read by getParams and saved by
     * handleResponse.
     */
    var deviceId: String? = null
    /**
     * Filled by validateFields from the pin view; the non-null assertions in getParams and
     * handleResponse rely on that happening first.
     */
    var key: String? = null
    /**
     * Starts as the full permission list, then askForPermissions replaces it with only the
     * permissions actually requested; onRequestPermissionsResult indexes into it by result
     * position.
     */
    private var perms: Array<String>? = null
    private var sharedPreferences: SharedPreferences? = null
    private var wantedPermissions: ArrayList<String>? = null
    /**
     * Wraps the base context through LocaleManager, so a locale chosen with the language button
     * applies once recreate() rebuilds the activity.
     */
    override fun attachBaseContext(newBase: Context?) {
        super.attachBaseContext(LocaleManager.setLocale(newBase))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)
        supportActionBar?.hide()
        sharedPreferences =
            getSharedPreferences("com.sysadex.amantaxidriverprefs", Context.MODE_PRIVATE)
        findViewById<Button>(R.id.button_ok).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                // The key is checked only when a connection is reported; otherwise the driver gets
                // an offline alert and no request is sent.
                if (ConnectivityReceiver.isConnected()) {
                    val isValid = validateFields()
                    if (isValid) {
                        loginUser()
                    }
                } else {
                    UtilityFunctions.showAlertOnActivity(
                        this@LoginActivity,
                        getString(R.string.unable_to_connect),
                        getString(R.string.ok), "", false, true, { -> }, { -> })
                }
            }
        })
        perms = arrayOf(
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.CALL_PHONE,
            Manifest.permission.INTERNET,
            Manifest.permission.ACCESS_NETWORK_STATE,
            Manifest.permission.RECEIVE_SMS,
            Manifest.permission.READ_SMS,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.VIBRATE
        )
        // A mutable copy of perms, which findUnAskedPermissions filters.
        wantedPermissions = ArrayList()
        for (i in perms!!.indices) {
            wantedPermissions!!.add(perms!![i])
        }
        askForPermissions()
        // The button always offers the other language: "English" while Arabic is active, "Arabic"
        // otherwise.
        if (LocaleManager.getLanguage(applicationContext).equals("ar", ignoreCase = true)) {
            findViewById<Button>(R.id.language_button).text = getString(R.string.english)
        } else {
            findViewById<Button>(R.id.language_button).text = getString(R.string.arabic)
        }
        findViewById<Button>(R.id.language_button).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                if (LocaleManager.getLanguage(applicationContext)
                        .equals("ar", ignoreCase = true)
                ) {
                    LocaleManager.setNewLocale(this@LoginActivity, "en")
                    findViewById<Button>(R.id.language_button).text =
                        getString(R.string.arabic)
                    // recreate() rebuilds the activity, so attachBaseContext runs again with the
                    // locale just saved.
                    recreate()
                } else {
                    LocaleManager.setNewLocale(this@LoginActivity, "ar")
                    findViewById<Button>(R.id.language_button).text =
                        getString(R.string.english)
                    recreate()
                }
            }
        })
    }

    private fun validateFields(): Boolean {
        val edittext = findViewById<PinEntryView>(R.id.unlock_key_edit_text)
        key = edittext.text.toString()
        // Only a key of exactly six characters passes; for example "12345" or an empty entry shows
        // the alert, and the request is never sent.
        if (key.isNullOrEmpty() || key!!.length != 6) {
            UtilityFunctions.showAlertOnActivity(
                this@LoginActivity,
                getString(R.string.please_enter_your_key),
                getString(R.string.ok), "", false, true, { -> }, { -> })
            return false
        }
        return true
    }

    fun loginUser() {
        if (queue == null) {
            queue = Volley.newRequestQueue(this)
        }
        // Builds a per-attempt id from the key and the current epoch milliseconds, so key "123456"
        // at time 1000 gives "123456_1000".
        deviceId = key + "_" + Date().time
        val stringRequest: StringRequest =
            object : StringRequest(Request.Method.POST,
                "https://backend.example/api/DriverApp.asmx/LoginUser",
                Response.Listener {
                    try {
                        handleResponse(it)
                    } catch (e: JSONException) {
                        e.printStackTrace()
                    }
                },
                Response.ErrorListener {
                    UtilityFunctions.hideProgressDialog()
                    UtilityFunctions.showAlertOnActivity(
                        this@LoginActivity,
                        getString(R.string.try_again_later),
                        getString(R.string.ok), getString(R.string.cancel), false, true,
                        { -> }, { -> }
                    )
                }) {
                // Volley calls this when the body is built, after deviceId and key have already
                // been set.
                override fun getParams(): MutableMap<String, String> {
                    val params: MutableMap<String, String> = HashMap()
                    params["lang"] = LocaleManager.getLanguage(this@LoginActivity)
                    params["deviceId"] = deviceId!!
                    params["userUniqueId"] = key!!
                    return params
                }
            }
        UtilityFunctions.showProgressDialog(this, false, getString(R.string.please_wait))
        // Clearing the queue cache and disabling caching ensures that each login attempt reaches
        // the server and is never answered from a stored reply.
        queue!!.cache.clear()
        stringRequest.setShouldCache(false);
        queue!!.add(stringRequest)
    }

    fun handleResponse(response: String) {
        UtilityFunctions.hideProgressDialog()
        Log.d("response_", response)
        // Uses the same preferences file as the field set in onCreate.
        val sharedPreferences = getSharedPreferences(
            "com.sysadex.amantaxidriverprefs", MODE_PRIVATE
        )
        // The response must be a JSON object with a boolean "status"; org.json throws if it is not
        // parseable or the field is missing, and the listener drops that reply. "message" is read
        // only on failure.
        val jsonObject = JSONObject(response)
        if (jsonObject.getBoolean("status")) {
            val editor = sharedPreferences.edit()
            editor.putString("com.sysadex.amantaxidriverdevice_id", deviceId)
            editor.putString("com.sysadex.amantaxidriveruser_id", key)
            editor.putBoolean("com.sysadex.amantaxidriverlogged_in", true)
            // commit() writes synchronously, so the logged-in flag is saved before the home screen
            // starts.
            editor.commit()
            startActivity(Intent(this, DriverHomeActivity::class.java))
            // finishAffinity closes this activity and the others below it in the task, so Back
            // from the home screen does not return to login.
            finishAffinity()
        } else {
            UtilityFunctions.showAlertOnActivity(
                this@LoginActivity,
                jsonObject.getString("message"),
                getString(R.string.ok), "", false, true, { -> }, { -> }
            )
        }
    }

    private fun askForPermissions() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Below Marshmallow nothing is requested, because hasPermission treats every
            // permission as already granted.
            wantedPermissions = findUnAskedPermissions(wantedPermissions!!)
            perms = wantedPermissions?.toTypedArray()
            // An empty list means everything is granted or already recorded, so the system dialog
            // is skipped.
            if (perms!!.isNotEmpty()) {
                requestPermissions(perms!!, 200)
            }
        }
    }

    private fun hasPermission(permission: String): Boolean {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            (checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED)
        } else true
    }

    override fun onResume() {
        super.onResume()
        if (queue == null) {
            queue = Volley.newRequestQueue(this)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        queue?.stop()
    }

    /**
     * Request code 200 matches the one passed in askForPermissions; other codes are ignored.
     */
    override fun onRequestPermissionsResult(
        permsRequestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        when (permsRequestCode) {
            200 -> {
                for (i in permissions.indices) {
                    if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                        // The index refers to perms, which is the array passed to
                        // requestPermissions, so its order matches the results. Only granted
                        // permissions are marked, so a denied one stays eligible to be requested
                        // again on the next onCreate.
                        markAsAsked(perms!![i])
                    } else {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            shouldShowRequestPermissionRationale(perms!![i])
                        }
                    }
                }
            }
        }
    }

    private fun shouldWeAsk(permission: String): Boolean {
        // The permission name is used as the preference key; if it is missing, the default true
        // means the permission was never recorded as granted.
        return sharedPreferences!!.getBoolean(permission, true)
    }

    private fun markAsAsked(permission: String) {
        sharedPreferences!!.edit().putBoolean(permission, false).commit()
    }

    private fun findUnAskedPermissions(wanted: ArrayList<String>): ArrayList<String> {
        val result = ArrayList<String>()
        for (perm in wanted) {
            // A permission is requested only if it is not currently granted and it has not already
            // been marked by markAsAsked.
            if (!hasPermission(perm) && shouldWeAsk(perm)) {
                result.add(perm)
            }
        }
        return result
    }
}
