/*
 * Works out the expected address by walking the host's interfaces in listed order, taking the
 * first IPv4 address that is not loopback, or "" when there is none. It then checks that
 * nNet.INSTANCE.getIpAddr() returns the same value.
 */
package io.fendetro.ncore.nnet;

import static org.junit.Assert.assertEquals;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;

import org.junit.Test;

public class nNetTest {

    /** The first non-loopback IPv4 address the host lists (IPv6 and loopback skipped), or "". */
    @Test
    public void firstNonLoopbackIpv4() throws Exception {
        String expected = "";
        // The labeled break leaves both loops at the first match, so later addresses never
        // overwrite it.
        search:
        for (NetworkInterface intf : Collections.list(NetworkInterface.getNetworkInterfaces())) {
            for (InetAddress addr : Collections.list(intf.getInetAddresses())) {
                if (!addr.isLoopbackAddress() && addr instanceof Inet4Address) {
                    expected = addr.getHostAddress();
                    break search;
                }
            }
        }
        // Passes only if getIpAddr picks from the same enumeration order.
        assertEquals(expected, nNet.INSTANCE.getIpAddr());
    }
}
