/*
 * Uses the NotInitialized message by default; the error code is dropped.
 */
package io.belrovel.android.ndualauth.nowirecore

class OWExceptionNotInitialize(err: OWError = OWError.NotInitialized) : OWException(err.message)
