/*
 * Uses the NotExistPrivateKey message by default; the error code is dropped.
 */
package io.belrovel.android.ndualauth.nowirecore

class OWExceptionNotExistPrivateKey(err: OWError = OWError.NotExistPrivateKey) : OWException(err.message) {

}
