/*
 * Immutable response holding a code, a message, a nested history list and a result flag that
 * defaults to false.
 */
package io.belrovel.android.ndualauth.nowirecore

data class OWResultTransferHistory(
    val code: String = "",
    val data: OWResultTransferHistoryList = OWResultTransferHistoryList(),
    val msg: String = "",
    val result: Boolean = false
)
