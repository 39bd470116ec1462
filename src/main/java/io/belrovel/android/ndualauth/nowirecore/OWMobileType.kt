/*
 * Maps each mobile platform to an integer: Android 0, iOS 1.
 */
package io.belrovel.android.ndualauth.nowirecore

enum class OWMobileType(val type: Int) {
    Android(0),
    Ios(1)
}
