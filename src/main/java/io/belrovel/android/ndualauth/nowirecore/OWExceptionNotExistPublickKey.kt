/*
 * Uses the NotExistPublicKey message by default; the error code is dropped.
 */
package io.belrovel.android.ndualauth.nowirecore

class OWExceptionNotExistPublickKey(err: OWError = OWError.NotExistPublicKey) : OWException(err.message) {

}
