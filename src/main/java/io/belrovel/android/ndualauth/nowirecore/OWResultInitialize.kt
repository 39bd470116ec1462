/*
 * Pairs a public key string with a flag telling whether a key exists, defaulting to false.
 */
package io.belrovel.android.ndualauth.nowirecore

data class OWResultInitialize(
    var publicKey: String = "",
    var existkey: Boolean = false
)
