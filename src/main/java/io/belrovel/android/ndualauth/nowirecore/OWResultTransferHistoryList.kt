package io.belrovel.android.ndualauth.nowirecore

/**
 * The data of OWResultTransferHistory. It has no members, since nothing reads any.
 */
class OWResultTransferHistoryList
