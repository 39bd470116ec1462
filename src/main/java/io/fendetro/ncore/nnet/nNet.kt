/*
 * Scans each network interface's addresses in enumeration order, logging every one it visits, and
 * returns the first non-loopback IPv4 address, or an empty string when none qualifies.
 */
package io.fendetro.ncore.nnet

import io.fendetro.ncore.nlog.log

import java.net.Inet4Address
import java.net.NetworkInterface

object nNet {
    fun getIpAddr(): String {
        val interfaces = NetworkInterface.getNetworkInterfaces()

        for (intf in interfaces) {
            for (addr in intf.inetAddresses) {
                if (addr.isLoopbackAddress)
                    log("${intf.displayName}(loopback) | ${addr.hostAddress}")
                else
                    log("${intf.displayName} | ${addr.hostAddress}")

                // Addresses after the match are never logged, since the return ends both loops.
                if ((!addr.isLoopbackAddress) && (addr is Inet4Address)) {
                    return addr.hostAddress
                }
            }
        }

        return ""
    }
}
