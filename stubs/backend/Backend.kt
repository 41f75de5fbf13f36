/*
 * Stand-in for the app's backend (DriverApp.asmx under its five host names) and for the map web
 * service (geocode, directions), which can't be reached from here. It serves https on this
 * machine (the hosts file beside it points the names here; build/android.sh makes its
 * certificate), keeps drivers, their devices, status and location, and trips through their
 * stages, and answers every call from that state. Drivers, customers and the tariff come from
 * drivers.json. The /customer/ calls take the customer's side, as the customer's app would:
 * request a trip, cancel it, choose the payment method, and read the trip.
 */
package com.sysadex.backend

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.io.FileInputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.KeyStore
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.Executors
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext

object Backend {
    private const val OFFER_SECONDS = 35
    private const val DISPATCH_METRES = 20000.0

    private class Driver(val json: JSONObject) {
        val key: String = json.getString("key")
        var deviceId: String? = null
        var online = false
        var lat: Double? = null
        var lon: Double? = null
        var trip: Trip? = null
    }

    private class Trip(val tripNo: String, val sl: Int, val customerName: String, val customerMobile: String,
                       val lat: String, val lon: String, val dropLat: String, val dropLon: String,
                       var locName: String, var dropLocName: String) {
        val appliedTime: String = SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US).format(Date())
        var status = "Requested"
        var driver: Driver? = null
        var offeredTo: Driver? = null
        var offeredAt = 0L
        val declinedBy = HashSet<String>()
        var waitingTime = "0"
        var runningTime = "0"
        var charges: JSONObject? = null
        var custChoice: String? = null
        var payedAmount = ""
        var payedMethod = ""
    }

    private var server: HttpsServer? = null
    private lateinit var tariff: JSONObject
    private val drivers = LinkedHashMap<String, Driver>()
    private val customers = HashMap<String, String>()
    private val trips = LinkedHashMap<String, Trip>()
    private var lastSl = 0

    @Synchronized
    fun start() {
        if (server != null) return
        val data = JSONObject(File(System.getProperty("backend.data")).readText())
        tariff = data.getJSONObject("tariff")
        val driverList = data.getJSONArray("drivers")
        for (i in 0 until driverList.length()) {
            val driver = Driver(driverList.getJSONObject(i))
            drivers[driver.key] = driver
        }
        val customerList = data.getJSONArray("customers")
        for (i in 0 until customerList.length()) {
            customers[customerList.getJSONObject(i).getString("mobileNo")] =
                customerList.getJSONObject(i).getString("fullName")
        }
        val password = "changeit".toCharArray()
        val keyStore = KeyStore.getInstance("PKCS12")
        FileInputStream(System.getProperty("backend.keystore")).use { keyStore.load(it, password) }
        val keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm())
        keyManagers.init(keyStore, password)
        val sslContext = SSLContext.getInstance("TLS")
        sslContext.init(keyManagers.keyManagers, null, null)
        // sets up the JDK's TLS before Robolectric puts Conscrypt first among the JVM's providers
        sslContext.createSSLEngine().session
        val https = HttpsServer.create(InetSocketAddress(InetAddress.getByName("127.0.0.1"), 443), 50)
        https.httpsConfigurator = HttpsConfigurator(sslContext)
        https.createContext("/") { handle(it) }
        https.executor = Executors.newFixedThreadPool(4)
        https.start()
        server = https
    }

    private fun handle(exchange: HttpExchange) {
        val params = HashMap<String, String>()
        parse(exchange.requestURI.rawQuery, params)
        parse(exchange.requestBody.readBytes().toString(Charsets.UTF_8), params)
        val path = exchange.requestURI.path
        var code = 200
        val reply: JSONObject = try {
            synchronized(this) {
                when {
                    path.startsWith("/api/DriverApp.asmx/") -> driverCall(path.substringAfterLast('/'), params)
                    path == "/maps/api/geocode/json" -> geocode(params)
                    path == "/maps/api/directions/json" -> directions(params)
                    path.startsWith("/customer/") -> customerCall(path.substringAfterLast('/'), params)
                    else -> {
                        code = 404
                        reply(false, "unknown call")
                    }
                }
            }
        } catch (e: Exception) {
            code = 400
            reply(false, "bad request: $e")
        }
        val body = reply.toString().toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
        exchange.sendResponseHeaders(code, body.size.toLong())
        exchange.responseBody.use { it.write(body) }
    }

    private fun parse(encoded: String?, into: MutableMap<String, String>) {
        if (encoded.isNullOrEmpty()) return
        for (pair in encoded.split('&')) {
            val name = URLDecoder.decode(pair.substringBefore('='), "UTF-8")
            into[name] = URLDecoder.decode(pair.substringAfter('=', ""), "UTF-8")
        }
    }

    private fun reply(status: Any, message: String = "", data: Any? = null): JSONObject {
        val json = JSONObject().put("status", status).put("message", message)
        if (data != null) json.put("data", data)
        return json
    }

    private fun say(p: Map<String, String>, english: String, arabic: String) =
        if (p["lang"] == "ar") arabic else english

    private fun money(value: Double) = String.format(Locale.US, "%.2f", value)

    private fun driverCall(call: String, p: Map<String, String>): JSONObject {
        val driver = drivers[p["uniqueId"] ?: p["userUniqueId"] ?: p["drUniqueId"] ?: ""]
        val trip = trips[p["tripNo"] ?: ""]
        val noDriver = reply(false, say(p, "Invalid key", "المفتاح غير صحيح"))
        val noTrip = reply(false, say(p, "Trip not found", "الرحلة غير موجودة"))
        return when (call) {
            "LoginUser" -> {
                if (driver == null) return noDriver
                driver.deviceId = p["deviceId"]
                reply(true)
            }
            "GetDrProfile" -> profile(driver ?: return reply("mismatch", data = JSONObject().put("nme", "")), p)
            "DrOnline", "DrOffline" -> {
                if (driver == null) return noDriver
                if (driver.json.getBoolean("blocked")) return reply(false, say(p, "Your account is blocked", "حسابك محظور"))
                driver.online = call == "DrOnline"
                reply("true")
            }
            "UpdateUserLoc" -> updateLocation(driver ?: return noDriver, p)
            "AcceptCTrip" -> {
                if (trip == null) return noTrip
                when {
                    trip.status == "Cancelled" -> reply("alreadyCancelled", say(p, "The customer cancelled this trip", "ألغى العميل هذه الرحلة"))
                    trip.driver != null -> reply("alreadyAccepted", say(p, "This trip is already accepted", "تم قبول هذه الرحلة مسبقا"))
                    trip.offeredTo == null -> reply("notOffered", say(p, "This trip is no longer offered to you", "لم تعد هذه الرحلة معروضة عليك"))
                    else -> {
                        trip.driver = trip.offeredTo
                        trip.offeredTo = null
                        trip.status = "GoingToCust"
                        trip.driver!!.trip = trip
                        reply("true", data = tripDetails(trip))
                    }
                }
            }
            "RejectCTrip" -> {
                if (trip == null) return noTrip
                trip.offeredTo?.let { trip.declinedBy.add(it.key) }
                trip.offeredTo = null
                reply(true)
            }
            "ReachDr" -> stage(trip ?: return noTrip, "GoingToCust", "Reached", p)
            "StartCTripDr" -> {
                if (trip == null) return noTrip
                trip.locName = p["locationName"] ?: trip.locName
                stage(trip, "Reached", "RunningTrip", p)
            }
            "FinishCTripDr" -> {
                if (trip == null) return noTrip
                if (trip.status != "RunningTrip") return stage(trip, "RunningTrip", "TripFinished", p)
                trip.dropLocName = p["locationName"] ?: trip.dropLocName
                trip.waitingTime = p["waitingTime"] ?: "0"
                trip.runningTime = p["runningTime"] ?: "0"
                trip.charges = charges(p["distance"]?.toDoubleOrNull() ?: 0.0, trip.waitingTime.toLong(), trip.runningTime.toLong())
                trip.status = "TripFinished"
                reply(true, data = trip.charges)
            }
            "TrackCust" -> reply(trip?.status == "Cancelled")
            "CancelCTripDr" -> {
                if (trip == null || trip.driver?.key != p["userID"] || trip.status !in listOf("GoingToCust", "Reached")) {
                    return reply("false", say(p, "The trip can't be cancelled now", "لا يمكن إلغاء الرحلة الآن"))
                }
                trip.status = "Cancelled"
                trip.driver!!.trip = null
                reply("true")
            }
            "TrackCustChoosedPaymentMethod" -> {
                val choice = trip?.custChoice ?: return reply(false)
                reply(true, data = JSONObject().put("custChoosedPaymentMethod", choice))
            }
            "PayCTripCharge" -> {
                if (trip == null) return noTrip
                if (trip.status != "TripFinished") return reply(false, say(p, "The trip is not finished", "الرحلة لم تنته"))
                trip.payedAmount = p["amount"] ?: ""
                trip.payedMethod = p["method"] ?: ""
                trip.status = "Payed"
                trip.driver!!.trip = null
                reply(true)
            }
            "GetTripsReport" -> {
                if (driver == null) return noDriver
                val startId = p["startId"]?.toIntOrNull() ?: 0
                val rows = JSONArray()
                trips.values.filter { it.driver == driver && (startId == 0 || it.sl < startId) }
                    .sortedByDescending { it.sl }.take(p["offset"]?.toIntOrNull() ?: 10)
                    .forEach { rows.put(reportRow(it)) }
                reply("true", data = rows)
            }
            "BookCTrip" -> {
                if (driver == null) return noDriver
                val mobile = p["custMobileNo"] ?: ""
                if (driver.trip != null) return reply("busy", say(p, "Finish your current trip first", "أنه رحلتك الحالية أولا"))
                if (trips.values.any { it.customerMobile == mobile && it.status in listOf("GoingToCust", "Reached", "RunningTrip") }) {
                    return reply("alreadyAccepted", say(p, "This customer already has a trip", "لدى هذا العميل رحلة بالفعل"))
                }
                val trip2 = newTrip(mobile, customers[mobile] ?: mobile, p["startLat"] ?: "", p["startLon"] ?: "", "", "", "", "")
                trip2.driver = driver
                trip2.status = "GoingToCust"
                driver.trip = trip2
                reply("true", data = tripDetails(trip2))
            }
            else -> reply(false, "unknown call $call")
        }
    }

    private fun stage(trip: Trip, from: String, to: String, p: Map<String, String>): JSONObject {
        if (trip.status != from) return reply(false, say(p, "The trip is ${trip.status}", "حالة الرحلة ${trip.status}"))
        trip.status = to
        return reply(true)
    }

    private fun profile(driver: Driver, p: Map<String, String>): JSONObject {
        val data = JSONObject().put("nme", driver.json.getString("name"))
        val trip = driver.trip
        if (driver.json.getBoolean("blocked")) return reply("blocked", say(p, "Your account is blocked", "حسابك محظور"), data)
        if (trip == null) return reply(if (driver.online) "online" else "offline", data = data)
        data.put("CTripDetails", tripDetails(trip))
        if (trip.status == "TripFinished") {
            data.put("CTripPaymentDetails", trip.charges)
            return reply("FinishedTrip", data = data)
        }
        return reply(trip.status, data = data)
    }

    private fun updateLocation(driver: Driver, p: Map<String, String>): JSONObject {
        if (driver.deviceId != p["deviceId"]) return reply("mismatch", say(p, "You logged in on another device", "سجلت الدخول من جهاز آخر"))
        driver.lat = p["lat"]?.toDoubleOrNull()
        driver.lon = p["lon"]?.toDoubleOrNull()
        driver.trip?.let { trip ->
            if (p["tripNo"] == trip.tripNo) {
                trip.waitingTime = p["waitingTime"] ?: trip.waitingTime
                trip.runningTime = p["runningTime"] ?: trip.runningTime
            }
        }
        if (!driver.online || driver.trip != null || driver.lat == null || driver.lon == null) return reply(true)
        val now = System.currentTimeMillis()
        for (trip in trips.values) {
            val offered = trip.offeredTo
            if (offered != null && now - trip.offeredAt > OFFER_SECONDS * 1000) {
                trip.declinedBy.add(offered.key)
                trip.offeredTo = null
            }
        }
        val offer = trips.values.firstOrNull {
            it.status == "Requested" && it.offeredTo == null && driver.key !in it.declinedBy &&
                metres(it.lat.toDouble(), it.lon.toDouble(), driver.lat!!, driver.lon!!) < DISPATCH_METRES
        } ?: return reply(true)
        offer.offeredTo = driver
        offer.offeredAt = now
        return reply("new_trip", data = offer.tripNo)
    }

    private fun charges(distanceMetres: Double, waitingSeconds: Long, runningSeconds: Long): JSONObject {
        val km = distanceMetres / 1000
        val kmCharge = km * tariff.getDouble("perKm")
        val waitCharge = waitingSeconds / 60.0 * tariff.getDouble("perWaitingMinute")
        val base = tariff.getDouble("baseFare")
        return JSONObject()
            .put("km", String.format(Locale.US, "%.2f", km))
            .put("kmCharge", money(kmCharge))
            .put("totalChargeKm", money(base + kmCharge + waitCharge))
            .put("hourlyCharge", money(tariff.getDouble("perHour")))
            .put("totalChargeHourly", money(base + runningSeconds / 3600.0 * tariff.getDouble("perHour")))
            .put("tripTime", (runningSeconds / 60).toString())
            .put("waitTime", (waitingSeconds / 60).toString())
    }

    private fun newTrip(mobile: String, name: String, lat: String, lon: String, dropLat: String, dropLon: String,
                        locName: String, dropLocName: String): Trip {
        lastSl++
        val trip = Trip((1000 + lastSl).toString(), lastSl, name, mobile, lat, lon, dropLat, dropLon, locName, dropLocName)
        trips[trip.tripNo] = trip
        return trip
    }

    private fun tripDetails(trip: Trip) = JSONObject()
        .put("tripNo", trip.tripNo).put("lat", trip.lat).put("lon", trip.lon)
        .put("dropOffLat", trip.dropLat).put("dropOffLon", trip.dropLon)
        .put("fullName", trip.customerName).put("mobileNo", trip.customerMobile)
        .put("locName", trip.locName).put("dropOfflocName", trip.dropLocName).put("appliedTime", trip.appliedTime)
        .put("waitingTimeSec", trip.waitingTime).put("runningTimeSec", trip.runningTime)

    private fun reportRow(trip: Trip): JSONObject {
        val driver = trip.driver!!.json
        val payment = JSONObject()
        for (name in listOf("totalChargeKm", "kmCharge", "hourlyCharge", "tripTime", "km", "waitTime", "totalChargeHourly")) {
            payment.put(name, trip.charges?.getString(name) ?: "")
        }
        payment.put("evalet", "0").put("payedAmount", trip.payedAmount).put("payedMethod", trip.payedMethod)
        return JSONObject().put("sl", trip.sl.toString()).put("status", trip.status)
            .put("nme", driver.getString("name")).put("mobileNo", driver.getString("mobileNo"))
            .put("vehicleCateg", driver.getString("vehicleCateg")).put("vehicleName", driver.getString("vehicleName"))
            .put("vehicleNumberPlate", driver.getString("vehicleNumberPlate"))
            .put("CTripDetails", tripDetails(trip)).put("CTripPaymentDetails", payment)
    }

    private fun customerCall(call: String, p: Map<String, String>): JSONObject {
        val trip = trips[p["tripNo"] ?: ""]
        return when (call) {
            "RequestTrip" -> {
                val mobile = p["custMobileNo"] ?: ""
                val trip2 = newTrip(mobile, p["fullName"] ?: customers[mobile] ?: mobile, p["lat"] ?: "", p["lon"] ?: "",
                    p["dropOffLat"] ?: "", p["dropOffLon"] ?: "", p["locName"] ?: "", p["dropOfflocName"] ?: "")
                reply(true, data = trip2.tripNo)
            }
            "CancelTrip" -> {
                if (trip == null || trip.status !in listOf("Requested", "GoingToCust", "Reached")) return reply(false)
                trip.status = "Cancelled"
                trip.offeredTo = null
                trip.driver?.trip = null
                reply(true)
            }
            "ChoosePaymentMethod" -> {
                if (trip == null || p["method"] !in listOf("km", "hourly")) return reply(false)
                trip.custChoice = p["method"]
                reply(true)
            }
            "Trip" -> {
                if (trip == null) return reply(false)
                reply(true, data = tripDetails(trip).put("status", trip.status).put("driver", trip.driver?.key ?: "")
                    .put("offeredTo", trip.offeredTo?.key ?: "").put("payedAmount", trip.payedAmount)
                    .put("payedMethod", trip.payedMethod).put("charges", trip.charges ?: JSONObject()))
            }
            else -> reply(false, "unknown call $call")
        }
    }

    /**
     * Always answers OK with one made-up address built from the coordinates and only
     * formatted_address, where the Geocoding API looks up real places, gives geometry and address
     * components, and can answer ZERO_RESULTS.
     */
    private fun geocode(p: Map<String, String>): JSONObject {
        val (lat, lng) = (p["latlng"] ?: "").split(',').map { it.trim().toDouble() }
        val place = String.format(Locale.US, "%.5f, %.5f", lat, lng)
        // The language comes from lang, not from the language parameter the Geocoding API reads,
        // so language=ar still gives English here.
        val address = say(p, "Street near $place", "شارع بالقرب من $place")
        return JSONObject().put("status", "OK")
            .put("results", JSONArray().put(JSONObject().put("formatted_address", address)))
    }

    /** A straight route, cut into ten legs, as an encoded polyline. */
    private fun directions(p: Map<String, String>): JSONObject {
        val (fromLat, fromLng) = (p["origin"] ?: "").split(',').map { it.trim().toDouble() }
        val (toLat, toLng) = (p["destination"] ?: "").split(',').map { it.trim().toDouble() }
        val encoded = StringBuilder()
        var previousLat = 0L
        var previousLng = 0L
        for (i in 0..10) {
            val lat = Math.round((fromLat + (toLat - fromLat) * i / 10) * 1e5)
            val lng = Math.round((fromLng + (toLng - fromLng) * i / 10) * 1e5)
            encodeValue(lat - previousLat, encoded)
            encodeValue(lng - previousLng, encoded)
            previousLat = lat
            previousLng = lng
        }
        // The route has no legs, so it carries no distance or duration as the Directions API gives
        // them.
        val route = JSONObject().put("overview_polyline", JSONObject().put("points", encoded.toString()))
        return JSONObject().put("status", "OK").put("routes", JSONArray().put(route))
    }

    private fun encodeValue(value: Long, into: StringBuilder) {
        var rest = if (value < 0) (value shl 1).inv() else value shl 1
        while (rest >= 0x20) {
            into.append(((0x20 or (rest and 0x1f).toInt()) + 63).toChar())
            rest = rest shr 5
        }
        into.append((rest + 63).toInt().toChar())
    }

    private fun metres(lat1: Double, lon1: Double, lat2: Double, lon2: Double): Double {
        val dLat = Math.toRadians(lat2 - lat1)
        val dLon = Math.toRadians(lon2 - lon1)
        val a = Math.sin(dLat / 2) * Math.sin(dLat / 2) +
            Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLon / 2) * Math.sin(dLon / 2)
        return 6371000 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a))
    }
}
