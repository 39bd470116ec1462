package io.belrovel.android.ndualauth.nowirecore.nble

import android.annotation.SuppressLint
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothManager
import android.bluetooth.le.AdvertiseData
import android.bluetooth.le.AdvertisingSet
import android.bluetooth.le.AdvertisingSetCallback
import android.bluetooth.le.AdvertisingSetParameters
import android.bluetooth.le.BluetoothLeAdvertiser
import android.content.Context
import android.os.ParcelUuid
import io.belrovel.android.ndualauth.nowirecore.nlog.log
import io.belrovel.android.ndualauth.nowirecore.nlog.loge
import io.belrovel.android.ndualauth.nowirecore.nlog.logw
import java.util.UUID

/**
 * Advertising needs the runtime Bluetooth permissions. The lint check is suppressed, so callers
 * must obtain them before starting.
 */
@SuppressLint("MissingPermission")
class hjBleAdvertiser(context: Context) {

    companion object {
        private const val TAG = "hjBleAdvertiser"
    }

    private val mBleAdapter: BluetoothAdapter? =
        (context.applicationContext.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager?)?.adapter
    private var mBleAdvertiser: BluetoothLeAdvertiser? = null

    /** The callback of the last start: stopAdvertisingSet identifies the advertisement to end by it. */
    private var mAdvertiseCallback: AdvertisingSetCallback? = null

    /**
     * Each start takes a new callback. The stack's late "stopped" answer drops the entry kept under
     * the stopped advertisement's callback, which must not be the one of the advertisement started after it.
     */
    private fun newAdvertiseCallback(): AdvertisingSetCallback = object : AdvertisingSetCallback() {
        override fun onAdvertisingSetStarted(advertisingSet: AdvertisingSet?, txPower: Int, status: Int) {
            super.onAdvertisingSetStarted(advertisingSet, txPower, status)
            if (status == ADVERTISE_SUCCESS) {
                log(TAG, "advertising started")
            } else {
                loge(TAG, "advertising failed - status: $status")
            }
        }
    }

    /**
     * The adapter name becomes serviceName, so scanners filtering on that device name find it.
     * A 128-bit UUID and the name do not fit together in the 31-byte legacy packet, so the UUID
     * goes in the advertise data and the name in the scan response.
     */
    fun start(serviceName: String, uuid: UUID) {
        // The advertiser is fetched on each start, since the adapter gives none while it is off.
        mBleAdvertiser = mBleAdapter?.bluetoothLeAdvertiser
        if (mBleAdvertiser == null) {
            logw(TAG, "Bluetooth adapter is off")
            return
        }

        mBleAdapter!!.name = serviceName

        // A legacy, scannable advertisement, so that older scanners see it and ask for the name.
        val parameters = AdvertisingSetParameters.Builder()
            .setLegacyMode(true)
            .setScannable(true)
            .setConnectable(false)
            .setInterval(AdvertisingSetParameters.INTERVAL_LOW)
            .setTxPowerLevel(AdvertisingSetParameters.TX_POWER_HIGH)
            .build()

        val data = AdvertiseData.Builder()
            .addServiceUuid(ParcelUuid(uuid))
            .build()

        val scanResponse = AdvertiseData.Builder()
            .setIncludeDeviceName(true)
            .build()

        log(TAG, "start - name: $serviceName, uuid: $uuid")
        val callback = newAdvertiseCallback()
        mAdvertiseCallback = callback
        mBleAdvertiser!!.startAdvertisingSet(parameters, data, scanResponse, null, null, callback)
    }

    fun stop() {
        mAdvertiseCallback?.let { mBleAdvertiser?.stopAdvertisingSet(it) }
    }
}
