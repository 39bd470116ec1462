package io.belrovel.android.ndualauth.nowirecore.nbasic.ext

import android.util.Base64
import java.nio.ByteBuffer
import java.security.Key
import java.security.KeyFactory
import java.security.PrivateKey
import java.security.spec.PKCS8EncodedKeySpec
import java.util.UUID
import javax.crypto.Cipher

/**
 * 32 hex digits become a UUID: the first 16 are its high 64 bits, the last 16 its low 64 bits.
 */
fun String.hexString2Uuid(): UUID {
    val buffer = ByteBuffer.wrap(hexString2ByteArray())
    return UUID(buffer.long, buffer.long)
}

/**
 * Each pair of hex digits becomes one byte, e.g. "0aff" gives [0x0a, 0xff].
 */
fun String.hexString2ByteArray(): ByteArray {
    return ByteArray(length / 2) { substring(it * 2, it * 2 + 2).toInt(16).toByte() }
}

/**
 * Two lower-case hex digits per byte, the reverse of hexString2ByteArray.
 */
fun ByteArray.toHexString(): String {
    return joinToString("") { "%02x".format(it) }
}

/**
 * The key's encoded form in Base64 without line breaks: X.509 for a public key, PKCS#8 for a
 * private key.
 */
fun Key.keyBase64(): String {
    return Base64.encodeToString(encoded, Base64.NO_WRAP)
}

/**
 * Reads a Base64 PKCS#8 RSA private key, as keyBase64 writes it.
 */
fun String.toPrivateKey(): PrivateKey {
    val spec = PKCS8EncodedKeySpec(Base64.decode(this, Base64.DEFAULT))
    return KeyFactory.getInstance("RSA").generatePrivate(spec)
}

/**
 * Decrypts Base64 cipher text made with the matching RSA public key and PKCS#1 v1.5 padding.
 */
fun String.decryptRSAToByteArray(privateKey: PrivateKey): ByteArray {
    val cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding")
    cipher.init(Cipher.DECRYPT_MODE, privateKey)
    return cipher.doFinal(Base64.decode(this, Base64.DEFAULT))
}
