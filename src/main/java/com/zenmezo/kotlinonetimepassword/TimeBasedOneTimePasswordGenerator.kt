package com.zenmezo.kotlinonetimepassword

import java.util.Date
import java.util.concurrent.TimeUnit

/**
 * Generates time-based one-time password according to RFC 6238.
 */
class TimeBasedOneTimePasswordGenerator(private val secret: ByteArray, var config: TimeBasedOneTimePasswordConfig) {

  // Built from the current config, so a config assigned later takes effect whole.
  private val hmacOneTimePasswordGenerator get() = HmacOneTimePasswordGenerator(secret, config)

  /**
   * Generates an one-time password for an given date or for the current date.
   */
  fun generate(timestamp: Date = Date(System.currentTimeMillis())): String {
    // Counter is milliseconds since the epoch divided by the step in milliseconds, e.g. a
    // 30-second step at 90000 ms gives 3. A zero step gives counter 0 and avoids division by zero.
    val counter = if (config.timeStep != 0L) {
      timestamp.time / TimeUnit.MILLISECONDS.convert(config.timeStep, config.timeStepUnit)
    } else 0L
    return hmacOneTimePasswordGenerator.generate(counter)
  }

  /**
   * Checks whether an given [code] is valid for an given date or for the current date.
   */
  fun isValid(code: String, timestamp: Date = Date(System.currentTimeMillis())) = code == generate(timestamp)

}
