package io.belrovel.android.ndualauth.nowirecore.nsecure

import java.security.KeyPair
import java.security.KeyPairGenerator

object nSecure {
    object RSA {
        /**
         * A new 2048-bit RSA key pair on each call.
         */
        fun generateKeyPair(): KeyPair {
            val generator = KeyPairGenerator.getInstance("RSA")
            generator.initialize(2048)
            return generator.generateKeyPair()
        }
    }
}
