package com.belrovel.shopcareap.opencard.utils;

import android.util.Base64;

import com.belrovel.otplibrary.utils.L;

import io.belrovel.android.ndualauth.nowirecore.nbasic.ext.ExtKt;
import io.belrovel.android.ndualauth.nowirecore.nsecure.nSecure;

import java.nio.charset.StandardCharsets;
import java.security.KeyPair;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES-128 (CBC, PKCS#5 padding, the key as IV) for handing an RSA key pair to the page.
 */
public class AESCrypt {

    private static final String AES_TRANSFORMATION = "AES/CBC/PKCS5Padding";

    /**
     * A new 2048-bit RSA key pair: [0] the private key (PKCS#8, Base64) AES-encrypted with key and
     * in Base64, [1] the public key (X.509, Base64). Null when the pair can't be made.
     */
    public static String[] generateRsa(byte[] key) {
        try {
            KeyPair keyPair = nSecure.RSA.INSTANCE.generateKeyPair();

            String privateKey = ExtKt.keyBase64(keyPair.getPrivate());
            String publicKey = ExtKt.keyBase64(keyPair.getPublic());

            return new String[]{encrypt(key, privateKey), publicKey};
        } catch (Exception e) {
            L.e("generateRsa() : " + e.getMessage());
            return null;
        }
    }

    private static String encrypt(byte[] key, String plainText) throws Exception {
        Cipher cipher = Cipher.getInstance(AES_TRANSFORMATION);
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(key));
        return Base64.encodeToString(cipher.doFinal(plainText.getBytes(StandardCharsets.UTF_8)), Base64.NO_WRAP);
    }
}
