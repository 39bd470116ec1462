/*
 * Groups constant reference key names under Ref; Env holds nothing yet.
 */
package io.belrovel.android.ndualauth.nowirecore

object OWInfo {
    object Ref {
        val refDomain = "io.belrovel.android.owirewrap.referenceDataId"
        val refdataid = "refdataid"
        val reffirstrunid = "reffirstrunid"
    }

    object Env {
    }
}
