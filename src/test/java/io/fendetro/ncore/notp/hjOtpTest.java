/*
 * Checks hjOtp against fixed TOTP codes for each setting (digits, algorithm, step, unit), a
 * validity check across a step boundary, and generateKey's sizes and randomness.
 */
package io.fendetro.ncore.notp;

import static org.junit.Assert.*;

import com.zenmezo.kotlinonetimepassword.HmacAlgorithm;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class hjOtpTest {

    /** Digits, algorithm, step and unit all reach the generator (RFC 6238/4226 vectors); keys are random. */
    @Test
    public void generateValidAndKeys() {
        byte[] seed = "12345678901234567890".getBytes(StandardCharsets.US_ASCII);
        hjOtp otp = new hjOtp(seed, 8, HmacAlgorithm.SHA1, 30, TimeUnit.SECONDS);
        assertEquals("07081804", otp.generate(new Date(1111111109000L)));
        assertTrue(otp.valid("07081804", new Date(1111111109000L)));
        // The two seconds, 1111111109 and 1111111111, fall in steps 37037036 and 37037037 of 30 s,
        // so the later time must not accept the code.
        assertFalse(otp.valid("07081804", new Date(1111111111000L)));
        byte[] seed32 = "12345678901234567890123456789012".getBytes(StandardCharsets.US_ASCII);
        assertEquals("46119246", new hjOtp(seed32, 8, HmacAlgorithm.SHA256, 30, TimeUnit.SECONDS).generate(new Date(59000)));
        // 119999 ms under a 1-minute step is counter 1 (119 / 60), which proves the unit is
        // applied.
        assertEquals("287082", new hjOtp(seed, 6, HmacAlgorithm.SHA1, 1, TimeUnit.MINUTES).generate(new Date(119999)));

        // The SHA-512 key length equals its 64-byte digest.
        assertEquals(64, hjOtp.Companion.generateKey(HmacAlgorithm.SHA512).length);
        assertEquals(10, hjOtp.Companion.generateKey(10).length);
        // Equal random 20-byte keys are practically impossible.
        assertFalse(Arrays.equals(hjOtp.Companion.generateKey(20), hjOtp.Companion.generateKey(20)));
    }
}
