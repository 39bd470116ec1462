/*
 * Checks that one service UUID carries both an otpId and an OTP, and that both helper classes
 * build and parse it the same way.
 */
package io.belrovel.android.ndualauth.nowirecore;

import static org.junit.Assert.assertEquals;

import com.belrovel.shopcareap.opencard.AppHost;

import io.belrovel.android.ndualauth.nowirecore.nble.hjBleScanner;

import java.util.UUID;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class OWHelperTest {

    /** otpId (18 digits) + otp (6) + 8 zeros is the service UUID, and a terminal's scan parses back to them. */
    @Test
    public void serviceUuidRoundTrip() {
        UUID uuid = OWHelper.INSTANCE.makeOWireServiceUuid("000009000000000001", "123456");
        // The 32 hex digits 000009000000000001 + 123456 + 00000000 fall into the UUID groups
        // 8-4-4-4-12.
        assertEquals(UUID.fromString("00000900-0000-0000-0112-345600000000"), uuid);

        OWScanInfo info = OWHelper.INSTANCE.parseOWireInfo(AppHost.terminalScan("oterminal-2", uuid, -48));
        // Parsing keeps the scan's name, the UUID string and the RSSI, and splits the otpId and
        // the OTP back out of the UUID.
        assertEquals(new OWScanInfo("oterminal-2", uuid.toString(), -48, "000009000000000001", "123456"), info);
        // hjBleScanner's copy of the layout agrees.
        assertEquals(uuid, hjBleScanner.Companion.makeOWireServiceUuid("000009000000000001", "123456"));
        assertEquals("000009000000000001", hjBleScanner.Companion.parseOtpId(AppHost.terminalScan("oterminal-2", uuid, -48)));
    }
}
