/*
 * Computes the app-signature hash strings that the SMS Retriever expects, one for each signing
 * certificate of this package. getAppSignatures reads the certificates through the package manager
 * it inherits as a ContextWrapper. It passes each certificate, with the package name, to hash and
 * collects the results.
 */
package com.belrovel.shopcareap.opencard.common;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.util.Base64;

import com.belrovel.otplibrary.utils.L;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * The 11-character hash that an SMS must end with for the SMS Retriever to hand it to this app:
 * SHA-256 of "package signature", its first 9 bytes in Base64.
 */
public class AppSignatureHashHelper extends ContextWrapper {

    private static final int NUM_HASHED_BYTES = 9;
    private static final int NUM_BASE64_CHAR = 11;

    public AppSignatureHashHelper(Context context) {
        super(context);
    }

    /**
     * Returns an empty list when the package cannot be found. A certificate whose hash fails is
     * left out rather than added as null.
     */
    public ArrayList<String> getAppSignatures() {
        ArrayList<String> appSignatures = new ArrayList<>();
        try {
            String packageName = getPackageName();
            // The array holds one entry per signing certificate, so an app signed with two
            // certificates yields two hashes.
            Signature[] signatures = getPackageManager().getPackageInfo(packageName, PackageManager.GET_SIGNATURES).signatures;
            for (Signature signature : signatures) {
                String hash = hash(packageName, signature.toCharsString());
                if (hash != null) {
                    appSignatures.add(hash);
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            L.e("getAppSignatures() : " + e.getMessage());
        }
        return appSignatures;
    }

    private static String hash(String packageName, String signature) {
        try {
            MessageDigest messageDigest = MessageDigest.getInstance("SHA-256");
            // The package name and the certificate's character string are joined by a single space
            // before hashing.
            messageDigest.update((packageName + " " + signature).getBytes(StandardCharsets.UTF_8));
            // Of the 32-byte SHA-256 digest, only the first 9 bytes are kept.
            byte[] hashSignature = Arrays.copyOfRange(messageDigest.digest(), 0, NUM_HASHED_BYTES);
            // 9 bytes are 72 bits, which Base64 writes as exactly 12 characters with no padding,
            // and the substring keeps the first 11. NO_WRAP keeps a line break out of the result.
            return Base64.encodeToString(hashSignature, Base64.NO_PADDING | Base64.NO_WRAP).substring(0, NUM_BASE64_CHAR);
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide SHA-256, so this branch only logs and returns null,
            // which the caller skips.
            L.e("hash() : " + e.getMessage());
            return null;
        }
    }
}
