package com.zenmezo.kotlinonetimepassword

import java.security.SecureRandom

/**
 * Generates random secrets for the one-time password generators.
 */
class RandomSecretGenerator {

  private val random = SecureRandom()

  /**
   * Generates a secret as long as the hash of the given [hmacAlgorithm].
   */
  fun createRandomSecret(hmacAlgorithm: HmacAlgorithm): ByteArray = createRandomSecret(hmacAlgorithm.hashBytes)

  /**
   * Generates a secret of [secretBytes] random bytes.
   */
  fun createRandomSecret(secretBytes: Int): ByteArray = ByteArray(secretBytes).also { random.nextBytes(it) }

}
