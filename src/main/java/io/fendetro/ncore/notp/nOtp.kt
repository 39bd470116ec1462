/*
 * Declares nOtp, an empty singleton object in the notp package.
 */
package io.fendetro.ncore.notp

object nOtp
