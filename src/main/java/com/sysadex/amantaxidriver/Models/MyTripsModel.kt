/*
 * Holds one trip with every field kept as a string that defaults to empty, coordinates and amounts
 * included. Serializable lets it travel as an intent extra, which is how TripDetail receives it.
 */
package com.sysadex.amantaxidriver.Models

import java.io.Serializable

/**
 * One row of the driver's trip report.
 */
class MyTripsModel : Serializable {
    var serialNumber = ""
    var status = ""
    var tripNo = ""
    var tripDateTime = ""
    var startLat = ""
    var startLong = ""
    var endLat = ""
    var endLong = ""
    var startLocationName = ""
    var endLocationName = ""
    var customerName = ""
    var customerMobileNumber = ""
    var driverFullName = ""
    var driverMobileNumber = ""
    var vehicleCategory = ""
    var driverVehicle = ""
    var driverVehicleNumber = ""
    var totalChargeKm = ""
    var kmCharge = ""
    var totalChargeHourly = ""
    var hourlyCharge = ""
    var ewallet = ""
    var tripTime = ""
    var km = ""
    var waitTime = ""
    var paidAmount = ""
    var paidMethod = ""
}
