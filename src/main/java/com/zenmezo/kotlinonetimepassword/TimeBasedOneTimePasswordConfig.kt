package com.zenmezo.kotlinonetimepassword

import java.util.concurrent.TimeUnit

/**
 * Time-based one-time password configuration.
 */
class TimeBasedOneTimePasswordConfig(val timeStep: Long, val timeStepUnit: TimeUnit, codeDigits: Int, hmacAlgorithm: HmacAlgorithm): HmacOneTimePasswordConfig(codeDigits, hmacAlgorithm)
