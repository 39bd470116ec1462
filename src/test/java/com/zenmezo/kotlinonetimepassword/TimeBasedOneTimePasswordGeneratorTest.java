/*
 * Checks the TOTP generator against published vectors and edge cases: each test builds a generator
 * from an ASCII secret, a step, a digit count and an HMAC algorithm, then compares the code it
 * produces for a fixed Date.
 */
package com.zenmezo.kotlinonetimepassword;

import static org.junit.Assert.*;

import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class TimeBasedOneTimePasswordGeneratorTest {

    private static final String SEED = "12345678901234567890";

    /**
     * Turns the secret into its ASCII bytes and hands step, unit, digits and algorithm to the
     * config in that order.
     */
    private static TimeBasedOneTimePasswordGenerator gen(String secret, HmacAlgorithm algo, int digits, long step, TimeUnit unit) {
        return new TimeBasedOneTimePasswordGenerator(secret.getBytes(StandardCharsets.US_ASCII),
                new TimeBasedOneTimePasswordConfig(step, unit, digits, algo));
    }

    /** RFC 6238 appendix B: 8 digits, 30 s, each algorithm with its own seed. */
    @Test
    public void rfc6238Vectors() {
        long[] seconds = {59L, 1111111109L, 1111111111L, 1234567890L, 2000000000L, 20000000000L};
        // The seeds are 20, 32 and 64 bytes long, the output sizes of SHA-1, SHA-256 and SHA-512.
        Object[][] cases = {
            {HmacAlgorithm.SHA1, SEED, new String[]{"94287082", "07081804", "14050471", "89005924", "69279037", "65353130"}},
            {HmacAlgorithm.SHA256, SEED + "123456789012", new String[]{"46119246", "68084774", "67062674", "91819424", "90698825", "77737706"}},
            {HmacAlgorithm.SHA512, SEED + SEED + SEED + "1234", new String[]{"90693936", "25091201", "99943326", "93441116", "38618901", "47863826"}},
        };
        for (Object[] c : cases) {
            TimeBasedOneTimePasswordGenerator g = gen((String) c[1], (HmacAlgorithm) c[0], 8, 30, TimeUnit.SECONDS);
            String[] expected = (String[]) c[2];
            for (int i = 0; i < seconds.length; i++) {
                // The vector times are Unix seconds, so they are scaled to milliseconds for Date;
                // with a 30 s step, 59 s gives counter 1.
                assertEquals(c[0] + " at " + seconds[i], expected[i], g.generate(new Date(seconds[i] * 1000)));
            }
        }
    }

    /** The counter is time / step in the step's unit; a zero step is counter 0; no digits, no code. */
    @Test
    public void stepUnitsValidityAndEdges() {
        // RFC 4226 appendix D, 6 digits: counter 0 -> 755224, 1 -> 287082, 4 -> 338314.
        assertEquals("287082", gen(SEED, HmacAlgorithm.SHA1, 6, 1, TimeUnit.MINUTES).generate(new Date(119_999)));
        // With a zero step every time maps to counter 0, so even a large timestamp yields the
        // counter-0 vector.
        assertEquals("755224", gen(SEED, HmacAlgorithm.SHA1, 6, 0, TimeUnit.SECONDS).generate(new Date(1234567890000L)));
        // Zero digits yields an empty string rather than an error.
        assertEquals("", gen(SEED, HmacAlgorithm.SHA1, 0, 30, TimeUnit.SECONDS).generate(new Date(59_000)));

        TimeBasedOneTimePasswordGenerator g = gen(SEED, HmacAlgorithm.SHA1, 6, 30, TimeUnit.SECONDS);
        // 149 999 ms / 30 000 ms is 4.99, so this is counter 4 and its code is accepted; at 150
        // 000 ms the counter becomes 5 and the same code is rejected.
        assertTrue(g.isValid("338314", new Date(149_999)));
        assertFalse(g.isValid("338314", new Date(150_000)));
    }
}
