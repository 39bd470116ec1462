package com.zenmezo.kotlinonetimepassword

import java.nio.ByteBuffer
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

/**
 * Generates one-time password according to RFC 4226.
 */
class HmacOneTimePasswordGenerator(private val secret: ByteArray, val config: HmacOneTimePasswordConfig) {

  /**
   * Generates an one-time password for an [counter].
   */
  fun generate(counter: Long): String {
    // Zero or negative digit counts yield an empty code instead of a number.
    if (config.codeDigits <= 0) {
      return ""
    }

    // C - 8 bytes in big-endian order
    val counterBuffer = ByteBuffer.allocate(8).putLong(0, counter)

    // Caclualte HMAC(K, C)
    val mac = Mac.getInstance(config.hmacAlgorithm.macAlgorithmName)
    mac.init(SecretKeySpec(secret, "RAW"))
    val hmacBytes = mac.doFinal(counterBuffer.array())

    // Low 4 bits of the last HMAC byte give an offset of 0 to 15, so the 4 bytes read span offset
    // to offset+3.
    val offset = (hmacBytes.last().toInt() and 0xF).toByte()
    var binary = ByteBuffer.allocate(4)
    for (i in 0..3) {
      binary.put(i, hmacBytes[i + offset])
    }
    // Clearing the top bit keeps the int non-negative, so the remainder below is too.
    binary.put(0, (binary[0].toInt() and 0x7F).toByte()) // Remove most significant bit

    // Keeps the last codeDigits decimal digits, e.g. 1234567 with 6 digits gives "234567"; the
    // loop left-pads, so 42 becomes "000042".
    var otp = (binary.getInt() % Math.pow(10.0, config.codeDigits.toDouble()).toInt()).toString()
    (0..config.codeDigits - otp.length - 1).forEach {
      otp = "0$otp"
    }
    return otp
  }

  /**
   * Checks whether an given [code] was generated out of the specified [counter].
   */
  fun isValid(code: String, counter: Long) = code == generate(counter)

}
