/*
 * Mutable holder for a service's OTP id, key and expiry.
 */
package io.belrovel.android.ndualauth.nowirecore

data class OWKeyInfo (
        var serviceName: String = "",
        var otpId: String = "",
        var otpKey:String = "",
        var expireDt:Int = 0
)
