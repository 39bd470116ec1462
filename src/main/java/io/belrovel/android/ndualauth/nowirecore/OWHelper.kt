/*
 * Packs an OTP id and code into a BLE service UUID and reads them back from a scan result.
 */
package io.belrovel.android.ndualauth.nowirecore

import android.bluetooth.le.ScanResult
import io.belrovel.android.ndualauth.nowirecore.nbasic.ext.hexString2Uuid
import java.util.UUID

object OWHelper {
    fun makeOWireServiceUuid(otpId: String, otp: String): UUID {
        // Eight zero digits pad the end, and parseOWireInfo expects the id in the first 18 hex
        // digits and the code in the next 6.
        return (otpId + otp + "00000000").hexString2Uuid()
    }

    fun parseOWireInfo(scanResult: ScanResult): OWScanInfo {
        val res = OWScanInfo()
        val record = scanResult.scanRecord!!
        res.deviceName = record.deviceName
        res.serviceName = record.serviceUuids.first().uuid.toString()
        res.rssi = scanResult.rssi

        // With dashes removed, the ranges count hex digits only: 0 to 18 for otpId, then 18 to 24
        // for otp.
        val compact = res.serviceName.replace("-", "")
        res.otpId = compact.substring(0, 18)
        res.otp = compact.substring(18, 24)

        return res
    }
}
