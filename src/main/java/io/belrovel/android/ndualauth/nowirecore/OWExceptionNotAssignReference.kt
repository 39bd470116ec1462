/*
 * Uses the NotAssignReference message by default; the error code is dropped.
 */
package io.belrovel.android.ndualauth.nowirecore

class OWExceptionNotAssignReference(err: OWError = OWError.NotAssignReference) : OWException(err.message)
