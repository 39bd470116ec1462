package io.belrovel.android.ndualauth.nowirecore

/**
 * One advertised terminal as OWHelper.parseOWireInfo reads it. deviceName is null when the scan
 * record carries no name; rssi defaults to -99 like OWResultTerminalsData.
 */
data class OWScanInfo(
    var deviceName: String? = null,
    var serviceName: String = "",
    var rssi: Int = -99,
    var otpId: String = "",
    var otp: String = ""
)
