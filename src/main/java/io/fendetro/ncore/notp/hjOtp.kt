/*
 * Wraps a time-based one-time password generator around a fixed secret, with defaults of 6 digits,
 * HMAC-SHA1 and a 30-second step. The generator is built lazily on the first generate or valid
 * call and then reused. The companion creates random secrets through one shared generator.
 */
package io.fendetro.ncore.notp

import com.zenmezo.kotlinonetimepassword.HmacAlgorithm
import com.zenmezo.kotlinonetimepassword.RandomSecretGenerator
import com.zenmezo.kotlinonetimepassword.TimeBasedOneTimePasswordConfig
import com.zenmezo.kotlinonetimepassword.TimeBasedOneTimePasswordGenerator

import java.util.Date
import java.util.concurrent.TimeUnit

class hjOtp(
    val secret: ByteArray,
    codeDigits: Int = 6,    
    algo: HmacAlgorithm = HmacAlgorithm.SHA1,
    timeStep: Long = 30,
    timeStepUnit: TimeUnit = TimeUnit.SECONDS
) {
    /**
     * The constructor settings are captured once here, so each instance keeps a single
     * configuration.
     */
    val mOtpGen by lazy { TimeBasedOneTimePasswordGenerator(secret, TimeBasedOneTimePasswordConfig(timeStep, timeStepUnit, codeDigits, algo)) }

    val mKeyGen by lazy { RandomSecretGenerator() }
    
    fun generate(timestamp: Date = Date(System.currentTimeMillis())): String = mOtpGen.generate(timestamp)

    fun valid(code: String, timestamp: Date = Date(System.currentTimeMillis())): Boolean = mOtpGen.isValid(code, timestamp)    

    companion object {
        private val keygen by lazy { RandomSecretGenerator() }

        fun generateKey(algo: HmacAlgorithm = HmacAlgorithm.SHA1): ByteArray = keygen.createRandomSecret(algo)

        // The secret length is given directly in bytes rather than derived from an algorithm.
        fun generateKey(secretBytes: Int): ByteArray = keygen.createRandomSecret(secretBytes)

    }
}
