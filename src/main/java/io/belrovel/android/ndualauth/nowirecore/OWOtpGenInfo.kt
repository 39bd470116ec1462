/*
 * Mutable OTP generation settings, defaulting to 6 digits, SHA1 HMAC and time step 60.
 */
package io.belrovel.android.ndualauth.nowirecore

data class OWOtpGenInfo(
    var codeDigits: Int = 6,
    var algo: OWHmacAlgo = OWHmacAlgo.SHA1,
    var timeStep: Long = 60
)
