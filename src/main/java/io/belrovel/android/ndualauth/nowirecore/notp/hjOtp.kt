/*
 * Wraps a time-based one-time password generator around a fixed secret, building its configuration
 * from the constructor's digits, HMAC algorithm and time step only on first use. Codes are
 * generated and checked against a given instant, defaulting to the current time, and the companion
 * creates random secrets.
 */
package io.belrovel.android.ndualauth.nowirecore.notp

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

    val mOtpGen by lazy {
        val config = TimeBasedOneTimePasswordConfig(timeStep, timeStepUnit, codeDigits, algo)
        TimeBasedOneTimePasswordGenerator(secret, config)
    }

    val mKeyGen by lazy {
        RandomSecretGenerator()
    }

    fun generate(timestamp: Date = Date(System.currentTimeMillis())) = mOtpGen.generate(timestamp)

    fun valid(code: String, timestamp: Date = Date(System.currentTimeMillis())) = mOtpGen.isValid(code, timestamp)

    companion object {
        private val keygen by lazy {
            RandomSecretGenerator()
        }

        // Secret length follows from the chosen HMAC algorithm; the overload below takes a byte
        // count instead.
        fun generateKey(algo: HmacAlgorithm = HmacAlgorithm.SHA1) = keygen.createRandomSecret(algo)

        fun generateKey(secretBytes: Int) = keygen.createRandomSecret(secretBytes)
    }

}
