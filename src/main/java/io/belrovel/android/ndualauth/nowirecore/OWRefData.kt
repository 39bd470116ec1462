/*
 * Mutable record of service name, OTP id, OTP key and expiry value; all default to empty or zero.
 */
package io.belrovel.android.ndualauth.nowirecore

data class OWRefData(
    var serviceName: String = "",
    var otpId: String = "",
    var otpKey: String = "",
    var expireDt: Int = 0
)
