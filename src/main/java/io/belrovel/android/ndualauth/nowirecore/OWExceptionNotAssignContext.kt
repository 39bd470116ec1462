/*
 * Uses the NotAssignContext message by default; the error code is dropped.
 */
package io.belrovel.android.ndualauth.nowirecore

class OWExceptionNotAssignContext(err: OWError = OWError.NotAssignContext) : OWException(err.message)
