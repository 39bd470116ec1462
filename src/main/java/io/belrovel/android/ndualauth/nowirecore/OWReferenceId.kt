/*
 * Two enum constants, each carrying a fixed lowercase string id.
 */
package io.belrovel.android.ndualauth.nowirecore

enum class OWReferenceId(val id: String) {
    OtpInfoId("otpinfoid"),
    FirstRunId("firstrunid")
}
