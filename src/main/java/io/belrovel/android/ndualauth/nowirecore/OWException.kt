/*
 * Base exception whose subclasses take their message from an OWError entry.
 */
package io.belrovel.android.ndualauth.nowirecore

open class OWException(message: String) : Exception(message)
