/*
 * Mutable list of terminal entries, starting empty, plus a result flag that defaults to true.
 */
package io.belrovel.android.ndualauth.nowirecore

data class OWResultGetTerminals(
    var list: MutableList<OWResultTerminalsData> = ArrayList(),
    var result: Boolean = true
)
