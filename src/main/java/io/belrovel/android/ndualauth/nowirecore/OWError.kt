/*
 * Pairs each error code with its message text and gives one shared handler that logs any caught
 * value through loge, passing an optional activity along.
 */
package io.belrovel.android.ndualauth.nowirecore

import android.app.Activity
import io.belrovel.android.ndualauth.nowirecore.nlog.loge

enum class OWError(val code: String, val message: String) {
    NotInitialized("C001.0", "Module is not initialized"),
    NotAssignReference("C002.0", "Not assigned reference"),
    NotAssignContext("C003.0", "Not assigned context"),
    NotExistPrivateKey("C004.0", "Not exist privateKey"),
    NotExistPublicKey("C005.0", "Not exist publicKey");

    companion object {
        /**
         * OWException and any other Exception are logged the same way, as class name and message;
         * a value that is not an Exception logs only its class name.
         */
        fun catch(e: Any, activity: Activity? = null) {
            when (e) {
                is OWException -> loge(e::class.java.simpleName + " - " + e.message, activity)
                is Exception -> loge(e::class.java.simpleName + " - " + e.message, activity)
                else -> loge("An exception [" + e::class.java.simpleName + "\"] was thrown", activity)
            }
        }
    }
}
