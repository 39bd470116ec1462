/*
 * Mutable result holding an OTP id, an OTP and extra text, with a result flag that defaults to
 * true.
 */
package io.belrovel.android.ndualauth.nowirecore

data class OWResultGetTaggingTerminal(
    var otpId: String = "",
    var otp: String = "",
    var extra: String = "",
    var result: Boolean = true
)
