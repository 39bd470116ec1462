package com.zenmezo.kotlinonetimepassword

/**
 * HMAC-based one-time password configuration.
 */
open class HmacOneTimePasswordConfig(val codeDigits: Int, val hmacAlgorithm: HmacAlgorithm)
